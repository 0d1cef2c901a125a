/*
 * In-memory record of the app, device and user values last written into a statistics log.
 * SelvasStatisticsV2Log compares each value with the one recorded here and writes only those that
 * changed. Every getter returns null until its setter runs; setters accept null. The custom object
 * is kept as a copy, so later changes to the caller's object still show up as changes.
 */
package com.evraren.internal.statisticsLog.v2;

import org.json.JSONException;
import org.json.JSONObject;

class SelvasStatisticsFilterLog {
    private static SelvasStatisticsFilterLog sInstance = null;

    private String mTrackingId = null;
    private String mApplicationVer = null;
    private String mDeviceId = null;
    private String mMarketName = null;
    private String mCountry = null;
    private String mNick = null;
    private String mLanguage = null;
    private String mUtmSource = null;
    private JSONObject mCustom = null;

    private SelvasStatisticsFilterLog() {
    }

    static synchronized SelvasStatisticsFilterLog getInstance() {
        if (sInstance == null) {
            sInstance = new SelvasStatisticsFilterLog();
        }
        return sInstance;
    }

    String getTrackingId() {
        return mTrackingId;
    }

    void setTrackingId(String trackingId) {
        mTrackingId = trackingId;
    }

    String getApplicationVer() {
        return mApplicationVer;
    }

    void setApplicationVer(String applicationVer) {
        mApplicationVer = applicationVer;
    }

    String getDeviceId() {
        return mDeviceId;
    }

    void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }

    String getMarketName() {
        return mMarketName;
    }

    void setMarketName(String marketName) {
        mMarketName = marketName;
    }

    String getCountry() {
        return mCountry;
    }

    void setCountry(String country) {
        mCountry = country;
    }

    String getNick() {
        return mNick;
    }

    void setNick(String nick) {
        mNick = nick;
    }

    String getLanguage() {
        return mLanguage;
    }

    void setLanguage(String language) {
        mLanguage = language;
    }

    String getUtmSource() {
        return mUtmSource;
    }

    void setUtmSource(String utmSource) {
        mUtmSource = utmSource;
    }

    JSONObject getCustom() {
        return mCustom;
    }

    void setCustom(JSONObject custom) {
        try {
            mCustom = (custom == null ? null : new JSONObject(custom.toString()));
        } catch (JSONException e) {
            mCustom = null;
        }
    }
}
