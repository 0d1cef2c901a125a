/*
 * Shows a full-screen translucent dialog that loads an event page in a WebView and reports the
 * outcome to a SelvasEventPopupListener. onCreate builds the layout by resource name and switches
 * to the loading state, with the progress bar visible and the content hidden. It then wires the
 * WebView clients and two JavaScript bridges, and loads mUrl. The first page finish or main-frame
 * error calls onLoad, and it does so once, guarded by mLoadReported. The close area, the checkbox
 * row and Back each call onFinish only while mListener is set and then clear it, so only the first
 * of them reports. Links to the popup's own host stay in the WebView, while links to any other
 * host go to an external browsable activity.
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
import android.os.Handler;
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
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evraren.api.Selvas;
import com.evraren.api.SelvasString;

import org.json.JSONObject;

/**
 * Dialog로 표시하는 이벤트 Popup 처리
 */
class SelvasEventPopupPage extends Dialog implements ISelvasEventPage {
    public static final String TAG = "EventPopupPage";
    private final Activity mActivity;
    private final String mUrl;
    private final int mBannerId;
    private final boolean mIsCheckedShowOption;
    private final boolean mIsShowOption;
    /**
     * Read by the WebView client for onLoad and by every close path for onFinish; set to null
     * after onFinish so a later close path cannot report a second time.
     */
    private SelvasEventPopupListener mListener;
    /**
     * Assigned in onCreate, so it is null until the dialog has been created.
     */
    private CheckBox mCheckBox;
    /**
     * Becomes true on the first onLoad report, so a later onPageFinished, whether from an in-page
     * navigation or after an error, does not report again.
     */
    private boolean mLoadReported = false;

    /**
     * Tapping the checkbox row forces the box checked first, so onFinish here always receives true
     * for the "do not show today" choice before the dialog closes.
     */
    private final View.OnClickListener mChkBoxClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            SelvasEventPopupPage.this.mCheckBox.setChecked(true);

            if (SelvasEventPopupPage.this.mListener != null) {
                SelvasEventPopupPage.this.mListener.onFinish(SelvasEventPopupPage.this.mBannerId, SelvasEventPopupPage.this.mCheckBox.isChecked(), false);
                SelvasEventPopupPage.this.mListener = null;
            }
            SelvasEventPopupPage.this.dismiss();
        }
    };

    /**
     * Reports the real checkbox state only when the option row is shown; otherwise it passes
     * false, so a preset mIsCheckedShowOption on a hidden box is never passed on.
     */
    private final View.OnClickListener mCloseClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            if (SelvasEventPopupPage.this.mIsShowOption) {
                if (SelvasEventPopupPage.this.mListener != null) {
                    SelvasEventPopupPage.this.mListener.onFinish(SelvasEventPopupPage.this.mBannerId, SelvasEventPopupPage.this.mCheckBox.isChecked(), false);
                }
            } else if (SelvasEventPopupPage.this.mListener != null) {
                SelvasEventPopupPage.this.mListener.onFinish(SelvasEventPopupPage.this.mBannerId, false, false);
            }

            // Cleared whether or not a callback ran, so a second tap or a later Back press cannot
            // call onFinish again.
            SelvasEventPopupPage.this.mListener = null;

            SelvasEventPopupPage.this.dismiss();
        }
    };

    /**
     * The activity is both the dialog context and the package that layouts and ids are resolved
     * from; no views exist until onCreate runs.
     */
    SelvasEventPopupPage(Activity activity, String url, int bannerId, boolean isCheckedShowOption, boolean isShowOption, SelvasEventPopupListener listener) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        this.mActivity = activity;
        this.mUrl = url;
        this.mBannerId = bannerId;
        this.mIsCheckedShowOption = isCheckedShowOption;
        this.mIsShowOption = isShowOption;
        this.mListener = listener;
    }

    /**
     * Switches between the content layer and the progress bar after delay * 150 ms, so delay 2
     * runs the switch 300 ms later and 0 runs it on the next pass of the looper. The new Handler
     * binds to the calling thread's looper, so the caller needs a thread with one, normally the UI
     * thread.
     */
    public void setVisibility(final boolean isVisible, int delay) {
        Handler handler = new Handler();

        Runnable visibilityRunnable = new Runnable() {
            public void run() {
                // Ids are looked up by name at run time, so the host app must define them or
                // findViewById returns null.
                int resId = SelvasEventPopupPage.this.mActivity.getResources().getIdentifier("evraren_event_popup_total", "id", SelvasEventPopupPage.this.mActivity.getPackageName());
                RelativeLayout totalLayer = (RelativeLayout) SelvasEventPopupPage.this.findViewById(resId);

                resId = SelvasEventPopupPage.this.mActivity.getResources().getIdentifier("evraren_event_popup_progressbar", "id", SelvasEventPopupPage.this.mActivity.getPackageName());
                ProgressBar progressBar = (ProgressBar) SelvasEventPopupPage.this.findViewById(resId);

                // true shows the content and hides the spinner; false is the loading state that
                // onCreate sets.
                if (isVisible) {
                    totalLayer.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                } else {
                    totalLayer.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        };
        handler.postDelayed(visibilityRunnable, delay * 150L);
    }

    /**
     * Exposed to page scripts as hubBridge; handleUrl also calls it directly for links to other
     * hosts.
     */
    private class HubBridgeObj {

        @JavascriptInterface
        public void agreeDetailApi(String url) {
            // Agree에서사용되는 매개변수가 "상세내용확인" URL 정보인경우 받아서 처리합니다.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.parse(url);
            intent.setData(uri);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // Component and selector are cleared so the intent stays implicit and resolves only
            // through activities that accept browsable VIEW links.
            intent.setComponent(null);
            intent.setSelector(null);
            // When no app can open the URI, the exception is swallowed and the tap does nothing.
            try {
                SelvasEventPopupPage.this.mActivity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // no handler for this link
            }
        }

        @JavascriptInterface
        public void invoke(String arg1, String arg2) {
            // Invoke에서는 사용되지 않습니다.
        }
    }

    /**
     * Exposed to page scripts as banner; both methods run on the WebView's JavaScript bridge
     * thread, forward to the Selvas singleton, do nothing when it is not yet created, and ignore
     * the result.
     */
    private class getEventBannerObj {

        @JavascriptInterface
        public void getArticle(int id) {
            Selvas selvas = Selvas.getInstance();
            if (selvas != null) {
                Selvas.SelvasResponseListener listener = new Selvas.SelvasResponseListener() {
                    @Override
                    public void onSuccess(int httpStatus, int selvasStatus, JSONObject data) {

                    }

                    @Override
                    public void onError(int httpStatus, int selvasStatus, JSONObject data) {

                    }

                };
                // The first argument is fixed at 0, and the article id comes straight from the
                // page script.
                selvas.showArticleContentPage(0, id, listener);
            }
        }

        @JavascriptInterface
        public void getUrl(String url) {
            Selvas selvas = Selvas.getInstance();
            if (selvas != null) {
                Selvas.SelvasResponseListener listener = new Selvas.SelvasResponseListener() {
                    @Override
                    public void onSuccess(int httpStatus, int selvasStatus, JSONObject data) {

                    }

                    @Override
                    public void onError(int httpStatus, int selvasStatus, JSONObject data) {

                    }
                };
                // Uses the host activity, not this dialog, as the context for the new page.
                selvas.showWebURLPage(mActivity, url, listener);
            }
        }
    }

    /**
     * Keeps navigation in the WebView only when the link's host equals mUrl's host, ignoring case.
     * A link that differs only in letter case therefore loads here, while one with another host,
     * or a mailto: link that has no host, goes to an external VIEW intent. It always returns true,
     * so the WebView never loads a URL on its own and loadUrl is the only in-view path.
     */
    private boolean handleUrl(WebView view, String url) {
        String host = Uri.parse(url).getHost();
        if (host != null && host.equalsIgnoreCase(Uri.parse(mUrl).getHost())) {
            view.loadUrl(url);
            return true;
        }
        new HubBridgeObj().agreeDetailApi(url);
        return true;
    }

    @SuppressLint("NewApi")
    private void copySystemUiVisibility() {
        // The copy runs only on API 19 and later; on earlier versions the dialog keeps its default
        // system UI flags.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return;
        // Copying the activity's decor flags keeps bars that the activity has hidden hidden while
        // the dialog window is up.
        getWindow().getDecorView().setSystemUiVisibility(
                mActivity.getWindow().getDecorView().getSystemUiVisibility());
    }

    @Override
    public void show() {
        // Show without focus while copying the activity's system UI flags, then make the dialog focusable again
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // The copy has to happen before super.show() so the window is added with those flags.
        // Clearing NOT_FOCUSABLE afterwards lets the dialog receive touches and keys, including
        // Back.
        copySystemUiVisibility();
        super.show();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

    }

    @SuppressWarnings("deprecation")
    @SuppressLint({"NewApi", "SetJavaScriptEnabled", "InlinedApi"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int resId = mActivity.getResources().getIdentifier("se_event_popup_dialog", "layout", mActivity.getPackageName());
        setContentView(resId);

        // popup layout
        setVisibility(false, 0);

        // webview state
        resId = mActivity.getResources().getIdentifier("evraren_event_popup_webview", "id", mActivity.getPackageName());
        // The loading state has just been posted, so the progress bar shows until something calls
        // setVisibility(true, ...).
        WebView mWebView = (WebView) findViewById(resId);

        // Funnels all callbacks into a single onLoad: success on the first onPageFinished, failure
        // on the first main-frame error, whichever comes first.
        mWebView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                if (mListener != null && !mLoadReported) {
                    mLoadReported = true;
                    mListener.onLoad(SelvasEventPopupPage.this, mBannerId, true);
                }
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            // Older string overload; both overloads delegate to handleUrl so that link rules match
            // on every API level.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(view, url);
            }

            @SuppressLint("NewApi")
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUrl(view, request.getUrl().toString());
            }

            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (mListener != null && !mLoadReported) {
                    mLoadReported = true;
                    mListener.onLoad(SelvasEventPopupPage.this, mBannerId, false);
                }
                view.clearHistory();
            }

            @SuppressLint("NewApi")
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Failures of sub-resources such as images or scripts are ignored, so only a
                // failed main document marks the popup as failed.
                if (!request.isForMainFrame()) {
                    return;
                }
                if (mListener != null && !mLoadReported) {
                    mLoadReported = true;
                    mListener.onLoad(SelvasEventPopupPage.this, mBannerId, false);
                }
                view.clearHistory();
            }
        });

        // Shows the page's alert() text in a native dialog over the host activity that cannot be
        // cancelled. The script stays blocked until OK calls result.confirm(), and returning true
        // tells the WebView the alert was handled.
        mWebView.setWebChromeClient(new WebChromeClient() {
            @SuppressLint({"NewApi", "InlinedApi"})
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(mActivity, android.R.style.Theme_DeviceDefault_Dialog).setMessage(
                        message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                }).setCancelable(false).create().show();
                return true;
            }

            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                return super.onJsConfirm(view, url, message, result);
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        // Registered before loadUrl so that the first page load already sees window.banner and
        // window.hubBridge.
        mWebView.addJavascriptInterface(new getEventBannerObj(), "banner");
        mWebView.addJavascriptInterface(new HubBridgeObj(), "hubBridge");

        // JavaScript must be on for the bridges and alerts to work; saving passwords and form data
        // is turned off.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSavePassword(false);
        mWebView.getSettings().setSaveFormData(false);

        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);

        // The onLoad callback receives this dialog, which lets the listener call
        // setVisibility(true, ...) to reveal the content.
        mWebView.loadUrl(mUrl);

        // close layout
        resId = mActivity.getResources().getIdentifier("evraren_event_popup_close_btn_layout", "id", mActivity.getPackageName());
        RelativeLayout closeBtnLayout = (RelativeLayout) findViewById(resId);
        // Both the surrounding layout and the button close the dialog, so a tap anywhere in the
        // close area works.
        closeBtnLayout.setOnClickListener(this.mCloseClickListener);

        // image button
        resId = mActivity.getResources().getIdentifier("evraren_event_popup_close_btn", "id", mActivity.getPackageName());
        ImageButton mCloseBtn = (ImageButton) findViewById(resId);
        mCloseBtn.setOnClickListener(this.mCloseClickListener);

        // checkbox state
        resId = mActivity.getResources().getIdentifier("evraren_event_popup_checkbox", "id", mActivity.getPackageName());
        this.mCheckBox = (CheckBox) findViewById(resId);
        if (this.mCheckBox != null) {
            // The caller's preset is applied only when the checkbox view exists.
            this.mCheckBox.setChecked(mIsCheckedShowOption);
        }

        resId = mActivity.getResources().getIdentifier("evraren_event_popup_checkbox_layout", "id", mActivity.getPackageName());
        RelativeLayout mCheckboxLayout = (RelativeLayout) findViewById(resId);

        resId = mActivity.getResources().getIdentifier("evraren_event_popup_checkbox_touch_layout", "id", mActivity.getPackageName());
        RelativeLayout mCheckboxTouchLayout = (RelativeLayout) findViewById(resId);

        // When the option is off, the row stays in the layout as INVISIBLE and gets no click
        // listener, so close and Back report false.
        if (this.mIsShowOption) {
            mCheckboxLayout.setVisibility(View.VISIBLE);
            mCheckboxTouchLayout.setOnClickListener(this.mChkBoxClickListener);
        } else {
            mCheckboxLayout.setVisibility(View.INVISIBLE);
        }

        // checkbox string
        resId = mActivity.getResources().getIdentifier("evraren_event_popup_checkbox_text", "id", mActivity.getPackageName());
        TextView mCheckTextView = (TextView) findViewById(resId);
        // The label comes from SelvasString's strings rather than from the app's resources.
        mCheckTextView.setText(SelvasString.getString(SelvasString.se_str_EVENT_DO_NOT_SHOW_TODAY));

    }

    @Override
    public void onBackPressed() {
        // Mirrors the close listener but also checks for a null checkbox; the listener is cleared
        // before super.onBackPressed() cancels the dialog.
        if (this.mIsShowOption && this.mCheckBox != null) {
            if (mListener != null) {
                this.mListener.onFinish(this.mBannerId, this.mCheckBox.isChecked(), false);
            }
        } else if (mListener != null) {
            this.mListener.onFinish(this.mBannerId, false, false);
        }
        this.mListener = null;
        super.onBackPressed();
    }
}
