/*
 * Stand-in for the publisher SDK's callback interface (com.wellaza.sdk.core.openApi.SDKInterface).
 */
package com.wellaza.sdk.core.openApi;

public interface SDKInterface {
    interface CompleteCallBack {
        void onComplete();
    }
}
