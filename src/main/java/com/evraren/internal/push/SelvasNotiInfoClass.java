/*
 * Persists user-level notification preferences in one private SharedPreferences file named by
 * PUSH_MESSAGE_ON_OFF. It covers the global switch, ringing, vibrate, screen-on, night blocking,
 * the LED switch plus its timing and colour as JSON, and per-group switches. Every accessor
 * fetches the preferences afresh through the application context, and writes use apply, so they
 * persist asynchronously. Group switches are stored by presence: a "group_<id>" key exists only
 * while that group is off. SelvasLocalPush asks getGroupPushOnOff before scheduling.
 */
package com.evraren.internal.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.evraren.internal.context.InternalContext;
import com.evraren.internal.util.SelvasLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class SelvasNotiInfoClass {
    private static final String TAG = "SelvasNotiInfoClass";

    public static final String PUSH_MESSAGE_PUSH_ID = "PUSH_MESSAGE_PUSH_ID";
    public static final String PUSH_MESSAGE_NOTI_ID = "PUSH_MESSAGE_NOTI_ID";
    public static final String PUSH_MESSAGE_ON_OFF = "PUSH_MESSAGE_ON_OFF";

    public static final String NIGHT_TIME_START = "21:00:00";
    public static final String NIGHT_TIME_END = "08:00:00";

    private static SelvasNotiInfoClass sInstance = null;

    public static SelvasNotiInfoClass getInstance() {
        if (sInstance == null) {
            sInstance = new SelvasNotiInfoClass();
        }

        return sInstance;
    }

    private SelvasNotiInfoClass() {
    }

    private final String IS_BLOCK_NIGHT_PUSH = "isBlockNightPush";
    private final String IS_PUSH_ON = "isOn";
    private final String IS_RINGING_ON = "isRinging";
    private final String IS_VIBRATE_ON = "isVibrate";
    private final String IS_SCREEN_ON = "isScreenOn";
    private final String IS_LED_ON = "isLedOn";

    private final String LED_CONF = "LedConf";
    private final String LED_ARGB = "LedArgb";
    private final String LED_ON = "LedOn";
    private final String LED_OFF = "LedOff";

    /**
     * Turning a group on deletes its key rather than storing true, which keeps the
     * presence-means-off rule. For example, groupId 7 off writes group_7=false, and on again
     * removes group_7.
     */
    public void setGroupPushOnOff(int groupId, boolean isOn) {
        SelvasLog.d(TAG, "[setGroupPushOnOff] groupId : " + groupId + ", isOn : " + isOn);
        String group = GROUP_PREFIX + groupId;
        if (isOn) {
            deletePushSettingPref(group);
        } else {
            setPushBooleanSettingPref(group, isOn);
        }
    }

    /**
     * Although declared after its first use, this instance field is set at construction, before
     * any method can run.
     */
    public final String GROUP_PREFIX = "group_";

    public boolean getGroupPushOnOff(int groupId) {
        SelvasLog.d(TAG, "[getGroupPushOnOff] groupId : " + groupId);
        String group = GROUP_PREFIX + groupId;
        // Only presence is checked, never the stored boolean, so a group counts as on unless its
        // key exists.
        return !isExistPushSettingPref(group);
    }

    public List<Integer> getGroupPushOnOffList() {
        SelvasLog.d(TAG, "[getGroupPushOnOffList]");
        // getAll returns every key in the file, including the non-group settings, which is why the
        // prefix filter follows.
        Map<String, ?> settingMap = getPushSharedPreferences().getAll();
        List<Integer> pushOffGroupList = new ArrayList<>();
        if (settingMap != null) {
            Set<String> keys = settingMap.keySet();
            for (String key : keys) {
                SelvasLog.d(TAG, "[getGroupPushOnOffList] key : " + key);
                if (key.startsWith(GROUP_PREFIX)) {
                    SelvasLog.d(TAG, "[getGroupPushOnOffList] add key : " + key);
                    // The prefix is stripped and the rest parsed, so "group_12" yields 12; the
                    // suffix must parse as an int or Integer.valueOf throws.
                    pushOffGroupList.add(Integer.valueOf(key.substring(GROUP_PREFIX.length())));
                }
            }
        }

        return pushOffGroupList;
    }

    public boolean getIsBlockNightPush() {
        // Night blocking defaults to off, while the other switches below default to on until first
        // written.
        return getPushBooleanSettingPref(IS_BLOCK_NIGHT_PUSH, false);
    }

    public void setIsBlockNightPush(boolean isBlockNightPush) {
        setPushBooleanSettingPref(IS_BLOCK_NIGHT_PUSH, isBlockNightPush);
    }

    public boolean getPushOnOff() {
        return getPushBooleanSettingPref(IS_PUSH_ON, true);
    }

    public void setPushOnOff(boolean isOn) {
        setPushBooleanSettingPref(IS_PUSH_ON, isOn);
    }

    public boolean getPushRinging() {
        return getPushBooleanSettingPref(IS_RINGING_ON, true);
    }

    public void setPushRinging(boolean isRinging) {
        setPushBooleanSettingPref(IS_RINGING_ON, isRinging);
    }

    public boolean getPushVibrate() {
        return getPushBooleanSettingPref(IS_VIBRATE_ON, true);
    }

    public void setPushVibrate(boolean isVibrate) {
        setPushBooleanSettingPref(IS_VIBRATE_ON, isVibrate);
    }

    public boolean getPushScreenOn() {
        return getPushBooleanSettingPref(IS_SCREEN_ON, true);
    }

    public void setPushScreenOn(boolean isScreenOn) {
        setPushBooleanSettingPref(IS_SCREEN_ON, isScreenOn);
    }

    public boolean getPushLedOn() {
        return getPushBooleanSettingPref(IS_LED_ON, true);
    }

    /**
     * The LED config is written only when enabling. Turning the LED off leaves the earlier config
     * stored, so getPushLedConf still returns it.
     */
    public void setPushLed(boolean isLedOn, SelvasPushLEDConf ledConf) {
        setPushBooleanSettingPref(IS_LED_ON, isLedOn);
        if (isLedOn) {
            JSONObject pushLedConf = new JSONObject();
            try {
                pushLedConf.put(LED_ON, ledConf.ledOn);
                pushLedConf.put(LED_OFF, ledConf.ledOff);
                pushLedConf.put(LED_ARGB, ledConf.ledARGB);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Stored as JSON text because SharedPreferences holds no objects; the keys are LedOn,
            // LedOff and LedArgb.
            setPushStringSettingPref(LED_CONF, pushLedConf.toString());
        }
    }

    public SelvasPushLEDConf getPushLedConf() {
        // Without a stored string, the result is a fresh SelvasPushLEDConf carrying that class's
        // own defaults.
        SelvasPushLEDConf ledConfResult = new SelvasPushLEDConf();
        String ledConfString = getPushStringSettingPref(LED_CONF, null);
        if (ledConfString != null && ledConfString.length() > 0) {

            try {
                JSONObject pushLedConf = new JSONObject(ledConfString);
                // Missing keys fall back to -1 for colour, 1 for on and 2 for off.
                ledConfResult.setLedArgb(pushLedConf.optInt(LED_ARGB, -1));
                ledConfResult.setLedOn(pushLedConf.optInt(LED_ON, 1));
                ledConfResult.setLedOff(pushLedConf.optInt(LED_OFF, 2));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return ledConfResult;
    }

    public void clear() {
        // Removes every key in the file, including group switches and LED config, so all getters
        // return their defaults again.
        getPushPrefEditor().clear().apply();
    }

    private SharedPreferences getPushSharedPreferences() {
        Context context = InternalContext.getInstance().getApplicationContext();
        // MODE_PRIVATE limits the file to this app.
        return context.getSharedPreferences(PUSH_MESSAGE_ON_OFF, Context.MODE_PRIVATE);
    }

    private SharedPreferences.Editor getPushPrefEditor() {
        return getPushSharedPreferences().edit();
    }

    private boolean getPushBooleanSettingPref(String key, boolean defaultValue) {
        return getPushSharedPreferences().getBoolean(key, defaultValue);
    }

    private void setPushBooleanSettingPref(String key, boolean value) {
        getPushPrefEditor().putBoolean(key, value).apply();
    }

    private String getPushStringSettingPref(String key, String defaultValue) {
        return getPushSharedPreferences().getString(key, defaultValue);
    }

    private void setPushStringSettingPref(String key, String value) {
        getPushPrefEditor().putString(key, value).apply();
    }

    private void deletePushSettingPref(String key) {
        getPushPrefEditor().remove(key).apply();
    }

    private boolean isExistPushSettingPref(String key) {
        return getPushSharedPreferences().contains(key);
    }
}
