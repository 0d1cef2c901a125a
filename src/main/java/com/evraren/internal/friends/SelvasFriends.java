/*
 * Collects a user's friend lists (address book contacts, social network friends, app friends and
 * game friends) by sending JSON requests through RequestHandler and caching the answers through
 * SharedUtil. friends() keeps one pending listener and one FriendsResponseInfo aggregator, both
 * shared through instance fields. Three sources fill the aggregator: the invitation list, game
 * friends and app friends. The listener is called once, only after all three slots are set, and
 * any error clears both fields instead. Contact uploads read local_id and hashed phone numbers
 * from AddressDbOpenHelper, and the server's returned local_id array marks the matching rows.
 * setSocialFriends does the reverse for social friends: ids the server returns are dropped, and
 * the rest are cached as invitees.
 */
package com.evraren.internal.friends;

import android.database.Cursor;

import com.evraren.api.Constants;
import com.evraren.api.Selvas;
import com.evraren.api.SelvasString;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.request.RequestHandler;
import com.evraren.internal.request.ResponseListener;
import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.SharedUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelvasFriends {
    /**
     * Single shared instance created lazily by getInstance. Its two instance fields below carry
     * the state of one friends() call at a time.
     */
    private static SelvasFriends sInstance = null;
    private final String TAG = "SelvasFriendsEx";
    /**
     * Keys of the combined friends() result. HUB_FRIENDS_INFO always holds the empty array put by
     * the FriendsResponseInfo constructor; the other three keys are filled by its setters.
     */
    private static final String HUB_FRIENDS_INFO = "hub_friends_info";
    private static final String APP_FRIENDS_INFO = "app_friends_info"; //APP friend 정보
    private static final String GAME_FRIENDS_INFO = "friends_info"; //Friend 정보
    private static final String INVITATION_LIST = "invitation_list"; //Invitation 정보
    /**
     * Non-null while a friends() request is pending. It is set in friends() and cleared by
     * handleResult or handleError, which lets a new friends() call proceed.
     */
    private Selvas.SelvasResponseListener mFriendsResponseListener = null;
    /**
     * Aggregator for the pending friends() call. Every callback checks it for null because an
     * earlier error or completion may already have cleared it.
     */
    private FriendsResponseInfo mFriendsInfo = null;

    private SelvasFriends() {
    }

    public static SelvasFriends getInstance() {
        if (sInstance == null) {
            sInstance = new SelvasFriends();
        }
        return sInstance;
    }

    /**
     * 주소록 데이터가 있는 DB데이터를 JSONArray형태로 반환한다.
     *
     * @throws Exception
     */
    private static JSONArray getDBData() throws Exception {

        // DB Open
        InternalContext.getInstance().getApplicationContext();
        // Builds one {local_id, user_id} object per stored contact, with user_id taken from the
        // hash_phone_number column. A null cursor yields null, which both callers replace with an
        // empty array.
        AddressDbOpenHelper dbOpenHelper = AddressDbOpenHelper.getInstance();
        Cursor cursor = dbOpenHelper.getAllColumns();
        JSONArray uploadJsonArray = new JSONArray();

        if (cursor == null) {
            uploadJsonArray = null;
        } else {
            // Column indices are looked up once, before the row loop, and reused for every row.
            int colIdxLocalId = cursor
                    .getColumnIndex("local_id");
            int colIdxPhoneNumber = cursor
                    .getColumnIndex("hash_phone_number");

            while (cursor.moveToNext()) {
                try {
                    JSONObject contactJsonObject = new JSONObject();
                    int localId = cursor.getInt(colIdxLocalId);
                    String hashPhoneNumber = cursor
                            .getString(colIdxPhoneNumber);

                    contactJsonObject.put("local_id", localId);
                    contactJsonObject.put("user_id", hashPhoneNumber);

                    uploadJsonArray.put(contactJsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }//end while

            // The cursor is closed only on the non-null path, after every row has been read.
            cursor.close();
        }
        return uploadJsonArray;
    }

    Selvas.SelvasResponseListener getFriendsResponseListener() {
        return mFriendsResponseListener;
    }

    FriendsResponseInfo getFriendsInfo() {
        return mFriendsInfo;
    }

    private static JSONObject errorReason(JSONException e) {
        JSONObject reason = new JSONObject();
        try {
            reason.put("result", e.getMessage());
        } catch (JSONException ignored) {
        }
        return reason;
    }

    /**
     * 소셜 친구 목록을 서버에 등록하고, 서버가 반환한 local_id를 제외한 친구를 초대 목록 캐시에 저장한다.
     *
     * @param socialType   소셜 타입 (예: "facebook")
     * @param friendsList  JSONArray type. json object array of social friends.
     * @param listener     SelvasResponseListener
     */
    public void setSocialFriends(String socialType, JSONArray friendsList, Selvas.SelvasResponseListener listener) {
        // facebook 친구의 local_id는 200000부터 시작한다.
        int startPoint = 0;
        // Sets the local_id numbering base: facebook friends start at 200000, any other type
        // starts at 0. For example, three facebook friends get 200000, 200001 and 200002. The same
        // numbers key socialFriendsMap, so the ids returned by the server can be matched back to
        // friends.
        if ("facebook".equals(socialType)) {
            startPoint = 200000;
        }

        // Maps each local_id to its cache entry {user_id, nick_name}. The response listener below
        // captures it and prunes it.
        HashMap<Integer, JSONObject> socialFriendsMap = new HashMap<Integer, JSONObject>();
        JSONArray setSocialFriendsArray = new JSONArray();
        JSONObject setSocialFriendsArgs = new JSONObject();
        JSONObject setSocialFriendsHeader = new JSONObject();
        JSONObject setSocialFriendsUser = new JSONObject();
        JSONObject setSocialFriendsParam = new JSONObject();
        JSONArray setSocialFriendsUserArray = new JSONArray();

        int size = friendsList.length();
        JSONObject socialCacheObject = new JSONObject();
        try {
            for (int i = 0; i < size; i++) {
                socialCacheObject = new JSONObject();
                JSONObject setSocialFriendObject = new JSONObject();
                // Each friend object must have "id" and "name". A missing key throws
                // JSONException, which ends the loop and jumps to the catch below.
                JSONObject friendJsonObject = friendsList.getJSONObject(i);
                setSocialFriendObject.put("local_id", startPoint + i);
                setSocialFriendObject.put("user_id", friendJsonObject.getString("id"));
                setSocialFriendsArray.put(setSocialFriendObject);

                socialCacheObject.put("user_id", friendJsonObject.getString("id"));
                socialCacheObject.put("nick_name", friendJsonObject.getString("name"));
                socialFriendsMap.put(startPoint + i, socialCacheObject);
            }

            // Builds the body {object, method POST, argument {social_info [{type, user [...]}]},
            // header {x-profile v1n}}. setFriends and getInvitationFriends use the same shape with
            // type "sms".
            setSocialFriendsHeader.put("x-profile", "v1n");
            setSocialFriendsUser.put("type", socialType);
            setSocialFriendsUser.put("user", setSocialFriendsArray);
            setSocialFriendsUserArray.put(setSocialFriendsUser);
            setSocialFriendsArgs.put("social_info", setSocialFriendsUserArray);

            setSocialFriendsParam.put("object", Constants.ApiURL.SET_FRIEND_CONTACTS);
            setSocialFriendsParam.put("method", "POST");
            setSocialFriendsParam.put("argument", setSocialFriendsArgs);
            setSocialFriendsParam.put("header", setSocialFriendsHeader);
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onError(200, 40, errorReason(e));
            return;
        }

        // A non-200 status is passed to callbackRequestError. A 200 status is parsed here, and its
        // "error" field decides between onSuccess and onError.
        RequestHandler.getInstance().request(setSocialFriendsParam, new ResponseListener() {
            @Override
            public void onResponse(String elapsedTime, String requestId, int status, String response) {
                if (status != 200) {
                    Selvas.getInstance().callbackRequestError(status, response, listener);
                } else {
                    try {
                        JSONObject setFriendResp = new JSONObject(response);
                        JSONObject reason = new JSONObject();
                        int result = setFriendResp.optInt("error");

                        // Only error value 1000 takes this branch. result.local_id lists the ids
                        // to drop: if 200000 to 200002 were sent and the server returns [200001],
                        // the cache keeps friends 200000 and 200002.
                        if (1000 == result) {
                            // local_id 배열에서 일치하는 local_id의 객체를 제외시킨다.
                            JSONArray localArray = setFriendResp.optJSONObject("result").getJSONArray("local_id");
                            for (int i = 0; i < localArray.length(); i++) {
                                int id = localArray.getInt(i);
                                // Ids the server returns that were never sent are ignored.
                                if (socialFriendsMap.containsKey(id)) {
                                    socialFriendsMap.remove(id);
                                }
                            }

                            // 제외되지 않은 객체만 로컬에 저장한다.
                            Iterator<Map.Entry<Integer, JSONObject>> iter = socialFriendsMap.entrySet().iterator();
                            JSONArray inviteSocialFriendsList = new JSONArray();

                            while (iter.hasNext()) {
                                inviteSocialFriendsList.put(iter.next().getValue());
                            }

                            // Replaces the cached invitee list for this socialType.
                            // loadLocalInvitaionList reads the "facebook" one back.
                            SharedUtil.getInstance().putSocialFriendsCache(socialType, inviteSocialFriendsList);
                            SharedUtil.getInstance().putAppFriendsCache(null); //서버로 정보 보낼 시 앱프렌즈 캐시데이터 초기화

                            reason.put("result", SelvasString.getString(SelvasString.se_str_OK));
                            listener.onSuccess(status, result, reason);
                        } else {
                            // The error key is removed so the listener gets the rest of the body
                            // as its reason, with the error value passed separately.
                            setFriendResp.remove("error");
                            listener.onError(status, result, setFriendResp);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onError(status, 40, errorReason(e));
                    }
                }
            }
        });
    }

    /**
     * @param listener
     * @description 초대 목록, Game Friends, App Friends 정보를 모아 listener로 전달한다.
     * 이미 진행 중인 요청이 있으면 에러를 반환한다.
     */
    @Deprecated
    public void friends(final Selvas.SelvasResponseListener listener) {
        // While a request is pending, a second caller gets onError(200, 906, ...) at once and is
        // not registered. The pending request carries on untouched.
        if (mFriendsResponseListener != null) {
            SelvasLog.i(TAG, "Friends reqeust in progess.");
            if (listener != null) {
                JSONObject result = new JSONObject();
                try {
                    result.put("result", "friends request in progress.");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                listener.onError(200, 906, result);
            }
        } else {
            // Friend 동작 정보 작업
            mFriendsResponseListener = listener;
            mFriendsInfo = new FriendsResponseInfo();

            // 주소록 수집 및 Invitation 리스트 생성
            getInvitationFriends(new Selvas.SelvasResponseListener() {
                @Override
                public void onSuccess(int httpStatus, int selvasStatus, JSONObject result) {
                    SelvasLog.i(TAG, "getInvitationFriends result:" + result.toString());
                    // Checked because an error from the app friends path may already have cleared
                    // the aggregator.
                    if (mFriendsInfo != null) {
                        mFriendsInfo.setInvitationFriends(result.toString());
                    }
                }

                @Override
                public void onError(int httpStatus, int selvasStatus, JSONObject result) {
                    // no case
                }
            });

            // Game Friends 정보 확인
            setGameFriends();

            // App Friends 정보 확인
            setAppFriends();
        }
    }

    /**
     * APP Friends 정보 설정
     */
    @Deprecated
    private void setAppFriends() {
        // A missing or expired cache starts the app friends request. It also starts a worker
        // thread that re-uploads the address book.
        if (!hasAppFriendsCache()) {
            requestAppFriends();
            // On the worker thread: if getContacts returns true, it waits, clears the address book
            // cache, uploads contacts through setFriends, and clears the app friends cache whether
            // that upload succeeds or fails. Exceptions are only printed.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        SelvasContacts selvasContatcs = SelvasContacts.getInstance();
                        if (selvasContatcs.getContacts()) {
                            // Sleeps 10000 ms on the worker thread, not on the caller's thread.
                            Thread.sleep(10000);
                            SharedUtil.getInstance().putAddressBookFriendsCache(null);

                            setFriends(new Selvas.SelvasResponseListener() {
                                @Override
                                public void onSuccess(int httpStatus, int selvasStatus, JSONObject result) {
                                    //전화번호 리스트 갱신 요청 후 App Friends 캐시 데이터를 초기화 한다.
                                    SharedUtil.getInstance().putAppFriendsCache(null);
                                }

                                @Override
                                public void onError(int httpStatus, int selvasStatus, JSONObject result) {
                                    //전화번호 리스트 갱신 요청 후 App Friends 캐시 데이터를 초기화 한다.
                                    SharedUtil.getInstance().putAppFriendsCache(null);
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } else {
            // A cache within its interval fills the app slot straight from the cached string, with
            // no request.
            if (mFriendsInfo != null) {
                mFriendsInfo.setAppFriends(SharedUtil.getInstance().getAppFriendsCache());
            }
        }
    }


    /**
     * Game Friends 정보 설정
     */
    @Deprecated
    private void setGameFriends() {
        if (!hasGameFriendsCache()) {
            SelvasFriendsEX.getInstance().requestGameFriends(new Selvas.SelvasResponseListener() {
                @Override
                public void onSuccess(int httpStatus, int selvasStatus, JSONObject result) {
                    JSONArray friends = result.optJSONArray("result");
                    SharedUtil.getInstance().putGameFriendsCache(friends);
                    if (mFriendsInfo != null) {
                        mFriendsInfo.setGameFriends(String.valueOf(friends));
                    }
                }

                @Override
                public void onError(int httpStatus, int selvasStatus, JSONObject result) {
                    if (mFriendsInfo != null) {
                        mFriendsInfo.handleError(httpStatus, selvasStatus, result.optString("result"));
                    }
                }
            });
        } else {
            // A cache within its interval fills the game slot directly from the cached string.
            if (mFriendsInfo != null) {
                mFriendsInfo.setGameFriends(SharedUtil.getInstance().getGameFriendsCache());
            }
        }
    }

    /**
     * 서버가 원하는 형식으로 주소록 API를 호출후 초대 리스트를 만든다.
     * 1. queryContactFriends request
     * 2. 응답성공 : 전화번호 업데이트 후 조회
     * 응답실패 : 로컬주소록 조회
     */
    @Deprecated
    private void getInvitationFriends(Selvas.SelvasResponseListener listener) {
        // Uses the same request shape as setFriends, but sends it to QUERY_FRIEND_CONTACTS. When
        // getDBData returns null, an empty user array is sent.
        JSONArray socialInfoArray = new JSONArray();
        JSONObject queryContactFriendsParam = new JSONObject();

        // Make request object.
        JSONObject setSMSFriendsArgs = new JSONObject();
        JSONObject setFriendsArgs = new JSONObject();
        JSONObject setFriendsHeader = new JSONObject();

        try {
            JSONArray contactsData = getDBData();
            if (contactsData == null) {
                contactsData = new JSONArray();
            }

            SelvasLog.e(TAG, "queryContactFriends contact:" + contactsData);
            setFriendsHeader.put("x-profile", "v1n");
            setSMSFriendsArgs.put("type", "sms");
            setSMSFriendsArgs.put("user", contactsData);
            socialInfoArray.put(setSMSFriendsArgs);
            setFriendsArgs.put("social_info", socialInfoArray);
            queryContactFriendsParam.put("object", Constants.ApiURL.QUERY_FRIEND_CONTACTS);
            queryContactFriendsParam.put("method", "POST");
            queryContactFriendsParam.put("argument", setFriendsArgs);
            queryContactFriendsParam.put("header", setFriendsHeader);
            SelvasLog.d(TAG, "[setFriends] queryContactFriendsParam : "
                    + queryContactFriendsParam);
        } catch (Exception e) {
            e.printStackTrace();
        }
        RequestHandler.getInstance().request(queryContactFriendsParam, new ResponseListener() {
            @Override
            public void onResponse(String elapsedTime, String requestId, int status, String response) {
                // A failed request still reports onSuccess(200, 1000, ...) with the locally built
                // list, so callers always receive an invitation list.
                if (status != 200) {
                    // Hub API의 수행 중 에러가 발생한 경우
                    listener.onSuccess(200, 1000, loadLocalInvitaionList());
                } else {
                    // Hub API가 에러가 없이 정상적으로 된 경우
                    try {
                        JSONObject setFriendResp = new JSONObject(response);
                        int result = setFriendResp.optInt("error");

                        // Only error value 1000 updates the database. All existing marks are reset
                        // first, then each returned local_id is marked. Without the reset, rows
                        // marked by an earlier query would stay marked.
                        if (1000 == result) {
                            JSONArray localArray = setFriendResp.optJSONObject("result").getJSONArray("local_id");

                            InternalContext.getInstance().getApplicationContext();
                            AddressDbOpenHelper dbOpenHelper = AddressDbOpenHelper.getInstance();
                            // 기존 설정된 전화번호를 모두 제거 한다.
                            dbOpenHelper.resetFriends();

                            for (int i = 0; i < localArray.length(); i++) {
                                int id = localArray.getInt(i);
                                SelvasLog.i(TAG, "update localId:" + id);
                                // Each returned local_id marks the matching contact row.
                                // getFriendsColumns later reads these rows to rebuild the SMS
                                // list.
                                dbOpenHelper.updateFriends(id);
                            }
                            // 주소록 Cache를 초기화 하고, 다시 조회하여 최신화 시킨다.
                            SharedUtil.getInstance().putAddressBookFriendsCache(null);
                        } else {
                            // Error 상황에 따른 default case(서버에서 비정상 처리)
                            SelvasLog.i(TAG, "queryContactFriends request failed. load cahce list.");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Reached for every 200 response: the success branch, other error values and
                    // parse failures alike, because the catch only prints and then falls through.
                    listener.onSuccess(200, 1000, loadLocalInvitaionList());
                }
            }
        });
    }

    /**
     * app friends list를 요청한다.
     */
    @Deprecated
    private void requestAppFriends() {
        // Builds a GET of GET_APP_FRIENDS with only the x-profile header and no argument.
        JSONObject friendsParam = new JSONObject();
        JSONObject friendsHeader = new JSONObject();

        try {
            friendsHeader.put("x-profile", "v1n");

            friendsParam.put("object", Constants.ApiURL.GET_APP_FRIENDS);
            friendsParam.put("method", "GET");
            friendsParam.put("header", friendsHeader);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestHandler.getInstance().request(friendsParam, new ResponseListener() {
            @Override
            public void onResponse(String elapsedTime, String requestId, int status, String response) {
                // A non-200 status ends the whole friends() request through handleError with 600
                // and a message string.
                if (status != 200) {
                    // App friends error
                    if (mFriendsInfo != null) {
                        mFriendsInfo.handleError(status, 600, SelvasString.getString(SelvasString.se_str_HTTP_REQUEST_FAIL));
                    }
                } else {
                    try {
                        JSONObject friendsResp = new JSONObject(response);
                        int error = friendsResp.optInt("error");

                        // Any error value other than 1000 is passed on to handleError with the
                        // server's result text, which also ends the pending friends() call.
                        if (1000 != error) {
                            String result = friendsResp.optString("result");
                            // App friends error
                            if (mFriendsInfo != null) {
                                mFriendsInfo.handleError(status, error, result);
                            }
                        } else {
                            // The result array is cached first and then stored in the app slot as
                            // a string, which setAppFriends parses back into an array.
                            JSONArray result = friendsResp.optJSONArray("result");
                            SharedUtil.getInstance().putAppFriendsCache(result);
                            if (mFriendsInfo != null) {
                                mFriendsInfo.setAppFriends(result.toString());
                            }

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (mFriendsInfo != null) {
                            mFriendsInfo.handleError(status, 40, e.getMessage());
                        }
                    }
                }
            }
        });
    }

    /**
     * 사용자 주소록의 정보를 가져와서 response 데이터를 생성한다.
     * 1. local address book
     * 2. facebook
     */
    @Deprecated
    private JSONObject loadLocalInvitaionList() {
        // Returns {sms: [...], facebook: [...]}. A cached SMS string is used as it is. Otherwise
        // the list is rebuilt from the marked rows and then cached.
        JSONObject inviteList = new JSONObject();
        Cursor cursor = null;

        try {
            // SMS friends
            String addressBookFriends = SharedUtil.getInstance().getAddressBookFriendsCache();

            if (addressBookFriends != null) {
                inviteList.put("sms", new JSONArray(addressBookFriends));
            } else {
                JSONArray addressbookFriendArray = new JSONArray();
                InternalContext.getInstance().getApplicationContext();
                cursor = AddressDbOpenHelper.getInstance().getFriendsColumns();

                // moveToFirst returns false for an empty cursor, so no rows means an empty "sms"
                // array is cached.
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        JSONObject jsonObj = new JSONObject();
                        String userName = cursor.getString(cursor.getColumnIndex("user_name"));
                        String userEmail = cursor.getString(cursor.getColumnIndex("email"));
                        String phoneNumber = cursor.getString(cursor.getColumnIndex("phone_number"));
                        // The email column holds JSON array text or nothing, which gives an empty
                        // array. Any other value throws, and the outer catch then returns whatever
                        // inviteList holds at that point.
                        JSONArray emailArray = userEmail == null ? new JSONArray() : new JSONArray(userEmail);

                        jsonObj.put("nick_name", userName);
                        jsonObj.put("email", emailArray);
                        jsonObj.put("phone_number", phoneNumber);

                        addressbookFriendArray.put(jsonObj);
                    } while (cursor.moveToNext());
                }

                // The rebuilt list is reused until setFriends or getInvitationFriends clears this
                // cache.
                SharedUtil.getInstance().putAddressBookFriendsCache(addressbookFriendArray.toString());
                inviteList.put("sms", addressbookFriendArray);
            }

            // facebook
            String facebookFriends = SharedUtil.getInstance().getSocialFriendsCache("facebook");
            // The facebook list comes from the cache written by setSocialFriends. With no cache an
            // empty array is put, so the key is still present.
            if (facebookFriends != null) {
                inviteList.put("facebook", new JSONArray(facebookFriends));
            } else {
                inviteList.put("facebook", new JSONArray());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The finally block closes the cursor whether the rebuild succeeded, threw, or never
            // opened a cursor.
            if (cursor != null)
                cursor.close();
        }
        return inviteList;
    }

    /**
     * Application Friends list 캐시 정보가 존재하는지 확인한다.
     *
     * @return true : Application Friends list 캐시 데이터 존재, false : 캐시 되었던 데이터가 없거나 유효시간이 지난 경우
     */
    private boolean hasAppFriendsCache() {
        // The cache is fresh when the distance between now and the cached time is below the
        // interval. For example, cached 60000 ms ago with an interval of 300000 ms gives true.
        // Math.abs makes a cached time in the future count by its distance as well.
        boolean hasCache = false;
        String appFriends = SharedUtil.getInstance().getAppFriendsCache();

        if (appFriends != null) {
            long cachedTime = SharedUtil.getInstance().getAppFriendsCachedTime();
            long cachingInterval = SharedUtil.getInstance().getAppFriendsCachingInterval();

            SelvasLog.d(TAG, "[hasAppFriendsCache] cachingInterval : " + cachingInterval);
            SelvasLog.d(TAG, "[hasAppFriendsCache] interval : " + Math.abs(System.currentTimeMillis() - cachedTime));
            // 캐시 시간보다 작을 경우 true 리턴
            if (Math.abs(System.currentTimeMillis() - cachedTime) < cachingInterval) {
                hasCache = true;
            }
        }
        return hasCache;
    }

    /**
     * Game friend list 캐시 정보가 존재하는지 확인한다.
     *
     * @return true : Game friends list 캐시 데이터 존재, false : 캐시 되었던 데이터가 없거나 유효시간이 지난 경우
     */
    private boolean hasGameFriendsCache() {
        // Uses the same freshness rule as hasAppFriendsCache, applied to the game friends cache,
        // its cached time and its interval.
        boolean hasCache = false;
        String gameFriends = SharedUtil.getInstance().getGameFriendsCache();

        if (gameFriends != null) {
            long cachedTime = SharedUtil.getInstance().getGameFriendsCachedTime();
            long cachingInterval = SharedUtil.getInstance().getGameFriendsCachingInterval();

            SelvasLog.d(TAG, "[hasGameFriendsCache] cachingInterval : " + cachingInterval);
            SelvasLog.d(TAG, "[hasGameFriendsCache] interval : " + Math.abs(System.currentTimeMillis() - cachedTime));
            // 캐시 시간보다 작을 경우 true 리턴
            if (Math.abs(System.currentTimeMillis() - cachedTime) < cachingInterval) {
                hasCache = true;
            }
        }

        return hasCache;
    }

    /**
     * 사용자의 local address book 주소록 데이터를 서버에 설정한다.
     * 응답성공 시 전화번호를 업데이트하고 주소록 Cache를 초기화 한다.
     */
    @Deprecated
    private void setFriends(Selvas.SelvasResponseListener listener) {
        // Uploads the contacts to SET_FRIEND_CONTACTS. Unlike getInvitationFriends, it reports
        // non-200 statuses and error values to the listener instead of falling back.
        JSONArray socialInfoArray = new JSONArray();
        JSONObject setFriendsParam = new JSONObject();

        // Make request object.
        JSONObject setSMSFriendsArgs = new JSONObject();
        JSONObject setFriendsArgs = new JSONObject();
        JSONObject setFriendsHeader = new JSONObject();

        try {
            JSONArray contactsData = getDBData();
            if (contactsData == null) {
                contactsData = new JSONArray();
            }

            setFriendsHeader.put("x-profile", "v1n");
            setSMSFriendsArgs.put("type", "sms");
            setSMSFriendsArgs.put("user", contactsData);
            socialInfoArray.put(setSMSFriendsArgs);
            setFriendsArgs.put("social_info", socialInfoArray);
            setFriendsParam.put("object", Constants.ApiURL.SET_FRIEND_CONTACTS);
            setFriendsParam.put("method", "POST");
            setFriendsParam.put("argument", setFriendsArgs);
            setFriendsParam.put("header", setFriendsHeader);
            SelvasLog.d(TAG, "[setFriends] setFriendsParam : " + setFriendsParam);
        } catch (Exception e) {
            e.printStackTrace();
        }

        RequestHandler.getInstance().request(setFriendsParam, new ResponseListener() {
            @Override
            public void onResponse(String elapsedTime, String requestId, int status, String response) {
                if (status != 200) {
                    Selvas.getInstance().callbackRequestError(status, response, listener);
                } else {
                    try {
                        JSONObject setFriendResp = new JSONObject(response);
                        JSONObject reason = new JSONObject();
                        int result = setFriendResp.optInt("error");

                        // Only error value 1000 resets all marks, marks the returned local_ids and
                        // clears the address book cache, in that order, before reporting success.
                        if (1000 == result) {
                            JSONArray localArray = setFriendResp.optJSONObject("result").getJSONArray("local_id");
                            InternalContext.getInstance().getApplicationContext();
                            AddressDbOpenHelper dbOpenHelper = AddressDbOpenHelper.getInstance();
                            // 기존 설정된 전화번호를 모두 제거 한다.
                            dbOpenHelper.resetFriends();

                            for (int i = 0; i < localArray.length(); i++) {
                                int id = localArray.getInt(i);
                                dbOpenHelper.updateFriends(id);
                            }
                            // 주소록 Cache를 초기화 하고, 다시 조회하여 최신화 시킨다.
                            SharedUtil.getInstance().putAddressBookFriendsCache(null);
                            reason.put("result", "request successed");
                            listener.onSuccess(status, result, reason);
                        } else {
                            // As in setSocialFriends, the error key is removed and the rest of the
                            // body becomes the reason passed to onError.
                            setFriendResp.remove("error");
                            listener.onError(status, result, setFriendResp);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onError(status, 40, errorReason(e));
                    }
                }// Request 정상 처리(HTTP status 200)
            }
        });
    }

    @Deprecated
    private class FriendsResponseInfo {
        private JSONObject mFriendsReuslt = new JSONObject();
        /**
         * One flag per source. All three must be true before handleResult calls the listener.
         */
        boolean isSetAppFriends = false;
        boolean isSetGameFriends = false;
        boolean isSetInvitationFriends = false;

        public FriendsResponseInfo() {
            try {
                mFriendsReuslt.put(HUB_FRIENDS_INFO, new JSONArray());
            } catch (JSONException e) {
                e.printStackTrace();
                // A failure here ends the pending friends() call before any source reports back.
                handleError(200, 40,
                        e.getMessage());
            }
        }

        public void setAppFriends(String friends) {
            synchronized (this) {
                try {
                    isSetAppFriends = true;
                    // The app and game strings are parsed as arrays and the invitation string as
                    // an object. A parse failure calls handleError with 40 and the exception
                    // message.
                    mFriendsReuslt.put(APP_FRIENDS_INFO, new JSONArray(friends));
                    handleResult();
                } catch (JSONException e) {
                    e.printStackTrace();
                    handleError(200,
                            40, e.getMessage());
                }
            }
        }

        public void setGameFriends(String friends) {
            synchronized (this) {
                try {
                    isSetGameFriends = true;
                    mFriendsReuslt.put(GAME_FRIENDS_INFO, new JSONArray(friends));
                    handleResult();
                } catch (JSONException e) {
                    e.printStackTrace();
                    handleError(200,
                            40, e.getMessage());
                }
            }
        }

        public void setInvitationFriends(String friends) {
            synchronized (this) {
                try {
                    isSetInvitationFriends = true;
                    mFriendsReuslt.put(INVITATION_LIST, new JSONObject(friends));
                    handleResult();
                } catch (JSONException e) {
                    e.printStackTrace();
                    handleError(200,
                            40, e.getMessage());
                }
            }
        }

        /**
         * Does nothing until every flag is set. A setter called again before then only overwrites
         * its stored entry.
         */
        private void handleResult() {
            if (!isSetInvitationFriends || !isSetAppFriends || !isSetGameFriends) {
                // Do nothing
            } else {
                // With no listener left, the aggregator is simply dropped.
                if (mFriendsResponseListener == null) {
                    mFriendsInfo = null;
                } else {
                    JSONObject result = new JSONObject();
                    try {
                        result.put("result", mFriendsReuslt);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The listener is called once, then both fields are cleared, which lets a new
                    // friends() call through.
                    mFriendsResponseListener.onSuccess(200, 1000, result);
                    mFriendsResponseListener = null;
                    mFriendsInfo = null;
                    SelvasLog.i(TAG, "handlerResult. Friends responseListener set null!");
                }
            }
        }

        /**
         * Notifies the pending listener, if there is one, and clears both fields. Callbacks that
         * arrive afterwards see a null aggregator and are dropped.
         */
        public void handleError(int httpStatus, int selvasStatus, String errMsg) {
            JSONObject result = new JSONObject();
            try {
                result.put("result", errMsg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (mFriendsResponseListener != null) {
                mFriendsResponseListener.onError(httpStatus, selvasStatus, result);
            }

            mFriendsResponseListener = null;
            mFriendsInfo = null;

            SelvasLog.i(TAG, "handlerError. Friends responseListener set null!");
        }
    }
}
