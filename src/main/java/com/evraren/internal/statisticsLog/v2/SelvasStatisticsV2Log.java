/*
 * Builds one JSON analytics event and stamps it with server-corrected time plus app, device, user
 * and custom fields. Callers create a Builder from a statistics type, set event fields, then call
 * build. The constructor then chooses between writing every field and a delta that adds only
 * values differing from those recorded in the shared filter singleton. Static state holds the
 * server clock offset, the current screen with its entry time, and per-stage start times.
 * setServerTimeOffset must run before the time-based calls for their results to use server time.
 */
package com.evraren.internal.statisticsLog.v2;

import android.os.Build;

import com.evraren.internal.info.SelvasAppInfoClass;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.util.DeviceUtils;
import com.evraren.internal.util.SharedUtil;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SelvasStatisticsV2Log {
    /**
     * The same object the Builder filled; fillExtraLog writes into it, so builder fields and extra
     * fields end up in one JSON object.
     */
    private final JSONObject mLog;
    private final boolean mIsInstant;

    /**
     * Full-log types always take the full branch. Other types get the delta branch only when an
     * access token exists; without one, fillExtraLog still writes everything.
     */
    private SelvasStatisticsV2Log(Builder builder) throws JSONException {
        ISelvasStatisticsV2Type type = builder.type;
        mLog = builder.log;
        mIsInstant = type.isInstant();
        if(type.isFullLog()){
            fillExtraLog(false);
        }else{
            fillExtraLog(true);
        }
    }

    boolean isInstant() {
        return mIsInstant;
    }

    /**
     * Local clock minus server clock in milliseconds. It stays null until set here or loaded from
     * SharedUtil on the first getFixedServerTime call.
     */
    private static Long sServerTimeOffSet = null;
    /**
     * Example: local 1,000,000 and server 990,000 give an offset of 10,000, which is also
     * persisted so a later process can reload it.
     */
    public synchronized static void setServerTimeOffset(long serverTime){
        long local = System.currentTimeMillis();
        sServerTimeOffSet = local - serverTime;
        SharedUtil.getInstance().putServerTimeOffset(sServerTimeOffSet);
    }
    /**
     * Converts a local millisecond timestamp to server seconds as a string, using integer
     * division. With offset 10,000, a timestamp of 1,005,000 becomes 995,000 ms and returns "995".
     */
    static String getFixedServerTime(long timestamp){
        if(sServerTimeOffSet == null){
            sServerTimeOffSet = SharedUtil.getInstance().getServerTimeOffset();
        }
        return String.valueOf((timestamp - sServerTimeOffSet)/1000);
    }

    private static String sScreen = null;
    private static Long sScreenEnterTime = null;
    /**
     * Records the screen and returns its entry time. The time is server-adjusted when an offset is
     * already in memory and raw local milliseconds otherwise. Unlike getFixedServerTime, this
     * never loads the stored offset and never divides to seconds.
     */
    public static Long setScreenInfo(String screen){
        sScreen = screen;
        Long enterTime;
        if(sServerTimeOffSet != null){
            enterTime = System.currentTimeMillis() - sServerTimeOffSet;
            sScreenEnterTime = enterTime;
        }else{
            enterTime = System.currentTimeMillis();
            sScreenEnterTime = enterTime;
        }
        return enterTime;
    }
    public static String getScreen() {
        return sScreen;
    }
    public static Long getScreenTime() {
        return sScreenEnterTime;
    }

    /**
     * Maps a stage name to its start time in milliseconds; created on the first setStageStartTime
     * call.
     */
    private static JSONObject sStageStartTimeMap = null;
    /**
     * Setting the same stage again overwrites its earlier start time.
     */
    public static long setStageStartTime(String stage) throws JSONException{
        long startTime;

        if(sServerTimeOffSet != null){
            startTime = System.currentTimeMillis() - sServerTimeOffSet;
        }else{
            startTime = System.currentTimeMillis();
        }

        if(sStageStartTimeMap == null){
            sStageStartTimeMap = new JSONObject();
        }

        sStageStartTimeMap.put(stage,startTime);

        return startTime;
    }
    /**
     * Reading removes the entry, so once the map exists, a repeated or never-set stage returns
     * null. Before any stage was ever set, it returns the current (possibly server-adjusted) time
     * instead.
     */
    public static Long getStageStartTime(String stage){
        Long startTime;
        if(sStageStartTimeMap == null){
            if(sServerTimeOffSet != null){
                startTime = System.currentTimeMillis() - sServerTimeOffSet;
            }else{
                startTime = System.currentTimeMillis();
            }
        }else{
            startTime = (Long)sStageStartTimeMap.remove(stage);
        }
        return startTime;
    }

    JSONObject getLog(){
        return mLog;
    }

    /**
     * Shared by all logs. The delta branch adds application_hub only while this is null, so it is
     * sent once per process unless a full log already set it.
     */
    private static String SDK_VERSION = null;
    private void fillExtraLog(boolean isNotFullLog) throws JSONException {
        // Every log, full or delta, carries timestamp, channel, application id, session id and
        // user id.
        mLog.put("timestamp", getFixedServerTime(System.currentTimeMillis()));

        SelvasAppInfoClass appInfo = SelvasAppInfoClass.getInstance();
        DeviceUtils deviceUtils = DeviceUtils.getInstance();
        SelvasUserInfoClass userInfo = SelvasUserInfoClass.getInstance();
        SelvasStatisticsFilterLog filter = SelvasStatisticsFilterLog.getInstance();

        mLog.put("channel", SelvasStatisticsV2Custom.getInstance().getChannel());
        mLog.put("application_id", appInfo.getGameClientId());
        mLog.put("session_id", SelvasSessionHandler.getInstance().getSessionId());

        // Tracking id and device udid both come from getUdid, so they hold the same value yet are
        // filtered separately.
        String trackingId = deviceUtils.getUdid();
        String applicationVer = appInfo.getAppVersion();
        String deviceUdid = deviceUtils.getUdid();
        String marketName = appInfo.getStoreType();

        //user
        String userId = userInfo.getUserId();
        String country = userInfo.getCountry();
        String nick = userInfo.getUserNick();
        String language = userInfo.getInternalLanguage();
        String utmSource = userInfo.getUtmSource();

        String accessToken = userInfo.getAccessToken();

        mLog.put("user_id", userId);


        // Only values that changed since the last sent log are added
        if(isNotFullLog && accessToken != null){
            if(SDK_VERSION == null){
                SDK_VERSION = "3.3.2.0001";
                mLog.put("application_hub",SDK_VERSION);
            }
            if(trackingId != null && !trackingId.equals(filter.getTrackingId())){
                filter.setTrackingId(trackingId);
                mLog.put("tracking_id", trackingId);
            }
            if(applicationVer != null && !applicationVer.equals(filter.getApplicationVer())){
                filter.setApplicationVer(applicationVer);
                mLog.put("application_ver", applicationVer);
            }
            if(deviceUdid != null && !deviceUdid.equals(filter.getDeviceId())){
                filter.setDeviceId(deviceUdid);
                mLog.put("device_udid", deviceUdid);
            }
            if(marketName != null && !marketName.equals(filter.getMarketName())){
                filter.setMarketName(marketName);
                mLog.put("market_name", marketName);
            }

            // Profile fields are considered only once a user id is known.
            if(userId != null){
                if(country != null && !country.equals(filter.getCountry())){
                    filter.setCountry(country);
                    mLog.put("user_country", country);
                }
                if(nick != null && !nick.equals(filter.getNick())){
                    filter.setNick(nick);
                    mLog.put("user_nick_name", nick);
                }
                if(language != null && !language.equals(filter.getLanguage())){
                    filter.setLanguage(language);
                    mLog.put("user_language", language);
                }
                if(utmSource != null && !utmSource.equals(filter.getUtmSource())){
                    filter.setUtmSource(utmSource);
                    mLog.put("user_referrer", utmSource);
                }
            }

            //custom
            SelvasStatisticsV2Custom customClass = SelvasStatisticsV2Custom.getInstance();
            JSONObject custom = customClass.getCustom();
            JSONObject oldCustom = filter.getCustom();
            if(custom != null && custom.length() > 0){
                Iterator<String> iterator = custom.keys();
                while(iterator.hasNext()){
                    String key = iterator.next();
                    String value = custom.optString(key);
                    // Custom values are compared as strings. A key missing from the old map reads
                    // as an empty string, so a new key whose value is empty is not sent.
                    if(oldCustom == null){
                        mLog.put(key, value);
                    }else{
                        String oldValue = oldCustom.optString(key);
                        if(!oldValue.equals(value)){
                            mLog.put(key, value);
                        }
                    }
                }
                // The whole current custom object becomes the new baseline, replacing the filter's
                // stored one.
                filter.setCustom(custom);
            }
        } else {
            // Full branch: writes every field, including device hardware details the delta branch
            // never sends, and resets the filter baseline to these values. In org.json, putting a
            // null value removes the key, so null fields are simply absent.
            filter.setTrackingId(trackingId);
            mLog.put("tracking_id", trackingId);

            filter.setApplicationVer(applicationVer);
            mLog.put("application_ver", applicationVer);

            SDK_VERSION = "3.3.2.0001";
            mLog.put("application_hub",SDK_VERSION);

            filter.setDeviceId(deviceUdid);
            mLog.put("device_udid", deviceUdid);
            mLog.put("device_screen", deviceUtils.getDisplayInfo());
            mLog.put("device_cpu", deviceUtils.getMaxFreq());
            mLog.put("device_memory", deviceUtils.getTotalMem());
            mLog.put("device_core", deviceUtils.getCpuCores());
            mLog.put("device_model", Build.MODEL);
            mLog.put("device_os", "android");
            mLog.put("device_os_ver", Build.VERSION.RELEASE);

            filter.setMarketName(marketName);
            mLog.put("market_name", marketName);

            if(userId != null){
                filter.setCountry(country);
                mLog.put("user_country", country);

                filter.setNick(nick);
                mLog.put("user_nick_name", nick);

                filter.setLanguage(language);
                mLog.put("user_language", language);

                filter.setUtmSource(utmSource);
                mLog.put("user_referrer", utmSource);
            }

            //custom infomation
            SelvasStatisticsV2Custom customClass = SelvasStatisticsV2Custom.getInstance();
            JSONObject custom = customClass.getCustom();
            if(custom != null && custom.length() > 0){
                Iterator<String> iterator = custom.keys();
                while(iterator.hasNext()){
                    String key = iterator.next();
                    mLog.put(key, custom.optString(key));
                }
                filter.setCustom(custom);
            }
        }
    }

    /**
     * Collects event fields into the type's log object. event_type and event_action are preset
     * from the type, and setAction overrides the preset action.
     */
    public static class Builder {
        private final JSONObject log;
        final ISelvasStatisticsV2Type type;

        public Builder(ISelvasStatisticsV2Type type) throws JSONException {
            this.type = type;
            log = type.getLog();
            log.put("event_type", type.getType());
            log.put("event_action", type.getString());
        }

        public Builder setAction(String action) throws JSONException {
            log.put("event_action", action);
            return this;
        }
        public Builder setTarget(String target) throws JSONException {
            log.put("event_target", target);
            return this;
        }
        public Builder setValue(String value) throws JSONException {
            log.put("event_value", value);
            return this;
        }
        public Builder setMethod(String method) throws JSONException {
            log.put("event_method", method);
            return this;
        }
        public Builder setPayload(JSONObject payload) throws JSONException {
            log.put("event_payload", payload);
            return this;
        }
        public Builder setTransactionId(String transactionId) throws JSONException {
            log.put("transaction_id", transactionId);
            return this;
        }
        public Builder setRtt(String rtt) throws JSONException {
            log.put("rtt", rtt);
            return this;
        }
        /**
         * Each build adds the extra fields into the same log object this builder holds.
         */
        public SelvasStatisticsV2Log build() throws JSONException {
            return new SelvasStatisticsV2Log(this);
        }
    }

}
