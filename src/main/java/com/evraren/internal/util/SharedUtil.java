/*
 * Keeps the SDK's persistent state in one private SharedPreferences file, with a typed put and get
 * pair for each key. A lazily created singleton holds one preferences handle and one shared
 * editor. Both are built on first use from the application context that InternalContext returns,
 * so that context must exist before any call. Every write goes through the shared editor and ends
 * with apply(), so it is visible to later reads at once and reaches disk asynchronously. Reads
 * return a fixed default when a key is absent. The clear and remove methods drop whole groups of
 * keys for logout, reset or cache invalidation.
 */
package com.evraren.internal.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.evraren.internal.context.InternalContext;
import com.evraren.internal.info.SelvasUserInfoClass;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SharedUtil {


	private static final String KEY_GUEST_NICK = "Guest_Nick";
	private static final String KEY_USER_ID = "User_Id";
	private static final String KEY_IS_REGISTER_PHONENUM = "Is_Register_PhoneNum";
	private static final String KEY_PROPOSER = "Proposer";
	private static final String KEY_UTMSOURCE = "utmSource";
	private static final String KEY_FBSOURCE = "fbSource";
	private static final String KEY_UTMCAMPAIGN = "utmCampaign";
	private static final String KEY_IS_QUERY_FOR_REWARD = "Is_query_for_reward";
	private static final String KEY_IS_INVITEES_USER = "Is_invitees_user";
	private static final String KEY_IS_NEW_ACCOUNT = "Is_new_account_2";
	private static final String KEY_IS_CALLED_OPEN_URL = "Is_called_open_url";
	private static final String KEY_IS_MATCHED_GOOLGE_ACCOUNT="Is_matched_google_account";

    private static final String KEY_APP_VERSION = "App_Version";
	
	private static final String KEY_REFERRERDATA = "referrerData";
	private static final String KEY_TEMP_LOG = "tempLog";
	private static final String KEY_SHOW_CLAN_ARTICLE_TIME = "showClanArticleTime";

	private static final String KEY_APP_FRIENDLIST = "AppFriend_3.3.2.0001";
	private static final String KEY_GAME_FRIENDLIST = "GameFriend_3.3.2.0001";
	private static final String KEY_ADRESSBOOK_FRIENDLIST = "AdressBookFriends_3.3.2.0001";
	/**
	 * Used as a prefix: the social type is appended, so "Facebook" gives the key
	 * "Friend_Facebook".
	 */
	private static final String KEY_SOCIAL_FRIENDLIST = "Friend_";
	private static final String KEY_APP_FRIENDLIST_UPDATED_AT = "AppFriendListUpdatedAt_3.3.2.0001";
	/**
	 * Also a prefix, joined to the social type the same way as the list key above.
	 */
	private static final String KEY_SOCIAL_FRIENDLIST_UPDATED_AT = "SocialFriendListUpdatedAt_";
	private static final String KEY_GAME_FRIENDLIST_UPDATED_AT = "GameFriendListUpdatedAt_3.3.2.0001";
	private static final String KEY_APP_FRIENDS_CACHING_INTERVAL = "AppFriendsCachingInterval_3.3.2.0001";
	private static final String KEY_GAME_FRIENDS_CACHING_INTERVAL = "GameFriendsCachingInterval_3.3.2.0001";
	private static final String KEY_SOCIAL_LIST = "Social_List";
	private static final String KEY_GAME_FRIENDS_EX = "GameFriendsEx";
	private static final String KEY_HUB_FRIENDS_EX = "HubFriendsEx";
	private static final String KEY_GAME_HUB_FRIENDS_EX_CACHING_TIME = "GameHubFriendsExCachingTime";

	private static final String KEY_INVITATION_LIST_EX = "InvationListEx";
	private static final String KEY_INVITATION_LIST_EX_CACHING_TIME = "InvationListExCachingTime";
	private static final String KEY_IS_INTERNAL_USER = "isInternalUser";

	/**
	 * 15 * 60 * 1000 = 900000 ms; getAppFriendsCachingInterval returns it when no interval is
	 * stored.
	 */
	private final static long DEFAULT_APP_FRIENDS_CACHING_INTERVAL = 15 * 60 * 1000; // 15분
	/**
	 * 5 * 60 * 1000 = 300000 ms; getGameFriendsCachingInterval returns it when no interval is
	 * stored.
	 */
	private final static long DEFAULT_GAME_FRIENDS_CACHING_INTERVAL = 5 * 60 * 1000; // 5분

	/**
	 * Created on the first getInstance call; every accessor shares this one object and therefore
	 * one preferences handle and one editor.
	 */
	private static volatile SharedUtil instance = null;
	/**
	 * Filled lazily by getPref; stays null until the first read or write.
	 */
	private volatile SharedPreferences pref;
	/**
	 * Filled lazily by getEditor from pref and then reused by every write method.
	 */
	private volatile SharedPreferences.Editor editor;

	// -- EvraRen Start --
	private static final String KEY_IS_PLAY_GAME_SIGNED_IN = "isPlayGameSignedIn";  // 로그인 성공 여부 상태 저장
	private static final String KEY_FCM_TOKEN = "fcmToken";  // FCM Push 토큰 저장
	private static final String KEY_SHOW_ARTICLE_TIME = "showArticleTime";
	private static final String KEY_LAST_TIME_LINE_TIME = "lastTimeLineTime";
	
	// -- EvraRen End --

	private static final String KEY_CATEGORY = "category";
	private static final String KEY_LANGUAGE = "language";
	private static final String KEY_EXTERNAL_LANGUAGE = "external_language";
	private static final String KEY_COUNTRY = "country";
	private static final String KEY_CLIENT_ID = "client_id";
	private static final String KEY_SECRET_KEY = "secret_key";
	private static final String KEY_STORE_TYPE = "store_type";//마켓 구분
	private static final String KEY_LAST_STOP_TIME = "Last_Stop_time"; // onStop했을때
																		// 시간
	private static final String KEY_SERVER_TIME_OFFSET = "ServerTimeOffSet"; // 서버와
																				// 시간
																				// 차
	private static final String KEY_IS_SHOW_AGREE_PAGE = "Is_Show_Agree_Page";
	private static final String KEY_EXTERNAL_ID = "External_Id";
	private static final String KEY_IS_FIRST_INSTALLED="Is_first_installed";
	private static final String KEY_GUEST_AGE = "Guest_Age";
	private static final String KEY_GUEST_GENDER = "Guest_Gender";
	private static final String KEY_HUB_SERVER_DOMAIN="HubServerDomain";

	// Statistics-log
	private static final String KEY_STATISTICS_V2 = "StatisticsV2";
	private static final String KEY_NOT_FIXED_STATISTICS_V2 = "NotFixedStatisticsV2";
	private static final String KEY_CRASH_LOG = "CrashLog";

	/* singleton 용 instance 가져오기 */
	public static SharedUtil getInstance() {
		// Only the empty object is built here; the preferences file is opened later, on the first
		// get or put.
		if (instance == null) {
			synchronized (SharedUtil.class) {
				if (instance == null) {
					instance = new SharedUtil();
				}
			}
		}

		return instance;

	}

	/**
	 * Private so that callers go through getInstance; it does no I/O.
	 */
	private SharedUtil() {

	}


	/**
	 * SharedPreferences 에 해당 key 가 있는지 여부확인
     * @param key "key"
	 * @return boolean 
	 */
	public boolean has(String key) {
		// Works for any key, including composed ones such as "category" plus an id or a user id
		// plus an event id.
		return getPref().contains(key);
	}
	
	/**
	 * SharedPreferences 의  해당 key 지우기
	 * @param key "key"
	 * @return void
	 */
	public void remove(String key) {
		// apply() updates the in-memory map at once and writes to disk in the background, so a
		// read right after this already misses the key.
		getEditor().remove(key).apply();
	}
	
	/**
	 * SharedPreferences 에 등록된 모든 친구목록 지우기
	 * @param
	 * @return void
	 */
	public void removeFriendsCache() {
		// Removes the friend lists and their per-list timestamps in one edit. The caching
		// intervals, the GameHub caching time and the invitation caching time are not listed, so
		// their getters keep returning the old values.
		removeSocialFriendsCache();
		getEditor().remove(KEY_APP_FRIENDLIST)
				.remove(KEY_GAME_FRIENDLIST)
				.remove(KEY_ADRESSBOOK_FRIENDLIST)
				.remove(KEY_SOCIAL_FRIENDLIST)
				.remove(KEY_SOCIAL_LIST)
				.remove(KEY_APP_FRIENDLIST_UPDATED_AT)
				.remove(KEY_GAME_FRIENDLIST_UPDATED_AT)
				.remove(KEY_SOCIAL_FRIENDLIST_UPDATED_AT)
				.remove(KEY_GAME_FRIENDS_EX)
				.remove(KEY_HUB_FRIENDS_EX)
				.remove(KEY_INVITATION_LIST_EX)
				.apply();
	}

	/**
	 * Queues removal of each per-type social friend list and timestamp named in the social list.
	 */
	private void removeSocialFriendsCache() {
		String socialListString = getSocialList();
		if (socialListString == null) {
			return;
		}
		try {
			JSONArray socialListArray = new JSONArray(socialListString);
			for (int i = 0; i < socialListArray.length(); ++i) {
				String socialType = socialListArray.getString(i);
				getEditor().remove(KEY_SOCIAL_FRIENDLIST + socialType)
						.remove(KEY_SOCIAL_FRIENDLIST_UPDATED_AT + socialType);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * SharedPreferences 에 등록된 user에 대한 정보 모두 지우기 ( 로그인 정보 제외 )
	 * @param
	 * @return void
	 */
	public void clearUserInfo() {	
		// Drops identity, attribution and login flags but keeps phone registration, proposer,
		// article times and friend caches. Afterwards getIsMatchedGoogleAccount reads true and
		// getInviteesStatus reads NOT_SET_INVITEES_USER, because both fall back to their defaults.
		getEditor().remove(KEY_USER_ID)
				.remove(KEY_GUEST_GENDER)
				.remove(KEY_GUEST_NICK)
				.remove(KEY_EXTERNAL_ID)
				.remove(KEY_LANGUAGE)
				.remove(KEY_EXTERNAL_LANGUAGE)
				.remove(KEY_COUNTRY)
				.remove(KEY_UTMSOURCE)
				.remove(KEY_UTMCAMPAIGN)
				.remove(KEY_FBSOURCE)
				.remove(KEY_IS_QUERY_FOR_REWARD)
				.remove(KEY_IS_NEW_ACCOUNT)
				.remove(KEY_REFERRERDATA)
				.remove(KEY_GUEST_AGE)
				.remove(KEY_IS_INVITEES_USER)
				.remove(KEY_IS_CALLED_OPEN_URL)
				.remove(KEY_IS_MATCHED_GOOLGE_ACCOUNT)
				.remove(KEY_IS_INTERNAL_USER)
				.remove(KEY_IS_PLAY_GAME_SIGNED_IN)
				.remove(KEY_FCM_TOKEN)
				.apply();
	}	
	
	/**
	 * SharedPreferences 에 등록된 article에 대한 정보 모두 지우기 .
	 * @param
	 * @return void
	 */
	public void clearArticleInfo() {	
		// After this, the three article getters return their default of 0.
		getEditor().remove(KEY_SHOW_ARTICLE_TIME)
				.remove(KEY_SHOW_CLAN_ARTICLE_TIME)
				.remove(KEY_LAST_TIME_LINE_TIME)
                .apply();
	}
		
	/**
	 * SharedPreferences 에 등록된  해당 user에 대한 정보 모두 지우기 ( 로그인 정보 포함 )
	 * @param
	 * @return void
	 */
	public void clearDeviceCache() {
		
		// Removes everything clearUserInfo does, plus phone registration, proposer, article times,
		// friend caches, intervals and caching times. App version, store type, client id, hub
		// domain, server time offset, agree page, first-installed flag, stop time and the
		// statistics and crash logs remain.
		removeSocialFriendsCache();
		getEditor().remove(KEY_USER_ID)
				.remove(KEY_GUEST_NICK)
				.remove(KEY_GUEST_AGE)
				.remove(KEY_GUEST_GENDER)
				.remove(KEY_IS_REGISTER_PHONENUM)
				.remove(KEY_PROPOSER)
				.remove(KEY_REFERRERDATA)
				.remove(KEY_FBSOURCE)
				.remove(KEY_UTMSOURCE)
				.remove(KEY_UTMCAMPAIGN)
				.remove(KEY_IS_QUERY_FOR_REWARD)
				.remove(KEY_IS_INVITEES_USER)
				.remove(KEY_IS_NEW_ACCOUNT)
				.remove(KEY_IS_CALLED_OPEN_URL)
				.remove(KEY_IS_MATCHED_GOOLGE_ACCOUNT)
				.remove(KEY_LANGUAGE)
				.remove(KEY_EXTERNAL_LANGUAGE)
				.remove(KEY_COUNTRY)
				.remove(KEY_EXTERNAL_ID)
				.remove(KEY_SHOW_ARTICLE_TIME)
				.remove(KEY_SHOW_CLAN_ARTICLE_TIME)
				.remove(KEY_LAST_TIME_LINE_TIME)
				.remove(KEY_CATEGORY)
				.remove(KEY_APP_FRIENDLIST)
				.remove(KEY_GAME_FRIENDLIST)
				.remove(KEY_ADRESSBOOK_FRIENDLIST)
				.remove(KEY_SOCIAL_FRIENDLIST)
				.remove(KEY_SOCIAL_LIST)
				.remove(KEY_APP_FRIENDLIST_UPDATED_AT)
				.remove(KEY_GAME_FRIENDLIST_UPDATED_AT)
				.remove(KEY_SOCIAL_FRIENDLIST_UPDATED_AT)
				.remove(KEY_APP_FRIENDS_CACHING_INTERVAL)
				.remove(KEY_GAME_FRIENDS_CACHING_INTERVAL)
				.remove(KEY_GAME_FRIENDS_EX)
				.remove(KEY_HUB_FRIENDS_EX)
				.remove(KEY_INVITATION_LIST_EX)
				.remove(KEY_GAME_HUB_FRIENDS_EX_CACHING_TIME)
				.remove(KEY_INVITATION_LIST_EX_CACHING_TIME)
				.remove(KEY_IS_INTERNAL_USER)
				.remove(KEY_IS_PLAY_GAME_SIGNED_IN)
				.remove(KEY_FCM_TOKEN)
				.apply();
	}

	/**
	 * SharedPreferences 의 모든 정보 지우기
	 * @param
	 * @return void
	 */
	public void clear() {
		// Empties the whole file, including composed keys (per category, per social type, per user
		// event) that the targeted clear methods do not name.
		getEditor().clear().apply();
	}
	
	/**
	 * FCM 푸시를 받기위한 디바이스의 토큰값 저장
	 * @param fcmToken, 서버에서 설정하기 위한 해당 디바이스의 FCM토큰
	 * @return void
	 */
	public void putFCMToken(String fcmToken) {
		// On Android, putString with a null value removes the key, so a later getFCMToken returns
		// null.
		getEditor().putString(KEY_FCM_TOKEN, fcmToken).apply();
	}	
	
	/**
	 * FCM 푸시를 위해 저장한 디바이스의 토큰값 얻기
	 * @param
	 * @return String
	 */
	public String getFCMToken() {
		// Returns null if no token was ever stored, or after clearUserInfo or clearDeviceCache
		// removed it.
		return getPref().getString(KEY_FCM_TOKEN, null);
	}	

	/**
	 * 서버 타임과의 시간 차 저장
	 * @param serverTimeOffSet , 서버와 시간 차
	 * @return void
	 */
	public void putServerTimeOffset(long serverTimeOffSet) {
		// Stored unchanged; this class applies no unit or sign to the value.
		getEditor().putLong(KEY_SERVER_TIME_OFFSET, serverTimeOffSet).apply();
	}

	/**
	 * 서버 타임과의 시간 차 얻기
	 * @param
	 * @return long
	 */
	public long getServerTimeOffset() {
		// A default of 0 means that, until an offset is stored, callers get no correction.
		return getPref().getLong(KEY_SERVER_TIME_OFFSET, 0);
	}

	/**
	 * Server SDK HubServerDomain 저장
	 * @param domain, hubServer 서버 도메인
	 * @return void
	 */
	public void putHubServerDomain(String domain) {
		getEditor().putString(KEY_HUB_SERVER_DOMAIN, domain).apply();
	}	
	
	/**
	 * HubServerDomain 얻기
	 * @param
	 * @return String
	 */
	public String getHubServerDomain() {
		// Returns null until set. Only clear() removes this key; the other clear methods leave it.
		return getPref().getString(KEY_HUB_SERVER_DOMAIN, null);
	}
		
	/**
	 * 유저 Nick  저장
	 * @param userNick , ( Guest_Nick 에 저장됨 ) user 닉네임
	 * @return void
	 */
	public void putGuestNick(String userNick) {
		getEditor().putString(KEY_GUEST_NICK, userNick).apply();
	}

	/**
	 * 유저 Age  저장
	 * @param guestAge , int
	 * @return void
	 */
	public void putGuestAge(int guestAge) {
		// Stored as an int; getGuestAge returns 0 when it is absent, so 0 cannot be told apart
		// from unset.
		getEditor().putInt(KEY_GUEST_AGE, guestAge).apply();
	}


	/**
	 * 유저 GuestGender  저장
	 * @param GuestGender, String
	 * @return void
	 */
	public void putGuestGender(String GuestGender) {
		getEditor().putString(KEY_GUEST_GENDER, GuestGender).apply();
	}

	/**
	 * 게임 로그인 id Id 저장
	 * @param id ,  game login id
	 * @return void
	 */
	public void putUserId(String id) {
		getEditor().putString(KEY_USER_ID, id).apply();
	}
	
	/**
	 * App Version  저장
	 * @param version ,  app version
	 * @return void
	 */
	public void putAppVersion(String version) {
		getEditor().putString(KEY_APP_VERSION, version).apply();
	}	
		
	/**
	 * 게임 구글 PlayGames 로그인 성공 여부 저장
	 * @param
	 * @return void
	 */
	public void putIsPlayGameSignedIn(boolean isSignedIn) {
		getEditor().putBoolean(KEY_IS_PLAY_GAME_SIGNED_IN, isSignedIn).apply();
	}	
	/**
	 * 게임 구글 PlayGames 로그인 성공 여부 얻기
	 * @param
	 * @return boolean
	 */
	public boolean getIsPlayGameSignedIn() {
		return getPref().getBoolean(KEY_IS_PLAY_GAME_SIGNED_IN, false);
	}	

	/**
	 * store type  저장
	 * @param storeType
	 * @return void
	 */
	public void putStoreType(String storeType) {
		getEditor().putString(KEY_STORE_TYPE, storeType).apply();
	}

	/**
	 * store type 얻어오기
	 * @param
	 * @return String
	 */
	public String getStoreType() {
		// Falls back to the fixed string "googleplaystore" when no store type has been saved.
		return getPref().getString(KEY_STORE_TYPE, "googleplaystore");
	}

	/**
	 * guest _Nick얻기
	 * @return String
	 */
	public String getGuestNick() {
		return getPref().getString(KEY_GUEST_NICK, null);
	}

	/**
	 * guest _Age얻기
	 * @return int
	 */
	public int getGuestAge() {
		return getPref().getInt(KEY_GUEST_AGE, 0);
	}

	/**
	 * guest _Gender얻기
	 * @return String
	 */
	public String getGuestGender() {
		// Defaults to an empty string, unlike getGuestNick, which returns null when absent.
		return getPref().getString(KEY_GUEST_GENDER, "");
	}

	/**
	 * 게임 로그인 id 얻기
	 * @param
	 * @return String
	 */
	public String getUserId() {
		return getPref().getString(KEY_USER_ID, null);
	}
	
	/**
	 * App Version 얻기
	 * @param
	 * @return String
	 */
	public String getAppVersion() {
		// Returns "1.0" when no version is stored; none of the clear methods except clear()
		// removes it.
		return getPref().getString(KEY_APP_VERSION, "1.0");
	}		
	
	/**
	 * proposer  저장
	 * @param proposer
	 * @return void
	 */
	public void putProposer(String proposer) {
		getEditor().putString(KEY_PROPOSER, proposer).apply();
	}

	/**
	 * proposer  얻기
	 * @param
	 * @return String
	 */
	public String getProposer() {
		return getPref().getString(KEY_PROPOSER, null);
	}

	/**
	 * utmSource 저장
	 * @param source utm_source가 붙은 url에서 source 값
	 * @return void
	 */
	public void putUtmSource(final String source) {
		getEditor().putString(KEY_UTMSOURCE, source).apply();
	}

	/**
	 * utmSource 저장 여부
	 * @param
	 * @return boolean
	 */
	public boolean isExistUtmSource() {
		// Tests only whether the key exists, so a stored value still counts even if it is empty.
		return getPref().contains(KEY_UTMSOURCE);
	}
	
	/**
	 * utmSource  얻기
	 * @param
	 * @return String
	 */
	public String getUtmSource() {
		return getPref().getString(KEY_UTMSOURCE, null);
	}

	/**
	 * fbSource 저장
	 * @param fbSource , utm_source가 붙은 url에서 source 값
	 * @return void
	 */
	public void putFbSource(final String fbSource) {
		getEditor().putString(KEY_FBSOURCE, fbSource).apply();
	}	
	
	/**
	 * fbSource  얻기
	 * @param
	 * @return String
	 */
	public String getFbSource() {
		return getPref().getString(KEY_FBSOURCE, null);
	}
	
	/**
	 * utmCapaign 저장
	 * @param campaign , utm_campaign 가 붙은 URL에서 campaign 값
	 * @return void
	 */
	public void putUtmCampaign(final String campaign) {
		getEditor().putString(KEY_UTMCAMPAIGN, campaign).apply();
	}

	/**
	 * utmCapaign 얻기
	 * @param 
	 * @return String
	 */
	public String getUtmCampaign() {
		return getPref().getString(KEY_UTMCAMPAIGN, null);
	}

	/**
	 * isQueryForReward 저장
	 * @param isQueryForReward , 캠페인에 따라 reward 주기 위한 처리 여부
	 * @return void
	 */
	public void putIsQueryForReward(final boolean isQueryForReward) {
		getEditor().putBoolean(KEY_IS_QUERY_FOR_REWARD, isQueryForReward).apply();
	}

	/**
	 * IsQueryForReward 얻기
	 * @param
	 * @return boolean
	 */
	public boolean getIsQueryForReward() {
		return getPref().getBoolean(KEY_IS_QUERY_FOR_REWARD, false);
	}
	
	/**
	 * is_invitees_user 저장 
	 * @param inviteesUserStatus , 친구 초대링크를 통해 접속했는지 아닌지 여부
	 * @return void
	 */
	public void putInviteesStatus(SelvasUserInfoClass.INVITEES_STATUS inviteesUserStatus) {
		// Stores the enum's ordinal, not its name, so inserting or reordering constants in
		// INVITEES_STATUS changes what stored numbers mean.
		getEditor().putInt(KEY_IS_INVITEES_USER, inviteesUserStatus.ordinal()).apply();
	}

	/**
	 * is_invitees_user 얻기
	 * @param
	 * @return INVITEES_STATUS
	 */
	public SelvasUserInfoClass.INVITEES_STATUS getInviteesStatus() {
		// With nothing stored, the default is NOT_SET_INVITEES_USER's ordinal, so the lookup below
		// returns that constant.
		int status = getPref().getInt(KEY_IS_INVITEES_USER, SelvasUserInfoClass.INVITEES_STATUS.NOT_SET_INVITEES_USER.ordinal());
		// Maps the stored number back by position; a stored 2 gives values()[2].
		return SelvasUserInfoClass.INVITEES_STATUS.values()[status];
	}

	/**
	 * Is_new_account_2 저장
	 * @param isNew , 신규 가입자 여부
	 * @return void
	 */
	public void putIsNewAccount(boolean isNew) {
		getEditor().putBoolean(KEY_IS_NEW_ACCOUNT, isNew).apply();
	}

	/**
	 * Is_new_account_2 얻기
	 * @param
	 * @return boolean
	 */
	public boolean getIsNewAccount() {
		return getPref().getBoolean(KEY_IS_NEW_ACCOUNT, false);
	}
	
	/**
	 * isCalledOpenUrl 저장
	 * @param isOpened , 최초 accpet 유무
	 * @return void
	 */
	public void putIsCalledOpenUrl(boolean isOpened) {
		getEditor().putBoolean(KEY_IS_CALLED_OPEN_URL, isOpened).apply();
	}	
	
	/**
	 * isCalledOpenUrl 얻기
	 * @param
	 * @return boolean
	 */
	public boolean getIsCalledOpenUrl() {
		return getPref().getBoolean(KEY_IS_CALLED_OPEN_URL, false);
	}

    /**
     * isMatchedGoogleAccount 저장
     * @param isMatched ,
     * @return void
     */
    public void putIsMatchedGoogleAccount(boolean isMatched) {
        getEditor().putBoolean(KEY_IS_MATCHED_GOOLGE_ACCOUNT, isMatched).apply();
    }

    /**
     * getIsFirstInstalled 얻기
     * @param
     * @return boolean
     */
    public boolean getIsFirstInstalled() {
        // Defaults to true, so the first read on a fresh install is true until
        // putIsFirstInstalled(false) is called.
        return getPref().getBoolean(KEY_IS_FIRST_INSTALLED, true);
    }


    /**
     * isFirstInstalled 저장
     * @param isFirst ,
     * @return void
     */
    public void putIsFirstInstalled(boolean isFirst) {
        getEditor().putBoolean(KEY_IS_FIRST_INSTALLED, isFirst).apply();
    }

    /**
	 * isMatchedGoogleAccount 얻기
	 * @param
	 * @return boolean
	 */
	public boolean getIsMatchedGoogleAccount() {
		// Defaults to true, so after clearUserInfo or clearDeviceCache this reads true, not false.
		return getPref().getBoolean(KEY_IS_MATCHED_GOOLGE_ACCOUNT, true);
	}

	/**
	 * referrerData 저장
	 * @param referrerValue , apk 업데이트 후 store 유입했을때 referrerData 값
	 * @return void
	 */
	public void putReferrerData(String referrerValue) {
		getEditor().putString(KEY_REFERRERDATA, referrerValue).apply();
	}

	/**
	 * referrerData 얻기
	 * @param
	 * @return String
	 */
	public String getReferrerData() {
		return getPref().getString(KEY_REFERRERDATA, null);
	}
	
	/**
	 * 임시 로그 저장
	 * @param templog , 필요 로그 저장
	 * @return void
	 */
	public void putTempLog(String templog) {
		getEditor().putString(KEY_TEMP_LOG, templog).apply();
	}

	/**
	 * 임시 로그 얻기
	 * @param
	 * @return String
	 */
	public String getTempLog() {
		return getPref().getString(KEY_TEMP_LOG, null);
	}
	
	/**
	 * External_langugue  저장
	 * @param language
	 * @return void
	 */
	public void putExternalLanguage(String language) {
		getEditor().putString(KEY_EXTERNAL_LANGUAGE, language).apply();
	}

	/**
	 * External_langugue  얻기
	 * @param
	 * @return String
	 */
	public String getExternalLanguage() {
		return getPref().getString(KEY_EXTERNAL_LANGUAGE, null);
	}	
	
	/**
	 * Country  저장
	 * @param country
	 * @return void
	 */
	public void putCountry(String country) {
		getEditor().putString(KEY_COUNTRY, country).apply();
	}

	/**
	 * Country  얻기
	 * @param
	 * @return String
	 */
	public String getCountry() {
		return getPref().getString(KEY_COUNTRY, null);
	}

	/**
	 * 게임 client id 저장
	 * @param clientId , 게임 client id
	 * @return void
	 */
	public void putGameClientId(String clientId) {
		getEditor().putString(KEY_CLIENT_ID, clientId).apply();
	}	
	
	/**
	 * 게임 client id  얻기
	 * @param
	 * @return String
	 */
	public String getGameClientId() {
		return getPref().getString(KEY_CLIENT_ID, null);
	}
	
	/**
	 * 게임 secret key 저장
	 * @param secretKey , 게임 secret key 
	 * @return void
	 */
	public void putGameSeceretKey(String secretKey) {
		getEditor().putString(KEY_SECRET_KEY, secretKey).apply();
	}	
	
	/**
	 * 게임 secret key  얻기
	 * @param
	 * @return String
	 */
	public String getGameSecretKey() {
		return getPref().getString(KEY_SECRET_KEY, null);
	}
	
	/**
	 * clan 혹은 forum 의 해당 카테고리의 showArticleTime을 저장
	 * @param showArticleTime , 마지막으로 show한 article's 시간
	 * @return void
	 */
	public void putShowArticleTime(long showArticleTime) {
		getEditor().putLong(KEY_SHOW_ARTICLE_TIME, showArticleTime).apply();
	}	
	
	/**
	 * clan 혹은 forum 의 기본 카테고리의  showArticleTime  얻기
	 * @param
	 * @return long
	 */
	public long getShowArticleTime() {
		return getPref().getLong(KEY_SHOW_ARTICLE_TIME, 0);
	}
		
	/**
	 * clan 혹은 forum 의 전체 카테고리의 showClanArticleTime을 저장
	 * @param showArticleTime , 마지막으로 show한 article's 시간
	 * @return void
	 */
	public void putShowClanArticleTime(long showArticleTime) {
		getEditor().putLong(KEY_SHOW_CLAN_ARTICLE_TIME, showArticleTime).apply();
	}	
	
	/**
	 * clan 혹은 forum 의 전체 카테고리의 showClanArticleTime  얻기
	 * @param
	 * @return long
	 */
	public long getShowClanArticleTime() {
		return getPref().getLong(KEY_SHOW_CLAN_ARTICLE_TIME, 0);
	}
	
	/**
	 * 게임 종료 시간 저장
	 * @param
	 * @return void
	 */
	public void putLastOnStopTime() {
		// Records the wall-clock time in milliseconds when this is called, not a value from the
		// caller; getLastOnStopTime returns 0 until then.
		getEditor().putLong(KEY_LAST_STOP_TIME, System.currentTimeMillis()).apply();
	}

	/**
	 * 게임 onStop 호출 시간 얻기 ( System.currentTimeMillis() 형식 )
	 * @param
	 * @return long
	 */
	public long getLastOnStopTime() {
		return getPref().getLong(KEY_LAST_STOP_TIME, 0);
	}
	
	/**
	 * clan 혹은 forum 의 타임라인 카테고리의 lastTimeLineTime을 저장
	 * @param lastTimeLineTime , 마지막으로 timeline에 show한 article's 시간
	 * @return void
	 */
	public void putLastTimeLineTime(long lastTimeLineTime) {
		getEditor().putLong(KEY_LAST_TIME_LINE_TIME, lastTimeLineTime).apply();
	}	
	
	/**
	 *clan 혹은 forum 의 타임라인 카테고리의  lastTimeLineTime  얻기
	 * @param
	 * @return long
	 */
	public long getLastTimeLineTime() {
		return getPref().getLong(KEY_LAST_TIME_LINE_TIME, 0);
	}
	
	/**
	 * 약관 동의 여부 저장
	 * @param isShow 
	 * @return void
	 */
	public void putIsShowAgreePage(boolean isShow) {
		getEditor().putBoolean(KEY_IS_SHOW_AGREE_PAGE, isShow).apply();
	}	
	
	/**
	 * 약관 동의 여부  얻기
	 * @param
	 * @return boolean
	 */
	public boolean getIsShowAgreePage() {
		// Defaults to true, so the agree page counts as shown-required until false is stored.
		return getPref().getBoolean(KEY_IS_SHOW_AGREE_PAGE, true);
	}
	
	/**
	 * 폰번호 등록 여부 저장
	 * @param isRegister
	 * @return void
	 */
	public void putIsRegisterPhoneNumber(boolean isRegister) {
		getEditor().putBoolean(KEY_IS_REGISTER_PHONENUM, isRegister).apply();
	}	
	
	/**
	 * 폰번호 등록 여부 얻기
	 * @param
	 * @return boolean
	 */
	public boolean getIsRegisterPhoneNumber() {
		return getPref().getBoolean(KEY_IS_REGISTER_PHONENUM, false);
	}
	
	/**
	 * External_Id 저장
	 * @param externalId
	 * @return void
	 */
	public void putExternalId(String externalId) {
		getEditor().putString(KEY_EXTERNAL_ID, externalId).apply();
	}
	
	/**
	 * External_Id 얻기
	 * @param
	 * @return String
	 */
	public String getExternalId() {
		return getPref().getString(KEY_EXTERNAL_ID, null);
	}

	/**
	 * isInternalUser 저장
	 * @param isInternalUser
	 * @return void
	 */
	public void putIsInternalUser(boolean isInternalUser) {
		getEditor().putBoolean(KEY_IS_INTERNAL_USER, isInternalUser).apply();
	}

	/**
	 * isInternalUser 얻기
	 * @param
	 * @return boolean
	 */
	public boolean getIsInternalUser() {
		return getPref().getBoolean(KEY_IS_INTERNAL_USER, false);
	}
	
	/**
	 * 게임 카테고리(clan,forum, location 등)별 목록 열람 시간 저장
	 */
	public void putCategoryLastOpenTime(int category_id, JSONObject category) {		
		// Builds the key by joining the id to "category", so id 7 gives "category7", and stores
		// the object's JSON text.
		getEditor().putString(KEY_CATEGORY + category_id, category.toString()).apply();
	}

	/**
	 * 게임 카테고리(clan,forum, location 등)별 목록 열람 시간 얻기
	 */
	public String getCategoryLastOpenTime(int category_id) {
		// Returns "{}" when the category was never saved, so callers can always parse a JSON
		// object.
		return getPref().getString(KEY_CATEGORY + category_id, new JSONObject().toString());
	}
	
	/**
	 * 앱 친구  캐시 저장
	 * @param value 캐시할 앱 친구 리스트
	 * @return void
	 */
	public void putAppFriendsCache(JSONArray value) {		
		// A null list makes putString remove the cached list, yet the timestamp is still set to
		// now in the same edit.
		getEditor().putString(KEY_APP_FRIENDLIST, (value == null) ? null : value.toString())
				.putLong(KEY_APP_FRIENDLIST_UPDATED_AT, System.currentTimeMillis())
				.apply();
	}
	
	/**
	 * 전체 친구  캐시 저장
	 * @param value 캐시할 전체 친구 리스트
	 * @return void
	 */
	public void putGameFriendsCache(JSONArray value) {
		// Same rule as the app list: the list and its timestamp go out in one apply(), and a null
		// value removes the list.
		getEditor().putString(KEY_GAME_FRIENDLIST, (value == null) ? null : value.toString())
				.putLong(KEY_GAME_FRIENDLIST_UPDATED_AT, System.currentTimeMillis())
				.apply();
	}

	/**
	 * 게임 전체 친구 얻기 ( 캐싱된 리스트 value string 으로)
	 * @param
	 * @return String
	 */
	public String getAppFriendsCache() {
		return getPref().getString(KEY_APP_FRIENDLIST, null);
	}

	/**
	 * 본 게임 친구 얻기 ( 캐싱된 리스트 value string 으로)
	 * @param
	 * @return String
	 */
	public String getGameFriendsCache() {
		return getPref().getString(KEY_GAME_FRIENDLIST, null);
	}
	
	/**
	 * 주소록 친구 얻기 ( 캐싱된 리스트 value string 으로)
	 * @param
	 * @return String
	 */
	public String getAddressBookFriendsCache() {
		return getPref().getString(KEY_ADRESSBOOK_FRIENDLIST, null);
	}

	/**
	 * 주소록 친구 저장  ( 캐싱된 리스트 value string 으로)
	 * @param friends, 캐싱할 주소록 친구 목록
	 * @return void
	 */
	public void putAddressBookFriendsCache(String friends) {
		getEditor().putString(KEY_ADRESSBOOK_FRIENDLIST, friends).apply();
	}

	/**
	 * 게임오브젝트별 소셜 친구 리스트 캐시 저장
	 * @param 소셜 타입명, 캐시할 소셜 친구 리스트
	 * @return 
	 */
	public void putSocialFriendsCache(String socialType, JSONArray value) {
		// A null type returns before anything is written, so neither the social list nor a friend
		// cache is touched.
		if (socialType == null) {
			return;
		}
		// Records the type in the social list first; that runs its own apply(), separate from the
		// cache write below.
		putSocialList(socialType);
		// For "Facebook", these give "Friend_Facebook" and "SocialFriendListUpdatedAt_Facebook".
		String friendKeyString = KEY_SOCIAL_FRIENDLIST + socialType;
		String friendTimeKeyString = KEY_SOCIAL_FRIENDLIST_UPDATED_AT + socialType;

		getEditor().putString(friendKeyString, (value == null) ? null : value.toString())
				.putLong(friendTimeKeyString, System.currentTimeMillis())
				.apply();
	}
	
	/**
	 * 게임 오브젝트별 소셜친구 리스트 얻기 ( 캐시한 string list  )
	 * @param 소셜 타입명
	 * @return String
	 */
	public String getSocialFriendsCache(String socialType) {
		// String concatenation turns a null type into the key "Friend_null", which is never
		// written, so the result is null.
		String keyString = KEY_SOCIAL_FRIENDLIST + socialType;
		return getPref().getString(keyString, null);
	}

	/**
	 * 소셜 리스트( 연동했던 소셜 서비스의 이름명 목록 ex) ["Facebook", "Gamecenter("), "Google Play Games"] )
	 * @param socialType, 로그인 연동한 social type명
	 */
	private void putSocialList(String socialType) {
		// Keeps the social list as a JSON array of type names with no duplicates, added in
		// first-seen order.
		String currentSocialListString = getSocialList();
		if ( currentSocialListString != null ) {
			try {
				JSONArray currentSocialListArray = new JSONArray(currentSocialListString);
				int socialListSize = currentSocialListArray.length();
				for (int i = 0; i < socialListSize; ++i) {
					// Linear scan: a name already present returns at once without writing. With
					// ["Facebook"] stored, "Facebook" leaves it as is.
					if (socialType.equals(currentSocialListArray.getString(i))) {
						return;
					}
				}
				// A new name is appended and the whole array is written back; "Google Play Games"
				// makes ["Facebook","Google Play Games"].
				currentSocialListArray.put(socialType);
				getEditor().putString(KEY_SOCIAL_LIST, currentSocialListArray.toString()).apply();
			} catch (JSONException e) {
				// If the stored text is not a JSON array, the exception is printed and the stored
				// list stays as it was.
				e.printStackTrace();
			}
		}
		else {
			// With no list stored yet, a one-element array holding this type starts it.
			JSONArray socialListArray = new JSONArray();
			socialListArray.put(socialType);
			getEditor().putString(KEY_SOCIAL_LIST, socialListArray.toString()).apply();
		}
	}

	/**
	 * 소셜 리스트( 연동했던 소셜 서비스의 이름명 목록 ex) ["Facebook", "Gamecenter("), "Google Play Games"] ) 얻기
	 * @param
	 * @return String
	 */
	public String getSocialList() {
		return getPref().getString(KEY_SOCIAL_LIST, null);
	}

	/**
	 * 앱 친구 캐시된 시간  얻기
	 * @param
	 * @return long, app friendList를 캐시한 기기 시간
	 */
	public long getAppFriendsCachedTime() {
		// Returns 0 when the app list was never cached, or after removeFriendsCache or
		// clearDeviceCache dropped the timestamp.
		return getPref().getLong(KEY_APP_FRIENDLIST_UPDATED_AT, 0);
	}

	/**
	 * 소셜 친구 캐시된 시간  얻기
	 * @param socialType, 소셜 타입명
	 * @return long
	 */
	public long getSocialFriendCachedTime(String socialType) {
		String keyString = KEY_SOCIAL_FRIENDLIST_UPDATED_AT + socialType;
		return getPref().getLong(keyString, 0);
	}
	
	/**
	 * 전체 친구 캐시된 시간  얻기
	 * @param
	 * @return long
	 */
	public long getGameFriendsCachedTime() {
		return getPref().getLong(KEY_GAME_FRIENDLIST_UPDATED_AT, 0);
	}	

	/**
	 * 전체 친구 캐시 인터벌 얻기
	 * @param
	 * @return long
	 */
	public long getAppFriendsCachingInterval() {
		// Returns the stored interval in milliseconds, or 900000 when none is stored.
		return getPref().getLong(KEY_APP_FRIENDS_CACHING_INTERVAL, DEFAULT_APP_FRIENDS_CACHING_INTERVAL);
	}	

	/**
	 * 본 게임 친구 캐리 인터벌 얻기
	 * @param
	 * @return long
	 */
	public long getGameFriendsCachingInterval() {
		// Returns the stored interval in milliseconds, or 300000 when none is stored.
		return getPref().getLong(KEY_GAME_FRIENDS_CACHING_INTERVAL, DEFAULT_GAME_FRIENDS_CACHING_INTERVAL);
	}	
	
	/**
	 * stopShowEventId 얻기
	 * @param
	 * @return String
	 */
	public String getStopShowEventId(String id) {
		// The key is the current user id joined to the event id, so "u1" and "ev3" give "u1ev3". A
		// null user id gives the prefix "null".
		return getPref().getString(getUserId() + id, null);
	}
	
	/**
	 * 이벤트 다시 보지 않기 아이디와 데이트 저장
	 */
	public void putStopShowEventId(String id, String date) {	
		// Written under the current user's prefix; no targeted clear method removes these keys,
		// only clear() does.
		getEditor().putString(getUserId() + id, date).apply();
	}

	/**
	 * 게임 자체의 친구 리스트 저장
	 * @param data
	 * @return void
	 */
	public void putGameFriendsEx(JSONArray data) {
		// Also refreshes the caching time shared with putHubFriendsEx, so a write to either list
		// resets the time for both.
		getEditor().putString(KEY_GAME_FRIENDS_EX, data.toString())
				.putLong(KEY_GAME_HUB_FRIENDS_EX_CACHING_TIME, System.currentTimeMillis())
				.apply();
	}

	/**
	 * 게임 자체의 친구 리스트 얻기
	 * @param
	 * @return String
	 */
	public String getGameFriendsEx() {
		// Returns "[]" when nothing is stored, so callers can always parse a JSON array.
		return getPref().getString(KEY_GAME_FRIENDS_EX, new JSONArray().toString());
	}

	/**
	 * 허브용 친구 리스트 저장
	 * @param data
	 * @return void
	 */
	public void putHubFriendsEx(JSONArray data) {
		// Writes the same shared timestamp key as putGameFriendsEx.
		getEditor().putString(KEY_HUB_FRIENDS_EX, data.toString())
				.putLong(KEY_GAME_HUB_FRIENDS_EX_CACHING_TIME, System.currentTimeMillis())
				.apply();
	}

	/**
	 * 허브용 친구 리스트 얻기
	 * @param
	 * @return String
	 */
	public String getHubFriendsEx() {
		return getPref().getString(KEY_HUB_FRIENDS_EX, new JSONArray().toString());
	}
	/**
	 * 초대 받은 리스트 저장
	 * @param data, 초대받은 리스트
	 * @param isUpdateCacheTime
	 * @return void
	 */
	public void putInvitationListEx(JSONArray data, boolean isUpdateCacheTime) {
		// With true, the list and its caching time are saved together; with false, only the list
		// is replaced and the old time stays.
		if (isUpdateCacheTime) {
			getEditor().putString(KEY_INVITATION_LIST_EX, data.toString())
					.putLong(KEY_INVITATION_LIST_EX_CACHING_TIME, System.currentTimeMillis())
					.apply();
		} else {
			getEditor().putString(KEY_INVITATION_LIST_EX, data.toString()).apply();
		}
	}
	
	/**
	 * 초대 받은 리스트 얻기
	 * @param
	 * @return String
	 */
	public String getInvitationListEx() {
		// Defaults to "[]" when absent, the same as the other Ex lists.
		return getPref().getString(KEY_INVITATION_LIST_EX, new JSONArray().toString());
	}
	
	/**
	 * 게임허브 리스트 캐시 시간 얻기
	 * @param
	 * @return long
	 */
	public long getGameHubCachingTime() {
		// Returns 0 if neither Ex list has been cached since the key was last removed.
		return getPref().getLong(KEY_GAME_HUB_FRIENDS_EX_CACHING_TIME, 0);
	}

	/**
	 * 게임허브 리스트 캐시 시간 저장
	 * @param time, 캐시한 시간
	 * @return void
	 */
	public void putGameHubCachingTime(long time) {
		// Overwrites the timestamp shared by the game and hub Ex lists directly, without changing
		// either list.
		getEditor().putLong(KEY_GAME_HUB_FRIENDS_EX_CACHING_TIME, time).apply();
	}
	
	/**
	 * 초대 받은 리스트 캐시 시간 얻기
	 * @param 
	 * @return long
	 */
	public long getInvitationListExCachingTime() {
		return getPref().getLong(KEY_INVITATION_LIST_EX_CACHING_TIME, 0);
	}
	
	/* ----------- 로그 저장 -------------*/ 
	
	/**
	 * Statistics 통계 로그 저장
	 * @param log
	 * @return void
	 */
	public void putStatisticsV2Log(String log) {
		// Replaces the whole stored log text, so the caller must pass the full merged log, not
		// just new entries.
		getEditor().putString(KEY_STATISTICS_V2, log).apply();
	}
	
	/**
	 * Statistics 통계 로그 가져오기
	 * @param 
	 * @return String
	 */
	public String getStatisticsV2Log() {
		// Returns "[]" when no log is stored.
		return getPref().getString(KEY_STATISTICS_V2, new JSONArray().toString());
	}
	
	/**
	 * NotFixedStatistics 통계 로그 저장
	 * @param log
	 * @return  void
	 */
	public void putNotFixedStatisticsV2Log(String log) {
		getEditor().putString(KEY_NOT_FIXED_STATISTICS_V2, log).apply();
	}
	
	/**
	 * NotFixedStatistics 통계 로그 가져오기
	 * @param 
	 * @return String
	 */
	public String getNotFixedStatisticsV2Log() {
		return getPref().getString(KEY_NOT_FIXED_STATISTICS_V2, new JSONArray().toString());
	}
	
	/**
	 * CrashLog 로그 저장
	 * @param log
	 * @return void
	 */
	public void putCrashLog(String log) {
		// Replaces the whole crash log; getCrashLog returns "[]" when none is stored.
		getEditor().putString(KEY_CRASH_LOG, log).apply();
	}
	
	/**
	 * CrashLog 로그 가져오기
	 * @param 
	 * @return String
	 */
	public String getCrashLog() {
		return getPref().getString(KEY_CRASH_LOG, new JSONArray().toString());
	}

	/**
	 * Created from getPref() on first use, so the first write also opens the preferences file. One
	 * editor is reused by every write method, and each method ends its chain with apply().
	 */
	private SharedPreferences.Editor getEditor() {
		if (editor == null) {
			synchronized (SharedUtil.class) {
				if (editor == null) {
					editor = getPref().edit();
				}
			}
		}
		return editor;
	}

	/**
	 * Opens "evraren." plus the package name, so "com.example.game" gives
	 * "evraren.com.example.game". MODE_PRIVATE makes the file readable only by this app.
	 * InternalContext must already hold the application context when this runs.
	 */
	private SharedPreferences getPref() {
		if (pref == null) {
			synchronized (SharedUtil.class) {
				if (pref == null) {
					final Context context = InternalContext.getInstance().getApplicationContext();
					pref = context.getSharedPreferences("evraren." + context.getPackageName(),
							Context.MODE_PRIVATE);
				}
			}
		}
		return pref;
	}
}
