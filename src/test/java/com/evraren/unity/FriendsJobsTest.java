/*
 * Tests the friend, invitation-list and friend-request calls of EvraRenBridge against HubServer.
 * The device's phone book is seeded with Device, and other accounts are made with Game.account. An
 * account counts as owning a phone number when its phoneHash holds the MD5 hash of that number.
 * The hub, the SDK's contact table and its friend caches last for the whole process, so tests
 * reset what they rely on. forgetEarlierPhoneBooks clears the contact table,
 * resetFriendExCacheTime clears the friend cache, and requests and friends are cleared directly on
 * the hub users.
 */
package com.evraren.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evraren.api.Selvas;
import com.evraren.internal.friends.AddressDbOpenHelper;
import com.evraren.internal.util.SharedUtil;
import com.evraren.internal.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import hubstandin.HubServer;

/** Friends, contacts to invite and friend requests, from EvraRenBridge against the hub stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FriendsJobsTest {
    /**
     * Every result message is JSON, so each await is parsed here.
     */
    private static JSONObject await(String method) throws Exception {
        return new JSONObject(Game.await(method));
    }

    /**
     * For each user it appends user_id, or name when there is no user_id, followed by a space; two
     * id-less users Bob and Dan give "Bob Dan ". Tests compare this string or search it for an id.
     */
    private static String ids(JSONArray users) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            sb.append(u.optString("user_id", u.optString("name"))).append(' ');
        }
        return sb.toString();
    }

    /** Another device's account whose owner has the app under this phone number. */
    private static HubServer.User owner(String phone) throws Exception {
        // The account's UDID is the phone number plus "-device", so calling owner again with the
        // same number logs the same account in again.
        HubServer.User u = Game.hub().user(Game.account(phone + "-device"));
        u.phoneHash = Util.getMD5HashValue(phone);
        return u;
    }

    /** The SDK's contact table outlives a test in this process; the device's phone book does not. */
    private static void forgetEarlierPhoneBooks() {
        // deleteAll empties the SDK's stored contacts, so rows from an earlier test's phone book
        // cannot show up in these results.
        AddressDbOpenHelper.getInstance().deleteAll();
    }

    /** The only test that reads the invitation list, whose cache lasts a day in this process. */
    @Test
    public void getFriendsExOnAFirstRunAndTheInvitationListAfterAnInviteFindsAContactInstalled() throws Exception {
        // The phone book has three contacts, and only Ann's number gets an account below.
        Device.setUp().contact("Ann", "2025550111").contact("Bob", "2025550133").contact("Dan", "2025550155");
        Game.loggedIn();
        forgetEarlierPhoneBooks();
        String me = Selvas.getInstance().getUserId();
        HubServer.User ann = owner("2025550111");
        // Ann was invited by this user and is already a hub friend, so she is expected in both
        // game_friends and friends.
        ann.invitedBy = me;
        Game.hub().user(me).friends.add(ann.id);

        // Resetting the cache time makes getFriendsEx ask the hub again instead of reusing a list
        // cached by an earlier test.
        EvraRenBridge.resetFriendExCacheTime();
        EvraRenBridge.getFriendsEx();
        JSONObject r = await("onGetFriendsEx").getJSONObject("result");
        assertTrue(ids(r.getJSONArray("game_friends")).contains(ann.id));
        assertTrue(ids(r.getJSONArray("friends")).contains(ann.id));
        // Ann owns the app, so contact_list is expected to keep only the contacts without an
        // account, in phone-book order.
        assertEquals("Bob Dan ", ids(r.getJSONArray("contact_list")));

        // Bob's number gets an account, and the SMS link for it then fails with 5101. After that,
        // the invitation list is expected to hold only Dan.
        owner("2025550133");
        EvraRenBridge.storeLinkUrlForSMS("2025550133");
        assertEquals(5101, await("onFailedToStoreLinkUrl").getInt("statusCode"));
        EvraRenBridge.getInvitationList();
        assertEquals("Dan ", ids(await("onGetInvitationList").getJSONArray("result")));
    }

    @Test
    public void inflowFriendsAreCachedUntilTheCacheTimeIsReset() throws Exception {
        Game.loggedIn();
        String me = Selvas.getInstance().getUserId();
        // With invitedBy null, cat is expected to be missing from the inflow friends.
        HubServer.User cat = Game.hub().user(Game.account("cat-device"));
        cat.invitedBy = null;
        EvraRenBridge.getInflowFriends();
        assertFalse(ids(await("onGetInflowFriends").getJSONArray("result")).contains(cat.id));

        // After cat is marked as invited by this user, the next call still lacks it because the
        // earlier answer is cached. The change shows only after resetFriendExCacheTime.
        cat.invitedBy = me;
        EvraRenBridge.getInflowFriends();
        assertFalse(ids(await("onGetInflowFriends").getJSONArray("result")).contains(cat.id));
        EvraRenBridge.resetFriendExCacheTime();
        EvraRenBridge.getInflowFriends();
        assertTrue(ids(await("onGetInflowFriends").getJSONArray("result")).contains(cat.id));
    }

    @Test
    public void legacyFriendsUploadsThePhoneBookThenInvitesTheContactsWithoutTheApp() throws Exception {
        Device.setUp().contact("Fay", "2025550112").contact("Gil", "2025550114").contact("Ivy", "2025550116");
        Game.loggedIn();
        String me = Selvas.getInstance().getUserId();
        // Fay and Gil own the app and only Fay is a friend. Ivy's number has no account, so she is
        // the one left to invite.
        HubServer.User fay = owner("2025550112"), gil = owner("2025550114");
        Game.hub().user(me).friends.add(fay.id);
        forgetEarlierPhoneBooks();

        EvraRenBridge.friends();
        assertTrue(ids(await("onFriends").getJSONObject("result").getJSONArray("friends_info")).contains(fay.id));
        // After the upload the SDK drops its app-friends cache, so the next call asks again.
        Device.until(() -> Game.hub().user(me).contacts.contains(fay.phoneHash)
                && SharedUtil.getInstance().getAppFriendsCache() == null);
        // This call comes after the upload has reached the hub and the app-friends cache has been
        // dropped. Both owners, Fay and Gil, are then expected among the app friends.
        EvraRenBridge.friends();
        JSONObject result = await("onFriends").getJSONObject("result");
        String appFriends = ids(result.getJSONArray("app_friends_info"));
        assertTrue(appFriends, appFriends.contains(fay.id) && appFriends.contains(gil.id));
        JSONObject invitations = result.getJSONObject("invitation_list");
        assertEquals(0, invitations.getJSONArray("facebook").length());
        // Ivy, the only contact without an account, is expected as the single SMS invitation, with
        // her number and an empty email array.
        JSONArray sms = invitations.getJSONArray("sms");
        assertEquals(1, sms.length());
        assertEquals("Ivy", sms.getJSONObject(0).getString("nick_name"));
        assertEquals("2025550116", sms.getJSONObject(0).getString("phone_number"));
        assertEquals(0, sms.getJSONObject(0).getJSONArray("email").length());
    }

    @Test
    public void friendRequestsAreSentListedAcceptedAndRefused() throws Exception {
        Game.loggedIn();
        HubServer.User me = Game.hub().user(Selvas.getInstance().getUserId());
        HubServer.User gus = Game.hub().user(Game.account("gus-device")), hal = Game.hub().user(Game.account("hal-device"));
        // Removing gus from the friends and clearing his requests lets the test run again on the
        // shared hub with the same result.
        me.friends.remove(gus.id);
        gus.requests.clear();

        EvraRenBridge.requestGameFriend(gus.id);
        await("onRequestGameFriend");
        assertTrue(gus.requests.contains(me.id));
        // Requests to this user are added straight to the hub, so the list is expected to show two
        // senders.
        me.requests.add(gus.id);
        me.requests.add(hal.id);
        EvraRenBridge.getFriendRequestList();
        String list = ids(await("onGetFriendRequestList").getJSONArray("result"));
        assertTrue(list, list.contains(gus.id) && list.contains(hal.id));
        EvraRenBridge.acceptFriend(gus.id);
        await("onAcceptFriend");
        assertTrue(me.friends.contains(gus.id));
        EvraRenBridge.refuseFriend(hal.id);
        await("onRefuseFriend");
        // A second refusal of the same user is expected to fail with status code 5302.
        EvraRenBridge.refuseFriend(hal.id);
        assertEquals(5302, await("onFailedToRefuseFriend").getInt("statusCode"));
    }
}
