/*
 * Unity launcher activity that hands both the launch intent and later intents to SelvasManager and
 * keeps the navigation bar hidden. hideNavigationBar is applied again when the window gains focus,
 * on restart, and whenever a system UI change brings the navigation bar back. onActivityResult
 * disconnects Google Play Games for one request and result pair, then passes every result on to
 * Unity.
 */
package com.evraren.unity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.evraren.api.Selvas;
import com.evraren.api.SelvasManager;
import com.evraren.internal.util.SelvasLog;
import com.unity3d.player.UnityPlayerActivity;

public class SelvasUnityLauncherActivity extends UnityPlayerActivity {

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The intent that started the activity goes to SelvasManager here; onNewIntent does the
		// same for later intents.
		SelvasManager.setIntent(SelvasUnityLauncherActivity.this, getIntent());
		try {
			getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
					new View.OnSystemUiVisibilityChangeListener(){

						@Override
						public void onSystemUiVisibilityChange(int visibility) {
							SelvasLog.d("unityactivity", "[onSystemUiVisibilityChange]visibility : " + visibility);
				            try {
				            	
				            	SelvasLog.d("unityactivity", "[onSystemUiVisibilityChange]visibility&hide : " + (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION));
					            // If a visibility change clears the hide flag, for example when
					            // the bar is shown again, the flags are set once more. Any failure
					            // is silently ignored.
					            if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0){//SYSTEM_UI_FLAG_HIDE_NAVIGATION is absent.
					            	hideNavigationBar();
					            }
				            }catch (Exception e) {
				            }catch (Error e) {
							}
						}
				
					});
		}catch (Exception e) {
		}catch (Error e) {
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		try {
			hideNavigationBar();
		}catch (Exception e) {
			e.printStackTrace();
		}catch (Error e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Updating the stored intent makes later getIntent() calls return this newest intent
		// rather than the launch one.
		setIntent(intent);
		SelvasManager.setIntent(SelvasUnityLauncherActivity.this, intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {


		// Only this exact request code with result 10001 triggers the disconnect; every other
		// result goes straight to super.
		if (requestCode == 58394){
			if(resultCode == 10001){
				Selvas mSelvas = EvraRenBridge.getSelvas();
				if(mSelvas != null){
					SelvasLog.d("SelvasUnityLauncherActivity", "googlePlayGameDisconnect called");
					mSelvas.GooglePlayGameDisconnect();
				}
			}
		}
		
		// Called after the check for every result, so Unity still receives it.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@SuppressLint("NewApi")
	private void hideNavigationBar(){
		try {
    		// Starts from the current flags so that existing bits are kept and only new ones are
    		// added.
    		int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
    		
    		// Each flag is added only above its SDK_INT threshold of 14, 16 or 18. On API 16, for
    		// example, the existing flags are combined with HIDE_NAVIGATION and FULLSCREEN but not
    		// IMMERSIVE_STICKY.
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
    		    uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    		}
    		
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
    			uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
    		}
    		
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
    			uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    		}
    		
    		SelvasLog.d("unityactivity", "[hideNavigationBar]uiOptions : " + uiOptions);
    
    	    // The same flags are applied to both the content view and the decor view.
    	    findViewById(android.R.id.content).setSystemUiVisibility(uiOptions);
    	    getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    	}catch (Exception e) {
    	}catch (Error e) {
		}
	}
	
	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        SelvasLog.d("unityactivity", "[onWindowFocusChanged]hasFocus : " + hasFocus);
        // Hides again only on gaining focus, such as after a dialog closes; losing focus changes
        // nothing.
        if (hasFocus){
        	hideNavigationBar();
        }
	}
}
