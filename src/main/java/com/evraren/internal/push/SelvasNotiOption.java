/*
 * A mutable set of notification settings for a local push. toString serialises it to a JSON object
 * whose keys are the payload names held in the constants. That JSON is also the cache key
 * SelvasLocalPush uses to look up an alarm id, so every field written in toString affects that
 * lookup. Unset fields keep the defaults: null text, group -1, false flags, category -1 and type
 * 0.
 */
package com.evraren.internal.push;

import org.json.JSONException;
import org.json.JSONObject;

public class SelvasNotiOption {
    public static final String NOTI_OPTION_CONTENT = "alert";
    public static final String NOTI_OPTION_TITLE = "android_title";
    public static final String NOTI_OPTION_TICKER = "android_ticker";
    public static final String NOTI_OPTION_GAME_LOGO = "push_popuptitle_image_url";
    public static final String NOTI_OPTION_IMAGE = "push_image_url";
    public static final String NOTI_OPTION_GROUP_ID = "group_id";
    public static final String NOTI_OPTION_IS_RINGING = "sound";
    public static final String NOTI_OPTION_IS_VIBRATE = "vibrate";
    public static final String NOTI_OPTION_IS_POPUP = "push_popup_yn";
    public static final String NOTI_OPTION_CATEGORY = "push_category";
    public static final String NOTI_OPTION_NOTI_TYPE = "notiType";
    public static final String NOTI_OPTION_IS_LED_ON = "led";
    public static final String NOTI_OPTION_IS_TURN_ON_SCREEN = "screen_on";

    public static final String NOTI_OPTION_IS_BIG = "isBig";
    public static final String NOTI_OPTION_IS_HOME_SCREEN = "isHomeScreen";
    public static final String NOTI_OPTION_IS_SCREEN_OFF = "isScreenOff";
    public static final String NOTI_OPTION_PUSH_ID = "pushId";
    public static final String NOTI_OPTION_IS_RUNNING_APP = "isRunningApp";

    public static final String NOTI_OPTION_IS_LOCAL = "isLocal";
    public static final String NOTI_OPTION_CONTENT_2 = "msg2";
    public static final String NOTI_OPTION_GAMECLIENT_ID = "gameclientId";

    /**
     * The default group is still checked by getGroupPushOnOff, under the key group_-1.
     */
    public static final int NOTI_OPTION_DEFAULT_GROUP_ID = -1;

    /**
     * mContent1 is written under "alert" and mContent2 under "msg2".
     */
    private String mContent1 = null;
    private String mContent2 = null;
    private String mTitle = null;
    private String mTicker = null;
    private String mGameLogo = null;
    private String mImage = null;
    private int mGroupId = NOTI_OPTION_DEFAULT_GROUP_ID;

    private boolean mIsRinging = false;
    private boolean mIsVibrate = false;
    private boolean mIsLed = false;
    private boolean mIsScreenOn = false;

    private boolean mIsPopup = false;
    private int mCategory = -1;
    private int mNotiType = 0;

    public SelvasNotiOption() {
    }

    public int getGroupId() {
        return mGroupId;
    }

    /**
     * This id is checked against the per-group off switches before an alarm is scheduled.
     */
    public void setGroupId(int groupId) {
        this.mGroupId = groupId;
    }

    public void setContent(String content) {
        mContent1 = content;
    }

    public void setSecondContent(String content) {
        mContent2 = content;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setTicker(String ticker) {
        mTicker = ticker;
    }

    public void setVibrate(boolean isVibrate) {
        mIsVibrate = isVibrate;
    }

    public void setVibrateDuration(int duration) {
        // no-op
    }

    public void setIsPopup(boolean isPopup) {
        mIsPopup = isPopup;
    }

    public void setGameLogo(String logo) {
        mGameLogo = logo;
    }

    public void setImage(String image) {
        mImage = image;
    }

    public void setCategory(int category) {
        mCategory = category;
    }

    public void setRinging(boolean isRinging) {
        mIsRinging = isRinging;
    }

    public void setNotiType(int notiType) {
        // Values outside 0 to 5 are ignored and the previous type is kept; for example,
        // setNotiType(7) on a new option leaves 0.
        if (notiType >= 0 && notiType <= 5) {
            mNotiType = notiType;
        }
    }

    public void setLed(boolean isOn) {
        mIsLed = isOn;
    }

    public void setTurnScreenOn(boolean isOn) {
        mIsScreenOn = isOn;
    }

    @Override
    public String toString() {
        JSONObject options = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key instead of storing it, so unset
            // strings are absent from the output.
            options.put(NOTI_OPTION_TITLE, mTitle);
            options.put(NOTI_OPTION_TICKER, mTicker);
            options.put(NOTI_OPTION_CONTENT, mContent1);
            options.put(NOTI_OPTION_CONTENT_2, mContent2);
            options.put(NOTI_OPTION_IMAGE, mImage);
            // Ints and booleans are always put, so these keys are always present in the output.
            options.put(NOTI_OPTION_GROUP_ID, mGroupId);
            options.put(NOTI_OPTION_GAME_LOGO, mGameLogo);
            options.put(NOTI_OPTION_IS_POPUP, mIsPopup);
            options.put(NOTI_OPTION_CATEGORY, mCategory);
            options.put(NOTI_OPTION_IS_VIBRATE, mIsVibrate);
            options.put(NOTI_OPTION_IS_RINGING, mIsRinging);
            options.put(NOTI_OPTION_NOTI_TYPE, mNotiType);
            options.put(NOTI_OPTION_IS_LED_ON, mIsLed);
            options.put(NOTI_OPTION_IS_TURN_ON_SCREEN, mIsScreenOn);

        } catch (JSONException e) {
            // On an exception the keys put so far remain, and the partial object is still returned
            // as text.
            e.printStackTrace();
        }

        return options.toString();
    }
}
