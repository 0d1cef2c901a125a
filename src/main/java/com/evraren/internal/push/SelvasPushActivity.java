/*
 * Shows the popup that SelvasNotification starts for popup pushes. onCreate reads title, text,
 * image names and state flags from the intent, picks a layout by resource name depending on
 * whether a content image was sent, fills it, and wires the close and OK buttons. OK only closes
 * when the app was already running; otherwise it launches the app with pushId. Popups shown over
 * the home screen close by themselves after a delay, and onDestroy removes the image files named
 * in the intent.
 */
package com.evraren.internal.push;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evraren.api.SelvasString;
import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.Util;

import java.io.File;
import java.io.IOException;

public class SelvasPushActivity extends Activity {
	private static final String TAG = "SelvasPushActivity";

	private boolean mRunningApp;
	private int mPushId;
	private String mContentImagePath;
	private String mTitleImagePath;

	/**
	 * Any message finishes the activity; used for the delayed auto-close.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
            overridePendingTransition(0, 0);
            finish();
        }
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		boolean isLocal = intent.getBooleanExtra("isLocal", false);
		boolean isScreenOff = intent.getBooleanExtra("isScreenOff", false);
		mRunningApp = intent.getBooleanExtra("isRunningApp", false);
		boolean isHomeScreen = intent.getBooleanExtra("isHomeScreen", false);
		// Read as an int to match the sender; -1 means no pushId.
		mPushId = intent.getIntExtra("pushId", -1);

		// 잠금화면에서 동작 할 경우
		if (isScreenOff) {
			// On a screen-off push the window shows over the lock screen, turns the display on and
			// keeps it on, with a black background.
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
							| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
							| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
							| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
			getWindow().setBackgroundDrawableResource(android.R.color.black);
		} else {
			// Fresh attributes with FLAG_DIM_BEHIND and a dim amount of 0 leave the content behind
			// the popup undimmed.
			WindowManager.LayoutParams window = new WindowManager.LayoutParams();
			window.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			window.dimAmount = 0.0f;
			getWindow().setAttributes(window);
		}

		String title = intent.getStringExtra("android_title");
		String content = intent.getStringExtra("alert");
		mContentImagePath = intent.getStringExtra("push_image_url");
		mTitleImagePath = intent.getStringExtra("push_popuptitle_image_url");

		// 뷰 설정. 컨텐츠 이미지 썸네일 있거나 없거나에 따라 팝업의 크기가 달라져야 함
		if (mContentImagePath != null && !"".equals(mContentImagePath)) {
			// The layout is chosen by whether a content image name was sent; only the layout
			// without an image fills the title and text views.
			int resId = getResources().getIdentifier("se_push_activity_with_image", "layout", getPackageName());
			setContentView(resId);
			ImageView imageContents = (ImageView) findViewById(getResources()
					.getIdentifier("push_center_image_contents", "id", getPackageName()));
			if (isLocal) {
				// For local pushes the name is a drawable resource name.
				imageContents.setImageResource(Util.getResId(getApplicationContext(), mContentImagePath, "drawable"));
			} else if (isInsideDir(getFilesDir(), mContentImagePath)) {
				// Files are loaded only when the name resolves inside the files directory, for
				// example files/img/a.png.
				String pathBuilder = getFilesDir().getAbsolutePath() + File.separator + mContentImagePath;
				imageContents.setImageURI(Uri.parse(pathBuilder));
			}
		} else {
			int resId = getResources().getIdentifier("se_push_activity_without_image", "layout", getPackageName());
			setContentView(resId);
			TextView centerTitle = (TextView) findViewById(getResources().getIdentifier("push_center_title", "id", getPackageName()));
			TextView centerContents = (TextView) findViewById(getResources().getIdentifier("push_center_text_contents", "id", getPackageName()));
			centerTitle.setText(title);
			centerContents.setText(content);
		}

		ImageView headerTitle = (ImageView) findViewById(getResources()
				.getIdentifier("push_header_title", "id", getPackageName()));
		if (isLocal){
			// The header image follows the same local or file rule as the content image.
			headerTitle.setImageResource(Util.getResId(getApplicationContext(), mTitleImagePath, "drawable"));
		} else if (isInsideDir(getFilesDir(), mTitleImagePath)) {
			String pathBuilder =  getFilesDir().getAbsolutePath() + File.separator + mTitleImagePath;
			headerTitle.setImageURI(Uri.parse(pathBuilder));
		}
		ImageButton closeButton = (ImageButton) findViewById(getResources().getIdentifier("push_header_close", "id", getPackageName()));
		Button buttonOk = (Button) findViewById(getResources().getIdentifier("push_footer_ok", "id", getPackageName()));
		buttonOk.setText(SelvasString.getString(SelvasString.se_str_OK));
		closeButton.setOnClickListener(mOnClickListener);
		buttonOk.setOnClickListener(mOnClickListener);

		// 홈 화면에서 띄운 팝업은 잠시 후 자동으로 닫음
		if (!isScreenOff && isHomeScreen) {
			// After 1800 ms the handler finishes the popup, but only for a home-screen popup that
			// did not wake the screen.
			mHandler.sendEmptyMessageDelayed(0, 1800);
		}
	}

	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The OK id is looked up by name on each click; every other view, such as the close
			// button, just finishes.
			int buttonOkId = getResources().getIdentifier("push_footer_ok", "id", getPackageName());
			if (v.getId() == buttonOkId) {
				if (mRunningApp) {
					SelvasLog.d(TAG, "running application finish pop-up");
					overridePendingTransition(0, 0);
					finish();
				} else {
					SelvasLog.d(TAG, "not running application run app");
					runApp();
				}
			} else {
				overridePendingTransition(0, 0);
				finish();
			}
		}
	};

	/**
	 * Unlike the copy in SelvasNotification, a null name returns false, because the intent extras
	 * may be absent.
	 */
	private static boolean isInsideDir(File base, String name) {
		if (name == null) {
			return false;
		}
		try {
			String basePath = base.getCanonicalPath();
			String path = new File(base, name).getCanonicalPath();
			return path.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Rebuilds the launch intent used by the notification, carrying pushId as a string, then
	 * closes the popup.
	 */
	private void runApp() {
		PackageManager pm = getPackageManager();
		Intent intent = pm.getLaunchIntentForPackage(getPackageName());
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (mPushId >= 0) {
			intent.putExtra("pushId", String.valueOf(mPushId));
		}
		startActivity(intent);
		overridePendingTransition(0, 0);
		finish();
	}
	
	/**
	 * Deletes the named files when they resolve inside the files directory; the result is only
	 * logged.
	 */
	private void deleteImageFile() {
		boolean result = isInsideDir(getFilesDir(), mTitleImagePath) && new File(getFilesDir(), mTitleImagePath).delete();
		SelvasLog.d(TAG, "[deleteImageFile] " + mTitleImagePath + " : " + result);
		if (mContentImagePath != null && !"".equals(mContentImagePath)){
			result = isInsideDir(getFilesDir(), mContentImagePath) && new File(getFilesDir(), mContentImagePath).delete();
			SelvasLog.d(TAG, "[deleteImageFile] " + mContentImagePath + " : " + result);
		}								
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Deletion runs however the popup ends, including after runApp.
		deleteImageFile();
	}
}
