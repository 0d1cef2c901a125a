/*
 * Stand-in for the WeChat SDK's WXAPIFactory (com.tencent.mm.sdk.openapi); WeChat is not rebuilt.
 * createWXAPI returns a Recorder, which keeps the app id registered and the last request sent;
 * the last one created is kept in lastCreated for a reader.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public final class WXAPIFactory {
    public static volatile Recorder lastCreated;

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        Recorder api = new Recorder();
        lastCreated = api;
        return api;
    }

    public static final class Recorder implements IWXAPI {
        public volatile String registeredAppId;
        public volatile BaseReq lastReq;

        @Override
        public boolean registerApp(String appId) {
            registeredAppId = appId;
            return true;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            lastReq = req;
            return true;
        }
    }
}
