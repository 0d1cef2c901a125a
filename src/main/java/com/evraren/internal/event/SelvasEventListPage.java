/*
 * Shows a full-screen translucent dialog that hosts a WebView for a list-type event banner and
 * reports to a SelvasEventPopupListener. It calls onLoad once, when the page first finishes or
 * fails loading, and onFinish when the user closes the dialog, passing the "do not show today"
 * checkbox state. The content starts hidden, optionally behind a progress bar, and the listener
 * reveals it later through setVisibility. Links on the event page's own host stay in the WebView,
 * other links go to an external viewer, and page script can call two bridge objects to open URLs
 * or articles through Selvas. Every view is looked up by resource name at runtime, so the layout
 * must define each id used here.
 */
package com.evraren.internal.event;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evraren.api.Selvas;
import com.evraren.api.SelvasString;
import com.evraren.internal.util.SelvasLog;

import org.json.JSONObject;

public class SelvasEventListPage extends Dialog implements ISelvasEventPage {
	
	public static final String TAG = "EventListPage";
	
	private final Activity mActivity;
	private final String mUrl;
	private final int mBannerId;
	/**
	 * Initial checked state of the checkbox, applied in onCreate.
	 */
	private final boolean mIsCheckedShowOption;
	/**
	 * Controls whether the bottom bar with the checkbox is shown and whether its state is reported
	 * on close; when false, onFinish always gets false.
	 */
	private final boolean mIsShowOption;
	/**
	 * When true, the progress bar is toggled opposite to the content in setVisibility.
	 */
	private final boolean mIsProgressBarShow;
	/**
	 * When true, the title text is replaced by the localized event list title.
	 */
	private final boolean mIsNotWebUrlPage;
	
	/**
	 * Cleared after the first onFinish so that closing is reported only once.
	 */
	private SelvasEventPopupListener mListener;
	
	private CheckBox mCheckBox;
	/**
	 * Set by the first load or error callback, so repeated page loads while the user navigates, or
	 * an error after a finish, never report onLoad again.
	 */
	private boolean mLoadReported = false;
	
	public SelvasEventListPage(Activity activity, String url, int bannerId,
			boolean isCheckedShowOption, boolean isShowOption, boolean isProgressBarShow, boolean isNotWebUrlPage,
			SelvasEventPopupListener listener) {
		super(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		
		mActivity = activity;
		mUrl = url;
		mBannerId = bannerId;
		mIsCheckedShowOption = isCheckedShowOption;
		mIsShowOption = isShowOption;
		mIsProgressBarShow = isProgressBarShow;
		mIsNotWebUrlPage = isNotWebUrlPage;
		
		mListener = listener;
	}
	
	@Override
	public void setVisibility(boolean isVisible, int delay) {
		int id = mActivity.getResources().getIdentifier("evraren_event_list_total", "id", mActivity.getPackageName());
		RelativeLayout totalLayout = (RelativeLayout) findViewById(id);
		id = mActivity.getResources().getIdentifier("evraren_event_list_progressbar", "id", mActivity.getPackageName());
		ProgressBar progressBar = (ProgressBar) findViewById(id);
		if (isVisible) {
			totalLayout.setVisibility(View.VISIBLE);
			if(mIsProgressBarShow) {
				progressBar.setVisibility(View.INVISIBLE);
			}
			
		} else {
			totalLayout.setVisibility(View.INVISIBLE);
			if(mIsProgressBarShow) {
				progressBar.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Hosts are compared case-insensitively; a null URL, or either URL without a host, gives
	 * false, so such links take the external path.
	 */
	private boolean isEventPageUrl(String url) {
		String host = mUrl == null ? null : Uri.parse(mUrl).getHost();
		return host != null && url != null && host.equalsIgnoreCase(Uri.parse(url).getHost());
	}
	
	@SuppressLint("NewApi")
	private void copySystemUiVisibility() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().getDecorView().setSystemUiVisibility(
					mActivity.getWindow().getDecorView().getSystemUiVisibility());
		}
	}
	
	@Override
	public void show() {
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		copySystemUiVisibility();
		
		super.show();
		
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);// It has to be after show();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		int id = mActivity.getResources().getIdentifier("se_event_list_dialog", "layout", mActivity.getPackageName());
		setContentView(id);
		
		// Content starts hidden until the listener calls setVisibility(true, ...) after all pages
		// have reported.
		setVisibility(false, 0);
		
		id = mActivity.getResources().getIdentifier("evraren_event_list_webview", "id", mActivity.getPackageName());
		WebView mWebView = (WebView) findViewById(id);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				if (mListener != null && !mLoadReported) {
					mLoadReported = true;
					mListener.onLoad(SelvasEventListPage.this, mBannerId, true);
				}
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (isEventPageUrl(url)) {
					view.loadUrl(url);
				} else {
					new HubBridgeObj().agreeDetailApi(url);
				}
				return true;
			}
			
			@SuppressLint("NewApi")
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				String url = request.getUrl().toString();
				if (isEventPageUrl(url)) {
					view.loadUrl(url);
				} else {
					new HubBridgeObj().agreeDetailApi(url);
				}
				return true;
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				if (mListener != null && !mLoadReported) {
					mLoadReported = true;
					mListener.onLoad(SelvasEventListPage.this, mBannerId, true);
				}
				
				view.clearHistory();
			}
			
			@SuppressLint("NewApi")
			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				super.onReceivedError(view, request, error);
				// Subresource failures such as images or scripts are ignored; only a main-frame
				// failure counts as the page's load report.
				if (!request.isForMainFrame()) {
					return;
				}
				if (mListener != null && !mLoadReported) {
					mLoadReported = true;
					mListener.onLoad(SelvasEventListPage.this, mBannerId, true);
				}
				
				view.clearHistory();
			}
			
		});
		
		mWebView.setWebChromeClient(new WebChromeClient() {
			@SuppressLint({"NewApi", "InlinedApi"})
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				new AlertDialog.Builder(mActivity, android.R.style.Theme_DeviceDefault_Dialog).setMessage(message).setPositiveButton(android.R.string.ok,
						new AlertDialog.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								result.confirm();
							}
						}).setCancelable(false).create().show();
				return true;
			}
			
			@Override
			public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
				return super.onJsConfirm(view, url, message, result);
			}
			
		});
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}
		
		// Page script reaches these objects as hubBridge and banner; only methods marked
		// JavascriptInterface are callable.
		mWebView.addJavascriptInterface(new HubBridgeObj(), "hubBridge");
		mWebView.addJavascriptInterface(new getEventBannerObj(), "banner");
		
		// JavaScript must be on for the bridges to work; saving passwords and form data is turned
		// off.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setSavePassword(false);
		mWebView.getSettings().setSaveFormData(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.loadUrl(mUrl);
		
		id = mActivity.getResources().getIdentifier("evraren_event_list_title", "id", mActivity.getPackageName());
		// The WebView fills the dialog below the title bar.
		RelativeLayout.LayoutParams webViewRelParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		webViewRelParam.addRule(RelativeLayout.BELOW, id);
		mWebView.setLayoutParams(webViewRelParam);
		
		// The bottom bar is only forced visible here; otherwise it keeps the visibility the layout
		// gives it.
		if (mIsShowOption) {
			id = mActivity.getResources().getIdentifier("evraren_event_list_bottom", "id", mActivity.getPackageName());
			RelativeLayout bottomLayout = (RelativeLayout) findViewById(id);
			bottomLayout.setVisibility(View.VISIBLE);
		}
		
		if(mIsNotWebUrlPage) {
			id = mActivity.getResources().getIdentifier("evraren_event_list_title_text", "id", mActivity.getPackageName());
			TextView titleTextView = (TextView) findViewById(id);
			titleTextView.setText(SelvasString.getString(SelvasString.se_str_EVENT_LIST_TITLE));
		}
		
		id = mActivity.getResources().getIdentifier("evraren_event_list_checkbox_text", "id", mActivity.getPackageName());
		TextView noSeeTextView = (TextView) findViewById(id);
		noSeeTextView.setText(SelvasString.getString(SelvasString.se_str_EVENT_DO_NOT_SHOW_TODAY));
		
		// Tapping this area acts as the "do not show today" choice through mChkBoxClickListener.
		id = mActivity.getResources().getIdentifier("evraren_event_list_check_touch_layout", "id", mActivity.getPackageName());
		RelativeLayout checkTouchLayout = (RelativeLayout) findViewById(id);
		checkTouchLayout.setOnClickListener(mChkBoxClickListener);
		
		id = mActivity.getResources().getIdentifier("evraren_event_list_close_layout", "id", mActivity.getPackageName());
		RelativeLayout closeLayout = (RelativeLayout) findViewById(id);
		closeLayout.setOnClickListener(mCloseClickListener);
		
		id = mActivity.getResources().getIdentifier("evraren_event_list_close", "id", mActivity.getPackageName());
		ImageView mCloseBtn = (ImageView) findViewById(id);
		mCloseBtn.setOnClickListener(mCloseClickListener);
		
		id = mActivity.getResources().getIdentifier("evraren_event_list_checkbox", "id", mActivity.getPackageName());
		// The checkbox starts in the state passed in, which the manager sets to true for banners
		// already hidden today but forced to show.
		mCheckBox = (CheckBox) findViewById(id);
		if (mCheckBox != null) {
			mCheckBox.setChecked(mIsCheckedShowOption);
		}
	}
	
	@Override
	public void onBackPressed() {
		if (mIsShowOption && mCheckBox != null) {
			if (mListener != null) {
				mListener.onFinish(mBannerId, mCheckBox.isChecked(), true);
			}
		} else {
			if (mListener != null) {
				mListener.onFinish(mBannerId, false, true);
			}
		}
		
		mListener = null;
		super.onBackPressed();
	}
	
	/**
	 * Always checks the box before reporting, so closing this way records the banner as hidden for
	 * today.
	 */
	View.OnClickListener mChkBoxClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mCheckBox.setChecked(true);
			if (mListener != null) {
				mListener.onFinish(mBannerId, mCheckBox.isChecked(), true);
				mListener = null;
			}
			
			SelvasEventListPage.this.dismiss();
		}
		
	};
	
	/**
	 * Reports the current checkbox state when the option bar is shown, otherwise false, then
	 * clears the listener and dismisses.
	 */
	View.OnClickListener mCloseClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mIsShowOption) {
				if (mListener != null) {
					mListener.onFinish(mBannerId, mCheckBox.isChecked(), true);
				}
			} else {
				if (mListener != null) {
					mListener.onFinish(mBannerId, false, true);
				}
			}
			
			mListener = null;
			SelvasEventListPage.this.dismiss();
		}
	};
	
	private class HubBridgeObj {
		@JavascriptInterface
		public void agreeDetailApi(String url) {// opens the given URL in an external viewer
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri uri = Uri.parse(url);
			String scheme = uri.getScheme();
			// Only http and https URLs are launched; other schemes, or a URL without a scheme,
			// return with nothing opened.
			if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
				return;
			}
			intent.setData(uri);
			try {
				mActivity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				SelvasLog.d(TAG, "[agreeDetailApi] no activity for url");
			}
		}
		
		@JavascriptInterface
		public void invoke(String arg1, String agr2) {
			SelvasLog.d(TAG, "[invoke] arg1 : " + arg1);
		}
	}
	
	/**
	 * Both methods forward to the Selvas singleton, ignore its success and error callbacks, and do
	 * nothing when getInstance returns null.
	 */
	private class getEventBannerObj {
		@JavascriptInterface
		public void getArticle(int articleId) {
			Selvas selvas = Selvas.getInstance();
			if (selvas != null) {
				selvas.showArticleContentPage(0, articleId, new Selvas.SelvasResponseListener() {
					@Override
					public void onSuccess(int request, int response, JSONObject dataObj) {
					}
					
					@Override
					public void onError(int request, int response, JSONObject dataObj) {
					}
				});
			}
		}

		@JavascriptInterface
		public void getUrl(String url) {
			Selvas selvas = Selvas.getInstance();
			if (selvas != null) {
				selvas.showWebURLPage(mActivity, url, new Selvas.SelvasResponseListener() {
					@Override
					public void onSuccess(int request, int response, JSONObject dataObj) {
					}

					@Override
					public void onError(int request, int response, JSONObject dataObj) {
					}
				});
			}
		}
	}

}
