/*
 * Builds three friend lists: game friends, hub friends and a contact-based invitation list. Each
 * list comes from its in-memory field, from the copy SharedUtil has persisted, or from a fresh
 * server request, depending on how far the current time is from a stored caching time.
 * getFriendsEX clears three completion flags and then starts three worker threads that share one
 * listener. Each thread sets its own flag before it reports, and the synchronized
 * callbackFriendsList replies only once all three flags are true. getInflowFriends and
 * getInvitationList each run one loader alone and wrap its single list. Server replies are JSON;
 * an "error" value of 1000 marks success, and that field is removed before the object is passed
 * on.
 */
package com.evraren.internal.friends;

import com.evraren.api.Constants;
import com.evraren.api.Selvas;
import com.evraren.api.SelvasString;
import com.evraren.internal.request.RequestHandler;
import com.evraren.internal.request.ResponseListener;
import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.SharedUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelvasFriendsEX {
    /**
     * The one shared instance, created lazily by getInstance, so every caller reads and writes the
     * same cached lists and flags.
     */
    private static SelvasFriendsEX sInstance = null;
    private final String TAG = "SelvasFriendsEx";
    /**
     * Freshness window for the game and hub lists: 15 * 60 * 1000 = 900,000 ms, compared against
     * the game-hub caching time.
     */
    private final long FRIENDS_EX_CACHE_TIME = 15 * 60 * 1000;
    /**
     * Freshness window for the invitation list: 24 * 60 * 60 * 1000 = 86,400,000 ms.
     */
    private final long INVITATION_LIST_CACHE_TIME = 24 * 60 * 60 * 1000;
    /**
     * Completion flags. Each loader sets its own flag to true before calling its listener, and
     * callbackFriendsList needs all three to be true before it replies.
     */
    private boolean mIsDoneGetGameFriends = false;
    private boolean mIsDoneHubGameFriends = false;
    private boolean mIsDoneGetInvitationList = false;
    /**
     * A null list means it has not been loaded in this session, so the loaders fall back to the
     * persisted string; clearFriendsInfo sets these back to null.
     */
    private JSONArray mGameFriendsExList = null;
    private JSONArray mHubFriendsExList = null;
    private JSONArray mInvitationListEx = null;

    private SelvasFriendsEX()
    {
    }

    public static SelvasFriendsEX getInstance() {
        if (sInstance == null)
            sInstance = new SelvasFriendsEX();
        return sInstance;
    }

    /**
     * Reports the HTTP status with error 600 and the SelvasString entry 13 as "result". The
     * listener call sits in finally, so it still runs (with an empty object) if put throws.
     */
    private void callbackRequestError(int status,  Selvas.SelvasResponseListener listener)
    {
        JSONObject resultObj = new JSONObject();

        try {
            resultObj.put("result", SelvasString.getString(SelvasString.se_str_HTTP_REQUEST_FAIL));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        finally {
            listener.onError(status, 600, resultObj);
        }
    }

    /**
     * Reports status 200 with error 40 and the exception message as "result"; the finally block
     * makes sure the listener is always called.
     */
    private void callbackJSONException(Exception e, Selvas.SelvasResponseListener listener)
    {
        JSONObject resultObj = new JSONObject();

        try {
            resultObj.put("result", e.getMessage());
        } catch (JSONException e1) {
            e.printStackTrace();
            return;
        }

        finally {
            listener.onError(200, 40, resultObj);
        }
    }

    /**
     * Drops all three in-memory lists and the persisted friends cache, so the next loader cannot
     * reuse the old lists.
     */
    public void clearFriendsInfo()
    {
        mGameFriendsExList = null;
        mHubFriendsExList = null;
        mInvitationListEx = null;

        SharedUtil.getInstance().removeFriendsCache();
    }

    /**
     * Replaces the in-memory invitation list. The invitation loader reads storage only while this
     * field is null, so a list set here is served as it stands.
     */
    public void setInvitationListEx(JSONArray list)
    {
        mInvitationListEx = list;
    }

    public void phoneInfo(Selvas.SelvasResponseListener listener)
    {
    }

    public void registerPhone(String phoneNumber, Selvas.SelvasResponseListener listener)
    {
    }

    /**
     * Sends a GET for FRIENDS_EX_PHONE. A non-200 status goes to callbackRequestError, and a body
     * that cannot be parsed goes to callbackJSONException. For example, a body of
     * {"error":1000,"result":[...]} yields onSuccess(200, 1000, {"result":[...]}), while any other
     * error value goes to onError with the same stripped object.
     */
    public void getFriends(final Selvas.SelvasResponseListener listener) {
        JSONObject getFriendsExParam = new JSONObject();
        JSONObject getFriendsExHeader = new JSONObject();
        try {
            getFriendsExHeader.put("x-profile", "v1n");
            getFriendsExParam.put("object", Constants.ApiURL.FRIENDS_EX_PHONE);
            getFriendsExParam.put("method", "GET");
            getFriendsExParam.put("header",getFriendsExHeader);
        } catch (JSONException e2) {}

        RequestHandler.getInstance().request(getFriendsExParam, new ResponseListener() {
            @Override
            public void onResponse(String elapsedTime, String requestId, int status, String response) {
                if (status != 200)
                {
                    callbackRequestError(status, listener);
                }
                else
                {
                    try {
                        final JSONObject getFriendsResp = new JSONObject(response);
                        final int error = getFriendsResp.optInt("error");

                        if (1000 == error)
                        {
                            getFriendsResp.remove("error");
                            listener.onSuccess(status, error, getFriendsResp);
                        }
                        else {
                            getFriendsResp.remove("error");
                            listener.onError(status, error, getFriendsResp);
                        }
                    } catch (JSONException e) {
                       callbackJSONException(e, listener);
                    }
                }
            }
        });
    }

    /**
     * Runs only the invitation loader and answers with {"result": mInvitationListEx}.
     */
    public void getInvitationList(final Selvas.SelvasResponseListener listener)
    {
        long currentTime = System.currentTimeMillis();
        long invitationListLastCacheTime = SharedUtil.getInstance().getInvitationListExCachingTime();

        setInvitationListEx(currentTime, invitationListLastCacheTime, new Selvas.SelvasResponseListener() {
            @Override
            public void onSuccess(int status, int error, JSONObject result) {
                // The flag is true whenever the loader has settled on a list. It is left as the
                // loader set it, so a combined load running at the same time still sees it.
                if(mIsDoneGetInvitationList) {

                    JSONObject resp = new JSONObject();
                    try {
                        resp.put("result", mInvitationListEx);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    listener.onSuccess(200, 1000, resp);
                }
            }

            @Override
            public void onError(int status, int error, JSONObject result) {}
        });
    }

    /**
     * Runs only the hub loader and answers with {"result": mHubFriendsExList}. The flag is left
     * as the loader set it, so a combined load running at the same time still sees it.
     */
    public void getInflowFriends(final Selvas.SelvasResponseListener listener)
    {
        long currentTime = System.currentTimeMillis();
        long gameHubLastCacheTime = SharedUtil.getInstance().getGameHubCachingTime();
        setHubFriendsExList(currentTime, gameHubLastCacheTime, new Selvas.SelvasResponseListener() {
            @Override
            public void onSuccess(int status, int error, JSONObject result) {
                if (mIsDoneHubGameFriends)
                {
                    JSONObject resp = new JSONObject();
                    try {
                        resp.put("result", mHubFriendsExList);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    listener.onSuccess(200, 1000, resp);
                }
            }

            @Override
            public void onError(int status, int error, JSONObject result) {}
        });
    }

    /**
     * The flags are cleared first so that leftovers from an earlier run cannot satisfy
     * callbackFriendsList before all three new loads finish.
     */
    public void getFriendsEX(final Selvas.SelvasResponseListener listener) {
        //callback register 초기화
        mIsDoneGetGameFriends = false;
        mIsDoneHubGameFriends = false;
        mIsDoneGetInvitationList = false;

        long currentTime = System.currentTimeMillis();
        // The game and hub loaders both compare against this same game-hub caching time.
        long gameHubLastCacheTime = SharedUtil.getInstance().getGameHubCachingTime();
        long invitationListLastCacheTime = SharedUtil.getInstance().getInvitationListExCachingTime();

        // One listener is shared by all three loaders. The loaders only ever call onSuccess, so
        // onError here is never reached from them.
        Selvas.SelvasResponseListener setFriendsExListener = new Selvas.SelvasResponseListener() {
            @Override
            public void onSuccess(int status, int error, JSONObject result) {
                callbackFriendsList(listener);
            }

            @Override
            public void onError(int status, int error, JSONObject result) {}
        };
        // Each loader runs on its own thread, so they finish in any order; whichever finishes last
        // triggers the combined reply.
        setGameFriendsExList(currentTime, gameHubLastCacheTime, setFriendsExListener);
        setHubFriendsExList(currentTime, gameHubLastCacheTime, setFriendsExListener);
        setInvitationListEx(currentTime, invitationListLastCacheTime, setFriendsExListener);
    }

    /**
     * Loads the hub list on a new thread. If the cache is fresh, it keeps the in-memory list or
     * parses the stored one. Otherwise it calls getFriends and stores and persists the returned
     * array. If that request fails, it falls back to memory or storage. Every path ends in
     * onSuccess(200, 1000, null), so callers never see a failure.
     */
    private void setHubFriendsExList(final long currentTime, final long cacheTime, final Selvas.SelvasResponseListener listener)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Math.abs counts a stored time in the future as fresh too. For example, a
                // difference of -300,000 ms gives 300,000, which is under 900,000.
                if (Math.abs(currentTime - cacheTime) < FRIENDS_EX_CACHE_TIME)
                {
                    mIsDoneHubGameFriends = true;

                    if (mHubFriendsExList == null)
                    {
                        try
                        {
                            // If the stored string is missing or cannot be parsed, the catch below
                            // leaves an empty array instead of null.
                            mHubFriendsExList = new JSONArray(SharedUtil.getInstance().getHubFriendsEx());
                        }
                        catch(JSONException e)
                        {
                            mHubFriendsExList = new JSONArray();
                        }
                    }
                    listener.onSuccess(200, 1000, null);
                }
                else
                {
                    getFriends(new Selvas.SelvasResponseListener() {
                        @Override
                        public void onSuccess(int status, int error, JSONObject result) {
                            SelvasLog.d(TAG, "ExFriends success: " + result);
                            mIsDoneHubGameFriends = true;
                            // optJSONArray returns null when "result" is absent or is not an
                            // array, which the next check replaces with an empty array.
                            mHubFriendsExList = result.optJSONArray("result");
                            if (mHubFriendsExList == null)
                            {
                                mHubFriendsExList = new JSONArray();
                            }
                            SharedUtil.getInstance().putHubFriendsEx(mHubFriendsExList);

                            listener.onSuccess(200, 1000, null);
                        }

                        @Override
                        public void onError(int status, int error, JSONObject result) {
                            SelvasLog.d(TAG, "ExFriends error : " + result);

                            // A failed request still marks the list as done, so the combined reply
                            // in getFriendsEX is not held back.
                            mIsDoneHubGameFriends = true;

                            if (mHubFriendsExList == null)
                            {
                                try
                                {
                                    mHubFriendsExList = new JSONArray(SharedUtil.getInstance().getHubFriendsEx());
                                }
                                catch(JSONException e)
                                {
                                    mHubFriendsExList = new JSONArray();
                                }
                            }

                            listener.onSuccess(200, 1000, null);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Loads the invitation list on a new thread with a 24-hour window. If the list is stale but a
     * caching time exists, it answers at once from stored data and still refreshes through
     * getPhoneSearchList, saving the new result without calling the listener again. If the caching
     * time is 0, the listener waits for the contact search.
     */
    private void setInvitationListEx(final long currentTime, final long cacheTime, final Selvas.SelvasResponseListener listener)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(Math.abs(currentTime - cacheTime) < INVITATION_LIST_CACHE_TIME)
                {
                    mIsDoneGetInvitationList = true;
                    if (mInvitationListEx == null) {
                        try {
                            mInvitationListEx = new JSONArray(SharedUtil.getInstance().getInvitationListEx());
                        } catch (JSONException e) {
                            mInvitationListEx = new JSONArray();
                        }
                    }
                    listener.onSuccess(200, 1000, null);
                }
                else
                {
                    // A caching time of 0 means nothing has been stored yet, so there is nothing
                    // to serve right away.
                    if (cacheTime != 0)
                    {
                        mIsDoneGetInvitationList = true;
                        if (mInvitationListEx == null) {
                            try {
                                mInvitationListEx = new JSONArray(SharedUtil.getInstance().getInvitationListEx());
                            } catch (JSONException e) {
                                mInvitationListEx = new JSONArray();
                            }
                        }
                        listener.onSuccess(200, 1000, null);
                    }
                    // This refresh runs in both stale cases; only its reporting differs, depending
                    // on cacheTime.
                    SelvasContacts.getInstance().getPhoneSearchList(new Selvas.SelvasResponseListener() {
                        @Override
                        public void onSuccess(int status, int error, JSONObject result) {
                            SelvasLog.d(TAG, "invitation sucess : " + result);

                            mInvitationListEx = result.optJSONArray("result");
                            if (mInvitationListEx == null) {
                                mInvitationListEx = new JSONArray();
                            }

                            SharedUtil.getInstance().putInvitationListEx(mInvitationListEx, true);

                            // Only the never-cached path reports here, because the other stale
                            // path already reported above.
                            if(cacheTime == 0) {
                                mIsDoneGetInvitationList = true;
                                listener.onSuccess(200, 1000, null);
                            }
                        }

                        @Override
                        public void onError(int status, int error, JSONObject result) {
                            SelvasLog.d(TAG, "invitation error : " + result);
                            // On failure, a path that already answered keeps what it served. Only
                            // the never-cached path settles on an empty list.
                            if(cacheTime == 0)
                            {
                                mInvitationListEx = new JSONArray();
                                mIsDoneGetInvitationList = true;
                                listener.onSuccess(200, 1000, null);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Loads the game-friends list on a new thread, using the same fresh/stale/fallback pattern as
     * setHubFriendsExList, but fetching through requestGameFriends and persisting with
     * putGameFriendsEx.
     */
    private void setGameFriendsExList(final long currentTime, final long cacheTime, final Selvas.SelvasResponseListener listener)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (Math.abs(currentTime - cacheTime) < FRIENDS_EX_CACHE_TIME)
                {
                    mIsDoneGetGameFriends = true;
                    if (mGameFriendsExList == null) {
                        try {
                            mGameFriendsExList = new JSONArray(SharedUtil.getInstance().getGameFriendsEx());
                        } catch (JSONException e) {
                            mGameFriendsExList = new JSONArray();
                        }
                    }
                    listener.onSuccess(200, 1000, null);
                }
                else
                {
                    requestGameFriends(new Selvas.SelvasResponseListener() {
                        @Override
                        public void onSuccess(int status, int error, JSONObject result) {
                            SelvasLog.d(TAG, "GameFriends success : " + result);
                            mIsDoneGetGameFriends = true;
                            // A missing or non-array "result" becomes null here and is replaced
                            // with an empty array just below.
                            mGameFriendsExList = result.optJSONArray("result");

                            if (mGameFriendsExList == null)
                            {
                                mGameFriendsExList = new JSONArray();
                            }

                            SharedUtil.getInstance().putGameFriendsEx(mGameFriendsExList);
                            listener.onSuccess(200, 1000, null);
                        }

                        @Override
                        public void onError(int status, int error, JSONObject result) {
                            SelvasLog.d(TAG, "GameFriends error : " + result);

                            mIsDoneGetGameFriends = true;
                            if (mGameFriendsExList == null)
                            {
                                try
                                {
                                    mGameFriendsExList = new JSONArray(SharedUtil.getInstance().getGameFriendsEx());
                                }
                                catch(JSONException e)
                                {
                                    mGameFriendsExList = new JSONArray();
                                }
                            }

                            listener.onSuccess(200, 1000, null);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Sends a GET for GET_GAME_FRIENDS with the same header as getFriends. A non-200 status builds
     * the error-600 reply inline. On 200, error 1000 goes to onSuccess and any other value to
     * onError, with the "error" field removed either way.
     */
    void requestGameFriends(final Selvas.SelvasResponseListener listener) {
        JSONObject friendsParam = new JSONObject();
        JSONObject friendsHeader = new JSONObject();
        try {
            friendsHeader.put("x-profile", "v1n");
            friendsParam.put("object", Constants.ApiURL.GET_GAME_FRIENDS);
            friendsParam.put("method", "GET");
            friendsParam.put("header", friendsHeader);
        } catch (JSONException e) {e.printStackTrace();}

        RequestHandler.getInstance().request(friendsParam, new ResponseListener() {
            @Override
            public void onResponse(String elapsedTime, String requestId, int status, String response) {
                if (status != 200)
                {
                    JSONObject resultObj = new JSONObject();
                    try
                    {
                        resultObj.put("result", SelvasString.getString(SelvasString.se_str_HTTP_REQUEST_FAIL));
                    }catch (JSONException e) { e.printStackTrace();}

                    listener.onError(status, 600, resultObj);
                }
                else
                {
                    try {
                        final JSONObject friendsResp = new JSONObject(response);

                        final int error = friendsResp.optInt("error");
                        if (1000 != error) {
                            //에러 처리
                            friendsResp.remove("error");
                            listener.onError(status, error, friendsResp);
                        } else {
                            friendsResp.remove("error");
                            listener.onSuccess(status, error, friendsResp);
                        }
                    } catch (JSONException e) {
                        callbackJSONException(e, listener);
                    }
                }
            }
        });
    }

    /**
     * synchronized so the three loader threads run the all-done check and the flag reset one at a
     * time, which means only one caller gets the reply. The reply is
     * {"result":{"game_friends":..., "friends":..., "contact_list":...}}, and the flags are
     * cleared afterwards.
     */
    private synchronized void callbackFriendsList(Selvas.SelvasResponseListener listener)
    {
        if (mIsDoneGetGameFriends && mIsDoneHubGameFriends && mIsDoneGetInvitationList)
        {
            JSONObject result = new JSONObject();
            JSONObject getFriendsResp = new JSONObject();

            try {
                getFriendsResp.put("game_friends", mGameFriendsExList);
                getFriendsResp.put("friends", mHubFriendsExList);
                getFriendsResp.put("contact_list", mInvitationListEx);
                result.put("result", getFriendsResp);
            } catch (JSONException e) {e.printStackTrace();}
            mIsDoneGetGameFriends = false;
            mIsDoneHubGameFriends = false;
            mIsDoneGetInvitationList = false;

            listener.onSuccess(200, 1000, result);
        }
    }
}
