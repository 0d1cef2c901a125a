/*
 * Gives games one shared entry object for the SDK: initialization, login, friends, chat and
 * timeline, boards and event popups, invitations, push settings, statistics logs, payments and
 * Google Play Games. Most methods pass straight through to other singletons such as
 * SelvasUserInfoClass, SelvasAppInfoClass, SelvasNotiInfoClass, AccountV2, SelvasWebUI or
 * SelvasPayment. The rest build a JSON request map (object or url, method, argument, header and
 * sometimes isAttachToken) for RequestHandler, then turn the response into onSuccess or onError on
 * a SelvasResponseListener. Responses carry an integer error field: 1000 leads to onSuccess, and
 * the field is usually removed before the remaining body is passed on. initialize must run first;
 * registerGooglePlayGameListener must come before it for Play Games sign-in to be set up at all.
 */
package com.evraren.api;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.evraren.internal.SelvasPickerListener;
import com.evraren.internal.SelvasWebUI;
import com.evraren.internal.account.AccountV1;
import com.evraren.internal.account.AccountV2;
import com.evraren.internal.account.AccountV2WithShardId;
import com.evraren.internal.chat.SelvasChat;
import com.evraren.internal.chat.SelvasTimeline;
import com.evraren.internal.chat.SelvasXmppConnectManager;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.event.ISelvasEventPage;
import com.evraren.internal.event.SelvasEventListPage;
import com.evraren.internal.event.SelvasEventManager;
import com.evraren.internal.event.SelvasEventPopupListener;
import com.evraren.internal.fcm.EvraRenFCMManager;
import com.evraren.internal.friends.SelvasFriends;
import com.evraren.internal.friends.SelvasFriendsEX;
import com.evraren.internal.friends.SelvasRegisterRecommendCode;
import com.evraren.internal.friends.SelvasRequestFriends;
import com.evraren.internal.info.SelvasAppInfoClass;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.invite.SelvasInvitaion;
import com.evraren.internal.invite.SelvasSNS;
import com.evraren.internal.push.SelvasDateTimeClass;
import com.evraren.internal.push.SelvasLocalPush;
import com.evraren.internal.push.SelvasNotiInfoClass;
import com.evraren.internal.push.SelvasNotiOption;
import com.evraren.internal.push.SelvasPushLEDConf;
import com.evraren.internal.request.RequestHandler;
import com.evraren.internal.request.ResponseListener;
import com.evraren.internal.statisticsLog.v2.ISelvasStatisticsV2Type;
import com.evraren.internal.statisticsLog.v2.SelvasCrashLog;
import com.evraren.internal.statisticsLog.v2.SelvasSessionHandler;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2Constants;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2Custom;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2Log;
import com.evraren.internal.statisticsLog.v2.SelvasUncaughtExceptionHandler;
import com.evraren.internal.system.SelvasSystemPopup;
import com.evraren.internal.util.DeviceUtils;
import com.evraren.internal.util.OperatorData;
import com.evraren.internal.util.EvraRenFTECache;
import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.SharedUtil;
import com.evraren.internal.util.Util;
import com.evraren.login.SignInGooglePlayGame;
import com.evraren.playgames.GameHelper;
import com.evraren.purchase.SelvasPayment;
import com.evraren.purchase.SelvasPurchaseActivity;
import com.evraren.purchase.google.SelvasConsumeClass;
import com.evraren.referrer.FunnelReferrer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Selvas Hub SDK를 사용하기 위한 Class
 */
public class Selvas {
    public static final String SDK_VERSION = "3.3.2.0001";
    public static final String SELVAS_STORE = "selvasmarket";
    public static final String SELVAS_GOOGLE_STORE = "googleplaystore";
    /**
     * Values for the com.evraren.PURPOSE extra when SelvasPurchaseActivity is started.
     * launchGooglePlayGamesSignInActivity sends ACTIVITY_TYPE_GOOGLE_PLAY (2) for the older
     * GameHelper flow, and GooglePlayGameSignInActivity sends ACTIVITY_TYPE_GOOGLE_PLAY_V2 (3) for
     * the SignInGooglePlayGame flow.
     */
    public static final int ACTIVITY_TYPE_PURCHASE = 1;
    public static final int ACTIVITY_TYPE_GOOGLE_PLAY = 2;
    public static final int ACTIVITY_TYPE_GOOGLE_PLAY_V2 = 3;
    /**
     * checkExternal always sends this as external_type_name. checkExternalV2 takes the type from
     * its caller instead.
     */
    private static final String EXTERNAL_TYPE_GOOGLE = "google";
    private static final String TAG = "Selvas";
    /**
     * The one instance handed out by getInstance. Every instance field below lives on it, so all
     * callers share them: the Play Games helpers, the game sign-in listener, the internal activity
     * listener and the screen broadcast receiver.
     */
    private static Selvas sInstance = null;

    //private Selvas constructor
    private Selvas() {
    }

    /**
     * Creates the instance on the first call and returns that same object from then on. The
     * private constructor means no other instance can be built.
     */
    public static Selvas getInstance() {
        if (sInstance == null)
            sInstance = new Selvas();
        return sInstance;
    }

    /**
     * 개발가이드에서 쓰이는 변수명과 달라서 사용하지 않습니다.
     */
    @Deprecated
    public int checkLoginType() {
        // Reads no state and always returns 1, whatever the real login state.
        return 1;
    }

    /**
     * Get device unique id
     *
     * @return udid
     */
    public String getUDID() {
        // Returns the MD5 hash of the device UDID, not the raw value. getSmsAuthenticationCode,
        // verifySmsAuthenticationCode and checkExternal send the raw DeviceUtils value, so a
        // server record made by those requests will not match this string.
        return Util.getMD5HashValue(DeviceUtils.getInstance().getUdid());
    }

    /**
     * Get refresh token
     *
     * @return refresh token
     */
    public String getRefreshToken() {
        return SelvasUserInfoClass.getInstance().getRefreshToken();
    }

    /**
     * Get access token
     *
     * @return access token
     */
    public String getAccessToken() {
        // isAuthenticated checks this same value, so a null access token here also means
        // isAuthenticated returns false.
        return SelvasUserInfoClass.getInstance().getAccessToken();
    }

    /**
     * Get client id
     *
     * @return client id
     */
    public String getClientId() {
        // checkExternal and checkExternalV2 put this value into their Authorization header, next
        // to the secret key from getSecretKey.
        return SelvasAppInfoClass.getInstance().getGameClientId();
    }

    /**
     * Get secret key
     *
     * @return secret key
     */
    public String getSecretKey() {
        return SelvasAppInfoClass.getInstance().getGameSecretKey();
    }

    /**
     * Filled when the singleton is constructed. Code in this class reads it through getSharedUtil,
     * which fetches it again if it is null.
     */
    private SharedUtil mSharedUtil = SharedUtil.getInstance();

    /**
     * Friend cache reset, board "last shown" times, the agreement-page flag and the guest nickname
     * all come from this SharedUtil.
     */
    public SharedUtil getSharedUtil() {
        if (mSharedUtil == null)
            mSharedUtil = SharedUtil.getInstance();
        return mSharedUtil;
    }

    /**
     * 유저가 인증되어 있는지 체크하는 함수
     *
     * @return true -verify 인증된 상태 , false unverify 인증안된상태
     */

    public boolean isAuthenticated() {
        // Only nullness is tested. The token is not checked with the server here, so an expired
        // token still counts as authenticated; checkValidSession is the call that asks the server.
        String accessToken = SelvasUserInfoClass.getInstance().getAccessToken();
        return accessToken != null;
    }

    /**
     * 기능 ON / OFF 를 설정한다. 현재는 ChatMessage ON/OFF 만 가능하다.
     *
     * @param key 키 값
     * @param yn  true-on, false-off
     */
    public void setEnabled(String key, boolean yn) {
        // Only the exact key timelinechat has an effect; null and every other key are ignored with
        // no callback or error. initialize reads this flag to decide whether to connect
        // SelvasXmppConnectManager, so it must be set before initialize to change that connection.
        if (key != null) {
            if ("timelinechat".equals(key))
                SelvasAppInfoClass.getInstance().setEnabledChat(yn);
        }
    }

    /**
     * Shared Preferences 에 저장된 가입 되지 않은 유저의 랜덤 닉네임을 반환한다.
     *
     * @return nickname
     */
    public String getGuestNick() {
        // Reads the stored random nickname for a user who has not signed up; no request is made.
        return getSharedUtil().getGuestNick();
    }

    /**
     * Get phone model name
     *
     * @return phone model name
     */
    public String getDeivceModelInfo() {
        // Method name is kept as spelled; it returns the model string from DeviceUtils.
        return DeviceUtils.getInstance().getDevice_model();
    }

    /**
     * Get phone OS version
     *
     * @return OS version
     */
    public String getDeviceOsVersionInfo() {
        return DeviceUtils.getInstance().getOsVersion();
    }

    /**
     * 유저의 각 게임에서의 ID 반환
     *
     * @return user's game user id
     */
    public String getUserId() {
        // onFederateComplete reads this value before it refreshes the local user, so the id from
        // before linking can be logged.
        return SelvasUserInfoClass.getInstance().getUserId();
    }

    public boolean isInvitationFromFacebook() {
        // The stored utm source is set through setInviteSource.
        String utmSource = SelvasUserInfoClass.getInstance().getUtmSource();
        SelvasLog.d(TAG, "utmSource : " + utmSource);
        // Compares the source with a fixed host literal, ignoring case. The literal is the
        // receiver, so a null source gives false instead of throwing.
        return "apps.facebook.com".equalsIgnoreCase(utmSource);
    }


    /**
     * 처음 로그인 했을 때 선탈한 인증 코드가 있고, 그게 유효한 코드가 있는 경우, 서버에 보상을 물어볼것인지
     * 사용자에게 노출을 시켜야 하기 때문에,
     * 서버에 해당 플래그를 확인 하는 함수
     *
     * @return true : 사용자에게 인증 코드 입력 & 세션오픈 플로우가 넘어가야 함
     * false : 사용자에게 인증코드 입력 플로우로 넘기지 않고, 그냥 바로 세션 오픈이 되어야 함
     */
    public boolean getIsQueryUserForReward() {
        // Returns the flag as SelvasUserInfoClass currently holds it; nothing here contacts the
        // server.
        return SelvasUserInfoClass.getInstance().getIsQueryUserForReward();
    }

    /**
     * 신규 등록 유저인지 여부 확인
     *
     * @return true: 현재 로그인 한 유저가 신규 회원 가입한 유저
     * false : 기존에 가입이 되어있던 회원
     */

    public boolean getIsNewAccount() {
        // Read-only view of the flag held by SelvasUserInfoClass; it is only meaningful after a
        // login call has filled it.
        return SelvasUserInfoClass.getInstance().getIsNewAccount();
    }

    /**
     * Throws instead of returning a fallback. A null country, an empty string and the literal none
     * all raise an Exception whose message includes the value; for example none gives
     * "[GetCountyException] country : none".
     */
    public String getCountryInfo() throws Exception {
        String country = SelvasUserInfoClass.getInstance().getCountry();
        if (country == null || country.isEmpty() || "none".equals(country))
            throw new Exception("[GetCountyException] country : " + country);
        return country;
    }

    public String getLanguageInfo() throws Exception {
        // Reads the external language, the one setLanguage writes. showEventPopupPage sends the
        // internal language instead, so setLanguage does not change what the event banner request
        // sends.
        String language = SelvasUserInfoClass.getInstance().getExternalLanguage();
        // Same rejection rule as getCountryInfo: null, empty or none throws, and the message
        // carries the value.
        if (language == null || language.isEmpty() || "none".equals(language))
            throw new Exception("[GetLanguageException] language : " + language);
        return language;
    }

    public void setLanguage(String language) {
        // Writes only the external language slot read by getLanguageInfo.
        SelvasUserInfoClass.getInstance().setExternalLanguage(language);
    }

    /**
     * GroupID 별로 푸시를 받을지 말지 결정한다.
     *
     * @param groupId 그룹 아이디
     * @return turn or false
     */
    public boolean getGroupPushOnOff(int groupId) {
        // Per-group switch kept in SelvasNotiInfoClass; which group ids exist is up to the caller.
        return SelvasNotiInfoClass.getInstance().getGroupPushOnOff(groupId);
    }

    /**
     * Push를 받으면 안되는 group id 를 반환한다.
     *
     * @return group id list
     */
    public List<Integer> getGroupPushOffList() {
        // Returns the list as SelvasNotiInfoClass builds it; this class neither copies nor filters
        // it.
        return SelvasNotiInfoClass.getInstance().getGroupPushOnOffList();
    }

    /**
     * GroupID 별로 푸시를 받을지 말지 설정한다.
     *
     * @param groupId 그룹 아이디
     * @param on      true 이면 받도록 , false 는 받지 않도록
     */
    public void setGroupPushOnOff(int groupId, boolean on) {
        // Stores the switch for one group. setIsManagePushOnOff and getIsManagePushOnOff reach
        // this same storage with group 1.
        SelvasNotiInfoClass.getInstance().setGroupPushOnOff(groupId, on);
    }

    /**
     * Night Push 유무
     *
     * @return true : On
     * false : Off
     */
    public boolean getIsBlockNightPush() {
        // Night blocking is stored apart from the global, ringing, vibrate, LED and screen
        // switches below.
        return SelvasNotiInfoClass.getInstance().getIsBlockNightPush();
    }

    /**
     * Night Push 설정 유무
     *
     * @param isBlockNightPush
     */
    public void setIsBlockNightPush(boolean isBlockNightPush) {
        // Only stores the flag; how pushes are held back at night is decided where notifications
        // are built.
        SelvasNotiInfoClass.getInstance().setIsBlockNightPush(isBlockNightPush);
    }

    /**
     * 어드민에서 Push 메시지를 날릴 때 사용할 그룹(그룹 id 1)의 푸시 수신 여부 설정
     *
     * @param on true : On
     *           false : Off
     */
    public void setIsManagePushOnOff(boolean on) {
        // Fixed group id 1. setIsManagePushOnOff(x) does exactly what setGroupPushOnOff(1, x)
        // does, so the two calls overwrite each other.
        setGroupPushOnOff(1, on);
    }

    public boolean getIsManagePushOnOff() {
        // Reads group 1 through getGroupPushOnOff, so it reflects changes made by either setter.
        return getGroupPushOnOff(1);
    }

    /**
     * Push Set on / off (Global)
     *
     * @return true on
     * false off
     */
    public boolean getPushOnOff() {
        // Global switch, stored apart from the per-group switches; this class does not combine the
        // two.
        return SelvasNotiInfoClass.getInstance().getPushOnOff();
    }

    /**
     * Push Set on / off (Global)
     *
     * @param on true on
     *           false off
     */
    public void setPushOnOff(boolean on) {
        // Writes only the global flag; per-group settings are left as they were.
        SelvasNotiInfoClass.getInstance().setPushOnOff(on);
    }

    /**
     * Push Set Ringing
     *
     * @return true : On
     * false  : Off
     */
    public boolean getPushRinging() {
        // Ringing, vibrate, LED and screen-on are separate flags in SelvasNotiInfoClass, each with
        // its own getter and setter here.
        return SelvasNotiInfoClass.getInstance().getPushRinging();
    }

    /**
     * Push Set Ringing
     *
     * @param ringing true : On
     *                false : Off
     */
    public void setPushRinging(boolean ringing) {
        // Stores the ringing preference only; nothing is played here.
        SelvasNotiInfoClass.getInstance().setPushRinging(ringing);
    }

    /**
     * Push Set Vibrate
     *
     * @return true : On
     * false  : Off
     */
    public boolean getPushVibrate() {
        // Returns the stored vibrate flag for incoming pushes.
        return SelvasNotiInfoClass.getInstance().getPushVibrate();
    }

    /**
     * Push Set Vibrate
     *
     * @param vibrate true : On
     *                false : Off
     */
    public void setPushVibrate(boolean vibrate) {
        // Stores the vibrate preference only.
        SelvasNotiInfoClass.getInstance().setPushVibrate(vibrate);
    }

    /**
     * Push Set LED
     *
     * @param ledOn   true : On
     *                false : Off
     * @param ledConf 적용할 키 값
     */

    public void setPushLed(boolean ledOn, SelvasPushLEDConf ledConf) {
        // The LED flag and its configuration are stored in one call; this class has no getter for
        // the configuration.
        SelvasNotiInfoClass.getInstance().setPushLed(ledOn, ledConf);
    }

    /**
     * Push Get LED On / Off
     *
     * @return true : On
     * false : Off
     */
    public boolean getPushLedOn() {
        // Returns only the on/off half of what setPushLed stored.
        return SelvasNotiInfoClass.getInstance().getPushLedOn();
    }

    /**
     * Push Send Screen On / Off
     *
     * @return true : On
     * false : Off
     */

    public boolean getPushScreenOn() {
        // Returns the stored screen-on flag.
        return SelvasNotiInfoClass.getInstance().getPushScreenOn();
    }

    /**
     * Push Set Screen On / Off
     *
     * @param screenOn true : On
     *                 false : Off
     */
    public void setPushScreenOn(boolean screenOn) {
        // Stores the screen-on preference only.
        SelvasNotiInfoClass.getInstance().setPushScreenOn(screenOn);
    }

    /**
     * 개발가이드에서 쓰이는 변수명과 달라서 사용하지 않습니다.
     */
    @Deprecated
    public boolean setStage(int stage) {
        // Ignores its argument and always returns true; no stage is stored.
        return true;
    }

    /**
     * 개발가이드에서 쓰이는 변수명과 달라서 사용하지 않습니다.
     */
    @Deprecated
    public int getStage() {
        // Always returns 0, whatever was passed to setStage.
        return 0;
    }

    /**
     * 현재 사용자한테 Selvas Hub 측에서 게임 자체가 필요한 공지사항이 있는지 체크해서 받을 수 있는 함수
     *
     * @param listener
     */
    public void checkSystemPopup(final SelvasResponseListener listener) {
        SelvasLog.d(TAG, "[checkSystemPopup]");
        // The notice check is done by SelvasSystemPopup, which calls the given listener.
        SelvasSystemPopup.getInstance().checkSystemPopup(listener);
    }

    /**
     * 버젼 체크를 위한 함수
     *
     * @param listener
     */
    public void checkClientVersion(final SelvasResponseListener listener) {
        SelvasLog.d(TAG, "[checkClientVersion]");
        // The version comparison and its result codes belong to SelvasSystemPopup.
        SelvasSystemPopup.getInstance().checkClientVersion(listener);
    }

    /**
     * 처음 로그인 화면에 보여줄 팝업을 요청 하기 위한 함수.
     *
     * @param listener 결과를 반환 받을 Listener
     */
    public void checkLoginPopup(SelvasResponseListener listener) {
        SelvasLog.d(TAG, "[checkLoginPopup]");
        // Calls loginPopup on SelvasSystemPopup, which answers through the listener.
        SelvasSystemPopup.getInstance().loginPopup(listener);
    }

    /**
     * 활성화 코드(Activation Code)가 이미 활성화되었는지 체크하는 함수
     *
     * @return 내부 유저이면 false, 그 외에는 활성화 코드의 활성화 여부
     */
    public boolean checkActivationCodeStatus() {

        // Logs both values before the early return below, so the log shows the activation flag
        // even for internal users.
        SelvasLog.d(TAG, "[checkActivationCodeStatus] isInternalUser : " + SelvasUserInfoClass.getInstance().getIsInternalUser()
                + ", activatedActCode : " + SelvasSystemPopup.getInstance().getIsActivatedACTCode());

        // Internal users always get false, before the activation flag is consulted.
        if (SelvasUserInfoClass.getInstance().getIsInternalUser() == true)
            return false;

        // For everyone else, the answer is whatever activation state SelvasSystemPopup holds.
        return SelvasSystemPopup.getInstance().getIsActivatedACTCode();
    }

    /**
     * 활성화를 위한 Code를 입력를 받았을 때의 Callback을 받는 곳
     *
     * @param code     활성화시킬 코드(Activation Code)
     * @param listener 결과를 반환 받을 Listener
     */
    public void checkActivationCode(String code, final SelvasResponseListener listener) {
        SelvasLog.d(TAG, "[checkActivationCode] code : " + code);
        // A null or empty code never reaches SelvasSystemPopup; the listener gets onError(200,
        // 902) with SelvasString entry 9 as result.
        if (code == null || code.isEmpty()) {
            JSONObject result = new JSONObject();
            try {
                result.put("result", SelvasString.getString(9));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            listener.onError(200, 902, result);
        } else {
            // A non-empty code is sent on to SelvasSystemPopup.checkActivationCode with the same
            // listener.
            SelvasSystemPopup.getInstance().checkActivationCode(code, listener);
        }
    }

    /**
     * Shared error path for request callbacks whose HTTP status is not 200. A null body becomes
     * selvasStatus 600 with SelvasString entry 13. Otherwise the body's error field is moved into
     * selvasStatus: status 500 with body {"error":4001,"result":"x"} gives onError(500, 4001,
     * {"result":"x"}). A body without error gives selvasStatus 0, and a body that is not JSON is
     * reported like a null body.
     */
    public void callbackRequestError(int status, String response, SelvasResponseListener listener) {

        SelvasLog.d(TAG, "[callbackRequestError] status : " + status);
        SelvasLog.d(TAG, "[callbackRequestError] response : " + response);

        if (response == null) {
            JSONObject resultObj = new JSONObject();
            try {
                resultObj.put("result", SelvasString.getString(SelvasString.se_str_HTTP_REQUEST_FAIL));//status 가 200 이 아닐때.
            } catch (JSONException e) {
                e.printStackTrace();
            }
            listener.onError(status, 600, resultObj);
        } else {
            try {
                JSONObject result = new JSONObject(response);
                int error = result.optInt("error");
                result.remove("error");
                listener.onError(status, error, result);
            } catch (JSONException e) {
                e.printStackTrace();
                callbackRequestError(status, null, listener);
            }
        }
    }

    /**
     * 등록되어 있는 전화번호 정보를 조회하는 함수
     */
    public void queryRegistedPhoneInfo(SelvasResponseListener listener) {
        // The phone lookup and its response shape are handled by SelvasFriendsEX.
        SelvasFriendsEX.getInstance().phoneInfo(listener);
    }

    /**
     * 게임 안에서 사용할 전화번호 정보를 등록함.
     *
     * @param phonenumber - 등록할 전화번호
     */
    public void registPhoneNumber(String phonenumber, SelvasResponseListener listener) {
        // The number is passed on unchanged; SelvasFriendsEX validates it and sends it.
        SelvasFriendsEX.getInstance().registerPhone(phonenumber, listener);
    }

    /**
     * 친구 정보 캐싱 시간을 0으로 돌려줄때 사용함
     */
    public void resetFriendsExCacheTime() {
        // Writes 0L as the stored caching time in SharedUtil. SelvasFriendsEX compares against
        // this time when it decides about its friends cache.
        getSharedUtil().putGameHubCachingTime(0L);
    }

    /**
     * 자신이 초대한 친구 정보를 얻을때
     *
     * @param listener
     */
    public void getInvitationList(SelvasResponseListener listener) {
        // Friends this user invited, as returned by SelvasFriendsEX.
        SelvasFriendsEX.getInstance().getInvitationList(listener);
    }

    /**
     * 자신을 초대한 친구 정보를 얻을때
     *
     * @param listener
     */
    public void getInflowFriends(SelvasResponseListener listener) {
        // The reverse of getInvitationList: friends who invited this user.
        SelvasFriendsEX.getInstance().getInflowFriends(listener);
    }

    /**
     * 자신의 친구 정보를 얻을때
     *
     * @param listener
     */
    public void getFriendsEX(SelvasResponseListener listener) {
        // The extended friend list from SelvasFriendsEX; its cache time is the one
        // resetFriendsExCacheTime clears.
        SelvasFriendsEX.getInstance().getFriendsEX(listener);
    }

    /**
     * This method and the three deprecated ones after it pass their arguments unchanged to
     * SelvasRequestFriends; the listener gets whatever that class reports.
     */
    @Deprecated
    public void getFriendRequestList(SelvasResponseListener listener) {
        SelvasRequestFriends.getInstance().getFriendRequestList(listener);
    }

    @Deprecated
    public void requestGameFriend(String userID, SelvasResponseListener listener) {
        // userID is the target user the request is sent to, passed on as is.
        SelvasRequestFriends.getInstance().requestGameFriend(userID, listener);
    }

    @Deprecated
    public void acceptFriend(String userID, SelvasResponseListener listener) {
        // Accepts the pending request from userID through SelvasRequestFriends.
        SelvasRequestFriends.getInstance().acceptFriend(userID, listener);
    }

    @Deprecated
    public void refuseFriend(String userID, SelvasResponseListener listener) {
        // Declines the pending request from userID through SelvasRequestFriends.
        SelvasRequestFriends.getInstance().refuseFriend(userID, listener);
    }

    /**
     * 페더레이션 완료시 호출 함수
     */
    public void onFederateComplete(final SelvasResponseListener listener) {
        //친구 캐시를 비운다.
        getSharedUtil().removeFriendsCache();
        // The FCM token is registered again with the application context after the friend cache is
        // removed and before the user refresh starts.
        EvraRenFCMManager.getInstance().registerFCMToken(InternalContext.getInstance().getApplicationContext());

        // Taken before localUser refreshes SelvasUserInfoClass, so the id from before linking
        // survives and becomes the target of the LINKED_USER statistics log.
        final String oldUserId = SelvasUserInfoClass.getInstance().getUserId();
        // Passes false as the first argument of AccountV2.localUser; the public localUser wrapper
        // passes true.
        AccountV2.getInstance().localUser(false, new SelvasResponseListener() {
            @Override
            public void onSuccess(int httpStatus, int selvasStatus, JSONObject result) {
                try {
                    // If building the link log fails, the failure is only printed; the caller's
                    // listener still gets onSuccess with the refreshed user result.
                    SelvasStatisticsV2Log log = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2User.LINKED_USER)
                            .setTarget(oldUserId)
                            .build();
                    SelvasStatisticsV2.getInstance().sendLog(log);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                listener.onSuccess(httpStatus, selvasStatus, result);
            }

            @Override
            public void onError(int httpStatus, int selvasStatus, JSONObject result) {
                // A failed refresh goes straight to the caller, and no link log is sent.
                listener.onError(httpStatus, selvasStatus, result);
            }
        });
    }

    /**
     * 초대 유입 경로(utm source)를 설정하는 함수
     *
     * @param utmSource the utm source
     */
    public void setInviteSource(String utmSource) {
        // Sets the value that isInvitationFromFacebook later compares.
        SelvasUserInfoClass.getInstance().setUtmSource(utmSource);
    }

    /**
     * Clear Notification 하기
     */
    private void clearNotification() {
        // Runs on the background thread that initialize starts, so notification cleanup does not
        // hold up the caller.
        Context context = InternalContext.getInstance().getApplicationContext();
        // The PUSH_MESSAGE_NOTI_ID preferences file has one key per shown notification, and the
        // key is the numeric notification id; the values are not read here.
        SharedPreferences prefs = context.getSharedPreferences("PUSH_MESSAGE_NOTI_ID", Context.MODE_PRIVATE);
        HashMap<String, Integer> notiHashMap = (HashMap<String, Integer>) prefs.getAll();
        // When the file is empty, nothing is cancelled and nothing is cleared.
        if (!notiHashMap.isEmpty()) {
            NotificationManager notiManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Set<String> keySet = notiHashMap.keySet();
            Iterator<String> iterator = keySet.iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // Each key is parsed as an integer id; for example, key "17" cancels notification
                // 17.
                notiManager.cancel(Integer.valueOf(key));
            }
            //clear shared preference.
            SharedPreferences.Editor editor = prefs.edit();
            // The file is cleared only after every stored id has been cancelled, so the next start
            // does not cancel the same ids again.
            editor.clear();
            editor.apply();
        }
    }

    /**
     * Sends at most one push-open log per app start. The launch intent's pushId extra names the
     * push directly. Without it, the newest stored id is used, but only if it was recorded less
     * than three minutes ago. In every case the PUSH_MESSAGE_PUSH_ID file is cleared at the end,
     * so no stored id is reported twice.
     */
    private void sendPushOpenLog(Activity activity) {
        String pushId = activity.getIntent().getStringExtra("pushId");
        SharedPreferences pref = activity.getSharedPreferences("PUSH_MESSAGE_PUSH_ID", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Keys are push ids; values are millisecond timestamps, compared below with
        // System.currentTimeMillis.
        HashMap<String, Long> pushHashMap = (HashMap<String, Long>) pref.getAll();

        if (pushId == null) {// null 일 경우, 가장 최근 push_id 를 찾아서.
            if (!pushHashMap.isEmpty()) {
                Set<String> keySet = pushHashMap.keySet();
                // Ids are sorted as strings, not numbers, so "newest" means the greatest string:
                // of "9" and "10", "9" comes first after the reverse sort.
                List<String> pushIds = new ArrayList<>(keySet);
                //key를 내림차순으로 정렬
                if (pushIds.size() > 1)
                    Collections.sort(pushIds, Collections.reverseOrder());
                String lastPushId = pushIds.get(0);
                // The window is 3 * 60 * 1000 = 180000 ms. For example, stored 1,000,000 and now
                // 1,120,000 differ by 120,000, so the open is logged. Math.abs also lets a stored
                // time up to three minutes ahead of the clock pass.
                if (Math.abs(System.currentTimeMillis() - pushHashMap.get(lastPushId)) < 3 * 60 * 1000) { //3분 이내의 푸시만
                    sendPushLog(lastPushId, SelvasStatisticsV2Constants.StatisticsV2Push.OPEN);
                }
            }
        } else {
            // An id from the intent is logged only if it is also in the stored map; its age is not
            // checked.
            if (pushHashMap.containsKey(pushId))
                sendPushLog(pushId, SelvasStatisticsV2Constants.StatisticsV2Push.OPEN);

        }

        // Runs on every path, including when nothing was logged.
        editor.clear();
        editor.apply();
    }

    /**
     * Builds a push statistics log with the push id as target. A JSONException while building is
     * printed, and nothing is sent.
     */
    private void sendPushLog(String pushId, SelvasStatisticsV2Constants.StatisticsV2Push type) {
        try {
            SelvasStatisticsV2Log log = new SelvasStatisticsV2Log.Builder(type)
                    .setTarget(pushId)
                    .build();
            SelvasStatisticsV2.getInstance().sendLog(log);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 지역 정보 읽어오기
     *
     * @param context Application context
     */
    public void getRegion(Context context) {
        // Reads the com.selvas.hub.region meta-data from the app manifest through Util and logs
        // it.
        String region = Util.getMetatStringData(context, "com.selvas.hub.region");

        SelvasLog.d(TAG, "[getRegion] region : " + region);
        if(region != null && region.contains("china")) {
            Constants.Region chinaRegion = Constants.Region.CHINA;
        }
    }

    /**
     * 게임에서 구글플레이 게임 기능을 사용할때 필요한 리스너 등록
     */
    public void registerGooglePlayGameListener(SelvasGameHelperListener listener) {
        // Must be called before initialize: initialize sets up a Play Games helper only when this
        // field is already non-null. GooglePlayGameSignInActivity and
        // GooglePlayGameBeginUserInitiatedSignIn later overwrite the same field.
        mSelvasGameHelperListener = listener;
    }

    /**
     * 셀바스 허브 SDK 를 사용하기 위해서 반드시 필요한 초기화 함수
     *
     * @param activity      이 함수를 호출 시키는 액티비티
     * @param isUserAgree   유저가 이미 동의를 했을 경우 사용하는 Flag(동의했을경우 true, 동의를 하지 않았을 경우 false).
     * @param gameVersion   앱의 버젼
     * @param marketVersion 스토어 타입(STORE_TYPE 또는 문자열)
     * @param listener      결과를 반환 받을 Listener
     */

    public void initialize(final Activity activity, boolean isUserAgree, String gameVersion, Object marketVersion, SelvasResponseListener listener) {

        //Notification 지우기
        Thread clearNotificationTh = new Thread(new Runnable() {
            // Notification cleanup, display info, crash log upload and push-open logging run off
            // the caller's thread. initialize does not wait for them, so its listener can fire
            // before they finish.
            @Override
            public void run() {
                clearNotification();
                // DeviceUtils reads the display info from the activity passed to initialize, on
                // this background thread.
                DeviceUtils.getInstance().setDisplayInfo(activity);
                SelvasCrashLog.getInstance().sendCrashLog();
                // Reads the launch intent of the activity given to initialize; an intent handled
                // later by another activity is not seen here.
                sendPushOpenLog(activity);
            }
        });
        clearNotificationTh.start();

        // The crash handler is installed once per process. If the default handler is already a
        // SelvasUncaughtExceptionHandler, later initialize calls keep it instead of wrapping it
        // again.
        if(!(Thread.getDefaultUncaughtExceptionHandler() instanceof SelvasUncaughtExceptionHandler)) {
            Thread.UncaughtExceptionHandler exceptionHandler = new SelvasUncaughtExceptionHandler(activity);
            Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
        }

        // Only reads and logs the manifest region.
        getRegion(activity);

        //서버시간과 Client 시간을 맞춰주기 위해서 사용한다.
        checkServerTime();
        // Calls isSetSessionId(false) on every initialize, before the app version and store type
        // are stored.
        SelvasSessionHandler.getInstance().isSetSessionId(false);
        // The version string is stored as given; showEventPopupPage later sends it as app_version.
        SelvasAppInfoClass.getInstance().setAppVersion(gameVersion);
        //스토어 타입 설정
        if (marketVersion instanceof STORE_TYPE) {
            SelvasAppInfoClass.getInstance().setStoreType((STORE_TYPE)marketVersion);
        } else {
            SelvasAppInfoClass.getInstance().setStoreType((String)marketVersion);
        }

        //화면 상태 변화에 따라 세션을 처리하기 위해서.
        IntentFilter intentFilter = new IntentFilter();
        // Screen off, screen on and user present broadcasts reach mBroadcastReceiver, which stops
        // and restarts the statistics session. It is registered on the application context, so it
        // stays active after the passed activity is gone.
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        InternalContext.getInstance().getApplicationContext().registerReceiver(mBroadcastReceiver, intentFilter);

        //중국 유저가 아니고 리스너가 등록되어 있으면, GOOGLELOGIN 메타데이터 값에 따라
        //새 구글 플레이 게임 로그인(V2) 또는 기존 GameHelper 를 설정한다.
        String oldnew = "";
        // Play Games setup is skipped for users SelvasUserInfoClass reports as from China, and
        // also when registerGooglePlayGameListener was not called first.
        if (!SelvasUserInfoClass.getInstance().isFromChina()) {
            if (mSelvasGameHelperListener != null) {
                oldnew = Util.getMetatStringData(InternalContext.getInstance().getApplicationContext(), "GOOGLELOGIN");
                // The GOOGLELOGIN meta-data value y or Y selects the newer SignInGooglePlayGame
                // helper. Any other value, including absent meta-data (null), selects the older
                // GameHelper.
                if ((oldnew != null) && (oldnew.equals("y") || oldnew.equals("Y"))) {
                    GooglePlayGameSetupV2(activity);
                } else {
                    GooglePlayGameSetup(activity);
                }
            }
        }


        // The chat connection gets the same listener as initialize, so that listener can hear from
        // the XMPP connect as well as from the final step below.
        if (SelvasAppInfoClass.getInstance().isEnabledChat())
            SelvasXmppConnectManager.getInstance().connect(listener);
        // Outside KR, initialization reports onSuccess(200, 1000, null) at once; a null country
        // also lands here because the literal is the receiver. In KR the agreement page is shown
        // only when SharedUtil says so and the caller passed isUserAgree false; the page then owns
        // the listener, otherwise success is reported at once.
        if (!"KR".equalsIgnoreCase(SelvasUserInfoClass.getInstance().getCountry()))
            listener.onSuccess(200, 1000, null);
        else if (getSharedUtil().getIsShowAgreePage() && !isUserAgree)
            SelvasWebUI.getInstance().showAgreePage(activity, listener);
        else
            listener.onSuccess(200, 1000, null);
    }

    /**
     * Newer sign-in helper. GooglePlayGameSetupV2 sets it only while it is null, so later
     * initialize calls keep the helper built for the first activity.
     */
    private SignInGooglePlayGame mGooglePlayGameHelper = null;

    /**
     * Returns null until GooglePlayGameSetupV2 has run, for example when GOOGLELOGIN is not y or
     * no helper listener was registered.
     */
    public SignInGooglePlayGame getGooglePlayGame() {
        return mGooglePlayGameHelper;
    }

    /**
     * 새로운 구글 플레이 게임 로그인 액티비티 사용하는 곳
     *
     * @param act
     */
    private void GooglePlayGameSetupV2(final Activity act) {
        // Called only from initialize, and only when GOOGLELOGIN selects the newer flow.
        SelvasLog.d(TAG, "SignInGooglePlayGameSetup");

        try {
            // Built at most once; a later call with another activity leaves the existing helper
            // and its callbacks in place.
            if (mGooglePlayGameHelper == null) {
                mGooglePlayGameHelper = new SignInGooglePlayGame(act);

                mGooglePlayGameHelper.setup(new SignInGooglePlayGame.SignInGooglePlayGameListener() {
                    @Override
                    public void onSignInSucceeded() {
                        SelvasLog.d(TAG, "SignInSuccess");
                        // A null player id is turned into an empty string, so the game's listener
                        // always gets a non-null id.
                        mSelvasGameHelperListener.onSignInSucceeded(mGooglePlayGameHelper.getPlayerId() != null ? mGooglePlayGameHelper.getPlayerId() : "");
                    }

                    @Override
                    public void onSignInFailed() {
                        SelvasLog.d(TAG, "SignInFail");
                        // Failure is reported with a fixed code, 200, and a fixed message; no
                        // error detail from the helper is passed on.
                        mSelvasGameHelperListener.onSignInFailed(200, "SignInFail!!");
                    }

                });
            }
        } catch (Exception e) {
            // Both Exception and Error are logged instead of thrown, so initialize always goes on.
            // If the constructor succeeded but setup threw, the field holds a helper whose
            // callbacks were not installed.
            SelvasLog.d(TAG, "SignInGooglePlayGameSetup catch : " + e.toString());
        } catch (Error e) {
            SelvasLog.d(TAG, "SignInGooglePlayGameSetup catch : " + e.toString());
        }
    }

    /**
     * 새로 만든 구글 플레이 게임 로그인 액티비티를 호출시키는 곳
     *
     * @param listener
     * @param isExternal
     */
    public void GooglePlayGameSignInActivity(SelvasGameHelperListener listener, boolean isExternal) {
        // Reports 952 with SelvasString entry 32 when the newer helper was never built. Otherwise
        // the given listener replaces the registered one, so the callbacks installed in
        // GooglePlayGameSetupV2 report to it, and SelvasPurchaseActivity opens with purpose 3.
        if (mGooglePlayGameHelper == null) {
            listener.onSignInFailed(952, SelvasString.getString(SelvasString.se_str_GP_NOT_INT));
        } else {
            mSelvasGameHelperListener = listener;
            Context context = InternalContext.getInstance().getApplicationContext();
            Intent intent = new Intent(context, SelvasPurchaseActivity.class);
            intent.putExtra("com.evraren.PURPOSE", ACTIVITY_TYPE_GOOGLE_PLAY_V2);
            intent.putExtra("com.evraren.GOOGLEEXTERNAL", isExternal);
            // NEW_TASK is needed because the activity is started from the application context, not
            // from an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(intent);
        }
    }

    /**
     * 새로 로그인 한 구글 플레이 게임 아이디를 얻는곳...
     *
     * @return
     */
    public String getGooglePlayGameCurrentPlayerIdV2() {

        // Returns an id only while the newer helper exists and reports connected; signed out or
        // never set up gives null.
        if (mGooglePlayGameHelper != null && mGooglePlayGameHelper.isConnected() == true)
            return mGooglePlayGameHelper.getPlayerId();
        else
            return null;
    }

    /**
     * 새로 만든 구글플레이 게임 로그인으로 받은 인증 코드로 구글 access token 을 요청하는 함수
     *
     * @param listener 결과를 반환 받을 Listener
     */
    public void getGooglePlayAccessTokenId(final SelvasResponseListener listener) {
        // Both log lines run before the check below, so the log shows why the request was or was
        // not sent.
        SelvasLog.d(TAG, "mGooglePlayGameHelper : " + mGooglePlayGameHelper);
        if (mGooglePlayGameHelper != null)
            SelvasLog.d(TAG, "isConnected : " + mGooglePlayGameHelper.isConnected());
        // Needs the newer helper to be connected. Otherwise the listener gets onError(200, 1000)
        // with a fixed "GooglePlayGameHelper null" message, so 1000 appears on this error path as
        // well.
        if (mGooglePlayGameHelper != null && mGooglePlayGameHelper.isConnected()) {
            SelvasLog.d(TAG, "getGooglePlayAccessTokenId");
            try {
                JSONObject Args = new JSONObject();

                // The auth code comes from the helper. Client id and secret here are read from the
                // manifest meta-data com.evraren.clientId and com.evraren.clientSecret, not
                // from SelvasAppInfoClass.
                Args.put("code", mGooglePlayGameHelper.getServerAuthToken());
                Args.put("client_id", Util.getMetatStringData(InternalContext.getInstance().getApplicationContext(), "com.evraren.clientId"));
                Args.put("client_secret", Util.getMetatStringData(InternalContext.getInstance().getApplicationContext(), "com.evraren.clientSecret"));
                Args.put("grant_type", "authorization_code");


                JSONObject Param = new JSONObject();
                // Gives a full url instead of an object key, and isAttachToken false, so no SDK
                // user token goes with this token exchange.
                Param.put("url", "https://www.googleapis.com/oauth2/v4/token");
                Param.put("method", "POST");
                Param.put("isAttachToken", false);
                Param.put("argument", Args);

                RequestHandler.getInstance().request(Param, new ResponseListener() {
                    @Override
                    public void onResponse(String elapsedTime, String requestId, int status, String response) {//구글 토큰을 받아오는 부분

                        try {
                            JSONObject ret = new JSONObject(response);
                            SelvasLog.d(TAG, "access_token received");
                            SelvasLog.d(TAG, "expires_in : " + ret.getString("expires_in"));
                            SelvasLog.d(TAG, "scope : " + ret.getString("scope"));
                            if (ret.getString("access_token") != null) {
                                listener.onSuccess(status, 1000, ret);
                            }
                        } catch (JSONException e) {
                            SelvasLog.d(TAG, e.toString());
                            callbackRequestError(status, response, listener);
                        }

                    }
                });
            } catch (JSONException e) {
                SelvasLog.d(TAG, e.toString());
            }
        } else {
            JSONObject ret = new JSONObject();
            try {
                ret.put("result", "GooglePlayGameHelper null");
            } catch (JSONException e) {
                SelvasLog.d(TAG, e.toString());
            }
            listener.onError(200, 1000, ret);
        }
    }

    /**
     * 새로만든 구글 플레이 게임 로그아웃
     */
    public void GooglePlayGameSignOutV2() {
        // Signs out only a connected newer helper; a missing or unconnected helper is left alone
        // and nothing is reported.
        if (mGooglePlayGameHelper != null && mGooglePlayGameHelper.isConnected() == true)
            mGooglePlayGameHelper.signOut();
    }

    /**
     * 새로만든 구글 플레이 게임 싸인인 되어있는지 체크
     */
    public boolean GooglePlayGameIsSignedInV2() {
        // No helper counts as not signed in; otherwise the helper's own signed-in state is
        // returned, which can differ from isConnected.
        if (mGooglePlayGameHelper == null)
            return false;
        else {
            return mGooglePlayGameHelper.isSignedIn();
        }
    }

    /**
     * 셀바스 허브 SDK 를 사용하기 위해서 반드시 필요한 초기화 함수
     *
     * @param activity    이 함수를 호출 시키는 액티비티
     * @param isUserAgree 유저가 이미 동의를 했을 경우 사용하는 Flag(동의했을경우 true, 동의를 하지 않았을 경우 false).
     * @param gameVersion 앱의 버젼
     * @param listener    결과를 반환 받을 Listener
     */
    @Deprecated
    public void initialize(final Activity activity, boolean isUserAgree, String gameVersion, SelvasResponseListener listener) {
        // Passes null as marketVersion; initialize then takes its String branch and stores a null
        // store type string.
        initialize(activity, isUserAgree, gameVersion, null, listener);
    }

    /**
     * 게임 채팅을 진행할수있는 방에 들어가는 함수
     *
     * @param target 채팅을 만들기 위해 필요한 식별자
     * @param listener 채팅을 만들때 메세지와 접속 끊킴 상태 등을 callback 해주기 위한 listener
     * @param success 방만들기가 성공했는지 실패 했는지 callback 해주기 위한 listener
     */
    public void enterChatRoom(String target, SelvasChatListener listener, SelvasResponseListener success) {
        // Each chat call asks SelvasXmppConnectManager for the SelvasChat of target every time
        // instead of holding it here; whether the same object comes back is decided by that
        // manager.
        SelvasChat selvasChat = SelvasXmppConnectManager.getInstance().getSelvasChatClass(target);
        // listener gets messages and connection changes, while success only reports whether
        // entering the room worked.
        selvasChat.enterChatRoom(listener, success);
    }

    /**
     * 게임 채팅을 나갈때 사용하는 함수
     *
     * @param target 채팅을 만들기 위해 필요한 식별자
     * @param listener 실제로 나가기 했는지 안했는지 알수있는 listener
     */
    public void leaveChatRoom(String target, SelvasResponseListener listener) {
        SelvasChat selvasChat = SelvasXmppConnectManager.getInstance().getSelvasChatClass(target);
        // Leaving goes through the same per-target lookup; the listener reports whether the leave
        // happened.
        selvasChat.leaveChat(listener);
    }

    /**
     * 새로운 채팅 메시지를 전송하기 위해 필요한 함수
     *
     * @param target 채팅을 만들기 위해 필요한 식별자
     * @param msg    채팅 메세지
     */
    public void sendChatMessage(String target, String msg) {
        SelvasChat selvasChat = SelvasXmppConnectManager.getInstance().getSelvasChatClass(target);
        // Sends without a result callback; delivery problems reach only the SelvasChatListener
        // given to enterChatRoom, if any.
        selvasChat.sendChatMsg(msg);
    }

    /**
     * 새로운 채팅 메시지를 수신할수 있도록 하는 함수
     *
     * @param target   채팅을 만들기 위해 필요한 식별자
     * @param listener 새로운 채팅 메세지가 왔을때 callback 을 받을 listener
     */
    public void registerNewChatMessageListener(String target, SelvasNewChatListener listener) {
        SelvasChat selvasChat = SelvasXmppConnectManager.getInstance().getSelvasChatClass(target);
        // Registers the new-message listener on that target's SelvasChat.
        selvasChat.registerNewChatMessageListener(listener);
    }

    /**
     * 새로운 채팅 메시지 수신을 중단
     *
     * @param target 채팅을 만들기 위해 필요한 식별자
     */
    public void unregisterNewChatMessageListener(String target) {
        SelvasChat selvasChat = SelvasXmppConnectManager.getInstance().getSelvasChatClass(target);
        // Clears the new-message listener for that target only; other targets keep theirs.
        selvasChat.unregisterNewChatMessageListener();
    }

    /**
     * 새로운 채팅 메시지를 체크하는 간격 설정
     *
     * @param target   채팅을 만들기 위해 필요한 식별자
     * @param interval 간격
     */
    public void setChatNotifyInterval(String target, int interval) {
        SelvasChat selvasChat = SelvasXmppConnectManager.getInstance().getSelvasChatClass(target);
        // The value is passed unchanged; its unit and limits are defined by
        // SelvasChat.setInterval.
        selvasChat.setInterval(interval);
    }

    /**
     * 게임 채팅 타임 라인 세션을 초기화 시켜주기 위해 필요한 함수
     *
     * @param target            채팅의 식별자
     * @param selvasChatListener 채팅메지를 새로 로드 했을때 콜백 해주는 listener
     * @param listener          타임라인 세션이 만들어졌는지 아닌지 알려주는 listener
     */
    public void initTimeLineSession(String target, SelvasResponseListener selvasChatListener, SelvasResponseListener listener) {
        // Timeline calls go to the one SelvasTimeline singleton, so only one timeline session is
        // active at a time, whatever target was given.
        SelvasTimeline.getInstance().startTimelineSession(target, selvasChatListener, listener);
    }

    /**
     * 게임 채팅 타임 라인 세션을 중단 시키는 함수
     */
    public void destroyTimeLineSession() {
        // Stops the session started by initTimeLineSession.
        SelvasTimeline.getInstance().stopTimelineSession();
    }

    /**
     * timeline refresh 를 받기위한 listener 를 등록시키는 함수
     *
     * @param listener
     */
    public void openRefreshTimeline(SelvasResponseListener listener) {
        // Replaces any earlier refresh listener, since SelvasTimeline keeps only one.
        SelvasTimeline.getInstance().setRefreshTimeLineListener(listener);
    }

    /**
     * timeline refresh 를 받을수 없게 해제하는 함수
     */
    public void closeRefreshTimeline() {
        // Setting null is how refreshes are turned off; openRefreshTimeline sets a listener again.
        SelvasTimeline.getInstance().setRefreshTimeLineListener(null);
    }

    /**
     * 타임라인을 refresh 하는 간격 설정
     *
     * @param second 시간 (초)
     */
    public void setTimeLineCheckInterval(int second) {
        // Clamps to at least one second: 0 or -5 become 1 and 30 stays 30. There is no upper
        // limit.
        second = (second < 1) ? 1 : second; //최소 설정을 1초로 만듬
        SelvasTimeline.getInstance().setTimeLineCheckInterval(second);
    }

    /**
     * 게임 채팅 타임 라인 중 타임 라인 리스트에 메시지를 전송하는 함수
     *
     * @param message  -전송할 메시지
     * @param listener -ReponseListener
     */
    public void sendTimeLineMessage(String message, SelvasResponseListener listener) {
        // Posts the message through SelvasTimeline.registerTimeLine; the listener gets the server
        // answer.
        SelvasTimeline.getInstance().registerTimeLine(message, listener);
    }

    /**
     * 게임 채팅 타임 라인 중 타임 라인 리스트를 받는 함수
     *
     * @param listener -ReponseListener
     */
    public void getTimeLineList(SelvasResponseListener listener) {
        // Fetches the current list; refreshing on a schedule is separate and goes through
        // openRefreshTimeline.
        SelvasTimeline.getInstance().getTimeLineList(listener);
    }

    /**
     * 클랜 게시판에 새글이 있는지 체크하는 함수.
     *
     * @param target
     * @param listener
     */
    public void hasNewClanArticle(String target, SelvasResponseListener listener) {
        // Asks the server for the newest post time on one clan board and compares it with the
        // locally stored time of the last clan post shown.
        JSONObject reqParam = new JSONObject();
        JSONObject header = new JSONObject();
        JSONObject args = new JSONObject();

        try {
            header.put("x-profile", "v1n");
            // target is sent as game_clan_id.
            args.put("game_clan_id", target);
            reqParam.put("object", Constants.ApiURL.GET_LAST_CLAN_ARTICLE_TIME);
            reqParam.put("method", "POST");
            reqParam.put("argument", args);
            reqParam.put("header", header);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestHandler.getInstance().request(reqParam, new ResponseListener() {
            @Override
            public void onResponse(String elapsedTime, String requestId, int status, String response) {
                // Non-200 answers go through callbackRequestError, which reads the body's own
                // error code.
                if (status != 200) {
                    callbackRequestError(status, response, listener);
                } else {
                    try {
                        SelvasLog.e(TAG, "[hasNewArticle] response : " + response);
                        JSONObject responseJson = new JSONObject(response);
                        int error = responseJson.optInt("error");
                        JSONObject result = new JSONObject();
                        // On 1000 the server's result is read as a long time. result is true only
                        // when it is strictly later than the stored time: server 1500 against
                        // stored 1200 gives true, and equal values give false. A missing result
                        // reads as 0.
                        if (1000 == error) {
                            Long lastClanArticleTime = responseJson.optLong("result");
                            Long lastShowClanArticleTime = getSharedUtil().getShowClanArticleTime();
                            if (lastShowClanArticleTime < lastClanArticleTime)
                                result.put("result", true);
                            else
                                result.put("result", false);
                            listener.onSuccess(status, error, result);
                        } else {
                            result.put("result", false);
                            listener.onSuccess(status, 1000, result);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        sendJsonExceptionCallback(listener);
                    }
                }
            }
        });
    }

    /**
     * 게시판에 새글 여부를 체크
     *
     * @param listener
     */
    public void hasNewArticle(final SelvasResponseListener listener) {
        // Same flow as hasNewClanArticle but for the general board: no arguments are sent, and the
        // comparison uses SharedUtil.getShowArticleTime.
        JSONObject reqParam = new JSONObject();

        try {
            JSONObject header = new JSONObject();
            header.put("x-profile", "v1n");
            reqParam.put("object", Constants.ApiURL.GET_LAST_ARTICLE_TIME);
            reqParam.put("method", "POST");
            reqParam.put("header", header);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestHandler.getInstance().request(reqParam, new ResponseListener() {
            @Override
            public void onResponse(String elapsedTime, String requestId, int status, String response) {
                if (status != 200) {
                    // Non-200 answers go through callbackRequestError.
                    callbackRequestError(status, response, listener);
                } else {
                    try {
                        SelvasLog.e(TAG, "[hasNewArticle] response : " + response);
                        JSONObject responseJson = new JSONObject(response);
                        int error = responseJson.optInt("error");
                        JSONObject result = new JSONObject();
                        if (1000 == error) {
                            // optLong gives 0 when result is missing, so the answer is then false
                            // unless the stored time is negative.
                            Long lastArticleTime = responseJson.optLong("result");
                            Long lastShowArticleTime = getSharedUtil().getShowArticleTime();
                            SelvasLog.d(TAG, "[hasNewArticle] lastArticleTime : " + lastArticleTime);
                            SelvasLog.d(TAG, "[hasNewArticle] lastShowArticleTime : " + lastShowArticleTime);
                            // Strictly later only: stored 2000 with server 2001 gives true; stored
                            // 2001 with server 2001 gives false.
                            if (lastShowArticleTime < lastArticleTime)
                                result.put("result", true);
                            else
                                result.put("result", false);
                            listener.onSuccess(status, error, result);
                        } else {
                            // Server errors other than 1000 become onSuccess(status, 1000,
                            // {result:false}).
                            result.put("result", false);
                            listener.onSuccess(status, 1000, result);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        sendJsonExceptionCallback(listener);
                    }
                }
            }
        });
    }

    /**
     * 게시판의 글 내용 페이지를 보여주는 함수
     */
    public void showArticleContentPage(int articleCategory, int articleContent, SelvasResponseListener listener) {
        // Both ids are passed unchanged to SelvasWebUI, which opens the post view.
        SelvasWebUI.getInstance().showArticleContentPage(articleCategory, articleContent, listener);
    }

    /**
     * 게시판 페이지를 보여주는 함수
     */
    public void showArticlePage(int categoryId, SelvasResponseListener listener) {
        // Opens the board list for categoryId through SelvasWebUI.
        SelvasWebUI.getInstance().showArticlePage(categoryId, listener);
    }

    /**
     * 클랜아이디를 가지고 클랜 게시판을 띄우는 함수
     *
     * @param gameClanId String
     * @param listener   결과값을 반환 받을 listener
     */
    public void showClanArticlePage(String gameClanId, SelvasResponseListener listener) {
        // The clan id goes unchanged to SelvasWebUI.
        SelvasWebUI.getInstance().showClanArticlePage(gameClanId, listener);
    }

    /**
     * 전달받은 URL 페이지를 보여주는 함수
     *
     * @param webTarget 보여줄 URL
     */
    public void showWebURLPage(String webTarget, SelvasResponseListener listener) {
        // This overload leaves the activity to SelvasWebUI; the overload further down takes an
        // activity and builds the page itself.
        SelvasWebUI.getInstance().showWebURLPage(webTarget, listener);
    }

    /**
     * 로그인 가이드 화면을 띄워주는 함수
     */
    public void showLoginGuide(SelvasResponseListener listener) {
        // SelvasWebUI opens the guide screen and reports through the listener.
        SelvasWebUI.getInstance().showLoginGuide(listener);
    }

    /**
     * 계정 설정 화면을 보여주는 액티비티를 띄워주는 함수
     */
    public void showAccountSetting(SelvasResponseListener listener) {
        // SelvasWebUI opens the account settings screen.
        SelvasWebUI.getInstance().showAccountSetting(listener);
    }

    /**
     * (일반 유저)내 프로필 정보를 보여주는 액티비티를 띄워주는 함수
     */
    public void showProfilePage(SelvasResponseListener listener) {
        // SelvasWebUI opens the profile screen for the current user.
        SelvasWebUI.getInstance().showProfilePage(listener);
    }

    /**
     * 외부 브라우저로 url 을 여는 함수
     *
     * @param url
     */
    public void openBrowser(String url) {
        // Opens the URL in an outside app through ACTION_VIEW. Uri.parse does no checking, and if
        // no app can handle the URI, startActivity throws ActivityNotFoundException to the caller.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK is needed because the start uses the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        InternalContext.getInstance().getApplicationContext().startActivity(intent);

    }

    /**
     * 전달받은 액티비티 위에 url 페이지를 띄우는 함수
     *
     * @param activity
     * @param popUpUrl
     * @param listener
     */
    public void showWebURLPage(final Activity activity, final String popUpUrl, final SelvasResponseListener listener) {


        // A null activity, or a null or empty URL, fails at once with onError(200, 902) and
        // SelvasString entry 9; no page is built.
        if (activity == null || (popUpUrl == null || popUpUrl.isEmpty()) ? true : false) {
            JSONObject result = new JSONObject();
            try {
                result.put("result", SelvasString.getString(SelvasString.se_str_INVALID_PARAMETER));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            listener.onError(200, 902, result);
        } else {

            // The page is a view over the given activity, so it has to be built and shown on the
            // UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public  void run() {
                    final SelvasEventListPage eventPage;

                    // SelvasEventListPage is reused to show a single URL: event id 1 and fixed
                    // flags are passed, and no event data from a server is involved.
                    eventPage = new SelvasEventListPage(activity, popUpUrl, 1, false, false, true, false, new SelvasEventPopupListener() {
                        @Override
                        public void onLoad(ISelvasEventPage selvasEventPage, int eventId, boolean flag) {
                            if (selvasEventPage != null)
                                selvasEventPage.setVisibility(true, 0);//webView load 되고 화면 보여주기 위함.
                        }

                        @Override
                        public void onFinish(int eventId, boolean bClick, boolean bList) {
                            // Closing the page always reports onSuccess(200, 1000) with
                            // SelvasString entry 0; on this path a null listener just means no
                            // callback.
                            if(listener != null) {
                                JSONObject result = new JSONObject();
                                try {
                                    result.put("result", SelvasString.getString(SelvasString.se_str_OK));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                listener.onSuccess(200, 1000, result);
                            }
                        }
                    });
                    eventPage.show();

                }
            });
        }
    }

    /**
     * 이벤트 팝업창을 보여주기위한 함수
     */
    //기본 파라메타 전송
    public void showEventPopupPage(Activity activity, boolean finish, boolean list) {
        // The short form sends level 0.
        showEventPopupPage(activity, finish, list, 0);
    }

    //레벨 전송
    public void showEventPopupPage(final Activity activity, final boolean finish, final boolean list, int level) {
        SelvasLog.e(TAG, "[showEventPopupPage] isProgress : " + SelvasEventManager.IS_PROGRESS);
        // SelvasEventManager.IS_PROGRESS is a static guard. While it is true, further calls do
        // nothing, so overlapping requests are dropped, not queued. This method sets it back to
        // false only when the server error is not 1000, the result array is missing or the
        // response throws.
        if(!SelvasEventManager.IS_PROGRESS) {
            SelvasEventManager.IS_PROGRESS = true;
            JSONObject eventParam = new JSONObject();
            JSONObject eventHeader = new JSONObject();
            JSONObject eventArgs = new JSONObject();

            try {
                eventHeader.put("x-profile", "v1n");
                SelvasAppInfoClass appInfoClass = SelvasAppInfoClass.getInstance();
                DeviceUtils deviceUtils = DeviceUtils.getInstance();
                SelvasUserInfoClass userInfoClass = SelvasUserInfoClass.getInstance();

                // Targeting fields come from the stored app, user and device info. language is the
                // internal language, not the one setLanguage writes.
                eventArgs.put("market", appInfoClass.getStoreType()); //store type
                eventArgs.put("app_version", appInfoClass.getAppVersion()); //app version
                eventArgs.put("country", userInfoClass.getCountry()); //user's country
                eventArgs.put("os_name", deviceUtils.getOs()); //os Information
                eventArgs.put("client_id", appInfoClass.getGameClientId()); //game's client id
                eventArgs.put("language", userInfoClass.getInternalLanguage()); //language
                // Negative levels are sent as 0: -3 becomes 0 and 7 stays 7.
                if(level <0)
                    eventArgs.put("level", 0);
                else
                    eventArgs.put("level", level);

                eventParam.put("object", Constants.ApiURL.GET_BANNER_3_URL);
                eventParam.put("method", "GET");
                // Sent without the user token, like the server-time and country-list requests.
                eventParam.put("isAttachToken", false);
                eventParam.put("header", eventHeader);
                eventParam.put("argument", eventArgs);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            RequestHandler.getInstance().request(eventParam, new ResponseListener() {
                @Override
                public void onResponse(String elapsedTime, String requestId, int statusCode, final String response) {
                    try {

                        // statusCode is not checked. A body that is not JSON throws, and the catch
                        // below clears the guard.
                        JSONObject eventResp = new JSONObject(response);
                        int error = eventResp.optInt("error");

                        if (error == 1000) {
                            SelvasEventManager eventManager;

                            JSONArray eventResult = eventResp.optJSONArray("result");
                            // With error 1000 and a result array, SelvasEventManager receives the
                            // array and the caller's finish and list flags unchanged and shows the
                            // popups.
                            if (eventResult != null) {
                                eventManager = new SelvasEventManager(activity, eventResult, finish, list);
                                eventManager.show();
                            } else {
                                SelvasEventManager.IS_PROGRESS = false;
                            }
                        } else {
                            SelvasEventManager.IS_PROGRESS = false;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        SelvasEventManager.IS_PROGRESS = false;
                    }
                }
            });
        }
    }

    /**
     * App 실행전 추천 코드 입력하여 보상 받는 함수
     *
     * @param invitingCode 초대코드 & 이벤트
     * @param listener     보상 성공 및 실패 시 실행될 listener
     */
    public void queryUserForReward(String invitingCode, SelvasResponseListener listener) {
        // Passes a null utm source.
        queryUserForReward(null, invitingCode, listener);
    }

    /**
     * App 실행전 추천 코드 입력하여 보상 받는 함수
     *
     * @param source       UTM Source
     * @param invitingCode 초대코드 & 이벤트
     * @param listener     보상 성공 및 실패 시 실행될 listener
     */
    public void queryUserForReward(String source, String invitingCode, SelvasResponseListener listener) {

        SelvasRegisterRecommendCode registerRecommendCode = SelvasRegisterRecommendCode.getInstance();
        // Runs only until SelvasRegisterRecommendCode reports it has processed a code. After that
        // the call returns at once and the listener is never called.
        if (!registerRecommendCode.isProcessing())
            registerRecommendCode.queryUserForReward(source, invitingCode, listener);

    }

    /**
     * SMS/MMS 로 받은 추천 코드를 가져오는 함수
     */
    public void getRecommendCodeFromSMSMMS(SelvasResponseListener listener) {
        // Reading the code from messages is done by SelvasSNS, which reports through the listener.
        SelvasSNS.getInstance().getRecommendCodeFromSMSMMS(listener);
    }


    /**
     * 로그아웃 함수
     *
     * @param listener
     */
    public void logout(SelvasResponseListener listener) {
        // Logout is handled entirely by AccountV2.
        AccountV2.getInstance().logout(listener);
    }

    /**
     * 서버로부터 Timestamp를 받음
     */
    public void rejoinTimeStamp(SelvasResponseListener listener) {
        // AccountV2 asks the server for the timestamp.
        AccountV2.getInstance().rejoinTimeStamp(listener);
    }

    /**
     * 회원탈퇴 함수
     *
     * @param listener
     */
    public void unregister(SelvasResponseListener listener) {
        // Account removal is sent through AccountV2.
        AccountV2.getInstance().unregister(listener);
    }


    /**
     * 메시지 전송 함수. 지원하지 않으며 listener 가 있으면 항상 908 에러를 반환한다.
     *
     * @param userIds the user ids
     * @param alert   alert메시지
     * @param sound   Push메세지 명(ex> sound1)
     * @param badge   Badge카운트 숫자 스트링(ex> "+1", "-1"..)
     * @param param   파라미터 데이터 필드
     * @param listener
     */
    public void sendMessage(String userIds, String alert, String sound, String badge, String param, SelvasResponseListener listener) {
        // No request is ever sent. With a listener the result is always onError(200, 908) with
        // SelvasString entry 12; with a null listener nothing happens.
        if (listener != null) {
            JSONObject result = new JSONObject();
            try {
                result.put("result", SelvasString.getString(SelvasString.se_str_UNKNOWN_ERROR));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            listener.onError(200, 908, result);
        }
    }

    /**
     * SMS 인증코드를 요청하기 위한함수
     *
     * @param sendPhoneNumber
     * @param listener
     */
    public void getSmsAuthenticationCode(final String sendPhoneNumber, final SelvasResponseListener listener) {
        JSONObject getSmsAuthCodeHeader = new JSONObject();
        JSONObject getSmsAuthCodeArgs = new JSONObject();
        JSONObject getSmsAuthCodeParam = new JSONObject();

        try {
            getSmsAuthCodeHeader.put("x-profile", "v1n");
            // Sends the raw DeviceUtils UDID, not the MD5 form from getUDID.
            getSmsAuthCodeArgs.put("udid", DeviceUtils.getInstance().getUdid());
            getSmsAuthCodeArgs.put("send_phone_number", sendPhoneNumber);

            getSmsAuthCodeParam.put("object", Constants.ApiURL.GET_SMS_AUTH_CODE_URL);
            getSmsAuthCodeParam.put("method", "POST");
            getSmsAuthCodeParam.put("argument", getSmsAuthCodeArgs);
            getSmsAuthCodeParam.put("header", getSmsAuthCodeHeader);
        } catch (Exception e) {
            e.printStackTrace();
        }

        RequestHandler.getInstance().request(getSmsAuthCodeParam, new ResponseListener() {
            @Override
            public void onResponse(String elapsedTime, String requestId, int status, String response) {
                // Common pattern: non-200 goes to callbackRequestError. Otherwise error is removed
                // from the body; 1000 goes to onSuccess and any other code to onError, each with
                // the remaining body.
                if (status != 200) {
                    callbackRequestError(status, response, listener);
                } else {
                    try {
                        JSONObject getSmsAuthCodeResp = new JSONObject(response);
                        int error = getSmsAuthCodeResp.optInt("error");
                        getSmsAuthCodeResp.remove("error");
                        if (1000 == error) {
                            if (listener != null)
                                listener.onSuccess(status, error, getSmsAuthCodeResp);
                        } else {
                            if (listener != null)
                                listener.onError(status, error, getSmsAuthCodeResp);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        sendJsonExceptionCallback(listener);
                    }
                }
            }
        });
    }

    /**
     * SMS 인증코드를 확인하는 함수
     *
     * @param authenticationCode
     * @param listener
     */
    public void verifySmsAuthenticationCode(final String authenticationCode, final SelvasResponseListener listener) {
        JSONObject verifySmsAuthCodeHeader = new JSONObject();
        JSONObject verifySmsAuthCodeArgs = new JSONObject();
        JSONObject verifySmsAuthCodeParam = new JSONObject();

        try {
            verifySmsAuthCodeHeader.put("x-profile", "v1n");
            verifySmsAuthCodeArgs.put("udid", DeviceUtils.getInstance().getUdid());
            // The code is sent with the same raw UDID that getSmsAuthenticationCode sent, which is
            // how the two requests are paired.
            verifySmsAuthCodeArgs.put("code", authenticationCode);

            verifySmsAuthCodeParam.put("object", Constants.ApiURL.VERIFY_SMS_AUTH_CODE_URL);
            verifySmsAuthCodeParam.put("method", "POST");
            verifySmsAuthCodeParam.put("argument", verifySmsAuthCodeArgs);
            verifySmsAuthCodeParam.put("header", verifySmsAuthCodeHeader);
        } catch (Exception e) {
            e.printStackTrace();
        }

        RequestHandler.getInstance().request(verifySmsAuthCodeParam, new ResponseListener() {
            @Override
            public void onResponse(String elapsedTime, String requestId, int status, String response) {
                // Same status translation as getSmsAuthenticationCode, with null listeners allowed
                // on the 200 path.
                if (status != 200) {
                    callbackRequestError(status, response, listener);
                } else {
                    try {
                        JSONObject verifySmsAuthCodeResp = new JSONObject(response);
                        int error = verifySmsAuthCodeResp.optInt("error");
                        verifySmsAuthCodeResp.remove("error");
                        if (1000 == error) {
                            if (listener != null)
                                listener.onSuccess(status, error, verifySmsAuthCodeResp);
                        } else {
                            if (listener != null)
                                listener.onError(status, error, verifySmsAuthCodeResp);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        sendJsonExceptionCallback(listener);
                    }
                }
            }
        });
    }

    /**
     * 소셜 아이디를 등록하는 함수
     *
     * @param socialTypeCode
     * @param socialId
     * @param listener
     */
    @Deprecated
    public void registSocialId(final String socialTypeCode, String socialId, final SelvasResponseListener listener) {

        JSONObject registSocialIdHeader = new JSONObject();
        JSONObject registSocialIdArgs = new JSONObject();
        JSONObject registSocialIdParam = new JSONObject();

        try {
            registSocialIdHeader.put("x-profile", "v1n");
            // The social type and user id are sent unchanged; their format is up to the server.
            registSocialIdArgs.put("social_type_name", socialTypeCode);
            registSocialIdArgs.put("social_user_id", socialId);

            registSocialIdParam.put("object", Constants.ApiURL.REGIST_SOCIAL_ID_URL);
            registSocialIdParam.put("method", "POST");
            registSocialIdParam.put("argument", registSocialIdArgs);
            registSocialIdParam.put("header", registSocialIdHeader);
        } catch (Exception e) {
            e.printStackTrace();
        }

        RequestHandler.getInstance().request(registSocialIdParam, new ResponseListener() {
            @Override
            public void onResponse(String elapsedTime, String requestId, int status, String response) {
                // Same non-200 and error-field handling as the SMS requests.
                if (status != 200) {
                    callbackRequestError(status, response, listener);
                } else {
                    try {
                        JSONObject registSocialIdResp = new JSONObject(response);
                        int error = registSocialIdResp.optInt("error");
                        registSocialIdResp.remove("error");
                        if (1000 == error) {
                            if (listener != null)
                                listener.onSuccess(status, error, registSocialIdResp);
                        } else {
                            if (listener != null)
                                listener.onError(status, error, registSocialIdResp);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        sendJsonExceptionCallback(listener);
                    }
                }
            }
        });
    }

    /**
     * 기존 유저 정보를 서버에 요청하는 함수
     *
     * @param listener
     */
    @Deprecated
    public void oldUser(SelvasResponseListener listener) {

        JSONObject oldUserParam = new JSONObject();
        JSONObject oldUserHeader = new JSONObject();
        try {
            oldUserHeader.put("x-profile", "v1n");
            // No arguments are sent; the request uses the default token handling of
            // RequestHandler.
            oldUserParam.put("object", Constants.ApiURL.OLD_USER_URL);
            oldUserParam.put("method", "POST");
            oldUserParam.put("header", oldUserHeader);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        RequestHandler.getInstance().request(oldUserParam, new ResponseListener() {
            @Override
            public void onResponse(String elapsedTime, String requestId, int status, String response) {
                // Non-200 goes to callbackRequestError; a 200 body with error 1000 goes to
                // onSuccess.
                if (status != 200) {
                    callbackRequestError(status, response, listener);
                } else {
                    try {
                        JSONObject oldUserResp = new JSONObject(response);
                        int error = oldUserResp.optInt("error");
                        oldUserResp.remove("error");
                        if (1000 == error) {
                            if (listener != null)
                                listener.onSuccess(status, error, oldUserResp);
                        } else {
                            if (listener != null)
                                listener.onError(status, error, oldUserResp);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        sendJsonExceptionCallback(listener);
                    }
                }
            }
        });
    }

    /**
     * 현재 세션의 유효성을 서버에 확인하는 함수
     *
     * @param listener
     */
    public void checkValidSession(SelvasResponseListener listener) {

        JSONObject sessionParam = new JSONObject();
        try {
            // No isAttachToken key is set, so the request uses RequestHandler's default token
            // handling; this is the call that checks the token with the server.
            sessionParam.put("object", Constants.ApiURL.VERIFY_URL);
            sessionParam.put("method", "POST");

            RequestHandler.getInstance().request(sessionParam, new ResponseListener() {
                @Override
                public void onResponse(String elapsedTime, String requestId, int status, String response) {
                    if (status != 200) {
                        callbackRequestError(status, response, listener);
                    } else {
                        try {
                            JSONObject sessionResp = new JSONObject(response);
                            int error = (Integer) sessionResp.remove("error");
                            // 1000 goes to onSuccess and any other code to onError; error has
                            // already been taken out of the body either way.
                            if (error == 1000)
                                listener.onSuccess(status, error, sessionResp);
                            else
                                listener.onError(status, error, sessionResp);
                        } catch (JSONException e) {
                            sendJsonExceptionCallback(listener);
                        }
                    }
                }
            });
        } catch (JSONException e) {
        }
    }

    /**
     * 현재 로그인 유저 정보를 조회하는 함수
     *
     * @param listener
     */
    public void localUser(SelvasResponseListener listener) {
        // A null listener means no request at all. Passes true as the first argument, where
        // onFederateComplete passes false.
        if (listener != null)
            AccountV2.getInstance().localUser(true, listener);
    }

    /**
     * 국가 정보 리스트를 받아오는 함수
     *
     * @param listener 결과를 받을 listener
     */
    public void getCountryList(final SelvasResponseListener listener) {
        JSONObject param = new JSONObject();
        JSONObject args = new JSONObject();

        try {
            // MCC and MNC are sent only when DeviceUtils can read operator data; otherwise the
            // request has an empty argument object.
            OperatorData operatorData = DeviceUtils.getMccCode(InternalContext.getInstance().getApplicationContext());
            if(operatorData != null) {
                args.put("mcc_code", operatorData.getMcc());
                args.put("mnc_code", operatorData.getMnc());
            }
            param.put("object", Constants.ApiURL.GET_COUNTRY_LIST_URL);
            param.put("method", "GET");
            param.put("argument", args);
            param.put("isAttachToken", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestHandler.getInstance().request(param, new ResponseListener() {
            @Override
            public void onResponse(String elapsedTime, String requestId, int status, final String response) {
                // The HTTP status is not checked; any exception here, including a body that is not
                // JSON, is reported through sendJsonExceptionCallback.
                try {
                    JSONObject countryListResp = new JSONObject(response);
                    int error = (Integer) countryListResp.remove("error");
                    if(error == 1000) {
                            // On 1000 the server's result object gets a device_country field and
                            // is wrapped again: {"result":{...list..., "device_country":"KR"}}.
                            JSONObject respResult = countryListResp.optJSONObject("result");
                            respResult.put("device_country", DeviceUtils.getDeviceCoutnry(InternalContext.getInstance().getApplicationContext()));
                            JSONObject result = new JSONObject();
                            result.put("result", respResult);
                            listener.onSuccess(status, error, result);
                        } else {
                        // On a server error the device country acts as a fallback. If it is
                        // non-empty the caller gets onSuccess(200, 1000,
                        // {"result":{"device_country":"KR"}}) with no list; if it is empty the
                        // server's error body goes to onError.
                        String deviceCountry = DeviceUtils.getDeviceCoutnry(InternalContext.getInstance().getApplicationContext());
                        if(TextUtils.isEmpty(deviceCountry)) {
                            listener.onError(status, error, countryListResp);
                        } else {
                            JSONObject respResult = new JSONObject();
                            respResult.put("device_country", deviceCountry);
                            JSONObject result = new JSONObject();
                            result.put("result", respResult);
                            listener.onSuccess(200, 1000, result);
                        }
                    }
                } catch (Exception ex) {
                    sendJsonExceptionCallback(listener);
                }
            }
        });
    }

    /**
     * 채팅 유저 신고 API (동작 없음)
     *
     * @param targetUserId   신고 대상 유저 아이디
     * @param targetUserNick 신고 대상 유저 닉네임
     * @param reportType     신고 종류
     * @param reportContent  신고 내용
     * @param chatLog        채팅 로그
     */
    public void reportChatUser(String targetUserId, String targetUserNick, String reportType, String reportContent, String chatLog) {
    }

    /**
     * 게임 진행 시, 원하는 스테이지의 시작 시간을 저장하게 하는 함수
     *
     * @param stageName 해당 함수를 호출하는 곳의 스테이지 이름
     */
    public void stageStart(String stageName) {

        // Null or empty names are ignored. No start time is then stored, so a later stageComplete
        // for that name logs an error and sends nothing.
        if (stageName == null || stageName.isEmpty())
            return;

        try {
            JSONObject payload = new JSONObject();
            // setStageStartTime stores the start for this stage name and returns the stored time,
            // which is sent as client_time.
            payload.put("client_time", SelvasStatisticsV2Log.setStageStartTime(stageName));
            SelvasStatisticsV2Log log = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2Event.EVENT)
                    .setAction("stage.start")
                    .setTarget(stageName)
                    .setPayload(payload)
                    .build();
            SelvasStatisticsV2.getInstance().sendLog(log);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 게임 진행 시 해당 스테이지의 결과를 저장하는 함수
     *
     * @param stageName   해당 함수를 호출하는 곳의 스테이지 이름
     * @param stageResult 해당 함수를 호출하는 곳의 스테이지 결과
     * @param gameResult  해당 함수를 호출하는 곳의 결과
     */
    public void stageComplete(String stageName, String stageResult, String gameResult) {

        if (stageName == null || stageName.isEmpty())
            return;

        try {
            // Needs an earlier stageStart with the same name; a missing or negative start time
            // logs an error and returns before anything is sent.
            Long stageStartTime = SelvasStatisticsV2Log.getStageStartTime(stageName);
            if (stageStartTime == null || stageStartTime < 0) {
                SelvasLog.e("Selvas", "has no stage start information : " + stageName);
                return;
            }
            JSONObject payload = new JSONObject();
            // client_time carries the stored start time.
            payload.put("client_time", stageStartTime);
            // stageResult becomes the value and gameResult the method of the stage.end event; both
            // may be null.
            SelvasStatisticsV2Log log = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2Event.EVENT)
                    .setAction("stage.end")
                    .setTarget(stageName)
                    .setValue(stageResult)
                    .setMethod(gameResult)
                    .setPayload(payload)
                    .build();
            SelvasStatisticsV2.getInstance().sendLog(log);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 게임 안에서 새로운 스크린으로 갈때, 그 로그를 남기기 위함.
     *
     * @param screenName 게임에서 새로운 스크린에 들어왔을 때 , 각 게임의 스크린 네임(ex) MAIN_SCREEN)
     */
    public void enterScreen(String screenName) {

        // Null or empty screen names are ignored, so the stored screen time is left as it was.
        if (screenName == null || screenName.isEmpty())
            return;

        // The order matters: the previous screen time is read before setScreenInfo replaces it.
        // prev_client_time is the previous screen's time and client_time the new one.
        Long prevScreenTime = SelvasStatisticsV2Log.getScreenTime();
        Long newScreenTime = SelvasStatisticsV2Log.setScreenInfo(screenName);
        try {
            JSONObject payload = new JSONObject();
            payload.put("client_time", newScreenTime);
            payload.put("prev_client_time", prevScreenTime);
            SelvasStatisticsV2Log log = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2Session.SCREEN)
                    .setTarget(screenName)
                    .setPayload(payload)
                    .build();
            SelvasStatisticsV2.getInstance().sendLog(log);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 로그 쌓기
     *
     * @param target 쌓는 로그의 식별자
     * @param value  쌓는 로그의 내용
     */
    public void userLog(String target, String value) {
        // The action is always sh_userlog; target and value are passed unchanged, nulls included.
        try {
            SelvasStatisticsV2Log statisticsV2Log = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2Event.EVENT)
                    .setAction("sh_userlog")
                    .setTarget(target)
                    .setValue(value)
                    .build();
            SelvasStatisticsV2.getInstance().sendLog(statisticsV2Log);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 로그 쌓기
     *
     * @param target  쌓는 로그의 식별자
     * @param value   쌓는 로그의 내용
     * @param method  로그의 method 값
     * @param payload 쌓는 로그의 Json Object
     */
    public void userLog(String target, String value, String method, JSONObject payload) {
        // Same sh_userlog action, plus a method and a payload object.
        try {
            SelvasStatisticsV2Log log = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2Event.EVENT)
                    .setAction("sh_userlog")
                    .setTarget(target)
                    .setValue(value)
                    .setMethod(method)
                    .setPayload(payload)
                    .build();
            SelvasStatisticsV2.getInstance().sendLog(log);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 디버그 로그 쌓기
     *
     * @param target 쌓는 로그의 식별자
     * @param value  쌓는 로그의 내용
     */
    public void debugLog(String target, String value) {
        // Uses the action debug; otherwise it has the same shape as userLog.
        try {
            SelvasStatisticsV2Log statisticsV2Log = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2Event.EVENT)
                    .setAction("debug")
                    .setTarget(target)
                    .setValue(value)
                    .build();
            SelvasStatisticsV2.getInstance().sendLog(statisticsV2Log);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 타 채널 접속 시 사용되는 함수.
     * 해당 함수는 유저가 타 채널에 접속 시, 사용되어야 하며 전환 지표 데이터를 얻기 위한 함수.
     *
     * @param channelName - 어느 채널(어느 마켓)으로 유입됬는지 확인하기 위한 파라미터
     */
    public void enterChannel(String channelName) {

        // The channel is set on SelvasStatisticsV2Custom before the log is built, so it stays
        // stored even if building the CHANNEL log fails.
        SelvasStatisticsV2Custom.getInstance().setChannel(channelName);

        try {
            SelvasStatisticsV2Log log = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2User.CHANNEL)
                    .setTarget(channelName)
                    .build();
            SelvasStatisticsV2.getInstance().sendLog(log);
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }


    /**
     * 타 채널 접속 시 채널필터 업데이트를 위해 사용되는 함수.
     * 해당 함수는 다음과 같이 사용되어야 함.
     * case) 로그인 시에 서버로부터 다음과 같은 결과를 얻은 경우
     * { "error": 1000,"result": { "alpha_group_user": "success", "country": "KR", "random_nick": "player_1234", "nick": "player" } }
     * Selvas.getInstance().updateCustomFilter(SelvasStatisticsV2Constants.StatisticsV2Custom.ALPHA_GROUP_USER, "success");
     *
     * @param key   - KEY (자세한 내용은 StatisticsV2Constants 참고)
     * @param value - VALUE (자세한 내용은 StatisticsV2Constants 참고)
     */
    public void updateCustomFilter(SelvasStatisticsV2Constants.StatisticsV2Custom key, String value) {
        // Updates one custom filter key; see the class comment above for when to call it.
        SelvasStatisticsV2Custom.getInstance().update(key, value);
    }


    /**
     * 이벤트 로그를 전송하는 함수
     *
     * @param category 사용되지 않음
     * @param name     action
     * @param event    method
     * @param index    target
     */

    @Deprecated
    public void createEvent(String category, String name, String event, long index) {
        // name becomes the action, index the target as a decimal string, and event the method;
        // category is dropped. For example, index 42 gives target "42".
        try {
            SelvasStatisticsV2Log log = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2Event.EVENT)
                    .setAction(name)
                    .setTarget(String.valueOf(index))
                    .setMethod(event)
                    .build();
            SelvasStatisticsV2.getInstance().sendLog(log);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * name 만 사용하여 firstTimeExpEvent(String) 을 호출한다.
     *
     * @param category 사용되지 않음
     * @param name     퍼스트 타임 스텝명
     * @param event    사용되지 않음
     * @param index    사용되지 않음
     */
    @Deprecated
    public void firstTimeExpEvent(String category, String name, String event, long index) {
        // Only name is forwarded; the other three arguments are dropped.
        firstTimeExpEvent(name);
    }

    /**
     * 게임내 퍼스트 타임 스텝을 기록하기 위해 사용하는 함수
     *
     * @param step 현재 퍼스트 타임 스텝명을 string 으로 넘겨주면 됨
     */
    public void firstTimeExpEvent(String step) {
        // Each step is sent at most once, as tracked by EvraRenFTECache. A repeat only writes a
        // debug line.
        if(EvraRenFTECache.INSTANCE.isDuplicateFTE(step)) {
            SelvasLog.d(TAG, "[firstTimeExpEvent] duplicate FTE : " + step);
        } else {
            try {
                SelvasStatisticsV2Log log = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2First.FEVENT)
                        .setTarget(step)
                        .build();
                SelvasStatisticsV2.getInstance().sendLog(log);

                // The step is marked only after sendLog returns, so a JSONException while building
                // leaves it unmarked and a later call tries again.
                EvraRenFTECache.INSTANCE.setFTE(step);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Server Time 과 Local time 싱크를 위함.
     */
    private void checkServerTime() {

        JSONObject chkParam = new JSONObject();
        try {
            // No argument or header, and isAttachToken false. initialize calls this before the
            // store type is set and does not wait for it.
            chkParam.put("object", Constants.ApiURL.SERVER_TIME_CHECK_URL);
            chkParam.put("method", "GET");
            chkParam.put("isAttachToken", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestHandler.getInstance().request(chkParam, new ResponseListener() {
            @Override
            public void onResponse(String elapsedTime, String requestId, int status, String response) {
                //응답은 사용하지 않는다.
            }
        });

    }

    /**
     * 구글 external id 가 등록되어 있는지 체크하기 위한 함수
     *
     * @param listener
     */
    public void checkExternal(final SelvasResponseListener listener) {

        // Asks whether a google external id is registered for this device, using app credentials
        // instead of a user token.
        JSONObject chkArgs = new JSONObject();
        JSONObject chkParam = new JSONObject();
        JSONObject chkHeader = new JSONObject();

        try {
            chkHeader.put("x-profile", "v1n");
            SelvasAppInfoClass appInfoClass = SelvasAppInfoClass.getInstance();
            // The Authorization header has the form client_id="<id>",secret_key="<key>", built
            // from SelvasAppInfoClass. Since isAttachToken is false, this header is what the
            // request is authenticated with.
            chkHeader.put("Authorization", "client_id=\"" + appInfoClass.getGameClientId() + "\",secret_key=\"" + appInfoClass.getGameSecretKey() + "\"");
            chkArgs.put("external_type_name", EXTERNAL_TYPE_GOOGLE);
            chkArgs.put("udid", DeviceUtils.getInstance().getUdid());

            chkParam.put("object", Constants.ApiURL.EXTERNAL_CHECK_URL);
            chkParam.put("method", "POST");
            chkParam.put("argument", chkArgs);
            chkParam.put("header", chkHeader);
            chkParam.put("isAttachToken", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestHandler.getInstance().request(chkParam, new ResponseListener() {
            @Override
            public void onResponse(String elapsedTime, String requestId, int status, String response) {
                // Non-200 is reported as onError with selvasStatus 1000 and SelvasString entry 13,
                // unlike callbackRequestError, which takes the code from the body.
                if (status != 200) {
                    JSONObject result = new JSONObject();
                    try {
                        result.put("result", SelvasString.getString(SelvasString.se_str_HTTP_REQUEST_FAIL));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    listener.onError(status, 1000, result);
                } else {
                    try {
                        JSONObject chkExResp = new JSONObject(response);
                        int error = chkExResp.optInt("error");
                        chkExResp.remove("error");

                        // On 200, 1000 goes to onSuccess and any other code to onError, each with
                        // the body minus error.
                        if (error == 1000)
                            listener.onSuccess(status, error, chkExResp);
                        else
                            listener.onError(status, error, chkExResp);

                    } catch (JSONException e) {
                        e.printStackTrace();

                        // A body that is not JSON is reported as onError with selvasStatus 40 and
                        // SelvasString entry 12.
                        JSONObject result = new JSONObject();
                        try {
                            result.put("result", SelvasString.getString(SelvasString.se_str_UNKNOWN_ERROR));
                        } catch (JSONException ex) {
                        }
                        listener.onError(status, 40, result);
                    }
                }
            }
        });
    }

    /**
     * 전달받은 타입의 external id 가 등록되어 있는지 체크하기 위한 함수
     *
     * @param listener
     */
    public void checkExternalV2(String external_type, final SelvasResponseListener listener) {

        // Same request and result handling as checkExternal; only external_type_name comes from
        // the caller, and it is not checked for null.
        JSONObject chkArgs = new JSONObject();
        JSONObject chkParam = new JSONObject();
        JSONObject chkHeader = new JSONObject();

        try {
            chkHeader.put("x-profile", "v1n");
            SelvasAppInfoClass appInfoClass = SelvasAppInfoClass.getInstance();
            chkHeader.put("Authorization", "client_id=\"" + appInfoClass.getGameClientId() + "\",secret_key=\"" + appInfoClass.getGameSecretKey() + "\"");
            chkArgs.put("external_type_name", external_type);
            chkArgs.put("udid", DeviceUtils.getInstance().getUdid());

            chkParam.put("object", Constants.ApiURL.EXTERNAL_CHECK_URL);
            chkParam.put("method", "POST");
            chkParam.put("argument", chkArgs);
            chkParam.put("header", chkHeader);
            chkParam.put("isAttachToken", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestHandler.getInstance().request(chkParam, new ResponseListener() {
            @Override
            public void onResponse(String elapsedTime, String requestId, int status, String response) {
                if (status != 200) {
                    JSONObject result = new JSONObject();
                    try {
                        result.put("result", SelvasString.getString(SelvasString.se_str_HTTP_REQUEST_FAIL));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Like checkExternal, a non-200 status is reported with selvasStatus 1000.
                    listener.onError(status, 1000, result);
                } else {
                    try {
                        JSONObject chkExResp = new JSONObject(response);
                        int error = chkExResp.optInt("error");
                        chkExResp.remove("error");

                        if (error == 1000)
                            listener.onSuccess(status, error, chkExResp);
                        else
                            listener.onError(status, error, chkExResp);

                    } catch (JSONException e) {
                        e.printStackTrace();

                        JSONObject result = new JSONObject();
                        try {
                            result.put("result", SelvasString.getString(SelvasString.se_str_UNKNOWN_ERROR));
                        } catch (JSONException ex) {
                        }
                        listener.onError(status, 40, result);
                    }
                }
            }
        });
    }

    /**
     * 외부 계정 정보와 게임 정보를 함께 사용하여 로그인 하기 위한 함수
     *
     * @param activity     이 함수를 호출 시키는 액티비티
     * @param externalType 외부 계정 타입
     * @param externalId   외부 계정 아이디
     * @param gameId       게임 아이디
     * @param sessionId    세션 아이디
     * @param listener     결과를 반환 받을 Listener
     */
    public void login(final Activity activity, String externalType, String externalId, String gameId, String sessionId, final SelvasResponseListener listener) {
        // AccountV1 overloads pass null as the extra argument before the listener; the loginV2
        // family below does the same with AccountV2.
        AccountV1.getInstance().login(activity, externalType, externalId, gameId, sessionId, null, listener);
    }

    /**
     * 외부 계정 정보와 함께 로그인 하기 위한 함수
     *
     * @param activity     이 함수를 호출 시키는 액티비티
     * @param externalType 외부 계정 타입
     * @param externalId   외부 계정 아이디
     * @param listener     결과를 반환 받을 Listener
     */
    public void login(final Activity activity, String externalType, String externalId, final SelvasResponseListener listener) {
        // Same as above without game and session ids.
        AccountV1.getInstance().login(activity, externalType, externalId, null, listener);
    }

    /**
     * 게임 서버에서 별도의 유저정보 필요 없이 로그인 하기 위한 함수
     *
     * @param activity 이 함수를 호출 시키는 액티비티
     * @param listener 결과를 반환 받을 Listener
     */
    public void login(final Activity activity, final SelvasResponseListener listener) {
        // Login with no external account information.
        AccountV1.getInstance().login(activity, null, listener);
    }

    /**
     * 외부 계정 정보와 게임 정보를 함께 사용하여 로그인 하기 위한 함수
     *
     * @param activity     이 함수를 호출 시키는 액티비티
     * @param externalType 외부 계정 타입
     * @param externalId   외부 계정 아이디
     * @param gameId       게임 아이디
     * @param sessionId    세션 아이디
     * @param listener     결과를 반환 받을 Listener
     */

    public void loginV2(final Activity activity, String externalType, String externalId, String gameId, String sessionId, final SelvasResponseListener listener) {
        // Same arguments as the AccountV1 login, sent to AccountV2 instead.
        AccountV2.getInstance().login(activity, externalType, externalId, gameId, sessionId, null, listener);
    }

    /**
     * 외부 계정 정보와 함께 로그인 하기 위한 함수
     *
     * @param activity     이 함수를 호출 시키는 액티비티
     * @param externalType 외부 계정 타입
     * @param externalId   외부 계정 아이디
     * @param listener     결과를 반환 받을 Listener
     */

    public void loginV2(final Activity activity, String externalType, String externalId, final SelvasResponseListener listener) {
        // AccountV2 login with only the external account type and id.
        AccountV2.getInstance().login(activity, externalType, externalId, null, listener);
    }

    /**
     * 게임 서버에서 별도의 유저정보 필요 없이 로그인 하기 위한 함수
     *
     * @param activity 이 함수를 호출 시키는 액티비티
     * @param listener 결과를 반환 받을 Listener
     */
    public void loginV2(final Activity activity, final SelvasResponseListener listener) {
        // AccountV2 login with no external account information.
        AccountV2.getInstance().login(activity, null, listener);
    }

    /**
     * 활성화 코드와 함께 로그인 하기 위한 함수
     *
     * @param activity       이 함수를 호출 시키는 액티비티
     * @param activationCode 활성화 코드
     * @param listener       결과를 반환 받을 Listener
     */
    public void loginV2(final Activity activity, String activationCode, final SelvasResponseListener listener) {

        // Only a null code is rejected here, with 902 and SelvasString entry 9; an empty string is
        // passed on to AccountV2.
        if (activationCode == null) {
            JSONObject result = new JSONObject();
            try {
                result.put("result", SelvasString.getString(9));
            } catch (JSONException ex) {
            }
            listener.onError(200, 902, result);
        } else
            AccountV2.getInstance().login(activity, activationCode, listener);
    }

    /**
     * 샤드 아이디를 함께 받는 로그인 함수
     *
     * @param activity     이 함수를 호출 시키는 액티비티
     * @param listener     결과를 반환 받을 Listener
     */
    public void loginV2WithShardId(final Activity activity, final SelvasResponseListener listener) {
        // Same entry as loginV2 without external information, but through AccountV2WithShardId.
        AccountV2WithShardId.getInstance().login(activity, null, listener);
    }

    /**
     * 외부 계정 정보와 함께 샤드 아이디를 받는 로그인 함수
     *
     * @param activity     이 함수를 호출 시키는 액티비티
     * @param externalType 외부 계정 타입
     * @param externalId   외부 계정 아이디
     * @param listener     결과를 반환 받을 Listener
     */
    public void loginV2WithShardId(final Activity activity, String externalType, String externalId, final SelvasResponseListener listener) {
        // Shard-aware login with an external account.
        AccountV2WithShardId.getInstance().login(activity, externalType, externalId, null, listener);
    }


    /**
     * 서버 종류별 외부 체크 소요 시간 로그를 전송한다.
     *
     * @param server      허브 서버 종류
     * @param elapsedTime 소요 시간
     */
    private void sendCheckExternalLog(HUB_SRV server, String elapsedTime) {
        // Only PRODUCT_SELVAS and PRODUCT_PLAY_SELVAS produce a log; any other HUB_SRV value
        // returns at once without logging.
        ISelvasStatisticsV2Type selvas_server = null;
        if (server == HUB_SRV.PRODUCT_SELVAS) {
            selvas_server = SelvasStatisticsV2Constants.StatisticsV2Misc.SELVAS;
        } else if (server == HUB_SRV.PRODUCT_PLAY_SELVAS) {
            selvas_server = SelvasStatisticsV2Constants.StatisticsV2Misc.PLAYSELVAS;
        } else
            return;

        SelvasLog.d(TAG, "[sendCheckExternalLog] code : " + selvas_server.getString() + ", elapsedTime : " + elapsedTime);
        try {
            // The elapsed time string becomes the log target; which server it was is carried by
            // the log type.
            SelvasStatisticsV2Log log = new SelvasStatisticsV2Log.Builder(selvas_server)
                    .setTarget(elapsedTime).build();
            SelvasStatisticsV2.getInstance().sendLog(log);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 초대 프로모션중에 초대 된 유저의 보상 정보 확인하는 함수
     *
     * @param listener 결과를 반환 받을 Listener
     */
    public void queryInvitedUserReward(final SelvasResponseListener listener) {
        // A cached status answers without a request: INVITEES_USER gives {result:true} and
        // NOT_INVITEES_USER gives {result:false}, both with 1000. Only the unchecked state sends
        // REWARD_CHECK_URL.
        SelvasUserInfoClass.INVITEES_STATUS inviteesStatus = SelvasUserInfoClass.getInstance().getInviteesStatus();
        SelvasLog.d(TAG, "[queryInvitedUserReward] inviteesStatus : " + inviteesStatus);
        try {
            if (inviteesStatus == SelvasUserInfoClass.INVITEES_STATUS.INVITEES_USER) {
                JSONObject result = new JSONObject();
                result.put("result", true);
                listener.onSuccess(200, 1000, result);
            } else if (inviteesStatus == SelvasUserInfoClass.INVITEES_STATUS.NOT_INVITEES_USER) {
                JSONObject result = new JSONObject();
                result.put("result", false);
                listener.onSuccess(200, 1000, result);
            } else {// NOT_CHECK case

                JSONObject rewardCheckParam = new JSONObject();
                try {
                    rewardCheckParam.put("object", Constants.ApiURL.REWARD_CHECK_URL);
                    rewardCheckParam.put("method", "POST");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                RequestHandler.getInstance().request(rewardCheckParam, new ResponseListener() {
                    @Override
                    public void onResponse(String elapsedTime, String requestId, int status, String response) {
                        if (status != 200) {
                            callbackRequestError(status, response, listener);
                        } else {
                            // The status is read again when the response arrives. If it became
                            // INVITEES_USER meanwhile, true is reported and the body is not
                            // parsed.
                            if (SelvasUserInfoClass.getInstance().getInviteesStatus() == SelvasUserInfoClass.INVITEES_STATUS.INVITEES_USER) {
                                JSONObject result = new JSONObject();
                                try {
                                    result.put("result", true);
                                    listener.onSuccess(200, 1000, result);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    JSONObject checkResp = new JSONObject(response);
                                    int error = checkResp.optInt("error");
                                    checkResp.remove("error");
                                    if (1000 == error) {
                                        // A successful answer is cached as one of the two known
                                        // states, so later calls take the fast path. An error
                                        // answer leaves the status unchecked, so the next call
                                        // asks again.
                                        boolean result = checkResp.optBoolean("result", false);
                                        if (result)
                                            SelvasUserInfoClass.getInstance().setInviteesStatus(SelvasUserInfoClass.INVITEES_STATUS.INVITEES_USER);
                                        else
                                            SelvasUserInfoClass.getInstance().setInviteesStatus(SelvasUserInfoClass.INVITEES_STATUS.NOT_INVITEES_USER);

                                        // The listener gets the server body minus error, with
                                        // result holding the boolean.
                                        listener.onSuccess(status, error, checkResp);
                                    } else {
                                        listener.onError(status, error, checkResp);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    sendJsonExceptionCallback(listener);
                                }
                            }
                        }
                    }
                });
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    //JSON 예외 발생 시 에러 콜백 전송
    public void sendJsonExceptionCallback(SelvasResponseListener listener) {
        // Null listeners are allowed. Otherwise the result is onError(200, 40) with SelvasString
        // entry 2, the same code checkExternal uses for a bad body.
        if (listener != null) {
            JSONObject result = new JSONObject();
            try {
                result.put("result", SelvasString.getString(SelvasString.se_str_ERROR));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            listener.onError(200, 40, result);
        }
    }


    /**
     * deprecated
     *
     * @param channelName
     * @param authorization
     * @param listener
     */

    @Deprecated
    public void checkWhiteListUserWithChannel(String channelName, String authorization, SelvasResponseListener listener) {
        // No request: always onSuccess(200, 1000) with WHITE_LIST_OFF put straight into the
        // result.
        WHITE_USER_STATUS white_user_status = WHITE_USER_STATUS.WHITE_LIST_OFF;
        JSONObject result = new JSONObject();
        try {
            result.put("result", white_user_status);
            listener.onSuccess(200, 1000, result);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 채널별 닉네임을 설정하는 함수. 채널이나 닉네임이 비어 있으면 요청 없이 성공으로 반환한다.
     *
     * @param channelName
     * @param nick
     * @param level
     * @param listener
     */

    public void setNickNameWithChannel(String channelName, String nick, int level, final SelvasResponseListener listener) {
        SelvasLog.d(TAG, "[setNickNameWithChannel] channel : " + channelName + ", nickname : " + nick);

        // A null or empty channel or nickname returns success with SelvasString entry 0, and no
        // request is sent.
        if(channelName == null || channelName.isEmpty() || nick == null|| nick.isEmpty() ) {
            JSONObject result = new JSONObject();
            try {
                result.put("result", SelvasString.getString(SelvasString.se_str_OK));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            listener.onSuccess(200, 1000, result);

        } else {
            try {
                JSONObject nickChArgs = new JSONObject();
                JSONObject nickChParam = new JSONObject();

                nickChArgs.put("nick_name", nick);
                nickChArgs.put("channel", channelName);
                nickChArgs.put("level", level);

                nickChParam.put("object", Constants.ApiURL.SET_NICKNAME_CH_URL);
                nickChParam.put("method", "POST");
                nickChParam.put("argument", nickChArgs);

                RequestHandler.getInstance().request(nickChParam, new ResponseListener() {
                    @Override
                    public void onResponse(String elapsedTime, String requestId, int status, final String response) {
                        // A 200 response with body error 1000 is reported as onSuccess(200, 1000);
                        // any other body error goes to onError with the body minus error.
                        if (status != 200) {
                            callbackRequestError(status, response, listener);
                        } else {
                            try {
                                JSONObject nickChResp = new JSONObject(response);
                                int error = nickChResp.optInt("error");
                                nickChResp.remove("error");
                                if (1000 != error) {
                                    listener.onError(status, error, nickChResp);
                                    return;
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                            JSONObject result = new JSONObject();
                            try {
                                result.put("result", SelvasString.getString(SelvasString.se_str_OK));
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                            listener.onSuccess(200, 1000, result);
                        }
                    }
                });
            } catch (JSONException e) {
                // A JSON build failure goes through sendJsonExceptionCallback (status 40) instead
                // of only being printed.
                sendJsonExceptionCallback(listener);
            }
        }
    }

    /**
     * 푸쉬 받을 수있는 아이디를 셀바스 허브 서버로 보내주기 위해서.
     *
     * @param Id 푸쉬 토큰
     */
    public void setPushId(String Id) {
        // registerToken is called on the class, not on an instance, with the application context.
        EvraRenFCMManager.registerToken(Id, InternalContext.getInstance().getApplicationContext());
    }
    
    public void setShardID(String shardTarget, final SelvasResponseListener listener) {
        try {
            // The last four characters are parsed as the shard number: "server_0012" gives "0012",
            // then 12. A target shorter than four characters throws
            // StringIndexOutOfBoundsException, and a tail that is not a number throws
            // NumberFormatException; the JSONException handler catches neither.
            int shardId = Integer.valueOf(shardTarget.substring(shardTarget.length() - 4));
            JSONObject args = new JSONObject();
            args.put("shard_id", shardId);
            // Goes through setUserExtraInfo, the same endpoint modifyNickName uses, with only
            // shard_id as the argument.
            setUserExtraInfo(args, new ResponseListener() {
                @Override
                public void onResponse(String elapsedTime, String requestId, int status, String response) {
                    if (status != 200) {
                        callbackRequestError(status, response, listener);
                    } else {
                        try {
                            JSONObject authResp = new JSONObject(response);
                            int statusCode = (Integer) authResp.remove("error");
                            // 1000 goes to onSuccess and any other code to onError, both reported
                            // with HTTP 200.
                            if (1000 == statusCode) {
                                listener.onSuccess(200, statusCode, authResp);
                            } else {
                                listener.onError(200, statusCode, authResp);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            sendJsonExceptionCallback(listener);
                        }
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared sender for user profile fields. The caller's JSON becomes the argument unchanged, and
     * the raw ResponseListener gets the response, so each caller does its own status handling.
     */
    private void setUserExtraInfo(JSONObject param, final ResponseListener listener) {
        JSONObject reqParam = new JSONObject();
        JSONObject header = new JSONObject();

        try {
            header.put("x-profile", "v1n");
            reqParam.put("object", Constants.ApiURL.MODIFY_NICK_URL);
            reqParam.put("method", "POST");
            reqParam.put("argument", param);
            reqParam.put("header", header);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestHandler.getInstance().request(reqParam, listener);
    }

    /**
     * 게임 내 유저가 닉네임을 바꾸는 경우 닉네임변경 정책을 지키며 닉네임을 바꿔주기 위해 필요한 함수
     *
     * @param nickname 변경될 유저닉네임
     * @param level    게임 내 레벨
     * @param listener 결과를 반환받을 listener
     */
    public void modifyNickName(String nickname, int level, final SelvasResponseListener listener) {
        try {
            JSONObject nickArgs = new JSONObject();
            nickArgs.put("nick_name", nickname);
            nickArgs.put("level", level);

            setUserExtraInfo(nickArgs, new ResponseListener() {
                //닉네임
                @Override
                public void onResponse(String elapsedTime, String requestId, int status, String response) {
                    if (status != 200) {
                        callbackRequestError(status, response, listener);
                    } else {
                        try {
                            JSONObject authResp = new JSONObject(response);
                            // A body error of 1000 updates the stored nickname and gives
                            // onSuccess(200, 1000) with SelvasString entry 0; any other body error
                            // goes to onError with the body minus error.
                            int error = authResp.optInt("error");
                            authResp.remove("error");
                            if (1000 != error) {
                                listener.onError(status, error, authResp);
                                return;
                            }
                            SelvasUserInfoClass.getInstance().setUserNick(nickname);

                            JSONObject result = new JSONObject();
                            try {
                                result.put("result", SelvasString.getString(SelvasString.se_str_OK));
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                            listener.onSuccess(200, 1000, result);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            sendJsonExceptionCallback(listener);
                        }
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 유입 캠페인 코드가 있으면 추천 코드 보상 조회를 자동으로 실행시킴.
     */
    public void checkRecommendCode() {
        // Uses the stored utm campaign as the code, with a null source.
        String code = SelvasUserInfoClass.getInstance().getUtmCampaign();

        if (code != null && !code.isEmpty()) {
            // The result goes to an empty listener and is dropped. Like any queryUserForReward
            // call, it does nothing once SelvasRegisterRecommendCode has processed a code.
            queryUserForReward(null, code, new SelvasResponseListener() {
                @Override
                public void onSuccess(int httpStatus, int selvasStatus, JSONObject result) {
                }

                @Override
                public void onError(int httpStatus, int selvasStatus, JSONObject result) {
                }
            });
        }
    }

    /**
     * 셀바스 친구 정보
     *
     * @param listener
     */
    @Deprecated
    public void friends(final SelvasResponseListener listener) {
        // Older friend list from SelvasFriends, not SelvasFriendsEX.
        SelvasFriends.getInstance().friends(listener);
    }

    /**
     * 게임 과 유저를 연결해서 URL을 만들어 두고 이후에 친구 초대 같은것을 진행할때 URL을 sns에 붙여서 보낼수있게 도와주는 함수
     *
     * @param snsType  왓츠앱 , 카카오 , 라인등의 sns 타입
     * @param listener 호출이 완료되서 반환되는 결과를 받기 위해 필요한 리스너
     */
    public void storeLinkUrlForSNS(SNS_TYPE snsType, final SelvasResponseListener listener) {
        // Defaults isWithMessage to false.
        SelvasInvitaion.getInstance().storeLinkUrlForSNS(snsType, false, listener);
    }

    /**
     * 게임 과 유저를 연결해서 URL을 만들어 두고 이후에 친구 초대 같은것을 진행할때 URL을 sns에 붙여서 보낼수있게 도와주는 함수
     *
     * @param snsType      왓츠앱 , 카카오 , 라인등의 sns 타입
     * @param isWithMessage 메시지 까지 줘야 할 경우에 true
     * @param listener     호출이 완료되서 반환되는 결과를 받기 위해 필요한 리스너
     */
    public void storeLinkUrlForSNS(SNS_TYPE snsType, Boolean isWithMessage, final SelvasResponseListener listener) {
        // isWithMessage is passed on unchanged; a null Boolean reaches SelvasInvitaion as is.
        SelvasInvitaion.getInstance().storeLinkUrlForSNS(snsType, isWithMessage, listener);
    }

    /**
     * 게임 과 유저를 연결해서 URL을 만들어 두고 이후에 친구 초대 같은것을 진행할때 URL을 sms에 붙여서 보낼수있게 도와주는 함수
     *
     * @param toPhoneNumber 초대 보낼 대상의 전화번호
     * @param listener   호출이 완료되서 반환되는 결과를 받기 위해 필요한 리스너
     */
    public void storeLinkUrlForSMS(String toPhoneNumber, SelvasResponseListener listener) {
        // The SMS link is built with the fixed referrer tag sh_sms and the target phone number.
        SelvasInvitaion.getInstance().storeLinkUrlWithMakeReferrer("sh_sms", toPhoneNumber, false, listener);
    }

    /**
     * 게임 과 유저를 연결해서 URL을 만들어 두고 이후에 친구 초대 같은것을 진행할때 URL을 sms에 붙여서 보낼수있게 도와주는 함수
     *
     * @param toPhoneNumber 초대 보낼 대상의 전화번호
     * @param isWithMessage 메시지 까지 줘야 할 경우에 true
     * @param listener      호출이 완료되서 반환되는 결과를 받기 위해 필요한 리스너
     */
    public void storeLinkUrlForSMS(String toPhoneNumber, Boolean isWithMessage, final SelvasResponseListener listener) {
        // Same sh_sms tag, with the caller's isWithMessage flag.
        SelvasInvitaion.getInstance().storeLinkUrlWithMakeReferrer("sh_sms", toPhoneNumber, isWithMessage, listener);
    }

    /**
     * 추천 코드로 초대 URL 을 만드는 함수
     *
     * @param analyticUrl 추천 코드
     * @param listener    호출이 완료되서 반환되는 결과를 받기 위해 필요한 리스너
     */
    @Deprecated
    public void storeLinkUrl(String analyticUrl, final SelvasResponseListener listener) {
        // Passes the code with null in the second and fourth slots, false as the flag, and no
        // referrer.
        SelvasInvitaion.getInstance().storeLinkUrlWithSearch(analyticUrl, null, false, null, listener);
    }

    /**
     * referrer 정보로 짧은 마켓 URL 을 만드는 함수
     *
     * @param funnelReferrer marketing referrer value of friend invitation & share link
     * @param listener    호출이 완료되서 반환되는 결과를 받기 위해 필요한 리스너
     */
    public void storeLinkUrlEx(FunnelReferrer funnelReferrer, final SelvasResponseListener listener) {

        // A null referrer fails at once with 902 and SelvasString entry 9, and no short URL is
        // requested.
        if (funnelReferrer == null) {
            JSONObject result = new JSONObject();
            try {
                result.put("result", SelvasString.getString(SelvasString.se_str_INVALID_PARAMETER));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            listener.onError(200, 902, result);
            return;
        }

        // SelvasInvitaion builds the short market URL from the referrer and reports through the
        // listener.
        SelvasInvitaion.getInstance().getShortMarketUrl(funnelReferrer, listener);
    }

    /**
     * 추천 코드와 referrer 정보로 초대 URL 을 만드는 함수
     *
     * @param analyticUrl 추천 코드
     * @param funnelReferrer marketing referrer value of friend invitation & share link
     * @param listener    호출이 완료되서 반환되는 결과를 받기 위해 필요한 리스너
     */
    public void storeLinkUrlEx(String analyticUrl, FunnelReferrer funnelReferrer, final SelvasResponseListener listener) {
        // The referrer is passed on even when it is null; only the single-argument storeLinkUrlEx
        // checks for null.
        SelvasInvitaion.getInstance().storeLinkUrlWithSearch(analyticUrl, null, false, funnelReferrer, listener);
    }


    /**
     * sms 로 초대 메시지를 보내는 함수
     *
     * @param dstAddr
     * @param smsBody
     * @param listener
     */
    @Deprecated
    public void inviteBySms(final String dstAddr, final String smsBody, final SelvasResponseListener listener) {
        // SelvasSNS sends the SMS body to dstAddr.
        SelvasSNS.getInstance().inviteBySms(dstAddr, smsBody, listener);
    }

    /**
     * email 을 보내기 위해 단순하게 필요한 정보를 입력하면 이후에 처리는 셀바스 허브가 해주기 위한 함수
     *
     * @param to      어느 누구에게 이멜을 보낼것인가
     * @param title   이멜의 제목을 적어 준다.
     * @param body    이멜의 내용을 적어 준다.
     */
    public void sendEmail(String[] to, String title, String body) {
        // Passes a null listener, so the outcome is not reported.
        SelvasSNS.getInstance().sendEmail(to, title, body, null);
    }

    /**
     * email 을 보내기 위해 단순하게 필요한 정보를 입력하면 이후에 처리는 셀바스 허브가 해주기 위한 함수
     *
     * @param to      어느 누구에게 이멜을 보낼것인가
     * @param title   이멜의 제목을 적어 준다.
     * @param body    이멜의 내용을 적어 준다.
     * @param listener
     */
    public void sendEmail(String[] to, String title, String body, final SelvasResponseListener listener) {
        // Same as above, with the result reported through the listener.
        SelvasSNS.getInstance().sendEmail(to, title, body, listener);
    }

    /**
     * 라인이 유저 폰에 설치되어있는지 확인
     */
    public boolean isAvailableLineMessage() {
        // Each of these three checks asks SelvasSNS whether the package name given as the literal
        // is installed; no other condition is checked.
        return SelvasSNS.getInstance().checkIsInstalledApp("jp.naver.line.android");
    }

    /**
     * 카카오톡이 유저 폰에 설치되어있는지 확인
     */
    public boolean isAvailableKako() {
        // Installation check by package name through SelvasSNS.
        return SelvasSNS.getInstance().checkIsInstalledApp("com.kakao.talk");
    }

    /**
     * 왓츠앱이 유저 폰에 설치되어있는지 확인
     */
    public boolean isAvailableWhatsApp() {
        // Installation check by package name through SelvasSNS.
        return SelvasSNS.getInstance().checkIsInstalledApp("com.whatsapp");
    }

    /**
     * 셀바스 허브에서 와츠앱을 전송하기 위한 처리를 대행해주는 함수
     *
     * @param body     와츠앱으로 상대방에게 보내줄 내용을 적어주는 곳.
     * @param listener 결과를 반환 받을 Listener.
     */
    public void sendWhatsAppMessage(String body, final SelvasResponseListener listener) {
        // The body goes to SelvasSNS, which reports through the listener.
        SelvasSNS.getInstance().sendWhatsAppMessage(body, listener);
    }

    /**
     * 라인 메시지를 전송하는 함수
     *
     * @param body   라인으로 상대방에게 보내줄 내용을 적어주는 곳.
     */
    public void sendLineMessage(String body) {
        // Passes a null listener, so the outcome is not reported.
        SelvasSNS.getInstance().sendLineMessage(body, null);
    }

    /**
     * 라인 메시지를 전송하는 함수
     *
     * @param body     라인으로 상대방에게 보내줄 내용을 적어주는 곳.
     * @param listener 결과를 반환 받을 Listener.
     */
    public void sendLineMessage(String body, final SelvasResponseListener listener) {
        // Same send, with the result reported to the listener.
        SelvasSNS.getInstance().sendLineMessage(body, listener);
    }

    /**
     * 전달 받은 응답으로 사진이 없는 초대 메시지를 리턴
     *
     * @param argument   초대 메시지 응답
     * @param isAddShort 짧은 url 을 붙일지 여부
     */
    public String getInvitationMSGWithoutPic(JSONObject argument, boolean isAddShort) {
        // Builds the message text from the invitation response; isAddShort decides whether a short
        // URL is appended.
        return SelvasSNS.getInstance().getInvitationMSGWithoutPic(argument, isAddShort);
    }

    /**
     * 카카오 메시지 전송
     *
     * @param string 보낼 메시지
     */
    @Deprecated
    public void sendKakaoMessage(String string) {
        // Forwards only the text.
        SelvasSNS.getInstance().sendKakaoMessage(string);
    }

    /**
     * 카카오 메시지 전송 (activity, url 은 사용하지 않음)
     *
     * @param activity   현재 호출하려는 context
     * @param url      사용되지 않음
     * @param link 보낼 메시지
     */
    @Deprecated
    public void sendKakaoLink(Activity activity, String url, String link) {
        // activity and url are dropped; link is sent as the message text.
        SelvasSNS.getInstance().sendKakaoMessage(link);
    }

    /**
     *
     * SMS 전송을 위한 함수
     *
     * @param activity   현재 호출하려는 context
     * @param phoneNumber  SMS 전송을 위한 phoneNumber
     * @param message  SMS 전송을 위한 메세지
     * @param listener sns 초대가 잘 보내졌는지 성공 실패 여부를 callback
     * */
    public void sendSMS(Activity activity, String phoneNumber, String message, SelvasResponseListener listener) {
			// Opens the SMS send through SelvasSNS with the given activity; the listener reports
			// success or failure.
			SelvasSNS.getInstance().sendSMS(activity, phoneNumber, message, listener);
	}

    // Store type
    public enum STORE_TYPE {
        /**
         * Constants initialize accepts as marketVersion; a store not listed here can be given as a
         * String instead.
         */
        GOOGLE, TSTORE, OLLEH, NSTORE, UPLUS, ONESTORE, QIHOO, ND, UC, GFAN, BAIDU, XIAOMI, IAPPPAY, LENOVO
        , IDS_ANDROID_PUBLIC, IDS_360, IDS_BAIDU, IDS_XIAOMI, IDS_UC, IDS_YINGYONGBAO
        , IDS_OPPO, IDS_HUAWEI, IDS_VIVO, IDS_4399, IDS_ANDROID_PACKAGE, IDS_ANDROID_QUICK_PACKAGE, IDS_ANDROID_KUAIFA_PACKAGE
        , PUB_LINE, PUB_NETMARBLE, PUB_433, PUB_NEXON, PUB_NCSOFT, PUB_WEBZEN, PUB_KAKAO, PUB_FGT, PUB_ENTERMATE, PUB_NEXTFLOOR, PUB_BARUNSONENA, PUB_DEVSISTERS, PUB_LONGTU, PUB_GAMEVIL
    }

    // SNS
    public enum SNS_TYPE {
        /**
         * The channel storeLinkUrlForSNS builds the link for, passed on unchanged.
         */
        KAKAO, FACEBOOK, LINE, EMAIL, WECHAT, WHATSAPP
    }

    // White List User Status
    @Deprecated
    public enum WHITE_USER_STATUS {
        /**
         * Only checkWhiteListUserWithChannel uses it, and that method always reports
         * WHITE_LIST_OFF.
         */
        UNKNOWN, WHITE_LIST_OFF, WHITE_LIST_USER_TRUE, WHITE_LIST_USER_FALSE
    }

    // HTTP Method Code.
    public enum HTTP_METHOD {
        /**
         * WebApi maps each constant to the request method string of the same name.
         */
        GET, POST, DELETE, PUT
    }

    /**
     * Listener to get the callback.
     */
    public interface SelvasResponseListener {
        /**
         * Every asynchronous result here arrives through these two methods. httpStatus is the HTTP
         * code (200 for results made locally), selvasStatus is the body's error field or a local
         * code, and result is the body with error removed or a locally built {result: ...}.
         */
        void onSuccess(int httpStatus, int selvasStatus, JSONObject result);

        void onError(int httpStatus, int selvasStatus, JSONObject result);
    }


    /**
     * Registered by initialize on the application context. Screen off stops the session with true
     * on a new thread, while SelvasStopSession passes false. Screen on and user present both force
     * a session start on the receiving thread.
     */
    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SelvasLog.d(TAG, "[onReceive] intent.getAction : " + intent.getAction());
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                new Thread(
                        new Runnable() {
                            @Override
                            public void run() {
                                // Run on its own thread so the broadcast callback does not do the
                                // stop work itself.
                                SelvasSessionHandler.getInstance().stopSession(true);
                            }
                        }).start();
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                SelvasSessionHandler.getInstance().forceStartSession();
            } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                SelvasSessionHandler.getInstance().forceStartSession();
            }
        }
    };

    /**
     * 정해진 시간에 로컬 푸쉬를 보내도록 등록하는 API
     *
     * @param dateTime 언제 푸쉬를 보내야 하는지에 대한 정보가 들어 있는 정보
     * @param optionInfo 조금더 푸쉬 옵션을 컨트롤 하기 위한 정보
     */
    public int setLocalPush(SelvasDateTimeClass dateTime, SelvasNotiOption optionInfo) {
        // The returned int identifies this push for cancelLocalPush.
        SelvasLog.d(TAG, "[setLocalPush] option : " + optionInfo);
        SelvasLog.d(TAG, "[setLocalPush] setTime : " + dateTime);
        return SelvasLocalPush.getInstance().setLocalPush(dateTime, optionInfo);
    }

    /**
     * 게임에서 셀바스 로컬 푸쉬 기능을 통해 보낸 푸쉬 중 하나의 푸쉬를 취소할때 사용되는 함수
     *
     * @param simpleID 로컬 푸시의 식별자 => setLocalPush 함수의 리턴 값
     */
    public void cancelLocalPush(int simpleID) {
        // Takes the id that setLocalPush returned.
        SelvasLocalPush.getInstance().cancelLocalPush(simpleID);
    }

    /**
     * 등록된 모든 로컬 푸쉬를 취소하는 함수
     */
    public void cancelAllLocalPush() {
        // Cancels every local push SelvasLocalPush has registered.
        SelvasLocalPush.getInstance().cancelAllLocalPush();
    }

    /**
     * 인앱 결제를 초기화하는 함수
     *
     * @param base64PublicKey 구글에 등록 되어 있는 게임 Public Key(base64EncodePublicKey)를 받는 변수
     * @param isTestMode false(일반 사용자 용도로 코드 배포 시), true(테스트용 코드 배포시) on.
     * @param listener        결과를 반환 받을 Listener
     */
    public void SelvasIabInit(String base64PublicKey, boolean isTestMode, final SelvasResponseListener listener) {
        // Billing setup is done by SelvasPayment.INSTANCE; the later Iab calls go to that same
        // object.
        SelvasPayment.INSTANCE.iabInit(base64PublicKey, isTestMode, listener);
    }

    /**
     * 개발가이드에서 쓰이는 변수명과 달라서 사용하지 않습니다.
     */
    @Deprecated
    public void SelvasIabEnableLogging(boolean enable) {
    }

    /**
     *  Check Payments Supported
     *
     */
    public boolean areSubscriptionsSupported() {
        // Asks SelvasPayment for subscription support.
        return SelvasPayment.INSTANCE.areSubscriptionsSupported();
    }

    public void SelvasIabUnbindService() {
        // Releases the billing connection held by SelvasPayment.
        SelvasPayment.INSTANCE.iabUnbindService();
    }

    /**
     * 상품 인벤토리를 조회하는 함수
     *
     * @param skuArr     Query 상품아이템의 아이디 값을 담는 스트링
     * @param listener   결과를 반환 받을 Listener
     */
    public void SelvasIabQueryInventory(String[] skuArr, final SelvasResponseListener listener) {
        // The sku ids are passed unchanged.
        SelvasPayment.INSTANCE.iabQueryInventory(skuArr, listener);
    }

    public void SelvasIabQueryInventoryForPendingList(String[] skuArr, final SelvasResponseListener listener) {
        // Same sku array as the plain query, sent to the pending-list variant.
        SelvasPayment.INSTANCE.iabQueryInventoryForPendingList(skuArr, listener);
    }

    /**
     * 상품 아이템을 Consume(소모)시키는 함수.
     *
     * @param skuId    Query 상품아이템의 아이디 값을 담는 스트링
     * @param listener 결과를 반환 받을 Listener
     */
    public void SelvasIabConsumeProduct(String skuId, final SelvasResponseListener listener) {
        // Defaults isPaidItem to true.
        this.SelvasIabConsumeProduct(skuId, true, listener);
    }

    /**
     * 상품 아이템을 Consume(소모)시키는 함수.
     *
     * @param skuId      Query 상품아이템의 아이디 값을 담는 스트링
     * @param isPaidItem 유료 아이템 여부
     * @param listener   결과를 반환 받을 Listener
     */
    public void SelvasIabConsumeProduct(String skuId, boolean isPaidItem, final SelvasResponseListener listener) {
        // Consumes one sku with the caller's paid flag.
        SelvasPayment.INSTANCE.iabConsumeProduct(skuId, isPaidItem, listener);
    }

    /**
     * SelvasConsumeClass 에 담긴 아이템을 Consume(소모)시키는 함수
     *
     * @param consumeClass Consume 시킬 아이템 정보
     * @param listener     결과를 반환 받을 Listener
     */
    public void SelvasIabConsumeProduct(SelvasConsumeClass consumeClass, final SelvasResponseListener listener) {
        // Consumes every item held in consumeClass in one call.
        SelvasPayment.INSTANCE.iabConsumeProduct(consumeClass, listener);
    }

    /**
     * 아이템 리스트를 Consume 시키는 함수
     *
     * @param skuArr 상품 아이템의 아이디 값을 담는 스트링.
     * @param listener 결과를 반환 받을 Listener
     */
    public void SelvasIabConsumeProduct(String[] skuArr, final SelvasResponseListener listener) {
        // Every sku is marked paid (true), and all are consumed in one call. A null array throws
        // NullPointerException in the loop before anything is sent.
        SelvasConsumeClass cosumeClass = new SelvasConsumeClass();
        for (String sku : skuArr)
            cosumeClass.putConsumeItem(sku, true);
        SelvasPayment.INSTANCE.iabConsumeProduct(cosumeClass, listener);
    }

    public void SelvasIabPurchaseProduct(final Activity activity, final String pid, final String dp, final SelvasResponseListener listener) {
        // pid is passed as both sku and product id. dp is passed unchanged, so a null payload is
        // allowed here, unlike SelvasIabPurchaseProductEx.
        SelvasPayment.INSTANCE.iabPurchaseProduct(activity, pid, pid, dp, listener);
    }

    /**
     * 상품 아이템을 결제하는 함수
     *
     * @param activity context
     * @param skuId    Item Sku Id
     * @param listener 결과를 반환 받을 Listener
     */
    public void SelvasIabPurchaseProduct(final Activity activity, final String skuId, final SelvasResponseListener listener) {
        // sku and product id are the same, and the payload is an empty string.
        SelvasPayment.INSTANCE.iabPurchaseProduct(activity, skuId, skuId, "", listener);
    }

    /**
     * 마켓 아이디와 게임 아이디가 다를때 사용하는 결제 함수
     *
     * @param activity  context
     * @param skuId     아이템의 sku 아이디값(markeet 용 아이템 id)
     * @param productId 실제 아이템의 타겟 아이디(게임 적용)
     * @param dp        developer payload (null 이면 "")
     */
    public void SelvasIabPurchaseProductEx(final Activity activity, final String skuId, final String productId, final String dp, final SelvasResponseListener listener) {
        String payload = dp;
        // A null payload becomes "", so the purchase always carries a non-null developer payload.
        if (dp == null) payload = "";
        SelvasPayment.INSTANCE.iabPurchaseProductEx(activity, skuId, productId, payload, listener);
    }

    /**
     * 결제가 시작되었을 때 호출하는 함수.
     *
     * @param productId  아이템 아이디
     * @param purchaseId 결제 아이디
     */
    public void sendPurchaseStart(String productId, String purchaseId) {
        // productId fills both id slots, as in the purchase calls that take a single id.
        SelvasPayment.sendPurchaseStart(productId, productId, purchaseId);
    }

    /**
     * One-shot callback for SelvasPurchaseActivity; the GameHelper callbacks fire it once and then
     * set it to null.
     */
    private InternalActivityGoogleLoginListener mInternalActivityGoogleLoginListener = null;

    /**
     * Called only from initialize, when GOOGLELOGIN does not select the newer helper.
     */
    private void GooglePlayGameSetup(final Activity act) {
        SelvasLog.d(TAG, "GooglePlayGameSetup");
        try {
            // Built at most once; later initialize calls keep the first helper and the activity it
            // was built with.
            if (mSelvasGameHelper == null) {
                mSelvasGameHelper = new GameHelper(act, GameHelper.CLIENT_GAMES);
                // GameHelper debug logging follows SelvasManager.getDebugLog when the helper is
                // created; GooglePlayGameEnableDebugLog can change it later.
                mSelvasGameHelper.enableDebugLog(SelvasManager.getDebugLog());

                mSelvasGameHelper.setup(new GameHelper.GameHelperListener() {

                    @Override
                    public void onSignInSucceeded() {
                        /*
                         * 로그인에 성공 할 경우 앱은 플레이 게임 서비스에 연결됩니다.
                         * 로그인 상태 수정
                         */
                        SelvasUserInfoClass.getInstance().setIsPlayGameSignedIn(true);
                        // The internal activity listener is told first and then cleared, on both
                        // success and failure, so it fires at most once for each registration.
                        if (mInternalActivityGoogleLoginListener != null) {
                            mInternalActivityGoogleLoginListener.onFinished();
                            mInternalActivityGoogleLoginListener = null;
                        }
                        // The game gets the player id from the GameHelper's client; it may be null
                        // if that client is not available.
                        mSelvasGameHelperListener.onSignInSucceeded(getGooglePlayGameCurrentPlayerId());
                    }

                    @Override
                    public void onSignInFailed() {
                        // 로그인에 실패 할 경우
                        // 로그인 상태 수정
                        SelvasUserInfoClass.getInstance().setIsPlayGameSignedIn(false);
                        if (mInternalActivityGoogleLoginListener != null) {
                            mInternalActivityGoogleLoginListener.onFinished();
                            mInternalActivityGoogleLoginListener = null;
                        }
                        // The failure detail comes from the helper's sign-in error when there is
                        // one; otherwise a fixed code 113 with SelvasString entry 10 is sent.
                        GameHelper.SignInFailureReason failureReason = mSelvasGameHelper.getSignInError();
                        if (failureReason != null) {
                            mSelvasGameHelperListener.onSignInFailed(failureReason.getServiceErrorCode(), failureReason.toString());
                        } else {
                            mSelvasGameHelperListener.onSignInFailed(113, SelvasString.getString(SelvasString.se_str_USER_CANCEL));
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    /**
     * 셀바스 서버에 외부 계정 정보를 등록하거나 해제하기 위한 API
     *
     * @param external_id    외부 계정 아이디 값.
     * @param external_type_name    외부 계정 type name.
     * @param leave    등록 해제할때 true, 등록할때 false.
     * @param listener 결과를 반환 받을 Listener
     */
     public void registerExternalAccount(String external_id, String external_type_name, boolean leave, final SelvasResponseListener listener) {
        SelvasLog.d(TAG, "[registerExternalAccount] externalId: " + external_id + ", externalType: " + external_type_name + ", isUnregister: " + leave);

        // A null or empty id or type fails through Util.sendInvalidParameterCallback, and no
        // request is sent.
        if (TextUtils.isEmpty(external_id) || TextUtils.isEmpty(external_type_name)) {
            Util.sendInvalidParameterCallback(listener);
            return;
        }

        JSONObject externalRegistHeader = new JSONObject();
        JSONObject externalRegistArgs = new JSONObject();
        JSONObject externalRegistParams = new JSONObject();

        try {
            externalRegistHeader.put("x-profile", "v1n");
            externalRegistArgs.put("external_id", external_id);
            externalRegistArgs.put("external_type_name", external_type_name);
            // leave true removes the registration and false adds it; it is sent as a boolean.
            externalRegistArgs.put("leave", leave);

            externalRegistParams.put("object", Constants.ApiURL.EXTERNAL_REGIST2_URL);
            externalRegistParams.put("method", "POST");
            externalRegistParams.put("argument", externalRegistArgs);
            externalRegistParams.put("header", externalRegistHeader);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestHandler.getInstance().request(externalRegistParams, new ResponseListener() {
            @Override
            public void onResponse(String elapsedTime, String requestId, int status, String response) {
                // Non-200 is reported as selvasStatus 600 with SelvasString entry 13, without
                // reading the body.
                if (status != 200) {
                    JSONObject result = new JSONObject();
                    try {
                        result.put("result", SelvasString.getString(SelvasString.se_str_HTTP_REQUEST_FAIL));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    listener.onError(status, 600, result);
                } else {
                    try {
                        JSONObject registResp = new JSONObject(response);
                        int error = registResp.optInt("error");
                        registResp.remove("error");

                        // Both 1000 and 5410 go to onSuccess; selvasStatus keeps the real code, so
                        // callers can tell them apart.
                        if ((error == 1000) || (error == 5410))
                            listener.onSuccess(status, error, registResp);
                        else
                            listener.onError(status, error, registResp);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        sendJsonExceptionCallback(listener);
                    }
                }
            }
        });
    }

    /**
     * 외부 계정 status 를 확인하는 함수
     *
     * @param external_id    외부 계정 아이디 값.
     * @param external_type_name    외부 계정 type name.
     * @param listener 결과를 반환 받을 Listener
     */
    public void checkExternalAccountStatus(String external_id, String external_type_name, final SelvasResponseListener listener) {
        SelvasLog.d(TAG, "[checkExternalAccountStatus] externalId : " + external_id + ", externalType: " + external_type_name);

        // Same empty-parameter rule as registerExternalAccount.
        if (TextUtils.isEmpty(external_id) || TextUtils.isEmpty(external_type_name)) {
            Util.sendInvalidParameterCallback(listener);
            return;
        }

        SelvasLog.d(TAG, "[checkExternalAccountStatus]");

        JSONObject statusHeader = new JSONObject();
        JSONObject statusArgs = new JSONObject();
        JSONObject statusParams = new JSONObject();

        try {
            statusHeader.put("x-profile", "v1n");
            statusArgs.put("external_id", external_id);
            statusArgs.put("external_type_name", external_type_name);

            statusParams.put("object", Constants.ApiURL.EXTERNAL_STATUS_URL);
            statusParams.put("method", "POST");
            statusParams.put("argument", statusArgs);
            statusParams.put("header", statusHeader);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestHandler.getInstance().request(statusParams, new ResponseListener() {
            @Override
            public void onResponse(String elapsedTime, String requestId, int status, String response) {
                if (status != 200) {
                    JSONObject result = new JSONObject();
                    try {
                        result.put("result", SelvasString.getString(SelvasString.se_str_HTTP_REQUEST_FAIL));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Non-200 here is reported with selvasStatus 5001, not the 600 used by
                    // registerExternalAccount.
                    listener.onError(status, 5001, result);
                } else {
                    try {
                        JSONObject statusResp = new JSONObject(response);
                        int error = (Integer) statusResp.remove("error");

                        // 1000 goes to onSuccess and any other code to onError.
                        if (1000 == error)
                            listener.onSuccess(status, error, statusResp);
                        else
                            listener.onError(status, error, statusResp);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        sendJsonExceptionCallback(listener);
                    }
                }
            }
        });
    }

    /**
     * 세션 간격을 설정하는 함수
     *
     * @param interval 세션 간격(초단위)
     */
    public void setSelvasSessionInterval(int interval) {
        // Passed to setSessionInterval as given, with no clamping here.
        SelvasSessionHandler.getInstance().setSessionInterval(interval);
    }

    /**
     * 세션을 시작하는 함수
     *
     * @param activity 사용되지 않음
     */
    public void SelvasStartSession(Activity activity) {
        SelvasLog.d(TAG, "[SelvasStartSession]");
        // The activity argument is ignored.
        SelvasSessionHandler.getInstance().startSession();
    }

    /**
     * 세션을 중지하는 함수
     */
    public void SelvasStopSession() {
        SelvasLog.d(TAG, "[SelvasStopSession]");
        // Passes false; the screen-off receiver passes true for the same stop.
        SelvasSessionHandler.getInstance().stopSession(false);
    }

    /**
     * The game's sign-in listener, shared by the newer helper's callbacks and the GameHelper
     * callbacks. The sign-in entry point called last decides who is told.
     */
    private SelvasGameHelperListener mSelvasGameHelperListener = null;
    /**
     * Older helper, built once by GooglePlayGameSetup. The achievement, leaderboard and other
     * Games API calls below all use its client.
     */
    private GameHelper mSelvasGameHelper = null;

    /**
     * 게임에서 구글플레이 게임 기능을 사용하기 위한 기본 셋팅값.
     */
    public void onStart(final Activity act, boolean isConnecting) {
        // Forwarded only when the GameHelper exists and the stored flag says signed in. The
        // GameHelper callbacks set that flag; GooglePlayGameSignOut and GooglePlayGameDisconnect
        // clear it.
        if (mSelvasGameHelper != null && SelvasUserInfoClass.getInstance().getIsPlayGameSignedIn()) {
            mSelvasGameHelper.onStart(act, isConnecting);
        }
    }

    /**
     * 로그만 남긴다.
     */
    public void onDestroy() {
        // Only logs; no helper is stopped or released.
        SelvasLog.d(TAG, "GooglePlayGameOnStop");

    }

    /**
     * Returns null when initialize took the newer path or did not set up Play Games.
     */
    public GameHelper getSelvasGameHelper() {
        return mSelvasGameHelper;
    }

    /**
     * 게임에서 구글 플레이 게임기능을 사용하고, Google Play 서비스를 위해 Actiivty가
     * 갖는 항목을 전달 해주는 부분.
     */
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        SelvasLog.d(TAG, "GooglePlayGameOnActivityResult");

        // Only the older GameHelper gets activity results; the newer helper is not involved here.
        if (mSelvasGameHelper != null) {
            mSelvasGameHelper.onActivityResult(requestCode, responseCode, intent);
        }
    }

    /**
     * 구글플레이 게임에 싸인을 체크하는 부분
     *
     * @return boolean
     */
    public boolean GooglePlayGameIsSignedIn() {
        // Signed-in state of the older helper only; GooglePlayGameIsSignedInV2 covers the newer
        // one.
        if (mSelvasGameHelper == null)
            return false;
        else {
            return mSelvasGameHelper.isSignedIn();
        }
    }

    /**
     * 구글플레이 게임의 플레이어의 아이디를 얻는부분
     *
     * @return String
     */

    public String getGooglePlayGameCurrentPlayerId() {
        // Uses the older helper's client. For the newer helper use
        // getGooglePlayGameCurrentPlayerIdV2.
        GoogleApiClient gac = getGoogleApiClient();
        if (gac != null) {
            return Games.Players.getCurrentPlayerId(gac);
        } else {
            return null;
        }
    }

    /**
     * 구글 플레이 게임 로그인 액티비티를 호출시키는 곳
     *
     * @param listener
     */
    public void GooglePlayGameBeginUserInitiatedSignIn(SelvasGameHelperListener listener, boolean isExternal) {
        SelvasLog.d(TAG, "GooglePlayGameBeginUserInitiatedSignIn");
        // Reports 952 with SelvasString entry 32 when GameHelper was never built; otherwise the
        // listener replaces the shared one and the sign-in activity starts with the given isExternal.
        if (mSelvasGameHelper == null) {
            listener.onSignInFailed(952, SelvasString.getString(SelvasString.se_str_GP_NOT_INT));
        } else {
            try {
                mSelvasGameHelperListener = listener;
                launchGooglePlayGamesSignInActivity(isExternal);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
        }
    }

    private void launchGooglePlayGamesSignInActivity(boolean isExternal) {
        // A connection attempt still in progress is dropped before SelvasPurchaseActivity opens
        // with purpose 2.
        if (mSelvasGameHelper != null && mSelvasGameHelper.isConnecting() == true)
            mSelvasGameHelper.disconnect();

        Context context = InternalContext.getInstance().getApplicationContext();
        Intent intent = new Intent(context, SelvasPurchaseActivity.class);
        intent.putExtra("com.evraren.PURPOSE", ACTIVITY_TYPE_GOOGLE_PLAY);
        intent.putExtra("com.evraren.GOOGLEEXTERNAL", isExternal);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }

    public void setInternalActivityGoogleSignInListener(Activity act, InternalActivityGoogleLoginListener listener) {
        // A null activity keeps the previously stored one, while the listener is always replaced,
        // with null as well.
        if (act != null)
            mSelvasPurchaseActivity = act;
        mInternalActivityGoogleLoginListener = listener;
    }

    public interface InternalActivityGoogleLoginListener {
        /**
         * Called once when the GameHelper sign-in finishes, whether it succeeded or failed.
         */
        void onFinished();
    }

    private Activity mSelvasPurchaseActivity = null;

    /**
     * 구글 플레이 게임에 로그아웃
     */
    public void GooglePlayGameSignOut() {
        // The stored signed-in flag is cleared only when a helper exists; onStart then stops
        // forwarding to it.
        if (mSelvasGameHelper != null) {
            mSelvasGameHelper.signOut();
            SelvasUserInfoClass.getInstance().setIsPlayGameSignedIn(false);
        }
    }

    //구글 플레이 게임 연결 해제
    public void GooglePlayGameDisconnect() {
        if (mSelvasGameHelper != null) {
            // Like sign-out, this clears the stored flag, so onStart no longer forwards.
            mSelvasGameHelper.disconnect();
            SelvasUserInfoClass.getInstance().setIsPlayGameSignedIn(false);
        }
    }

    /**
     * 구글 플레이 게임 디버그 로그 사용 여부 설정
     */

    public void GooglePlayGameEnableDebugLog(boolean enabled, String tag) {
        // Forwards only the enabled flag to GameHelper.
        if (mSelvasGameHelper != null) {
            mSelvasGameHelper.enableDebugLog(enabled);
        }
    }

    /**
     * null when GameHelper was never built.
     */
    public String GooglePlayGameGetInvitationId() {
        if (mSelvasGameHelper == null)
            return null;
        else
            return mSelvasGameHelper.getInvitationId();
    }

    /**
     * 구글 플레이 게임 로그인 에러 여부
     *
     * @return boolean
     */
    public boolean GooglePlayGameHasSignInError() {
        // No helper counts as having a sign-in error (true).
        if (mSelvasGameHelper == null)
            return true;
        else
            return mSelvasGameHelper.hasSignInError();
    }

    /**
     * 구글 플레이 게임에서 기능을 사용하기 위해서 필요한 구글 플레이 게임 서비스의
     * API들을 사용하기 위해 필요한 부분
     *
     * @return
     */
    public GoogleApiClient getGoogleApiClient() {
        // Every Games API call below uses this client, so it is null whenever GameHelper was not
        // built.
        if (mSelvasGameHelper != null) {
            return mSelvasGameHelper.getApiClient();
        } else {
            return null;
        }
    }

    /**
     * 구글 플레이 게임의 업적 단계를 증가시키는 부분
     *
     * @param id
     * @param numSteps
     */

    public void GooglePlayGameAchieveMentsIncrement(String id, int numSteps) {
        // Each Games API call below is guarded by GooglePlayGameIsSignedIn on the older helper and
        // quietly does nothing when not signed in.
        if (GooglePlayGameIsSignedIn()) {
            Games.Achievements.increment(mSelvasGameHelper.getApiClient(), id, numSteps);
        }
    }

    /**
     * 구글 플레이 게임의 업적을 드러내 주는 부분
     *
     * @param id
     */
    public void GooglePlayGameAchieveMentsReveal(String id) {
        // Reveals the achievement only while signed in.
        if (GooglePlayGameIsSignedIn()) {
            Games.Achievements.reveal(mSelvasGameHelper.getApiClient(), id);
        }
    }

    /**
     * 구글 플레이 게임의 업적 단계를 설정하는 부분
     *
     * @param id
     * @param numSteps
     */
    public void GooglePlayGameAchieveMentsSetSteps(String id, int numSteps) {
        // Sets the step count only while signed in.
        if (GooglePlayGameIsSignedIn()) {
            Games.Achievements.setSteps(mSelvasGameHelper.getApiClient(), id, numSteps);
        }
    }

    /**
     * 구글 플레이 게임에서 업적항목을 잠금을 해제 시켜주는 부분
     *
     * @param id
     */
    public void GooglePlayGameAchieveMentsUnlock(String id) {
        // Unlocks only while signed in; otherwise nothing is sent or reported.
        if (GooglePlayGameIsSignedIn()) {
            Games.Achievements.unlock(mSelvasGameHelper.getApiClient(), id);
        }
    }

    //달성 업적 인텐트 호출
    @Deprecated
    public void ShowGooglePlayGameAchieveMents(Activity act, int requestCode) {
        // Forwards both arguments to showGooglePlayGameAchievements.
        showGooglePlayGameAchievements(act, requestCode);
    }

    /**
     * 달성 업적 인텐트 호출
     */
    public void showGooglePlayGameAchievements(Activity act, int requestCode) {
        // The achievements screen starts only while signed in; otherwise only a debug line is
        // logged.
        if (GooglePlayGameIsSignedIn()) {
            act.startActivityForResult(Games.Achievements.getAchievementsIntent(mSelvasGameHelper.getApiClient()), requestCode);
        } else {
            if (!GooglePlayGameIsSignedIn()) {
                SelvasLog.d(TAG, "google account sign out");
            }
        }
    }

    /**
     * 구글 플레이 게임의 리더보드를 보여주는 부분
     */
    public void showGooglePlayGameLeaderboards(Activity act, int requestCode) {
        // The leaderboard screen starts with the caller's requestCode, so its result returns to
        // that activity.
        if (GooglePlayGameIsSignedIn()) {
            act.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(mSelvasGameHelper.getApiClient()), requestCode);
        }
    }

    /**
     * 구글 플레이 게임에서 리얼타임 멀티 플레이를 위해 필요한 상대방 선택하는 부분을
     * 호출했을 때 호출 되는 핸들러
     */
    public void showGooglePlayGameRealTimeMultiplayer(Activity act, int requestCode, int minPlayers, int maxPlayers, boolean allowAutomatch) {
        // minPlayers, maxPlayers and allowAutomatch are passed unchanged to the opponent picker.
        if (GooglePlayGameIsSignedIn()) {
            act.startActivityForResult(Games.RealTimeMultiplayer.getSelectOpponentsIntent(mSelvasGameHelper.getApiClient(), minPlayers, maxPlayers, allowAutomatch), requestCode);
        }
    }

    /**
     * 구글 플레이 게임에서 턴기반 멀티모드 상대방을 선택하는 화면
     */
    public void showGooglePlayGameTurnBasedMultiplayer(Activity act, int requestCode, int minPlayers, int maxPlayers, boolean allowAutomatch) {
        // Same guard and pass-through as the real-time picker, for turn-based matches.
        if (GooglePlayGameIsSignedIn()) {
            act.startActivityForResult(Games.TurnBasedMultiplayer.getSelectOpponentsIntent(mSelvasGameHelper.getApiClient(), minPlayers, maxPlayers, allowAutomatch), requestCode);
        }
    }

    /***
     * 구글 플레이 게임에서 선물 보내기 요청시 나오는 창.
     */
    public void showGooglePlayGameGiftOutbox(Activity act, int requestCode, int requestType, byte[] requestData, int expirationHour, Bitmap requestImg, String requestLabel) {
        // All request fields, including the image and label, are passed unchanged to the send
        // screen.
        if (GooglePlayGameIsSignedIn()) {
            act.startActivityForResult(Games.Requests.getSendIntent(mSelvasGameHelper.getApiClient(), requestType, requestData, expirationHour, requestImg, requestLabel), requestCode);
        }
    }

    /**
     * 구글 플레이 게임에서 선물 Inbox Intent
     */
    public void showGooglePlayGameGiftInbox(Activity act, int requestCode) {
        // Opens the request inbox only while signed in.
        if (GooglePlayGameIsSignedIn()) {
            act.startActivityForResult(Games.Requests.getInboxIntent(mSelvasGameHelper.getApiClient()), requestCode);
        }
    }

    /**
     * 구글 플레이 게임의 퀘스트 목록 Intent
     */
    public void showGooglePlayGameQuestList(Activity act, int requestCode, int[] questStates) {
        // questStates picks which quests are listed; it is passed unchanged.
        if (GooglePlayGameIsSignedIn()) {
            act.startActivityForResult(Games.Quests.getQuestsIntent(mSelvasGameHelper.getApiClient(), questStates), requestCode);
        }
    }

    /**
     * 구글 플레이 게임의 스냅샷 선택 Intent
     */
    public void showGooglePlayGameSnapshotsSelection(Activity act, int requestCode, String title, boolean allowAddButton, boolean allowDelete, int maxSnapshots) {
        // Title, add and delete flags and the snapshot limit go to the selection screen unchanged.
        if (GooglePlayGameIsSignedIn()) {
            act.startActivityForResult(Games.Snapshots.getSelectSnapshotIntent(mSelvasGameHelper.getApiClient(), title, allowAddButton, allowDelete, maxSnapshots), requestCode);
        }
    }

    /**
     * Sends a call to an account endpoint named by url and reduces the response to a {result: ...}
     * object.
     */
    public void WebApi(String url, HTTP_METHOD http_method, JSONObject args, SelvasResponseListener listener) {
        // A null url or method is reported as onError(200, 902) with a null result, unlike most
        // local errors here, which send a result object.
        if (url == null) {
            SelvasLog.e(TAG, "In WebApi, url param is null");
            if (listener != null) {
                listener.onError(200, 902, null);
                return;
            }
        }

        if (http_method == null) {
            SelvasLog.e(TAG, "In WebApi, http_method param is null");
            if (listener != null) {
                listener.onError(200, 902, null);
                return;
            }
        }

        String destUrl;
        // A name ending in sendRecoveryMail is routed under /account/email/, and any other name
        // under /account/idp/; a slash is added in front. For example, "login" gives
        // getUrl("/account/idp/", "/login").
        if (url.endsWith("sendRecoveryMail")) {
            destUrl = Constants.getInstance().getUrl("/account/email/", "/" + url);
        } else {
            destUrl = Constants.getInstance().getUrl("/account/idp/", "/" + url);
        }

        JSONObject header = new JSONObject();
        JSONObject reqParam = new JSONObject();

        String method = null;
        // Each enum constant becomes the request method string of the same name.
        switch (http_method) {
            case GET:
                method = "GET";
                break;
            case POST:
                method = "POST";
                break;
            case DELETE:
                method = "DELETE";
                break;
            case PUT:
                method = "PUT";
                break;
        }

        try {
            header.put("x-profile", "v1n");
            reqParam.put("url", destUrl);
            reqParam.put("method", method);

            // argument is sent only when args has at least one key; null or empty args give a
            // request with no argument.
            if (args != null && args.keys().hasNext())
                reqParam.put("argument", args);

            reqParam.put("header", header);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestHandler.getInstance().request(reqParam, new ResponseListener() {
            @Override
            public void onResponse(String elapsedTime, String requestId, int httpResponse, String response) {
                // Non-200 gives selvasStatus 600 with an empty result object.
                if (httpResponse != 200) {
                    listener.onError(httpResponse, 600, new JSONObject());
                } else {
                    try {
                        JSONObject responseJson = new JSONObject(response);

                        int error = responseJson.optInt("error");

                        // Error bodies keep only their result, as a string:
                        // {"error":5,"result":{"a":1}} gives onError(200, 5,
                        // {"result":"{\"a\":1}"}).
                        if(error != 1000) {
                            String result = responseJson.optString("result");
                            JSONObject resultJson = new JSONObject();
                            resultJson.put("result", result);
                            listener.onError(200, error, resultJson);
                        } else {
                            JSONObject retJson = new JSONObject();
                            // On success an object result stays an object. Anything else is stored
                            // as a string, so a numeric result 3 reaches the listener as "3".
                            JSONObject result = responseJson.optJSONObject("result");
                            if(result == null) {
                                String strResult = responseJson.optString("result");
                                retJson.put("result", strResult);
                            } else {
                                retJson.put("result", result);
                            }
                            listener.onSuccess(200, error, retJson);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        sendJsonExceptionCallback(listener);
                    }
                }
            }
        });
    }

    /**
     * 사용자가 선택한 사진을 서버에 업로드 하는 함수
     *
     * @param pickerListener 업로드 완료시 결과를 받을 listener
     */
    public void uploadProfileImageFromPicker(SelvasPickerListener pickerListener) {
        // SelvasWebUI handles the image picking and the upload, and reports through
        // pickerListener.
        SelvasWebUI.getInstance().uploadProfileImageFromPicker(pickerListener);
    }

    /**
     * 채팅 메시지 및 연결 상태를 받는 listener
     */
    public interface SelvasChatListener {
        /**
         * Gets each batch of chat messages as a list of JSON objects.
         */
        void onChatMessage(final ArrayList<JSONObject> state);

        /**
         * Called when the chat connection drops; onReconnected follows when it comes back.
         */
        void onDisconnected();

        void onReconnected();
    }

    public interface SelvasNewChatListener {
        /**
         * No message data is passed; it only signals that a new message exists.
         */
        void onHasNewChatListener();
    }

    public interface SelvasGameHelperListener {
        /**
         * Both helpers report here. The newer one turns a null id into an empty string; the older
         * one passes the Games player id as it is.
         */
        void onSignInSucceeded(String id);

        void onSignInFailed(int errorCode, String message);
    }

}
