/*
 * Launches the SDK's screens, all hosted by ProfilePage except image picking, which goes to
 * SelvasPickerHelper. Each public show method first stores a page key and a wrapping
 * SelvasResponseListener in this singleton. It then builds an Intent, sometimes with a JSON start
 * parameter under extra_start_param, and starts the activity with FLAG_ACTIVITY_NEW_TASK.
 * Package-private getters expose the stored page and listener to other classes in this package.
 * There is only one slot for each, so a later show call replaces the page and listener of an
 * earlier one. When no application Context is available, the caller gets an error from
 * showPageReturnError and nothing is launched.
 */
package com.evraren.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.evraren.api.Selvas;
import com.evraren.api.Selvas.SelvasResponseListener;
import com.evraren.api.SelvasString;
import com.evraren.internal.account.AccountV2;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.SharedUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SelvasWebUI {
	private static SelvasWebUI sInstance = null;
	private String TAG = SelvasWebUI.class.getSimpleName();
	/**
	 * Key naming the requested screen, such as "agree", "article_list" or "profile"; it is null
	 * until the first show call.
	 */
	private String mPage = null;
	
	/**
	 * Written as articleType for general article screens; the clan screen writes 1 instead.
	 */
	private final int GENERAL_ARTICLE = 0;
	/**
	 * Wrapper built by the latest show call; it adapts each result before passing it to the
	 * caller's listener.
	 */
	private SelvasResponseListener mSelvasResponseListener = null;
	private SelvasWebUI() {
	}
	
	/**
	 * Creates the instance on the first call and returns that same object afterwards, so every
	 * caller shares one page and listener slot.
	 */
	public static SelvasWebUI getInstance() {
		if (sInstance == null) {
			sInstance = new SelvasWebUI();
		}
		return sInstance;
	}

	/**
	 * Package-private so other classes in this package can read which screen was last requested.
	 */
	String getPage() {
		return mPage;
	}
	
	private void setPage(String page) {
		mPage = page;
	}
	
	SelvasResponseListener getSelvasResponseListener() {
		return mSelvasResponseListener;
	}
	
	private void setSelvasResponseListener(SelvasResponseListener listener){ 
		mSelvasResponseListener = listener;
	}
	
	/**
	 * Unlike the other show methods, this starts ProfilePage from the given Activity rather than
	 * the application Context. It also calls the listener without a null check, so callers must
	 * pass one.
	 */
	public void showAgreePage(Activity activity, final Selvas.SelvasResponseListener listener) {
		SelvasLog.i(TAG, "[showAgreePage]");
		setPage("agree");
		setSelvasResponseListener(new SelvasResponseListener() {
			
			@Override
			public void onSuccess(int httpStatus, int selvasStatus, JSONObject result) {
				// Clears the stored agree-page flag before the caller hears of the success.
				SharedUtil.getInstance().putIsShowAgreePage(false);
				listener.onSuccess(httpStatus, selvasStatus, result);
			}
			
			@Override
			public void onError(int httpStatus, int selvasStatus, JSONObject result) {
				// Errors whose selvasStatus is 906 are dropped here; every other error reaches the
				// caller.
				if(selvasStatus != 906)  
					listener.onError(httpStatus, selvasStatus, result);
			}
		});
		
		Intent intent = new Intent(activity, ProfilePage.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}
	
	/**
	 * Opens one article. The start parameter holds articleType 0, category_id, article_id and
	 * native_call true; for example, category 3 and article 17 give
	 * {"articleType":0,"category_id":3,"article_id":17,"native_call":true}.
	 */
	public void showArticleContentPage(int articleCategory, int articleContent, final Selvas.SelvasResponseListener articleListener) {
		SelvasLog.i(TAG, "[showArticleContentPage] articleCategory:"+articleCategory+", articleContent:"+articleContent);
		setPage("article_content_view");
		setSelvasResponseListener(new SelvasResponseListener() {
			
			@Override
			public void onSuccess(int httpStatus, int selvasStatus, JSONObject result) {
				// The wrapper only forwards, and skips the call when the caller passed no
				// listener.
				if(articleListener != null) {
					articleListener.onSuccess(httpStatus, selvasStatus, result);
				}
			}
			
			@Override
			public void onError(int httpStatus, int selvasStatus, JSONObject result) {
				if(articleListener != null) {
					articleListener.onError(httpStatus, selvasStatus, result);
				}
			}
		});
		
		// By this point the page and listener are already stored, even if the Context check below
		// fails and nothing is launched.
		Context appContext = InternalContext.getInstance().getApplicationContext();
		if (appContext == null) {
			SelvasLog.e(TAG, "application Context is null. Can not start Profile Activity.");
			showPageReturnError(articleListener);
			return;
		}
		
		Intent intent = new Intent(appContext, ProfilePage.class);
		JSONObject param = new JSONObject();
		try {
			param.put("articleType", GENERAL_ARTICLE);
			param.put("category_id", articleCategory);
			param.put("article_id", articleContent);
			param.put("native_call", true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		intent.putExtra("extra_start_param", param.toString());
		// Both flags are set for article screens; the web URL page sets only the plugin flag.
		intent.putExtra("extra_is_article_page", true);
		intent.putExtra("extra_is_plugin_page", true);
		// Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-Activity
		// Context such as the application Context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		appContext.startActivity(intent);
	}
	
	
	/**
	 * Opens the article list at a tab. The category is sent as tabIndex, not category_id, with
	 * articleType 0. The show time is saved first, so it is recorded even when the launch later
	 * fails for lack of a Context.
	 */
	public void showArticlePage(int articalCategory, final Selvas.SelvasResponseListener articleListener) {
		SelvasLog.i(TAG, "[showArticlePage] articalCategory:"+articalCategory);
		SharedUtil.getInstance().putShowArticleTime(System.currentTimeMillis());
		setPage("article_list");
		
		setSelvasResponseListener(new SelvasResponseListener() {
			
			@Override
			public void onSuccess(int httpStatus, int selvasStatus, JSONObject result) {
				if(articleListener != null) {
					articleListener.onSuccess(httpStatus, selvasStatus, result);
				}
			}
			
			@Override
			public void onError(int httpStatus, int selvasStatus, JSONObject result) {
				if(articleListener != null) {
					articleListener.onError(httpStatus, selvasStatus, result);
				}
			}
		});
		
		Context appContext = InternalContext.getInstance().getApplicationContext();
		if (appContext == null) {
			SelvasLog.e(TAG, "application Context is null. Can not start Profile Activity.");
			showPageReturnError(articleListener);
			return;
		}
		Intent intent = new Intent(appContext, ProfilePage.class);
		JSONObject param = new JSONObject();
		try {
			param.put("articleType", GENERAL_ARTICLE);
			param.put("tabIndex", articalCategory);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		intent.putExtra("extra_start_param", param.toString());
		intent.putExtra("extra_is_article_page", true);
		intent.putExtra("extra_is_plugin_page", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		appContext.startActivity(intent);
	}
	
	
	/**
	 * Opens the article list for one clan, with articleType 1 and the clanID string. It shares the
	 * "article_list" page key with showArticlePage, so only the start parameter tells the two
	 * apart. Its show time is stored apart from the general article time.
	 */
	public void showClanArticlePage(String clanID, final Selvas.SelvasResponseListener articleListener) {
		SelvasLog.i(TAG, "[showClanArticlePage] clanId : "+clanID);
		SharedUtil.getInstance().putShowClanArticleTime(System.currentTimeMillis());
		setPage("article_list");
		
		setSelvasResponseListener(new SelvasResponseListener() {
			
			@Override
			public void onSuccess(int httpStatus, int selvasStatus, JSONObject result) {
				if(articleListener != null) {
					articleListener.onSuccess(httpStatus, selvasStatus, result);
				}
			}
			
			@Override
			public void onError(int httpStatus, int selvasStatus, JSONObject result) {
				if(articleListener != null) {
					articleListener.onError(httpStatus, selvasStatus, result);
				}
			}
		});
		
		Context appContext = InternalContext.getInstance().getApplicationContext();
		if (appContext == null) {
			SelvasLog.e(TAG, "application Context is null. Can not start Profile Activity.");
			showPageReturnError(articleListener);
			return;
		}
		Intent intent = new Intent(appContext, ProfilePage.class);
		JSONObject param = new JSONObject();
		int CLAN_ARTICLE = 1;
		try {
			param.put("articleType", CLAN_ARTICLE);
			param.put("clanID", clanID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		intent.putExtra("extra_start_param", param.toString());
		intent.putExtra("extra_is_article_page", true);
		intent.putExtra("extra_is_plugin_page", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		appContext.startActivity(intent);
	}
	
	/**
	 * A null url is rejected at once: the listener, if given, gets onError(200, 902, {"result":
	 * message}), and neither the page nor the stored listener changes.
	 */
	public void showWebURLPage(String url, final Selvas.SelvasResponseListener webURLListener) {
		if (url == null) {
			JSONObject result = new JSONObject();
			try {
				result.put("result", SelvasString.getString(SelvasString.se_str_INVALID_PARAMETER));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (webURLListener != null) {
				webURLListener.onError(200, 902, result);
			}
		} else {
			SelvasLog.i(TAG, "[showWebURLPage] url:"+url);
			setPage("web_url_page");
			setSelvasResponseListener(new SelvasResponseListener() {
				
				@Override
				public void onSuccess(int httpStatus, int selvasStatus, JSONObject result) {
					if(webURLListener != null) {
						webURLListener.onSuccess(httpStatus, selvasStatus, result);
					}
				}
				
				@Override
				public void onError(int httpStatus, int selvasStatus, JSONObject result) {
					if(webURLListener != null) {
						webURLListener.onError(httpStatus, selvasStatus, result);
					}
				}
			});
			
			Context appContext = InternalContext.getInstance().getApplicationContext();
			if (appContext == null) {
				SelvasLog.e(TAG, "application Context is null. Can not start weburl Activity.");
				showPageReturnError(webURLListener);
				return;
			}
			Intent intent = new Intent(appContext, ProfilePage.class);
			JSONObject param = new JSONObject();
			try {
				param.put("url", url);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			intent.putExtra("extra_start_param", param.toString());
			// Only the plugin flag is set here, and the start parameter holds just the url.
			intent.putExtra("extra_is_plugin_page", true);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			appContext.startActivity(intent);
		}
	}
	
	/*
	 *  start login guide 
	 * */
	public void showLoginGuide(final Selvas.SelvasResponseListener loginGuideListener) {
		SelvasLog.i(TAG, "[showLoginGuide]");
		setPage("login_guide");
		// The user id is captured before the screen opens, so the success result can report the id
		// from before the flow and the id after it.
		final String oldUserId = SelvasUserInfoClass.getInstance().getUserId();
		setSelvasResponseListener(new SelvasResponseListener() {
			
			@Override
			public void onSuccess(int httpStatus, int selvasStatus, JSONObject result) {
				if(loginGuideListener != null) {
					// Replaces the incoming result with {"result":{"newUserId":…,"oldUserId":…}}.
					// For example, moving from id A to id B yields newUserId B and oldUserId A.
					// The new id is read when the callback runs, not at launch.
					JSONObject ret = new JSONObject();
					JSONObject resultMsg = new JSONObject();
					try {
						resultMsg.put("newUserId", SelvasUserInfoClass.getInstance().getUserId());
						resultMsg.put("oldUserId", oldUserId);
						ret.put("result", resultMsg);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					loginGuideListener.onSuccess(httpStatus, selvasStatus, ret);
				}
			}
			
			@Override
			public void onError(int httpStatus, int selvasStatus, JSONObject result) {
				if(loginGuideListener != null) {
					loginGuideListener.onError(httpStatus, selvasStatus, result);
				}
			}
		});
		
		Context appContext = InternalContext.getInstance().getApplicationContext();
		if (appContext == null) {
			SelvasLog.e(TAG, "application Context is null. Can not start Profile Activity.");
			showPageReturnError(loginGuideListener);
			return;
		}
		
		// No start parameter is attached, so only the stored page key tells this launch apart from
		// the profile and account-setting launches.
		Intent intent = new Intent(appContext, ProfilePage.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		appContext.startActivity(intent);
	}
	
	/*
	 *  start Account Setting
	 * */
	public void showAccountSetting(final Selvas.SelvasResponseListener setAccountListener) {
		SelvasLog.i(TAG, "[showAccountSetting] call.");
		setPage("login_set_account");
		final String oldUserId = SelvasUserInfoClass.getInstance().getUserId();
		setSelvasResponseListener(new SelvasResponseListener() {
			
			@Override
			public void onSuccess(int httpStatus, int selvasStatus, JSONObject result) {
				if(setAccountListener != null) {
					JSONObject ret = new JSONObject();
					JSONObject resultMsg = new JSONObject();
					try {
						resultMsg.put("newUserId", SelvasUserInfoClass.getInstance().getUserId());
						resultMsg.put("oldUserId", oldUserId);
						ret.put("result", resultMsg);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					setAccountListener.onSuccess(httpStatus, selvasStatus, ret);
				}
			}
			
			@Override
			public void onError(int httpStatus, int selvasStatus, JSONObject result) {
				if(setAccountListener != null) {
					setAccountListener.onError(httpStatus, selvasStatus, result);
				}
			}
		});
		
		Context appContext = InternalContext.getInstance().getApplicationContext();
		if (appContext == null) {
			SelvasLog.e(TAG, "application Context is null. Can not start Profile Activity.");
			showPageReturnError(setAccountListener);
			return;
		}
		
		Intent intent = new Intent(appContext, ProfilePage.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		appContext.startActivity(intent);
	}
	
	/**
	 * Plain pass-through wrapper under the page key "profile", launched with no start parameter.
	 */
	public void showProfilePage(final SelvasResponseListener profileListener) {
		SelvasLog.i(TAG, "[showProfilePage] call.");
		setPage("profile");
		
		setSelvasResponseListener(new SelvasResponseListener() {
			
			@Override
			public void onSuccess(int httpStatus, int selvasStatus, JSONObject result) {
				if(profileListener != null) {
					profileListener.onSuccess(httpStatus, selvasStatus, result);
				}				
			}
			
			@Override
			public void onError(int httpStatus, int selvasStatus, JSONObject result) {
				if(profileListener != null) {
					profileListener.onError(httpStatus, selvasStatus, result);
				}
			}
		});
		
		Context appContext = InternalContext.getInstance().getApplicationContext();
		if (appContext == null) {
			SelvasLog.e(TAG, "application Context is null. Can not start Profile Activity.");
			showPageReturnError(profileListener);
			return;
		}
		
		Intent intent = new Intent(appContext, ProfilePage.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		appContext.startActivity(intent);
	}
	
	/**
	 * Shared failure path for a missing application Context. It reports onError with httpStatus
	 * 200 and selvasStatus 904, carrying SelvasString entry 12 under "result". With a null
	 * listener the failure is only logged, by the calling method.
	 */
	private void showPageReturnError(SelvasResponseListener listener) {
		if (listener == null) {
			return;
		}
		try{
			JSONObject result = new JSONObject();
			result.put("result", SelvasString.getString(SelvasString.se_str_UNKNOWN_ERROR));
			listener.onError(200, 904, result);
		}catch (JSONException e){
			e.printStackTrace();
		}
	}

	/**
	 * Opens the picker only when no picker listener is registered, so a second call while one is
	 * pending does nothing. The listener is registered before the local user is fetched, and that
	 * user's profile image URL goes to SelvasPickerHelper as image_url_param.
	 */
	public void uploadProfileImageFromPicker(final SelvasPickerListener listener) {
		if (SelvasPickerHelper.getSelvasPickerListener() == null) {
			SelvasPickerHelper.setSelvasPickerListener(listener);
			// On error nothing is launched, the picker listener registered above is cleared, and
			// the listener hears of the failure as from the picker.
			AccountV2.getInstance().localUser(false, new Selvas.SelvasResponseListener() {
				@Override
				public void onSuccess(int httpStatus, int selvasStatus, JSONObject result) {
					// optString returns an empty string when profile_image is absent, so the
					// picker then receives an empty URL.
					String imageUrl = result.optJSONObject("result").optString("profile_image");
					Context appContext = InternalContext.getInstance().getApplicationContext();
					Intent intent = new Intent(appContext, SelvasPickerHelper.class);
					intent.putExtra("image_url_param", imageUrl);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					appContext.startActivity(intent);
				}
				@Override
				public void onError(int httpStatus, int selvasStatus, JSONObject result) {
					SelvasPickerHelper.setSelvasPickerListener(null);
					if (listener != null) {
						listener.onStatusChanged(SelvasPickerHelper.PICKER_FAILED_TO_UPDATE);
						listener.onUpload(selvasStatus, null);
					}
				}
			});
		}
	}
}
