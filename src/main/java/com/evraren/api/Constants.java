/*
 * Keeps the hub server base URL in one static field and builds request URLs by putting it in front
 * of the path constants in ApiURL. The URL can be set before the singleton exists, either through
 * setHubSrvDomain, which takes any non-empty value, or through setHubSrvType, which applies only
 * while no URL is set. The first getInstance call then either loads a persisted domain from
 * SharedUtil or persists the one already chosen. changeToELBDomain may later swap the base, and
 * the is* checks and isHttps all test the same field by substring.
 */
package com.evraren.api;

import com.evraren.internal.context.InternalContext;
import com.evraren.internal.info.SelvasAppInfoClass;
import com.evraren.internal.util.SharedUtil;

public class Constants {
    public final static String SELVAS_HUB_RESULT = "result";
    public final static String SELVAS_HUB_ERROR = "error";
    public final static String SELVAS_HUB_EXCEPTION = "exception";

    public final static String DEFAULT_ENCODING = "UTF-8";

    /**
     * Created lazily by getInstance, so the constructor's load-or-persist step for the domain runs
     * only once per process.
     */
    private static Constants sInstance = null;

    /**
     * Null means not yet computed; once isHttps has run, the cached answer is returned and is
     * never recomputed, even if mHubServerUrl changes afterwards.
     */
    private Boolean mIsHttps = null;

    /**
     * Static so the static setters can fill it before the singleton exists; every path appended to
     * it starts with a slash, so the base should not end with one.
     */
    private static String mHubServerUrl = null;

    /**
     * False until SelvasManager.getSelvas sets it from the com.evraren.lang.multi manifest flag.
     */
    private static boolean isMultiLang = false;

    /**
     * HUB_VER_IDX is private and never reassigned in this class, so getUrl(String, String) and
     * getContextVersion always use the first entry, "v1".
     */
    private int HUB_VER_IDX = 0;
    private String[] CONTEXT_VER = {"v1", "v2"};

    private Constants() {
        // With no domain set yet, the value persisted by SharedUtil is reused; otherwise the
        // domain already chosen is persisted, but only once an application context has been set.
        if(mHubServerUrl == null) {
            mHubServerUrl = SharedUtil.getInstance().getHubServerDomain();
        } else if(InternalContext.getInstance().getApplicationContext() != null) {
            SharedUtil.getInstance().putHubServerDomain(mHubServerUrl);
        }
    }

    // Setting Hub Server
    // API Requests must call after setting Hub Server
    static void setHubSrvType(HUB_SRV srv) {
        // Only fills an empty URL, so a domain set earlier through setHubSrvDomain, or loaded by
        // the constructor, takes precedence over the server type.
        if(mHubServerUrl == null) {
            setHubSrvDomain(srv.getSrvURL());
        }
    }

    public static void changeToELBDomain() {
        // Swaps the base only when isFunPlus is false and the URL contains one of the two
        // substrings tested here; any other URL is left as is. mHubServerUrl must be non-null,
        // since contains is called on it directly.
        if(!SelvasAppInfoClass.getInstance().isFunPlus()) {
            if(mHubServerUrl.contains("fr-api2")) {
                mHubServerUrl = "https://hub-elb-sg.hub.example";
            } else if(mHubServerUrl.contains("hub-api2")) {
                mHubServerUrl = "https://hub-api2-apne1.hub.example";
            }
        }
    }

    static void setHubSrvDomain(String domain) {
        // Null or empty input is ignored, so an absent manifest value leaves the previous domain
        // in place.
        if(domain != null && !domain.isEmpty())
            mHubServerUrl = domain;
    }

    static void setIsMultiLang(boolean isMulti) {
        isMultiLang = isMulti;
    }

    public static boolean getIsMultiLang() {
        return isMultiLang;
    }

    // Singleton Pattern  ---------------------------------------------------------------------------
    public static Constants getInstance()  {
        // Creating the instance runs the constructor's domain handling, so the server should be
        // chosen before the first call.
        if(sInstance == null)
            sInstance = new Constants();
        return sInstance;
    }

    /**
     * These three checks match a substring anywhere in the URL and return false while no URL is
     * set.
     */
    public boolean isFrAPI2() {
        return (mHubServerUrl != null && mHubServerUrl.contains("fr-api2"));
    }

    public boolean isHubAPI2() {
        return (mHubServerUrl != null && mHubServerUrl.contains("hub-api2"));
    }

    public boolean isBMLive() {
        return (mHubServerUrl != null && mHubServerUrl.contains("hub-web-bm"));
    }

    public boolean isTest() {
        // Requires a server to be set, because contains is called on mHubServerUrl without a null
        // check; any occurrence of 8080 in the URL counts, not only a port.
        return mHubServerUrl.contains("8080");
    }

    public enum Region {
        CHINA, GLOBAL
    }

    public boolean isHttps() {
        if(null == mIsHttps) {
            if(null == mHubServerUrl) {
                // Fails fast when neither a server type nor a domain has been set.
                throw new IllegalStateException("Do Not Hub Server Selected");
            }
            mIsHttps = mHubServerUrl.contains("https");
        }
        return mIsHttps;
    }

    /**
     * Path suffixes appended to the base by getApiUrl. Several constants share one path, for
     * example EXTERNAL_RECIPT_URL, ALIPAY_RECEIPT_URL and IDS_PURCHASE_INVENTORY_URL, so a path
     * does not identify a single constant.
     */
    public enum ApiURL {
        EXTERNAL_CHECK_URL("/account/idp/v1/m/auth/external/check"),
        SERVER_TIME_CHECK_URL("/account/idp/v1/api/timecheck"),
        QUERY_FRIEND_CONTACTS("/account/idp/v1/friend/user"),
        SET_FRIEND_CONTACTS("/account/idp/v1/friend"),
        GET_APP_FRIENDS("/account/idp/v1/friend/app"),
        GET_GAME_FRIENDS("/account/idp/v1/friend"),
        GET_FRIEND_REQUEST_LIST("/account/idp/v1/friend/invite/list"),
        REQUEST_GAME_FRIEND("/account/idp/v1/friend/invite"),
        ACCEPT_FRIEND("/account/idp/v1/friend/accept"),
        REFUSE_FRIEND("/account/idp/v1/friend/refuse"),
        LOGIN_URL("/account/idp/v1/m/auth/login"),
        LOGIN_URL_2("/account/idp/v1/m/auth2/login"),
        LOGINEX_URL("/account/idp/v1/m/auth/loginEx"),
        LOGINEX_URL_2("/account/idp/v1/m/auth2/loginEx"),
        LOGINEX_URL_2_CODE("/account/idp/v1/m/auth2/loginEx/acode"),
        CHECK_LOGINEX_2_URL("/account/idp/v1/m/auth2/check"),
        UPDATE_LOGINEX_2_URL("/account/idp/v1/m/auth2/check/update"),
        CHANGE_UDID_URL("/account/idp/v1/m/auth/change"),
        REGIST_URL("/account/idp/v1/m/auth/regist"),
        REGIST_CODE_URL("/account/idp/v1/m/auth/regist/code"),
        REGIST_NICKNAME_URL("/account/idp/v1/m/auth/regist/nickname"),
        LOGIN_DETAIL_URL("/account/idp/v1/m/auth/login_detail"),
        EMAIL_URL("/account/idp/v1/m/auth/email"),
        EXTERNAL_STATUS_URL("/account/idp/v1/m/auth/external/status_ex"),
        EXTERNAL_REGIST_URL("/account/idp/v1/m/auth/external/regist"),
        EXTERNAL_REGIST2_URL("/account/idp/v1/m/auth/external/regist2"),
        OLD_USER_URL("/account/idp/v1/m/auth/olduser"),
        CRC_CHECK_URL("/account/idp/v1/m/auth/crc/checkEx"),
        EMAIL_LOGIN_URL("/account/idp/v1/auth/login"),
        JOIN_EMAIL_URL("/account/idp/v1/auth/join"),
        JOIN_DETAIL_URL("/account/idp/v1/auth/join_detail"),
        REFRESH_URL("/account/idp/v1/auth/refresh"),
        LOGOUT_URL("/account/idp/v1/auth/logout"),
        PROFILE_PAGE_URL("/account/idp/v1/modify"),
        USER_INFO_URL("/account/idp/v1/modify/userinfo"),
        VERIFY_URL("/account/idp/v1/m/auth2/verify"),
        MODIFY_NICK_URL("/account/idp/v1/modify/nickname"),
        SET_NICKNAME_CH_URL("/account/idp/v1/modify/nicknameCh"),
        CHECK_WHITE_LIST_URL("/account/idp/v1/modify/nicknameCh/white"),
        PROFILE_PIC_UPLOAD_URL("/account/idp/v1/modify/userinfo/picture"),
        PROFILE_PIC_REMOVE_URL("/account/idp/v1/modify/userinfo/picture/remove"),
        UNREGISTER_URL("/account/idp/v1/leave"),
        LIMIT_DATE_URL("/account/idp/v1/leave/limitdate"),
        REGIST_SOCIAL_ID_URL("/account/idp/v1/friend/social"),
        INVITATION_URL("/account/idp/v1/reward/url/invitation"),
        REWARD_CODE_URL("/account/idp/v1/reward/code"),
        REWARD_CHECK_URL("/account/idp/v1/reward/check"),
        GET_SMS_AUTH_CODE_URL("/account/idp/v1/message/sendcode"),
        VERIFY_SMS_AUTH_CODE_URL("/account/idp/v1/message/verifycode"),
        PURCHASE_LOG_URL("/account/iap/v1/purchase/logs"),
        GET_NOTICE_URL("/account/idp/v1/board/notice"),
        GET_LAST_ARTICLE_TIME("/account/idp/v1/board/article/lasttime"),
        GET_BANNER_URL("/account/idp/v1/event/banner/list"),
        GET_BANNER_2_URL("/account/idp/v1/event/banner/list2"),
        GET_BANNER_3_URL("/account/idp/v1/event/banner/list3"),
        GET_BANNER_EX_URL("/account/idp/v1/event/banner/listEx"),
        FIND_RECOMMEND_CODE_RULE_URL("/get_sms_code_rule"),
        GET_LAST_CLAN_ARTICLE_TIME("/account/idp/v1/clan/board/article/lasttime"),
        GET_TIMELINE_CATEGORY("/account/idp/v1/clan/timeline/category"),
        GET_TIMELINE_LIST("/account/idp/v1/clan/timeline/article/list"),
        REGIST_TIMELINE("/account/idp/v1/clan/timeline/article/regist"),
        GET_LAST_TIMELINE_TIME("/account/idp/v1/clan/timeline/article/lasttime"),
        GET_TIMELINE_DOMAIN("/images/chat_domain.html"),
        GET_MAX_ROOM_MEMBERS("/get_channel_max_user"),
        INSPECT_SYSTEM_URL("/account/idp/v1/popup/system"),
        FAILURE_MONITORING_URL("/monitor/v1/checkPolicy"),
        QIHOO_LOGIN_URL("/account/idp/v1/m/auth/360/login"),
        EXTERNAL_RECIPT_URL("/account/iap/v1/receipt"),
        REGIST_RECIPT_URL("/account/iap/v1/receipt/regist"),
        GET_RECIPTS_URL("/account/iap/v1/receipt/list"),
        TRANSACTION_URL("/account/iap/v1/transaction"),
        FINISH_TRANSACTION_URL("/account/iap/v1/transaction/finish"),
        QIHOO_PAY_CALLBACK("/account/iap/v1/receipt/callback/360"),
        ND_PAY_CALLBACK("/account/iap/v1/receipt/callback/91"),
        FRIENDS_EX_PHONE_INFO("/account/idp/v1/friendEx/phone/info"),
        FRIENDS_EX_PHONE_CHECK("/account/idp/v1/friendEx/phone/check"),
        FRIENDS_EX_PHONE_REGIST("/account/idp/v1/friendEx/phone/regist"),
        FRIENDS_EX_PHONE_COUNT("/account/idp/v1/friendEx/phone/count"),
        FRIENDS_EX_PHONE("/account/idp/v1/friendEx/phone"),
        FRIENDS_EX_PHONE_SEARCH("/account/idp/v1/friendEx/phone/search"),
        DEVICE_INFO_AGREE_PAGE("/account/idp/v1/m/auth/agree"),
        REGISTER_PUSH_ID("/account/idp/v1/push/regist"),
        REGISTER_PUSH_ID_EX("/account/idp/v1/push/registerPushIDEx"),
        REGISTER_PUSH_ID_EX2("/account/idp/v1/push/registerPushIDEx2"),
        GET_PUSH_ID_LIST("/account/idp/v1/push/getPushIDList"),
        GET_COUNTRY_LIST_URL("/account/idp/v1/api/country"),
        SEND_MESSAGE("/account/idp/v1/push/sendMessage"),
        VSTORE_PURCHASE("/vstore/v1/purchase"),
        VSTORE_PRODUCTS("/vstore/v1/products"),
        VSTORE_CHARGE("/vstore/v1/charge"),
        ANALYTICS_LOG_URL("/statistics/v1/logs"),
        ANALYTICS_LOG_EX_URL("/statistics/v1/logsEx"),
        ANALYTICS_LOG_EX_MULTI_URL("/statistics/v1/logsEx_multi"),
        STATISTICS_LOG_V3_URL("/statistics/v1/3/logs/client"),
        CRASH_LOG_URL("/statistics/v1/3/logs/crash"),
        ALIPAY_PURCHASE_URL("/account/iap/v1/alipay/api"),
        ALIPAY_RECEIPT_URL("/account/iap/v1/receipt"),
        GREY_MARKET_PRODUCT("/account/iap/v1/grey/product"),
        EXECUTE_FROM_WEB_URL("/account/idp/v1/reward/url/execute"),
        ACTIVATION_CHECK2_URL("/account/idp/v1/popup/activation/check2"),
        CHECK_EXECUTE_FROM_WEB_URL("/account/idp/v1/reward/url/execute/check"),
        LOGIN_POPUP_URL("/account/idp/v1/popup/system/login"),
        CHECK_VERSION_URL("/account/idp/v1/popup/system/version"),
        LOGIN_POPUP_URL_EX("/account/idp/v1/popup/system2/login"),
        CHECK_VERSION_URL_EX("/account/idp/v1/popup/system2/version"),
        IDS_PURCHASE_INVENTORY_URL("/account/iap/v1/receipt"),
        IDS_FINISH_TRANSACTION_URL("/account/iap/v1/receipt/finish_transaction"),
        IDS_PURCHASE_CHECK_URL("/account/iap/v1/receipt/check"),;

        private final String apiUrl;

        ApiURL(String url) {
            this.apiUrl = url;
        }

        public String getApiURL() {
            return apiUrl;
        }
    }

    public String getApiUrl(ApiURL apiUrl) {
        // Plain concatenation: the base followed by LOGOUT_URL gives the base plus
        // /account/idp/v1/auth/logout. With no server set, Java string concatenation puts the text
        // null in front.
        return mHubServerUrl + apiUrl.getApiURL();
    }

    public String getUrl(String preUrl, String postUrl) {
        // Inserts the context version between the two parts: preUrl "/x/" and postUrl "/y" give
        // the base followed by /x/v1/y.
        return mHubServerUrl + preUrl + CONTEXT_VER[HUB_VER_IDX] + postUrl;
    }

    public String getUrl(ApiURL apiURL, String url) {
        // Appends url directly after the enum's path, with no separator added.
        return getApiUrl(apiURL) + url;
    }

    public String getUrl(String url) {
        return mHubServerUrl + url;
    }

    public String getContextVersion() {
        return CONTEXT_VER[HUB_VER_IDX];
    }

}
