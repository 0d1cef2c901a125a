/*
 * Exposes native functions to a page in a WebView and returns results by running JavaScript
 * through the client. The page calls request to send REST calls named by an endpoint key, invoke
 * to dispatch named functions, and cancel to stop a request. Results go back through
 * fireOnResponse, fireOnInvokeResult and fireOnEvent, which each build a hubApi script and hand it
 * to BridgeClient.loadUrl as a javascript: URL. Most UI and account actions are passed straight to
 * BridgeClient. Board category responses are rewritten to flag categories holding articles newer
 * than their stored last open time. The id list kept by that rewrite is reused when the total tab
 * (id 0) is opened, so markNewArticles must run first for that tab to update anything.
 */
package com.evraren.internal;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.webkit.JavascriptInterface;

import com.google.android.gms.games.Games;
import com.evraren.api.Constants;
import com.evraren.api.Selvas;
import com.evraren.api.SelvasString;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.info.SelvasAppInfoClass;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.request.RequestHandler;
import com.evraren.internal.request.ResponseListener;
import com.evraren.internal.util.DeviceUtils;
import com.evraren.internal.util.SelvasLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*!	@brief	JavaScript bridge between the hub web page and the native client
*/
public class Bridge {
	private static final String TAG = "Bridge";
	
	/**
	 * Key under which invoke reads each function's argument object from the page's parameter.
	 */
	public static final String BRIDGE_ARGUMENT = "argument";
	
	/**
	 * Shared request handler; the ids it returns are the ones cancel later accepts.
	 */
	private RequestHandler mRequestHandler = RequestHandler.getInstance();
	
	/**
	 * Receiver of every UI, navigation and script action; executeScript relies on its loadUrl
	 * running javascript: URLs in the page.
	 */
	private BridgeClient mClient;
	
	private Selvas mSelvas = null;
	
	/**
	 * Ids of every object entry in the last rewritten board/category result, in result order, with
	 * -1 where an entry has no category_id; while null, opening the total tab updates nothing.
	 */
	private JSONArray mCategoryIds = null;

	public Bridge(BridgeClient client) {
		mClient = client;
		mSelvas = Selvas.getInstance();
	}

	/*!	@brief
		@param[in]	rest request
		@param[in]	call back function name
		@return		return request id
	*/
	@JavascriptInterface
	public String request(String parameter, final String callback) {
		SelvasLog.i(TAG, "request() param " + parameter + " callback " + callback);
		String requestId = "";

		try {
			// parameter must be a JSON object with an "object" key naming the endpoint; if parsing
			// fails or the key is absent, the stack is logged, the empty requestId is returned and
			// no callback fires.
			JSONObject param = new JSONObject(parameter);
			
			//get URL from Constants
			String url = Constants.getInstance().getUrl(param.getString("object"));
			// The endpoint key is swapped for the resolved "url" before the param goes to the
			// handler.
			param.put("url", url);
			param.remove("object");
			
			requestId = mRequestHandler.request(param, new ResponseListener() {
				@Override
				public void onResponse(String elapsedTime, String requestId, int code, String result) {
					// indexOf > 0 needs "board/category" to appear after the first character of
					// the url; only then is the body considered for rewriting.
					if(url.indexOf("board/category") > 0) {	//only result of board/category
						try{	
							JSONObject temp = new JSONObject(result);
							// Only bodies with error 1000 get hasNewArticle marks; other bodies,
							// and ones that fail to parse, pass through unchanged.
							if(temp.optInt("error") == 1000) {
								result = markNewArticles(result);
							}
						}catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// callback and url are captured from the enclosing call, so each response
					// reaches the callback given with its own request.
					fireOnResponse(callback, url, requestId, code, result);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}

		SelvasLog.i(TAG, "request() done requestId " + requestId);
		return requestId;
	}
	
	/*!	@brief	marks each category of the result whether it has articles newer than its last open time
		@param[in]	category result JSON string
		@return		rebuilt result JSON string, or the given one on parse error
	*/
	private String markNewArticles(String result) {
		try {
			JSONObject resultJs = new JSONObject(result);
			JSONArray categoryArray = resultJs.optJSONArray("result");
			JSONArray arrayNew = new JSONArray();
			int count = categoryArray.length();
			JSONObject totalCategoryJs = null;
			boolean totalCategoryHasNewArticle = false;
			int totalIndex = -1;
			mCategoryIds = new JSONArray();
			// For each object entry, the server's last_time is compared with the stored last open
			// time: last_time 5000 against a stored lastTime of 4000 gives hasNewArticle true,
			// while a stored 5000 gives false.
			for (int i = 0; i < count; i++) {
				JSONObject categoryJs = categoryArray.optJSONObject(i);
				if(categoryJs != null) {
					int categoryId = categoryJs.optInt("category_id", -1);
					mCategoryIds.put(categoryId);
					long lastTime = categoryJs.optLong("last_time");
					boolean hasNewArticle = false;
					// A missing or zero last_time means no new articles and leaves storage
					// untouched; a total category reaching this branch is marked false whatever
					// the others hold.
					if (lastTime <= 0) {
						// no article time: nothing new
					} else if (categoryId == 0) {
						// total category is handled after all others
						totalCategoryJs = categoryJs;
						// Skipping the put leaves this slot empty until after the loop, when
						// totalCategoryHasNewArticle reflects every other category regardless of
						// where the total entry sits.
						totalIndex = i;
						continue;
					} else {
						// The stored text must parse as a JSON object; if it doesn't, the
						// JSONException ends the whole rewrite and the unmodified body is
						// returned.
						String lastOpenJsonText = mSelvas.getSharedUtil().getCategoryLastOpenTime(categoryId);
						JSONObject lastOpenJson = new JSONObject(lastOpenJsonText);
						long lastOpenTime = lastOpenJson.optLong("lastTime");
						if (lastOpenTime < lastTime) {
							hasNewArticle = true;
							totalCategoryHasNewArticle = true;
						}
						// The flag is saved beside the open time so cacheOnTabBoardTime can tell
						// later whether to advance it.
						lastOpenJson.put("hasNewArticle", hasNewArticle);
						mSelvas.getSharedUtil().putCategoryLastOpenTime(categoryId, lastOpenJson);
					}
					categoryJs.remove("last_time");
					categoryJs.put("hasNewArticle", hasNewArticle);
					// Writing at index i keeps each entry's original position; org.json pads
					// skipped indices with null, so non-object entries come out as null.
					arrayNew.put(i, categoryJs);
				}
			}
			
			// Reached only when category 0 had a positive last_time; it is then marked new if any
			// other category was.
			if( totalCategoryJs != null ){
				totalCategoryJs.remove("last_time");
				totalCategoryJs.put("hasNewArticle", totalCategoryHasNewArticle);
				arrayNew.put(totalIndex, totalCategoryJs);
			}
			
			resultJs.remove("result");
			resultJs.put("result", arrayNew);
			SelvasLog.d(TAG, "resultObject : " + resultJs.toString());
			return resultJs.toString();
			
		} catch (JSONException e) {
			// mCategoryIds may already hold a partly rebuilt list when this fallback is taken.
			return result;
		}
	}
	
	/**
	 * Opening the total tab refreshes every id from the last markNewArticles run; any other id
	 * refreshes only itself.
	 */
	private void onTabBoardCategory(int categoryId) {
		if( categoryId == 0) {
			//total category: update the open time of every known category
			for( int i = 0; mCategoryIds != null && i < mCategoryIds.length(); i++ ) {
				// Entries stored as -1 are skipped by the negative-id check in
				// cacheOnTabBoardTime.
				cacheOnTabBoardTime(mCategoryIds.optInt(i, -1));
			}
		} else {			
			cacheOnTabBoardTime(categoryId);
		}
	}
	
	/*!	@brief	stores the current time as last open time of a category that had new articles
		@param[in]	category id
	*/
	private void cacheOnTabBoardTime(int categoryId) {
		SelvasLog.d(TAG, "cacheOnTabBoardTime : " + categoryId);
		// Negative ids are ignored; 0 is accepted and handled like any other id here.
		if(categoryId >= 0) {
			try {
				String cached = mSelvas.getSharedUtil().getCategoryLastOpenTime(categoryId);
				JSONObject cacheJson = new JSONObject(cached);
				boolean hasNewArticle = cacheJson.optBoolean("hasNewArticle");
				
				// Only categories flagged by markNewArticles get the current time; the stored flag
				// itself is left as is and is recomputed on the next board/category result.
				if(hasNewArticle) {
					cacheJson.put("lastTime", System.currentTimeMillis());
					mSelvas.getSharedUtil().putCategoryLastOpenTime(categoryId, cacheJson);
				} 
			} catch (JSONException e) {
				e.printStackTrace();
			}	
		}
	}
	
	/*!	@brief
		@param[in]	request id
		@param[out]	noop
		@return		return noop
	*/
	@JavascriptInterface
	public void cancel(String requestId) {
		SelvasLog.i(TAG, "cancel() requestId " + requestId);
		// requestId is the value request returned for the call being stopped.
		mRequestHandler.cancelRequest(requestId);
	}

	/*!	@brief
	@param[in]	URL string
	@param[out]	noop
	@return		return noop
	*/
	@JavascriptInterface
	public void agreeDetailApi(String url) {
		mClient.loadUrlWithBrowser(url);
	}
	
	/*!	@brief
		@param[in]	invoke parameter (function name and optiontal argument)
		@param[in]	call back function name
		@param[out]	noop
		@return		result JSON string, or null
	*/
	@JavascriptInterface
	public String invoke(String parameter, String callback) {
		SelvasLog.i(TAG, "invoke() param " + parameter + " callback " + callback);
		String unityCallback = null;

		try {
			// Dispatches on "function"; unknown names do nothing. Only boot, getprofile,
			// guestProfileInit and getUdid set a return value, every other branch returns null and
			// any result reaches the page later through a callback.
			JSONObject param = new JSONObject(parameter);
			
			String function = param.getString("function");

			if (function.equals("boot")) {
				JSONObject retObject = new JSONObject();
				retObject.put("function", function);
				
				JSONObject result = boot();
				retObject.put("result", result);
				SelvasLog.i(TAG, "end boot");
				unityCallback = retObject.toString();
				
			} else if (function.equals("log")) {
				JSONObject argument = param.getJSONObject(BRIDGE_ARGUMENT);
				log(argument);
				
			} else if (function.equals("dialog")) {
				JSONObject argument = param.getJSONObject(BRIDGE_ARGUMENT);
				
				showDialog(argument, callback);
			} else if (function.equals("progress")) {
				JSONObject argument = param.getJSONObject(BRIDGE_ARGUMENT);
				
				showProgress(argument, callback);
			} else if (function.equals("toast") || function.equals("agreePush")) {
				JSONObject argument = param.getJSONObject(BRIDGE_ARGUMENT);
				
				showToast(argument);
			} else if ( function.equals("close") ) {
				close();
			} else if ( function.equals("onFederateComplete")) {
				onFederateComplete();
			} else if ( function.equals("onFederateClose")) {
				onFederateClose();
			} else if ( function.equals("webApiReturn")) {
				JSONObject argument = param.getJSONObject(BRIDGE_ARGUMENT);
				
				webApiReturn(argument);
			} else if (function.equals("saveCreation")) {
				JSONObject argument = param.getJSONObject(BRIDGE_ARGUMENT);

				saveCreation(argument);
			} else if (function.equals("updateProfile")) {
				JSONObject argument = param.getJSONObject(BRIDGE_ARGUMENT);
				SelvasUserInfoClass.getInstance().setUserAge(argument.optInt("age"));
				SelvasUserInfoClass.getInstance().setUserGender(argument.optString("gender"));

				// getString throws if nick_name is absent, ending invoke after age and gender are
				// already set; an empty nick is stored as null.
				if("".equals(argument.getString("nick_name"))) {
					SelvasUserInfoClass.getInstance().setUserNick(null);
				} else {
					SelvasUserInfoClass.getInstance().setUserNick(argument.optString("nick_name"));
				}
			} else if (function.equals("updateToken")) {
				JSONObject argument = param.getJSONObject(BRIDGE_ARGUMENT);
				updateToken(argument);
			} else if (function.equals("getprofile")) {
				JSONObject retObject = new JSONObject();
				JSONObject result = getprofile();
				retObject.put("function", function);
				retObject.put("result", result);
				unityCallback = retObject.toString();
				
			} else if (function.equals("getEmailAddress")) {
				JSONObject retObject = new JSONObject();
				retObject.put("function", function);
			} else if (function.equals("setEmailAddress")) {
				
				
			} else if ("deleteFiles".equals(function)) {
				JSONObject argument = param.getJSONObject(BRIDGE_ARGUMENT);

				deleteFiles(argument);
			} else if (function.equals("showInputUI")) {
				
				JSONObject argument = param.getJSONObject(BRIDGE_ARGUMENT);
				
				showInputUI(argument, callback);
				
			} else if (function.equals("googleLogin")) {
				
				googleLogin(callback);
				
			} else if (function.equals("guestProfileInit")) {
				
				JSONObject result = guestProfileInit(callback);
				
				// The client's object is returned as given, without the function/result wrapper
				// that boot and getprofile add.
				unityCallback = result.toString();
			} else if (function.equals("changeNick")) {
				
				JSONObject argument = param.getJSONObject(BRIDGE_ARGUMENT);
				changeNick(argument, callback);
			} else if (function.equals("getUdid")) {
				JSONObject retObject = new JSONObject();
				String udid= "";
				
				// The signed-in game player id is preferred over the device udid; unlike boot, the
				// returned object carries only "result" and no "function" key.
				if(mSelvas.GooglePlayGameIsSignedIn()) {
					udid = Games.Players.getCurrentPlayerId(mSelvas.getGoogleApiClient());
				} else {
					udid = DeviceUtils.getInstance().getUdid();
				}
				
				SelvasLog.d(TAG, "udid : " + udid);
				
				// result
				{
					JSONObject result = new JSONObject();
					result.put("udid", udid);
					retObject.put("result", result);
				}
				unityCallback = retObject.toString();
			} else if (function.equals("onTabBoardCategory")) {
				JSONObject argument = param.getJSONObject(BRIDGE_ARGUMENT);
				// category_id is read as a string and parsed as a decimal integer before the tab
				// refresh.
				int category_id = Integer.parseInt(argument.getString("category_id"));
				onTabBoardCategory(category_id);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return unityCallback;
	}

	/**
	 * Reads the guest profile from shared storage; if any read fails, the fields put so far are
	 * still returned.
	 */
	private JSONObject getprofile() {
		JSONObject result = new JSONObject();
		
		try {
			String userNick = mSelvas.getSharedUtil().getGuestNick();
			String userGender = mSelvas.getSharedUtil().getGuestGender();
			int userAge = mSelvas.getSharedUtil().getGuestAge();

			result.put("nick_name", userNick);
			result.put("age", userAge);
			result.put("gender", userGender);
		} catch (Exception e) {
			e.printStackTrace();
		}
		SelvasLog.i(TAG, "getprofile return " + result.toString());
		return result;
	}
	
	private void showInputUI(JSONObject argument, String callback) {
		mClient.showInputUI(argument, callback);
	}
	
	private void webApiReturn (JSONObject argument) {

		mClient.webApiReturn(argument);
	}
	
	private void saveCreation(JSONObject argument) {
		mClient.saveCreation(argument);
	}

	private void deleteFiles(JSONObject argument) {
		mClient.deleteFiles(argument);
	}
	
	/**
	 * Implemented by the host view; Bridge calls it for every UI action and uses its loadUrl to
	 * run scripts in the page.
	 */
	public interface BridgeClient {
		@JavascriptInterface
		public void loadUrl(String url);
		
		@JavascriptInterface
		public void loadUrlWithBrowser(String url);
		
		@JavascriptInterface
		public void close();

		@JavascriptInterface
		public void onFederateComplete();

		@JavascriptInterface
		public void onFederateClose();

		@JavascriptInterface
		public JSONObject getStartParam();
		
		@JavascriptInterface
		public void showToast( String message );
		
		@JavascriptInterface
		public void showDialog(JSONObject argument, String callback);
		
		@JavascriptInterface
		public void showProgress(JSONObject argument, String callback);
		
		@JavascriptInterface
		public void webApiReturn(JSONObject argument);

		@JavascriptInterface
		public void saveCreation(JSONObject argument);
		
		@JavascriptInterface
		public void updateToken(JSONObject argument);
		
		@JavascriptInterface
		public JSONObject guestProfileInit(String callback);

		@JavascriptInterface
		public void changeNick(JSONObject argument, String callback);

		@JavascriptInterface
		public void deleteFiles(JSONObject argument);
		
		@JavascriptInterface
		public void showInputUI(JSONObject argument, String callback);
		
		@JavascriptInterface
		public void googleLogin(String callback);
	}

	
	/*!	@brief
		@param[in]	call back function name
		@param[in]	request URL
		@param[in]	request id
		@param[in]	HTTP status code
		@param[in]	result JSON string
		@param[out]	noop
		@return		return noop
	*/
	@JavascriptInterface
	public void fireOnResponse(String callback, String url, String requestId, int code, String result) {
		// An empty callback or url drops the response without running any script.
		if (callback.length() == 0 || url.length() == 0) {
			return;
		}
		
		// A non-200 code with an empty body, or a "{}" body with any code, becomes a network error
		// object; code 500 with an empty body gives result set to the network error text and error
		// 500.
		if ((code != 200) && ((result == null) || (result.length() == 0))) {
			result = "{\"result\":\"" + SelvasString.getString(SelvasString.se_str_NETWORK_ERROR) + "\",\"error\":" + code + "}";
		} else if ("{}".equals(result)) {
			result = "{\"result\":\"" + SelvasString.getString(SelvasString.se_str_NETWORK_ERROR) + "\",\"error\":" + code + "}";
		}

		JSONObject jsonObject = null;
		if ((result == null) || (result.length() == 0)) {
			jsonObject = new JSONObject();
		} else {
			try {
				// The error text is joined into JSON by plain string building, so if it cannot
				// parse, the catch below builds the same two fields through put instead.
				jsonObject = new JSONObject(result);
			} catch (JSONException e) {
				jsonObject = new JSONObject();
				try {
					jsonObject.put("result", SelvasString.getString(SelvasString.se_str_NETWORK_ERROR));
					jsonObject.put("error", code);
				} catch (JSONException ignored) {
				}
			}
		}

		// The callback name is escaped by toScriptString; the JSON object is inserted as a literal
		// in the script.
		String script = "hubApi.onResponse(" + toScriptString(callback) + ", " + jsonObject
				+ ");";
		executeScript(script);
	}
	
    /*!	@brief
	@param[in]	event name
	@param[in]	event argument object
	@param[out]	noop
	@return		return noop
*/
	@JavascriptInterface
	public void fireOnEvent(String name, JSONObject argument) {
		if (name.length() == 0) {
			return;
		}

		// Putting a null argument removes the key in org.json, so events such as onBackPressed
		// carry only "name".
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("name", name);
			jsonObject.put("argument", argument);
		} catch (JSONException e) {
		}

		String script = "hubApi.onEvent(" + jsonObject.toString() + ");";
		executeScript(script);
	}

	/*!	@brief
	@param[in]	call back function name
	@param[in]	invoked function name
	@param[in]	result object
	@param[out]	noop
	@return		return noop
*/
	@JavascriptInterface
	public void fireOnInvokeResult(String callback, String function,
			JSONObject result) {
		// A null or empty callback, or an empty function name, sends nothing to the page.
		if ((callback == null) || (callback.length() == 0)) {
			return;
		} else if (function.length() == 0) {
			return;
		}

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("function", function);
			jsonObject.put("result", result);
		} catch (JSONException e) {
		}

		String script = "hubApi.onInvokeResult(" + toScriptString(callback) + ", "
				+ jsonObject.toString() + ");";
		executeScript(script);
	}

	private static String toScriptString(String value) {
		StringBuilder sb = new StringBuilder("'");
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| c == '_' || c == '.' || c == '$') {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		sb.append('\'');
		return sb.toString();
	}

	private void executeScript(String script) {
		SelvasLog.i(TAG, "executeScript() script " + script);
		// The script runs through the client's loadUrl under the javascript: scheme.
		mClient.loadUrl("javascript:" + script);
	}

	/**
	 * Collects device, display, locale, app credential and start parameter fields for the page's
	 * boot call; an exception stops the filling and the partial object is returned.
	 */
	private JSONObject boot() {
		InternalContext internalContext = InternalContext.getInstance();
		Context context = internalContext.getApplicationContext();
		SelvasAppInfoClass appInfo = SelvasAppInfoClass.getInstance();
		JSONObject object = new JSONObject();

		try {
			
			object.put("device_model", android.os.Build.MODEL);
			
			// cpu
			JSONObject cpu = DeviceUtils.getInstance().getProcessorInfo();
			object.put("cpu_family", cpu.getString("family"));
			object.put("cpu_min", cpu.getString("min"));
			object.put("cpu_max", cpu.getString("max"));
			
			// Screen size
			DisplayMetrics displayMetrix = DeviceUtils.getInstance()
					.getDisplayMetrics(context);
			object.put("display_density", displayMetrix.density);
			object.put("display_width", displayMetrix.widthPixels);
			object.put("display_height", displayMetrix.heightPixels);

			object.put("os", "android");
			object.put("os_version", android.os.Build.VERSION.RELEASE);

			object.put("country", SelvasUserInfoClass.getInstance().getCountry());
			object.put("locale", context.getResources().getConfiguration().locale.toString());
			String lang = SelvasUserInfoClass.getInstance().getInternalLanguage();
			
			// Only the first two chars of the language are sent: "ko_KR" becomes "ko", while null
			// or anything shorter than two chars becomes "en".
			if(lang == null || lang.length() < 2) {
				lang = "en";
			} else {
				lang = lang.substring(0,2);
			}
			
			object.put("lang", lang);
			
			String gameClientId = appInfo.getGameClientId();
			String gameSecretKey = appInfo.getGameSecretKey();

			object.put("udid", DeviceUtils.getInstance().getUdid());
			object.put("login_type", 1);
			object.put("page", SelvasWebUI.getInstance().getPage());
			
			object.put("clinet_id", gameClientId);
			object.put("client_secret", gameSecretKey);
			object.put("rest_api_version", Constants.getInstance().getContextVersion());

			
			// start parameter
			JSONObject param = mClient.getStartParam();
			if (param != null) {	
				object.put("param", param);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// keep the client secret out of the log
		String logText = object.toString();
		try {
			// The log copy is re-parsed from text, so removing the key leaves the returned object
			// intact; if re-parsing fails, an empty text is logged.
			JSONObject logObject = new JSONObject(logText);
			logObject.remove("client_secret");
			logText = logObject.toString();
		} catch (JSONException e) {
			logText = "";
		}
		SelvasLog.i(TAG, "boot return " + logText);
		return object;
	}

	/*!	@brief
		@param[in]	log argument (level, tag and text)
		@param[out]	noop
		@return		return noop
	*/
	private void log(JSONObject argument) {
		try {
			String level = argument.getString("level");
			String tag = argument.getString("tag");
			String text = argument.getString("text");

			// Levels other than i, d, w and e are ignored; a missing level, tag or text only logs
			// the stack.
			if (level.equals("i")) {
				SelvasLog.i(tag, text);
			} else if (level.equals("d")) {
				SelvasLog.d(tag, text);
			} else if (level.equals("w")) {
				SelvasLog.w(tag, text);
			} else if (level.equals("e")) {
				SelvasLog.e(tag, text);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void showToast( JSONObject argument ) {
		mClient.showToast(argument.optString("message"));
	}
	
	private void showDialog(JSONObject argument, String callback) {
		mClient.showDialog(argument, callback);
	}
	
	private void showProgress(JSONObject argument, String callback) {
		mClient.showProgress(argument, callback);
	}
	
	private void updateToken (JSONObject argument) {
		mClient.updateToken(argument);
	}

	private void close() {
		mClient.close();
	}

	private void onFederateComplete() {
		mClient.onFederateComplete();
	}

	private void onFederateClose() {
		mClient.onFederateClose();
	}
	
	private void googleLogin(String callback) {
		mClient.googleLogin(callback);
	}
	
	private JSONObject guestProfileInit(String callback) {
		 return mClient.guestProfileInit(callback);
	}
	
	private void changeNick( JSONObject argument, String callback ) {
		mClient.changeNick(argument, callback);
	}
	
	/*!	@brief
		@param[in]	call back function name
		@param[in]	invoked function name
		@param[in]	result object
		@param[out]	noop
		@return		return noop
	*/
	@JavascriptInterface
	public void onJavaScriptResult(String callback, String function, JSONObject result) {
		// Returns a result from native code to the page under the given callback, with the same
		// empty-value checks as fireOnInvokeResult.
		fireOnInvokeResult(callback, function, result);
	}
	
    /*!	@brief
	@param[in]	orientation string
	@param[out]	noop
	@return		return noop
*/
	@JavascriptInterface
	public void onOrientationChange(String orientationStr) {
		JSONObject argument = new JSONObject();
		try {
			argument.put("rotation", orientationStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// The page receives the orientation string under "rotation" in the
		// onNativeOrientationchange event.
		fireOnEvent("onNativeOrientationchange", argument);
	}
	
	@JavascriptInterface
	public void hubNavigatiorBack() {
		// Sends onBackPressed with no argument, so the page decides how to handle the back key.
		fireOnEvent("onBackPressed", null);
	}
	
}
