/*
 * Holds process-wide custom column values and a channel string for statistics logs. update stores
 * a value under the custom column's name in a JSONObject created on first use. getCustom returns
 * that same object, which is null until the first update. The channel is a plain get and set. All
 * state is static, so every instance shares it.
 */
package com.evraren.internal.statisticsLog.v2;

import org.json.JSONException;
import org.json.JSONObject;

public class SelvasStatisticsV2Custom {

    private static SelvasStatisticsV2Custom sInstance = null;
    private static JSONObject mCustom = null;
    private static String mChannel = null;

    public static SelvasStatisticsV2Custom getInstance() {
        if(sInstance == null) {
            sInstance = new SelvasStatisticsV2Custom();
        }
        return sInstance;
    }

    public void update(SelvasStatisticsV2Constants.StatisticsV2Custom type, String value) {
        try {
            if(mCustom == null) {
                mCustom = new JSONObject();
            }
            // A repeated column replaces its earlier value.
            mCustom.put(type.getString(), value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    JSONObject getCustom() {
        return mCustom;
    }

    public String getChannel() {
        return mChannel;
    }

    public void setChannel(String channel) {
        mChannel = channel;
    }

}
