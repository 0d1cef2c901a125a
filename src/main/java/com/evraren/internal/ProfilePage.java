/*
 * Hosts the hub web screens that SelvasWebUI starts. It shows one WebView, with Bridge attached
 * under the JavaScript name "hubBridge", loading the hub's web page: DEVICE_INFO_AGREE_PAGE for the
 * "agree" key, the start parameter's "url" for "web_url_page" and PROFILE_PAGE_URL for every other
 * key. The page asks for its screen key and start
 * parameter through Bridge's "boot". Bridge calls the BridgeClient methods below off the UI thread,
 * so each one that touches a view posts to it.
 *
 * The listener stored in SelvasWebUI hears once: webApiReturn reports onSuccess(200, 1000,
 * {"result": argument}), onFederateComplete reports what Selvas.onFederateComplete reports, a page
 * that fails to load reports onError(600, 600, {"result": message}), and a page closed without a
 * result (close, onFederateClose, or the activity finishing) reports onError(200, 906,
 * {"result": "Cancel"}). The back key goes to the page through Bridge.hubNavigatiorBack.
 *
 * Asynchronous invokes answer through Bridge.onJavaScriptResult: dialog with {"button":"ok"} or
 * {"button":"cancel"}, showInputUI with {"text": input} or {} when cancelled, progress with {}, and
 * googleLogin and changeNick with {"error": status, "result": ...} as the hub's responses are.
 */
package com.evraren.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.evraren.api.Constants;
import com.evraren.api.Selvas;
import com.evraren.api.Selvas.SelvasResponseListener;
import com.evraren.api.SelvasString;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.statisticsLog.v2.SelvasSessionHandler;
import com.evraren.internal.util.HubExternalPath;
import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.SharedUtil;
import com.evraren.internal.util.StorageUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfilePage extends Activity implements Bridge.BridgeClient {
	private static final String TAG = "ProfilePage";

	private WebView mWebView;
	private ProgressBar mProgressBar;
	private Bridge mBridge;
	/**
	 * Set by the first report, so the stored listener hears only once.
	 */
	private boolean mIsReported = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FrameLayout layout = new FrameLayout(this);
		mWebView = new WebView(this);
		layout.addView(mWebView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		mProgressBar = new ProgressBar(this);
		mProgressBar.setVisibility(View.GONE);
		layout.addView(mProgressBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		setContentView(layout);

		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setSaveFormData(false);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Reached for the main page only; the page cannot boot, so the screen ends here.
				SelvasLog.e(TAG, "[onReceivedError] " + errorCode + " : " + description + ", url : " + failingUrl);
				reportError(600, 600, makeResult(String.format(SelvasString.getString(SelvasString.se_str_WEBVIEW_ERROR_MSG), errorCode)));
				finish();
			}
		});

		mBridge = new Bridge(this);
		mWebView.addJavascriptInterface(mBridge, "hubBridge");

		String page = SelvasWebUI.getInstance().getPage();
		Constants.ApiURL pageUrl = "agree".equals(page) ? Constants.ApiURL.DEVICE_INFO_AGREE_PAGE
				: Constants.ApiURL.PROFILE_PAGE_URL;
		JSONObject param = getStartParam();
		// The web URL page shows the URL it was given; the other keys show the hub's web app.
		String url = "web_url_page".equals(page) && param != null ? param.optString("url")
				: Constants.getInstance().getApiUrl(pageUrl);
		SelvasLog.i(TAG, "[onCreate] page : " + page + ", url : " + url);
		mWebView.loadUrl(url);
	}

	@Override
	protected void onStart() {
		SelvasSessionHandler.getInstance().startSession();
		super.onStart();
	}

	@Override
	protected void onStop() {
		SelvasSessionHandler.getInstance().stopSession(false);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Leaving without a result counts as the user closing the screen.
		if (isFinishing()) {
			reportError(200, 906, makeResult(SelvasString.getString(SelvasString.se_str_CANCEL)));
		}
		mWebView.destroy();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// The page decides what the back key does, e.g. it invokes "close".
		mBridge.hubNavigatiorBack();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mBridge.onOrientationChange(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
				? "landscape" : "portrait");
	}

	private JSONObject makeResult(Object value) {
		JSONObject result = new JSONObject();
		try {
			result.put("result", value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns the listener stored in SelvasWebUI the first time, and null afterwards.
	 */
	private synchronized SelvasResponseListener takeListener() {
		if (mIsReported) {
			return null;
		}
		mIsReported = true;
		return SelvasWebUI.getInstance().getSelvasResponseListener();
	}

	private void reportSuccess(int httpStatus, int selvasStatus, JSONObject result) {
		SelvasResponseListener listener = takeListener();
		if (listener != null) {
			listener.onSuccess(httpStatus, selvasStatus, result);
		}
	}

	private void reportError(int httpStatus, int selvasStatus, JSONObject result) {
		SelvasResponseListener listener = takeListener();
		if (listener != null) {
			listener.onError(httpStatus, selvasStatus, result);
		}
	}

	private void finishOnUiThread() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		});
	}

	/**
	 * Answers an asynchronous invoke with {"error": status, "result": result}.
	 */
	private void returnStatus(String callback, String function, int status, Object result) {
		JSONObject ret = new JSONObject();
		try {
			ret.put("error", status);
			ret.put("result", result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mBridge.onJavaScriptResult(callback, function, ret);
	}

	@Override
	public void loadUrl(final String url) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mWebView.loadUrl(url);
			}
		});
	}

	@Override
	public void loadUrlWithBrowser(String url) {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			SelvasLog.e(TAG, "[loadUrlWithBrowser] no viewer for " + url, e);
		}
	}

	@Override
	public void close() {
		finishOnUiThread();
	}

	@Override
	public void onFederateComplete() {
		Selvas.getInstance().onFederateComplete(new SelvasResponseListener() {
			@Override
			public void onSuccess(int httpStatus, int selvasStatus, JSONObject result) {
				reportSuccess(httpStatus, selvasStatus, result);
				finishOnUiThread();
			}

			@Override
			public void onError(int httpStatus, int selvasStatus, JSONObject result) {
				reportError(httpStatus, selvasStatus, result);
				finishOnUiThread();
			}
		});
	}

	@Override
	public void onFederateClose() {
		finishOnUiThread();
	}

	@Override
	public JSONObject getStartParam() {
		String param = getIntent().getStringExtra("extra_start_param");
		if (param == null) {
			return null;
		}
		try {
			return new JSONObject(param);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public void showToast(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ProfilePage.this, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * argument: "title", "message", and "cancel" true for a second button.
	 */
	@Override
	public void showDialog(final JSONObject argument, final String callback) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(ProfilePage.this)
						.setTitle(argument.optString("title", null))
						.setMessage(argument.optString("message"))
						.setCancelable(false)
						.setPositiveButton(SelvasString.getString(SelvasString.se_str_OK), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mBridge.onJavaScriptResult(callback, "dialog", buttonResult("ok"));
							}
						});
				if (argument.optBoolean("cancel")) {
					builder.setNegativeButton(SelvasString.getString(SelvasString.se_str_CANCEL), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mBridge.onJavaScriptResult(callback, "dialog", buttonResult("cancel"));
						}
					});
				}
				builder.show();
			}
		});
	}

	private JSONObject buttonResult(String button) {
		JSONObject result = new JSONObject();
		try {
			result.put("button", button);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * argument: "show", false to hide the progress indicator.
	 */
	@Override
	public void showProgress(final JSONObject argument, final String callback) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mProgressBar.setVisibility(argument.optBoolean("show", true) ? View.VISIBLE : View.GONE);
				mBridge.onJavaScriptResult(callback, "progress", new JSONObject());
			}
		});
	}

	@Override
	public void webApiReturn(JSONObject argument) {
		SelvasLog.i(TAG, "[webApiReturn] " + argument);
		reportSuccess(200, 1000, makeResult(argument));
		finishOnUiThread();
	}

	/**
	 * Keeps the guest profile the page created, under the keys Bridge's getprofile returns.
	 */
	@Override
	public void saveCreation(JSONObject argument) {
		SharedUtil sharedUtil = SharedUtil.getInstance();
		sharedUtil.putGuestNick(argument.optString("nick_name"));
		sharedUtil.putGuestAge(argument.optInt("age"));
		sharedUtil.putGuestGender(argument.optString("gender"));
	}

	@Override
	public void updateToken(JSONObject argument) {
		String accessToken = argument.optString("access_token");
		String refreshToken = argument.optString("refresh_token");
		if (accessToken.length() > 0) {
			SelvasUserInfoClass.getInstance().setAccessToken(accessToken);
		}
		if (refreshToken.length() > 0) {
			SelvasUserInfoClass.getInstance().setRefreshToken(refreshToken);
		}
	}

	/**
	 * Returns the stored guest profile: nick_name, age and gender.
	 */
	@Override
	public JSONObject guestProfileInit(String callback) {
		SharedUtil sharedUtil = SharedUtil.getInstance();
		JSONObject result = new JSONObject();
		try {
			result.put("nick_name", sharedUtil.getGuestNick());
			result.put("age", sharedUtil.getGuestAge());
			result.put("gender", sharedUtil.getGuestGender());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * argument: "nick_name" and the game "level", as Selvas.modifyNickName takes them.
	 */
	@Override
	public void changeNick(JSONObject argument, final String callback) {
		Selvas.getInstance().modifyNickName(argument.optString("nick_name"), argument.optInt("level"),
				new SelvasResponseListener() {
					@Override
					public void onSuccess(int httpStatus, int selvasStatus, JSONObject result) {
						returnStatus(callback, "changeNick", selvasStatus, result);
					}

					@Override
					public void onError(int httpStatus, int selvasStatus, JSONObject result) {
						returnStatus(callback, "changeNick", selvasStatus, result);
					}
				});
	}

	/**
	 * Deletes the SDK's image cache (profile and article images).
	 */
	@Override
	public void deleteFiles(JSONObject argument) {
		String cachePath = HubExternalPath.getCachePath(this);
		if (cachePath != null) {
			StorageUtil.deleteFile(cachePath);
		}
	}

	/**
	 * argument: "title" and the initial "text".
	 */
	@Override
	public void showInputUI(final JSONObject argument, final String callback) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final EditText input = new EditText(ProfilePage.this);
				input.setText(argument.optString("text"));
				new AlertDialog.Builder(ProfilePage.this)
						.setTitle(argument.optString("title", null))
						.setView(input)
						.setCancelable(false)
						.setPositiveButton(SelvasString.getString(SelvasString.se_str_OK), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								JSONObject result = new JSONObject();
								try {
									result.put("text", input.getText().toString());
								} catch (JSONException e) {
									e.printStackTrace();
								}
								mBridge.onJavaScriptResult(callback, "showInputUI", result);
							}
						})
						.setNegativeButton(SelvasString.getString(SelvasString.se_str_CANCEL), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mBridge.onJavaScriptResult(callback, "showInputUI", new JSONObject());
							}
						})
						.show();
			}
		});
	}

	@Override
	public void googleLogin(final String callback) {
		Selvas.getInstance().GooglePlayGameBeginUserInitiatedSignIn(new Selvas.SelvasGameHelperListener() {
			@Override
			public void onSignInSucceeded(String id) {
				returnStatus(callback, "googleLogin", 1000, id);
			}

			@Override
			public void onSignInFailed(int errorCode, String message) {
				returnStatus(callback, "googleLogin", errorCode, message);
			}
		}, false);
	}
}
