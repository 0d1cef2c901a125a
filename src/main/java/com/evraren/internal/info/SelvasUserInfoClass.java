/*
 * Keeps the current user's profile, session tokens, campaign data, language and country in one
 * process-wide instance, and mirrors many of these values to persistent storage through
 * SharedUtil. Most flag and campaign getters load lazily: a null field means "not read yet", so
 * the first call reads storage and later calls reuse the cached field, while setters update both
 * the field and storage. Language resolves from an explicit external language, then the stored
 * one, then the device locale, and is reduced to a short internal code. Country resolves from
 * storage, then the SIM's mobile country code, then the device country, and finally "none".
 * getAcceptLanguage joins the two results, and clear() resets local state together with the
 * statistics channel, FCM instance and notification info.
 */
package com.evraren.internal.info;

import android.content.Context;
import android.text.TextUtils;

import com.evraren.internal.context.InternalContext;
import com.evraren.internal.fcm.EvraRenFCMManager;
import com.evraren.internal.push.SelvasNotiInfoClass;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2Custom;
import com.evraren.internal.util.DeviceUtils;
import com.evraren.internal.util.OperatorData;
import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.SharedUtil;

import java.util.Locale;

/**
 * Every caller shares one instance through getInstance, so a value cached by one component is what
 * all other components read.
 */
public class SelvasUserInfoClass {
    /**
     * Three-valued invitee state; clear() leaves NOT_SET_INVITEES_USER, which differs from a null
     * field, because only null makes getInviteesStatus read storage.
     */
    public enum INVITEES_STATUS {
        INVITEES_USER,
        NOT_INVITEES_USER,
        NOT_SET_INVITEES_USER
    }

    //region Singleton
    private static SelvasUserInfoClass sInstance;
    /**
     * Used only as the log tag in setExternalLanguage.
     */
    private String TAG = "SelvaUserInfo";

    /**
     * The SharedUtil reference is captured once here and used by most storage fallbacks, while the
     * language and country paths call SharedUtil.getInstance() directly.
     */
    private SelvasUserInfoClass() {
        mSharedUtil = SharedUtil.getInstance();
    }

    /**
     * Creates the instance on the first call and returns the same object afterwards; clear()
     * resets its fields but never replaces the instance.
     */
    public static SelvasUserInfoClass getInstance() {
        if (sInstance == null) {
            sInstance = new SelvasUserInfoClass();
        }
        return sInstance;
    }

    //endregion Singleton

    private String mUserId = null;
    /**
     * Gender, nick, external id/type, tokens and the IDS ids live only in memory; nothing here
     * writes them to SharedUtil.
     */
    private String mUserGender = null;
    private String mUserNick = null;
    private String mAccesstoken = null;
    private String mRefreshToken = null;
    private String mExternalId = null;
    private String mExternalType = null;
    private String mIDSGameId = null;
    private String mIDSSessionId = null;
    /**
     * Stays true until getUtmSource has read storage once; clear() sets it back to true so the
     * next read reloads from storage.
     */
    private boolean mIsNotGetUtmSource = true;
    private String mUtmSource = null;
    private String mUtmCampaign = null;
    private String mExternalLanguage = null;
    private String mInternalLanguage = null;
    private String mCountry = null;
    private String mAcceptLanguage = null;

    /**
     * -1 marks an unset age and is restored by clear().
     */
    private int mUserAge = -1;
    /**
     * Wrapper types let null mean "not loaded yet"; each getter fills the field from SharedUtil on
     * first use and then returns the unboxed value.
     */
    private Boolean mIsInternalUser = null;
    private Boolean mIsQueryUserForReward = null;
    private Boolean mIsNewAccount = null;
    private Boolean mIsCalledOpenUrl = null;
    private Boolean mIsMatchedGoogleAccount = null;
    private Boolean mIsPlayGameSignedIn = null;

    /**
     * Null means unread; after clear() it holds NOT_SET_INVITEES_USER instead.
     */
    private INVITEES_STATUS mInviteesStatus = null;

    /**
     * Memory-only and starts at -1; clear() does not reset it, and it does not reset mIDSGameId or
     * mIDSSessionId either.
     */
    private int mLevel = -1;

    private SharedUtil mSharedUtil = null;

    /**
     * Nulls each lazily loaded field so the next getter call goes back to storage, then wipes
     * stored user info and resets related singletons.
     */
    public void clear() {
        this.mUserId = null;
        this.mUserGender = null;
        this.mUserNick = null;
        this.mAccesstoken = null;
        this.mRefreshToken = null;
        this.mExternalId = null;
        this.mExternalType = null;
        this.mExternalLanguage = null;
        this.mInternalLanguage = null;
        this.mCountry = null;
        this.mAcceptLanguage = null;
        this.mIsNotGetUtmSource = true;
        this.mUtmSource = null;
        this.mUtmCampaign = null;
        this.mIsQueryUserForReward = null;
        this.mIsNewAccount = null;
        this.mInviteesStatus = null;
        this.mIsCalledOpenUrl = null;
        this.mIsMatchedGoogleAccount = null;
        this.mIsInternalUser = null;
        this.mIsPlayGameSignedIn = null;
        this.mUserAge = -1;

        // Overrides the null set a few lines above, so getInviteesStatus returns
        // NOT_SET_INVITEES_USER directly and does not consult storage until setInviteesStatus
        // runs.
        this.mInviteesStatus = INVITEES_STATUS.NOT_SET_INVITEES_USER;

        // Runs after the fields are reset, so any later lazy read sees storage as clearUserInfo
        // leaves it rather than stale cached values.
        mSharedUtil.clearUserInfo();

        // The same logout-style reset spreads to the statistics channel, the FCM instance and the
        // notification info.
        SelvasStatisticsV2Custom.getInstance().setChannel(null);
        EvraRenFCMManager.getInstance().deleteFCMInstance();
        SelvasNotiInfoClass.getInstance().clear();
    }

    /**
     * Compares without regard to case against the resolved country, so "cn" also matches; the
     * first call may run country detection through getCountry, and an undetected country ("none")
     * gives false.
     */
    public boolean isFromChina() {
        return "CN".equalsIgnoreCase(getCountry());
    }

    /**
     * The FCM token is never cached in this class; each get reads SharedUtil, so it always returns
     * the last value written through setFCMToken or elsewhere.
     */
    public void setFCMToken(String token) {
        mSharedUtil.putFCMToken(token);
    }

    public String getFCMToken() {
        return mSharedUtil.getFCMToken();
    }

    /**
     * Memory-only level, -1 until setLevel is called.
     */
    public int getLevel() {
        return mLevel;
    }

    public void setLevel(int level) {
        mLevel = level;
    }

    /**
     * Reads storage only on the first call; after that the cached value is returned even if
     * storage changes elsewhere.
     */
    public boolean getIsPlayGameSignedIn() {
        if (mIsPlayGameSignedIn == null)
            mIsPlayGameSignedIn = mSharedUtil.getIsPlayGameSignedIn();
        return mIsPlayGameSignedIn;
    }
    /**
     * Updates the cache and storage together, so later calls and a fresh process both see the new
     * value.
     */
    public void setIsPlayGameSignedIn(boolean isPlayGameSignedIn) {
        mIsPlayGameSignedIn = isPlayGameSignedIn;
        mSharedUtil.putIsPlayGameSignedIn(isPlayGameSignedIn);
    }

    /**
     * Null or empty input is ignored, so this setter never erases an id; only clear() resets it.
     * The stored copy is what getUserId falls back to after a restart.
     */
    public void setUserid(String userid) {
        if (userid == null || userid.isEmpty()) {
            return;
        }
        mUserId = userid;
        mSharedUtil.putUserId(mUserId);

    }
    /**
     * Can only raise the flag; nothing in this class sets it back to false, and clear() only nulls
     * the cached copy.
     */
    public void setIsCalledOpenUrl() {
        mIsCalledOpenUrl = true;
        mSharedUtil.putIsCalledOpenUrl(mIsCalledOpenUrl);
    }

    /**
     * Memory-only; not persisted and not reset by clear().
     */
    public String getIDSGameId() {
        return mIDSGameId;
    }
    public void setIDSGameId(String gameId) {
        mIDSGameId = gameId;
    }

    public String getIDSSessionId() {
        return mIDSSessionId;
    }
    /**
     * Any value, null included, is accepted and is not persisted.
     */
    public void setIDSSessionId(String sessionId) {
        mIDSSessionId = sessionId;
    }


    /**
     * On first access the flag comes from SharedUtil, and later calls return the cached value.
     */
    public boolean getIsInternalUser() {
        if (mIsInternalUser == null) {
            mIsInternalUser = mSharedUtil.getIsInternalUser();
        }
        return mIsInternalUser;
    }
    /**
     * Writes through to storage so the flag survives a restart.
     */
    public void setIsInternalUser(boolean isInternalUser) {
        mIsInternalUser = isInternalUser;
        mSharedUtil.putIsInternalUser(isInternalUser);
    }

    /**
     * Same lazy pattern: storage is read only while the cached field is null.
     */
    public boolean getIsMatchedGoogleAccount() {
        if (mIsMatchedGoogleAccount == null) {
            mIsMatchedGoogleAccount = mSharedUtil.getIsMatchedGoogleAccount();
        }
        return mIsMatchedGoogleAccount;
    }
    public void setIsMatchedGoogleAccount(boolean isMatchedGoogleAccount) {
        mIsMatchedGoogleAccount = isMatchedGoogleAccount;
        mSharedUtil.putIsMatchedGoogleAccount(isMatchedGoogleAccount);
    }

    /**
     * Returns the stored flag on first access; after setIsCalledOpenUrl the cached true is
     * returned without any read.
     */
    public boolean getIsCalledOpenUrl() {
        if (mIsCalledOpenUrl == null) {
            mIsCalledOpenUrl = mSharedUtil.getIsCalledOpenUrl();
        }
        return mIsCalledOpenUrl;
    }
    /**
     * A null field triggers a storage read; after clear() the field holds NOT_SET_INVITEES_USER,
     * so that value comes back without a read.
     */
    public INVITEES_STATUS getInviteesStatus() {
        if (mInviteesStatus == null) {
            mInviteesStatus = mSharedUtil.getInviteesStatus();
        }
        return mInviteesStatus;
    }

    /**
     * Accepts any status, null included, and passes it straight to storage.
     */
    public void setInviteesStatus(INVITEES_STATUS status) {
        this.mInviteesStatus = status;
        mSharedUtil.putInviteesStatus(mInviteesStatus);
    }

    /**
     * Lazily loaded from storage like the other flags; clear() nulls it so the next call reloads.
     */
    public boolean getIsQueryUserForReward() {
        if (mIsQueryUserForReward == null) {
            mIsQueryUserForReward = mSharedUtil.getIsQueryForReward();
        }
        return mIsQueryUserForReward;
    }
    public void setIsQueryUserForReward(boolean isQueryforReward) {
        mIsQueryUserForReward = isQueryforReward;
        mSharedUtil.putIsQueryForReward(mIsQueryUserForReward);
    }

    /**
     * First call reads storage; clear() nulls the field so the next call reloads.
     */
    public boolean getIsNewAccount() {
        if (mIsNewAccount == null) {
            mIsNewAccount = mSharedUtil.getIsNewAccount();
        }
        return mIsNewAccount;
    }

    public void setIsNewAccount(boolean isNewAccount) {
        mIsNewAccount = isNewAccount;
        mSharedUtil.putIsNewAccount(mIsNewAccount);
    }

    /**
     * Memory-only and null until a non-empty value is set.
     */
    public String getExternalId() {
        return mExternalId;
    }

    /**
     * Null or empty input is ignored, so an existing value stays until clear().
     */
    public void setExternalId(String externalId) {
        if (externalId == null || externalId.isEmpty()) {
            return;
        }
        mExternalId = externalId;
    }

    public String getExternalType() {
        return mExternalType;
    }

    /**
     * Same guard as setExternalId: null or empty input leaves the current type in place.
     */
    public void setExternalType(String externalType) {
        if (externalType == null || externalType.isEmpty()) {
            return;
        }
        mExternalType = externalType;
    }

    public String getAccessToken() {
        return mAccesstoken;
    }

    /**
     * Unlike the id setters, null is accepted here and simply replaces the token; tokens are not
     * persisted and clear() nulls them.
     */
    public void setAccessToken(String accessToken) {
        mAccesstoken = accessToken;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        mRefreshToken = refreshToken;
    }

    /**
     * Falls back to the stored id while the field is null; once set, the field is returned without
     * touching storage.
     */
    public String getUserId() {
        if (mUserId == null && mSharedUtil != null) {
            mUserId = mSharedUtil.getUserId();
        }
        return mUserId;
    }

    public String getUserGender() {
        return mUserGender;
    }

    /**
     * Null or empty input is ignored and the previous gender kept.
     */
    public void setUserGender(String gender) {
        if (gender == null || gender.isEmpty()) {
            return;
        }
        mUserGender = gender;
    }

    public String getUserNick() {
        return mUserNick;
    }

    /**
     * Null or empty input is ignored and the previous nick kept.
     */
    public void setUserNick(String nick) {
        if (nick == null || nick.isEmpty()) {
            return;
        }
        mUserNick = nick;
    }

    public int getUserAge() {
        return this.mUserAge;
    }

    /**
     * Any int is stored, including negative values; -1 is the unset marker that clear() restores.
     */
    public void setUserAge(int age) {
        this.mUserAge = age;
    }

    /**
     * Storage is read at most once per clear() cycle: the first call with an empty field loads it
     * and drops the flag, so if storage was also empty, later calls return that empty value
     * without reading again. If setUtmSource ran first, the non-empty field is returned and
     * storage is never read.
     */
    public String getUtmSource() {
        if (mIsNotGetUtmSource) {
            if (mUtmSource == null || mUtmSource.length() < 1) {
                mUtmSource = mSharedUtil.getUtmSource();
                mIsNotGetUtmSource = false;
            }
        }
        return mUtmSource;
    }

    /**
     * Stores the value as given, null included, in both the field and storage.
     */
    public void setUtmSource(String utmSource) {
        mUtmSource = utmSource;
        mSharedUtil.putUtmSource(mUtmSource);
    }

    /**
     * No caching; reads and writes go straight to SharedUtil.
     */
    public String getFbSource() {
        return mSharedUtil.getFbSource();
    }

    public void setFbSource(String fbSource) {
        mSharedUtil.putFbSource(fbSource);
    }

    /**
     * No read-once flag here, so storage is read again on every call while the cached campaign is
     * null or empty.
     */
    public String getUtmCampaign() {
        if (mUtmCampaign == null || mUtmCampaign.length() < 1) {
            mUtmCampaign = mSharedUtil.getUtmCampaign();
        }
        return mUtmCampaign;
    }

    public void setUtmCampaign(String utmCampaign) {
        mUtmCampaign = utmCampaign;
        mSharedUtil.putUtmCampaign(mUtmCampaign);
    }

    /**
     * Uses the cached value, then the stored one; if both are empty it returns the internal
     * language code instead, for example "en" for a device locale of en_US, while the external
     * field stays empty.
     */
    public String getExternalLanguage() {
        if (mExternalLanguage == null || mExternalLanguage.isEmpty()) {
            mExternalLanguage = SharedUtil.getInstance().getExternalLanguage();
            if (mExternalLanguage == null || mExternalLanguage.isEmpty()) {
                return getInternalLanguage();
            } else {
                return mExternalLanguage;
            }
        }
        return mExternalLanguage;
    }

    /**
     * Reads storage directly rather than calling getExternalLanguage, since that method itself
     * falls back to this one. Every branch goes through setInternalLanguage, so the cached result
     * is always in its normalized form.
     */
    public String getInternalLanguage() {
        if (mInternalLanguage == null || mInternalLanguage.isEmpty()) {
            if (mExternalLanguage != null && !mExternalLanguage.isEmpty()) {
                setInternalLanguage(mExternalLanguage);
            } else {
                mExternalLanguage = SharedUtil.getInstance().getExternalLanguage();
                if (mExternalLanguage != null && !mExternalLanguage.isEmpty()) {
                    setInternalLanguage(mExternalLanguage);
                } else {
                    // Locale.toString() gives forms such as "en_US" or "zh_TW_#Hant", which
                    // normalize to "en" and "zh-HK".
                    setInternalLanguage(Locale.getDefault().toString());
                }
            }
        }
        return mInternalLanguage;
    }

    /**
     * The debug log runs before the guard, so rejected null or empty input is still logged.
     */
    public void setExternalLanguage(String language) {
        SelvasLog.d(TAG, "[setExternalLanguage] language : " + language);
        if (language == null || language.isEmpty()) {
            return;
        }
        mExternalLanguage = language;
        SharedUtil.getInstance().putExternalLanguage(mExternalLanguage);
        // Drops the cached Accept-Language so the next getAcceptLanguage builds it again from the
        // new language.
        mAcceptLanguage = null;
        setInternalLanguage(language);
    }

    /**
     * Reduces a language tag to the internal form: any tag containing "zh" becomes "zh-HK" if it
     * also contains "tw", "hk" or "hant", otherwise "zh-CN"; "in_ID" becomes "id"; other tags keep
     * their first two characters, so "pt-BR" gives "pt". Null or empty input leaves the field
     * unchanged and returns null.
     */
    private String setInternalLanguage(String language) {
        if (language == null || language.isEmpty()) {
            return null;
        }
        // Lowercasing makes the substring tests case-blind; results other than the two Chinese
        // codes therefore come out lowercase, e.g. "EN" gives "en".
        String lowerLanguage = language.toLowerCase();
        if (lowerLanguage.contains("zh")) {
            if (lowerLanguage.contains("tw") || lowerLanguage.contains("hk") || lowerLanguage.contains("hant")) {
                mInternalLanguage = "zh-HK";
            } else {
                mInternalLanguage = "zh-CN";
            }
        } else if (lowerLanguage.equalsIgnoreCase("in_id")) {//id
            mInternalLanguage = "id";
        } else if (lowerLanguage.length() > 2) {
            mInternalLanguage = lowerLanguage.substring(0, 2);
        } else {
            mInternalLanguage = lowerLanguage;
        }
        return mInternalLanguage;
    }

    /**
     * Only a null field triggers the lookup; a missing or empty stored value starts detection
     * through setCountry(null), so after this call the field is never null or empty.
     */
    public String getCountry() {
        if (mCountry == null) {
            SharedUtil sharedUtil = SharedUtil.getInstance();
            mCountry = sharedUtil.getCountry();
            if ((mCountry == null) || (mCountry.length() < 1)) {
                setCountry(null);
            }
        }
        return mCountry;
    }

    /**
     * A non-empty argument is cached and stored exactly as given, with no case change or
     * validation; null or empty input starts device-based detection instead.
     */
    public void setCountry(String country) {
        Context context = InternalContext.getInstance().getApplicationContext();
        SharedUtil sharedUtil = SharedUtil.getInstance();

        if (country != null && country.length() >= 1) {
            mCountry = country;
            sharedUtil.putCountry(mCountry);
        } else {
            // Uses the SIM operator's mobile country code first; if there is no operator data, the
            // field keeps its earlier value and the checks below decide.
            OperatorData operatorData = DeviceUtils.getMccCode(context);
            if (operatorData != null) {
                String mcc = operatorData.getMcc();
                mCountry = convertMCCtoCountryCode(mcc);
            }

            // An unmatched code returns null, so the device's own country is used next.
            if ((mCountry == null) || (mCountry.length() < 1)) {
                mCountry = DeviceUtils.getDeviceCoutnry(context);
            }

            // Anything under two characters once trimmed becomes "none", so a one-letter value is
            // not kept.
            if ((mCountry == null) || (mCountry.trim().length() < 2)) {
                mCountry = "none";
            }

            // Checks the in-memory user id field rather than getUserId(), so a detected country is
            // saved only once an id has been set or loaded; otherwise it stays in memory and
            // detection runs again in a later process.
            if(!TextUtils.isEmpty(mUserId)) {
                sharedUtil.putCountry(mCountry);
            }
        }
    }

    /**
     * Built once and cached; only setExternalLanguage and clear() reset it, and setCountry does
     * not. For example language "ko" with country "KR" gives "ko-KR", and an undetected country
     * gives a value such as "en-none".
     */
    public String getAcceptLanguage() {
        // internal language and country, e.g. zh-CN
        if (mAcceptLanguage == null) {
            mAcceptLanguage = getInternalLanguage() + "-" + getCountry();
        }
        return mAcceptLanguage;
    }

    /**
     * Maps a three-digit mobile country code to a two-letter country code by exact string match;
     * empty input or an unlisted code returns null, which makes setCountry fall back to the device
     * country.
     */
    private String convertMCCtoCountryCode(String MCC) {
        String countryCode = null;

        if (TextUtils.isEmpty(MCC)) {
            return countryCode;
        }

        // For example "450" gives "KR"; since matching is exact text, a value with extra spaces or
        // leading characters matches no branch.
        if ("450".equals(MCC)) {
            countryCode = "KR";
        } else if ("440".equals(MCC)) {
            countryCode = "JP";
        } else  if ("460".equals(MCC)) {
            countryCode = "CN";
        } else if ("310".equals(MCC) || "311".equals(MCC) || "312".equals(MCC) || "313".equals(MCC) || "316".equals(MCC)) {
            countryCode = "US";
        } else if ("452".equals(MCC)) {
            countryCode = "VN";
        } else if ("454".equals(MCC)) {
            countryCode = "HK";
        } else if ("466".equals(MCC)) {
            countryCode = "TW";
        } else if ("404".equals(MCC) || "405".equals(MCC)) {
            countryCode = "IN";
        } else if ("530".equals(MCC)) {
            countryCode = "NZ";
        } else if ("302".equals(MCC)) {
            countryCode = "CA";
        } else if ("425".equals(MCC)) {
            countryCode = "IL";
        } else if ("401".equals(MCC)) {
            countryCode = "KZ";
        } else if ("212".equals(MCC)) {
            countryCode = "MC";
        } else if ("293".equals(MCC)) {
            countryCode = "SI";
        } else if ("338".equals(MCC)) {
            countryCode = "JM";
        } else if ("250".equals(MCC)) {
            countryCode = "RU";
        } else if ("234".equals(MCC) || "235".equals(MCC)) {
            countryCode = "GB";
        } else if ("262".equals(MCC)) {
            countryCode = "DE";
        } else if ("204".equals(MCC)) {
            countryCode = "NL";
        } else if ("208".equals(MCC) || "340".equals(MCC)) {
            countryCode = "FR";
        } else if ("213".equals(MCC)) {
            countryCode = "AD";
        } else if ("214".equals(MCC)) {
            countryCode = "ES";
        } else if ("216".equals(MCC)) {
            countryCode = "HU";
        } else if ("218".equals(MCC)) {
            countryCode = "BA";
        } else if ("219".equals(MCC)) {
            countryCode = "HR";
        } else if ("220".equals(MCC)) {
            countryCode = "RS";
        } else if ("222".equals(MCC)) {
            countryCode = "IT";
        } else if ("225".equals(MCC)) {
            countryCode = "VA";
        } else if ("226".equals(MCC)) {
            countryCode = "RO";
        } else if ("228".equals(MCC)) {
            countryCode = "CH";
        } else if ("230".equals(MCC)) {
            countryCode = "CZ";
        } else if ("231".equals(MCC)) {
            countryCode = "SK";
        } else if ("232".equals(MCC)) {
            countryCode = "AT";
        } else if ("238".equals(MCC)) {
            countryCode = "DK";
        } else if ("240".equals(MCC)) {
            countryCode = "SE";
        } else if ("242".equals(MCC)) {
            countryCode = "NO";
        } else if ("244".equals(MCC)) {
            countryCode = "FI";
        } else if ("246".equals(MCC)) {
            countryCode = "LT";
        } else if ("247".equals(MCC)) {
            countryCode = "LV";
        } else if ("248".equals(MCC)) {
            countryCode = "EE";
        } else if ("255".equals(MCC)) {
            countryCode = "UA";
        } else if ("257".equals(MCC)) {
            countryCode = "BY";
        } else if ("259".equals(MCC)) {
            countryCode = "MD";
        } else if ("260".equals(MCC)) {
            countryCode = "PL";
        } else if ("266".equals(MCC)) {
            countryCode = "GI";
        } else if ("268".equals(MCC)) {
            countryCode = "PT";
        } else if ("270".equals(MCC)) {
            countryCode = "LU";
        } else if ("272".equals(MCC)) {
            countryCode = "IE";
        } else if ("274".equals(MCC)) {
            countryCode = "IS";
        } else if ("276".equals(MCC)) {
            countryCode = "AL";
        } else if ("278".equals(MCC)) {
            countryCode = "MT";
        } else if ("280".equals(MCC)) {
            countryCode = "CY";
        } else if ("282".equals(MCC)) {
            countryCode = "GE";
        } else if ("283".equals(MCC)) {
            countryCode = "AM";
        } else if ("284".equals(MCC)) {
            countryCode = "BG";
        } else if ("286".equals(MCC)) {
            countryCode = "TR";
        } else if ("288".equals(MCC)) {
            countryCode = "FO";
        } else if ("289".equals(MCC)) {
            countryCode = "GE";
        } else if ("290".equals(MCC)) {
            countryCode = "GL";
        } else if ("292".equals(MCC)) {
            countryCode = "SM";
        } else if ("294".equals(MCC)) {
            countryCode = "MK";
        } else if ("295".equals(MCC)) {
            countryCode = "LI";
        } else if ("297".equals(MCC)) {
            countryCode = "ME";
        } else if ("308".equals(MCC)) {
            countryCode = "PM";
        } else if ("330".equals(MCC)) {
            countryCode = "PR";
        } else if ("334".equals(MCC)) {
            countryCode = "MX";
        } else if ("342".equals(MCC)) {
            countryCode = "BB";
        } else if ("344".equals(MCC)) {
            countryCode = "AG";
        } else if ("346".equals(MCC)) {
            countryCode = "KY";
        } else if ("348".equals(MCC)) {
            countryCode = "VG";
        } else if ("350".equals(MCC)) {
            countryCode = "BM";
        } else if ("352".equals(MCC)) {
            countryCode = "GD";
        } else if ("354".equals(MCC)) {
            countryCode = "MS";
        } else if ("356".equals(MCC)) {
            countryCode = "KN";
        } else if ("358".equals(MCC)) {
            countryCode = "LC";
        } else if ("360".equals(MCC)) {
            countryCode = "VC";
        } else if ("362".equals(MCC)) {
            countryCode = "AN";
        } else if ("363".equals(MCC)) {
            countryCode = "AW";
        } else if ("364".equals(MCC)) {
            countryCode = "BS";
        } else if ("365".equals(MCC)) {
            countryCode = "AI";
        } else if ("366".equals(MCC)) {
            countryCode = "DM";
        } else if ("368".equals(MCC)) {
            countryCode = "CU";
        } else if ("370".equals(MCC)) {
            countryCode = "DO";
        } else if ("372".equals(MCC)) {
            countryCode = "HT";
        } else if ("374".equals(MCC)) {
            countryCode = "TT";
        } else if ("376".equals(MCC)) {
            countryCode = "TC";
        } else if ("400".equals(MCC)) {
            countryCode = "AZ";
        } else if ("402".equals(MCC)) {
            countryCode = "BT";
        } else if ("410".equals(MCC)) {
            countryCode = "PK";
        } else if ("412".equals(MCC)) {
            countryCode = "AF";
        } else if ("413".equals(MCC)) {
            countryCode = "LK";
        } else if ("414".equals(MCC)) {
            countryCode = "MM";
        } else if ("415".equals(MCC)) {
            countryCode = "LB";
        } else if ("416".equals(MCC)) {
            countryCode = "JO";
        } else if ("417".equals(MCC)) {
            countryCode = "SY";
        } else if ("418".equals(MCC)) {
            countryCode = "IQ";
        } else if ("419".equals(MCC)) {
            countryCode = "KW";
        } else if ("420".equals(MCC)) {
            countryCode = "SA";
        } else if ("421".equals(MCC)) {
            countryCode = "YE";
        } else if ("422".equals(MCC)) {
            countryCode = "OM";
        } else if ("424".equals(MCC)) {
            countryCode = "AE";
        } else if ("426".equals(MCC)) {
            countryCode = "BH";
        } else if ("427".equals(MCC)) {
            countryCode = "QA";
        } else if ("428".equals(MCC)) {
            countryCode = "MN";
        } else if ("429".equals(MCC)) {
            countryCode = "NP";
        } else if ("432".equals(MCC)) {
            countryCode = "IR";
        } else if ("434".equals(MCC)) {
            countryCode = "UZ";
        } else if ("436".equals(MCC)) {
            countryCode = "TJ";
        } else if ("437".equals(MCC)) {
            countryCode = "KG";
        } else if ("438".equals(MCC)) {
            countryCode = "TM";
        } else if ("455".equals(MCC)) {
            countryCode = "MO";
        } else if ("456".equals(MCC)) {
            countryCode = "KH";
        } else if ("457".equals(MCC)) {
            countryCode = "LA";
        } else if ("467".equals(MCC)) {
            countryCode = "KP";
        } else if ("470".equals(MCC)) {
            countryCode = "BD";
        } else if ("472".equals(MCC)) {
            countryCode = "MV";
        } else if ("502".equals(MCC)) {
            countryCode = "MY";
        } else if ("505".equals(MCC)) {
            countryCode = "AU";
        } else if ("510".equals(MCC)) {
            countryCode = "ID";
        } else if ("514".equals(MCC)) {
            countryCode = "TL";
        } else if ("515".equals(MCC)) {
            countryCode = "PH";
        } else if ("520".equals(MCC)) {
            countryCode = "TH";
        } else if ("525".equals(MCC)) {
            countryCode = "SG";
        } else if ("528".equals(MCC)) {
            countryCode = "BN";
        } else if ("536".equals(MCC)) {
            countryCode = "NR";
        } else if ("537".equals(MCC)) {
            countryCode = "PG";
        } else if ("539".equals(MCC)) {
            countryCode = "TO";
        } else if ("540".equals(MCC)) {
            countryCode = "SB";
        } else if ("541".equals(MCC)) {
            countryCode = "VU";
        } else if ("542".equals(MCC)) {
            countryCode = "FJ";
        } else if ("544".equals(MCC)) {
            countryCode = "AS";
        } else if ("545".equals(MCC)) {
            countryCode = "KI";
        } else if ("546".equals(MCC)) {
            countryCode = "NC";
        } else if ("547".equals(MCC)) {
            countryCode = "PF";
        } else if ("548".equals(MCC)) {
            countryCode = "CK";
        } else if ("549".equals(MCC)) {
            countryCode = "WS";
        } else if ("550".equals(MCC)) {
            countryCode = "FM";
        } else if ("551".equals(MCC)) {
            countryCode = "MH";
        } else if ("552".equals(MCC)) {
            countryCode = "PW";
        } else if ("553".equals(MCC)) {
            countryCode = "TV";
        } else if ("555".equals(MCC)) {
            countryCode = "NU";
        } else if ("602".equals(MCC)) {
            countryCode = "EG";
        } else if ("603".equals(MCC)) {
            countryCode = "DZ";
        } else if ("604".equals(MCC)) {
            countryCode = "MA";
        } else if ("605".equals(MCC)) {
            countryCode = "TN";
        } else if ("606".equals(MCC)) {
            countryCode = "LY";
        } else if ("607".equals(MCC)) {
            countryCode = "GM";
        } else if ("608".equals(MCC)) {
            countryCode = "SN";
        } else if ("609".equals(MCC)) {
            countryCode = "MR";
        } else if ("610".equals(MCC)) {
            countryCode = "ML";
        } else if ("611".equals(MCC)) {
            countryCode = "GN";
        } else if ("612".equals(MCC)) {
            countryCode = "CI";
        } else if ("613".equals(MCC)) {
            countryCode = "BF";
        } else if ("614".equals(MCC)) {
            countryCode = "NE";
        } else if ("615".equals(MCC)) {
            countryCode = "TG";
        } else if ("616".equals(MCC)) {
            countryCode = "BJ";
        } else if ("617".equals(MCC)) {
            countryCode = "MU";
        } else if ("618".equals(MCC)) {
            countryCode = "LR";
        } else if ("619".equals(MCC)) {
            countryCode = "SL";
        } else if ("620".equals(MCC)) {
            countryCode = "GH";
        } else if ("621".equals(MCC)) {
            countryCode = "NG";
        } else if ("622".equals(MCC)) {
            countryCode = "TD";
        } else if ("623".equals(MCC)) {
            countryCode = "CF";
        } else if ("624".equals(MCC)) {
            countryCode = "CM";
        } else if ("625".equals(MCC)) {
            countryCode = "CV";
        } else if ("626".equals(MCC)) {
            countryCode = "ST";
        } else if ("627".equals(MCC)) {
            countryCode = "GQ";
        } else if ("628".equals(MCC)) {
            countryCode = "GA";
        } else if ("629".equals(MCC)) {
            countryCode = "CG";
        } else if ("630".equals(MCC)) {
            countryCode = "CD";
        } else if ("631".equals(MCC)) {
            countryCode = "AO";
        } else if ("632".equals(MCC)) {
            countryCode = "GW";
        } else if ("633".equals(MCC)) {
            countryCode = "SC";
        } else if ("634".equals(MCC)) {
            countryCode = "SD";
        } else if ("635".equals(MCC)) {
            countryCode = "RW";
        } else if ("636".equals(MCC)) {
            countryCode = "ET";
        } else if ("637".equals(MCC)) {
            countryCode = "SO";
        } else if ("638".equals(MCC)) {
            countryCode = "DJ";
        } else if ("639".equals(MCC)) {
            countryCode = "KE";
        } else if ("640".equals(MCC)) {
            countryCode = "TZ";
        } else if ("641".equals(MCC)) {
            countryCode = "UG";
        } else if ("642".equals(MCC)) {
            countryCode = "BI";
        } else if ("643".equals(MCC)) {
            countryCode = "MZ";
        } else if ("645".equals(MCC)) {
            countryCode = "ZM";
        } else if ("646".equals(MCC)) {
            countryCode = "MG";
        } else if ("647".equals(MCC)) {
            countryCode = "RE";
        } else if ("648".equals(MCC)) {
            countryCode = "ZW";
        } else if ("649".equals(MCC)) {
            countryCode = "NA";
        } else if ("650".equals(MCC)) {
            countryCode = "MW";
        } else if ("651".equals(MCC)) {
            countryCode = "LS";
        } else if ("652".equals(MCC)) {
            countryCode = "BW";
        } else if ("653".equals(MCC)) {
            countryCode = "SZ";
        } else if ("654".equals(MCC)) {
            countryCode = "KM";
        } else if ("655".equals(MCC)) {
            countryCode = "ZA";
        } else if ("657".equals(MCC)) {
            countryCode = "ER";
        } else if ("659".equals(MCC)) {
            countryCode = "SS";
        } else if ("702".equals(MCC)) {
            countryCode = "BZ";
        } else if ("704".equals(MCC)) {
            countryCode = "GT";
        } else if ("706".equals(MCC)) {
            countryCode = "SV";
        } else if ("708".equals(MCC)) {
            countryCode = "HN";
        } else if ("710".equals(MCC)) {
            countryCode = "NI";
        } else if ("712".equals(MCC)) {
            countryCode = "CR";
        } else if ("714".equals(MCC)) {
            countryCode = "PA";
        } else if ("716".equals(MCC)) {
            countryCode = "PE";
        } else if ("722".equals(MCC)) {
            countryCode = "AR";
        } else if ("724".equals(MCC)) {
            countryCode = "BR";
        } else if ("730".equals(MCC)) {
            countryCode = "CL";
        } else if ("732".equals(MCC)) {
            countryCode = "CO";
        } else if ("734".equals(MCC)) {
            countryCode = "VE";
        } else if ("736".equals(MCC)) {
            countryCode = "BO";
        } else if ("738".equals(MCC)) {
            countryCode = "GY";
        } else if ("740".equals(MCC)) {
            countryCode = "EC";
        } else if ("744".equals(MCC)) {
            countryCode = "PY";
        } else if ("746".equals(MCC)) {
            countryCode = "SR";
        } else if ("748".equals(MCC)) {
            countryCode = "UY";
        }

        // Stays null when no branch matched.
        return countryCode;
    }
}
