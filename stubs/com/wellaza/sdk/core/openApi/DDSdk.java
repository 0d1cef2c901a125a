/*
 * Stand-in for the publisher SDK (com.wellaza.sdk.core.openApi.DDSdk): it takes the host
 * activity's lifecycle calls and does nothing with them.
 */
package com.wellaza.sdk.core.openApi;

import android.app.Activity;
import android.content.Intent;

/**
 * The lifecycle methods here have empty bodies, so no CompleteCallBack passed in is ever invoked.
 */
public class DDSdk {
    private static final DDSdk INSTANCE = new DDSdk();

    public static DDSdk getInstance() {
        return INSTANCE;
    }

    public void onCreate(Activity activity) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data, SDKInterface.CompleteCallBack callBack) {
    }

    public void onStart(Activity activity, SDKInterface.CompleteCallBack callBack) {
    }

    public void onStop(Activity activity, SDKInterface.CompleteCallBack callBack) {
    }

    public void onNewIntent(Intent intent, SDKInterface.CompleteCallBack callBack) {
    }

    public void onDestroy(Activity activity, SDKInterface.CompleteCallBack callBack) {
    }

    public void onPause(Activity activity, SDKInterface.CompleteCallBack callBack) {
    }

    public void onResume(Activity activity, SDKInterface.CompleteCallBack callBack) {
    }
}
