/*
 * Exercises the account operations the game starts through EvraRenBridge, each of which reports
 * back as a named callback that Game.await reads. HubServer records the requests it receives, so
 * tests can check their paths, order, headers and bodies. Every test begins with loggedInUser,
 * which launches the game, initializes the SDK, logs in as a guest and returns the user id. The
 * tests then cover login variants, sessions, nicknames, unregistering, external accounts, SMS
 * codes, the web API and the country list. They check both the callback's JSON and the user state
 * the hub stores.
 */
package com.evraren.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import hubstandin.HubServer;

/** The account jobs the game's scripts start through EvraRenBridge, against the hub stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    static JSONObject json(String s) throws Exception {
        return new JSONObject(s);
    }

    /** The last request the hub received on this path. */
    static HubServer.Request last(String path) {
        // Walks from the newest request back to the oldest, so a path that was hit several times
        // yields its latest request. Callers give the path without the /account/idp/v1 prefix,
        // which is added here for the comparison.
        List<HubServer.Request> all = Game.hub().requests();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).path().equals("/account/idp/v1" + path)) return all.get(i);
        }
        // Throwing an AssertionError makes a missing request show up as a test failure that names
        // the path.
        throw new AssertionError("no request to " + path);
    }

    static String loggedInUser() throws Exception {
        Game.launch();
        EvraRenBridge.initialize(Game.RECEIVER, Game.CLIENT_ID, Game.SECRET, "GOOGLE", "1.0.0", true, false);
        // Initialize must answer onInitialize with an empty message before login is called. The
        // login result then carries the guest's user_id.
        assertEquals("", Game.await("onInitialize"));
        EvraRenBridge.login();
        return json(Game.awaitLogin()).getJSONObject("result").getString("user_id");
    }

    @Test
    public void guestLoginChecksTheAppThenLogsTheDeviceIntoItsAccount() throws Exception {
        String id = loggedInUser();
        // The timecheck request is sent without any query string.
        assertTrue(last("/api/timecheck").query() == null);
        // indexOf gives positions in the full request list, so the app's CRC check must come
        // before the guest login request.
        int crc = Game.hub().requests().indexOf(last("/m/auth/crc/checkEx"));
        assertTrue(crc < Game.hub().requests().indexOf(last("/m/auth2/loginEx")));
        assertTrue(last("/m/auth/crc/checkEx").header("Authorization").contains(Game.CLIENT_ID));
        // After a guest login the bridge reports login type 1 and holds a token.
        assertEquals(1, EvraRenBridge.getLoginType());
        assertTrue(EvraRenBridge.hasToken());

        // A second guest login on the same device returns the same user_id with creation false, so
        // no second account is created.
        EvraRenBridge.login();
        JSONObject again = json(Game.await("onLogin"));
        assertEquals(id, again.getJSONObject("result").getString("user_id"));
        assertFalse(again.getJSONObject("result").getBoolean("creation"));

        // Registering a different digest for classes.dex makes the app check fail, and login then
        // reports onFailedToLogin with 954. The finally block clears the table so that later tests
        // see matching digests again.
        Game.hub().crcFiles.put("classes.dex", "digest-of-another-build");
        try {
            EvraRenBridge.login();
            assertEquals(954, json(Game.await("onFailedToLogin")).getInt("statusCode"));
        } finally {
            Game.hub().crcFiles.clear();
        }
    }

    @Test
    public void activationCodeLoginSendsTheCodeAndRefusesNone() throws Exception {
        String id = loggedInUser();
        // The activation-code login keeps the same user, stores the code on the hub's user record
        // and sends it in the acode request body.
        EvraRenBridge.login("PRE-2024");
        assertEquals(id, json(Game.await("onLogin")).getJSONObject("result").getString("user_id"));
        assertEquals("PRE-2024", Game.hub().user(id).activationCode);
        assertTrue(last("/m/auth2/loginEx/acode").body().contains("PRE-2024"));

        // A null code is refused with status 902.
        EvraRenBridge.login((String) null);
        assertEquals(902, json(Game.await("onFailedToLogin")).getInt("statusCode"));
    }

    @Test
    public void shardAndExternalLoginsGiveShardedIds() throws Exception {
        String id = loggedInUser();
        // The trailing digits of the shard id become the user's shard, so "srv0003" is stored as
        // 3.
        EvraRenBridge.setShardId("srv0003");
        assertEquals(1000, json(Game.await("onSetShardId")).getInt("statusCode"));
        assertEquals(3, Game.hub().user(id).shard);

        // The sharded login appends the four shard digits to the user id, so id 123 on shard 0003
        // gives 1230003. user_id2 carries the same digits as a long.
        EvraRenBridge.loginWithShardId();
        JSONObject user = json(Game.await("onLogin")).getJSONObject("result");
        assertEquals(id + "0003", user.getString("user_id"));
        assertEquals(Long.parseLong(id + "0003"), user.getLong("user_id2"));

        // An external login gets a user id that differs from the sharded guest id, and its loginEx
        // body carries the external id.
        EvraRenBridge.externalLogin("facebook", "fb-77");
        String external = json(Game.await("onLogin")).getJSONObject("result").getString("user_id");
        assertNotEquals(id + "0003", external);
        assertTrue(last("/m/auth2/loginEx").body().contains("fb-77"));
        EvraRenBridge.logout();
        Game.await("onLogout");
    }

    @Test
    public void sessionLocalUserNicknameAndLogout() throws Exception {
        String id = loggedInUser();
        // While a token is held, the session check must answer onValidSession.
        EvraRenBridge.isValidSession();
        Game.await("onValidSession");

        // The nickname change is confirmed with 1000 and stored on the hub. localUser then returns
        // the new nickname with the same user_id.
        EvraRenBridge.modifyNickName("Maru", 4);
        assertEquals(1000, json(Game.await("onModifyNickName")).getInt("statusCode"));
        assertEquals("Maru", Game.hub().user(id).nick);
        EvraRenBridge.localUser();
        JSONObject user = json(Game.await("onLocalUser")).getJSONObject("result");
        assertEquals("Maru", user.getString("nick_name"));
        assertEquals(id, user.getString("user_id"));

        // After logout the token is gone, and the same session check answers onInvalidSession
        // instead.
        EvraRenBridge.logout();
        assertEquals(1000, json(Game.await("onLogout")).getInt("statusCode"));
        assertFalse(EvraRenBridge.hasToken());
        EvraRenBridge.isValidSession();
        Game.await("onInvalidSession");
    }

    @Test
    public void unregisterThenRejoinTimestampAndOldUser() throws Exception {
        String id = loggedInUser();
        EvraRenBridge.oldUser();
        assertEquals(1000, json(Game.await("onOldUser")).getInt("statusCode"));

        // Taken before unRegister so the rejoin timestamp can be checked to lie between this
        // moment and the end of the test.
        long before = System.currentTimeMillis();
        EvraRenBridge.unRegister();
        assertEquals(1000, json(Game.await("onUnRegister")).getInt("statusCode"));
        // Unregistering removes the user from the hub, so the next guest login creates a different
        // id.
        assertEquals(null, Game.hub().user(id));

        String rejoined = loggedInUser();
        assertNotEquals(id, rejoined);
        EvraRenBridge.getRejoinTimestamp();
        // The timestamp is read as epoch milliseconds and must fall inside the window around the
        // unregister call.
        long left = json(Game.await("onGetRejoinTimestamp")).getJSONObject("result").getLong("timestamp");
        assertTrue(left >= before && left <= System.currentTimeMillis());
    }

    @Test
    public void externalAccountStatusLinkAndUnlink() throws Exception {
        String id = loggedInUser();
        // Built from the user id, so each fresh user checks an external id that no one has linked
        // yet.
        String ext = "gc-" + id;
        EvraRenBridge.checkExternalAccountStatus(ext, "gamecenter");
        assertFalse(json(Game.await("onCheckExternalAccountStatus")).getJSONObject("result").getBoolean("is_registered"));

        // Linking with false succeeds the first time, after which the status check reports this
        // user. A second link with false returns 5410.
        EvraRenBridge.registerExternalAccount(ext, "gamecenter", false);
        assertEquals(1000, json(Game.await("onRegisterExternalAccount")).getInt("statusCode"));
        EvraRenBridge.checkExternalAccountStatus(ext, "gamecenter");
        assertEquals(id, json(Game.await("onCheckExternalAccountStatus")).getJSONObject("result").getString("user_id"));
        EvraRenBridge.registerExternalAccount(ext, "gamecenter", false);
        assertEquals(5410, json(Game.await("onRegisterExternalAccount")).getInt("statusCode"));

        // Calling again with true on the linked id leaves it unregistered, as the following status
        // check shows.
        EvraRenBridge.registerExternalAccount(ext, "gamecenter", true);
        Game.await("onRegisterExternalAccount");
        EvraRenBridge.checkExternalAccountStatus(ext, "gamecenter");
        assertFalse(json(Game.await("onCheckExternalAccountStatus")).getJSONObject("result").getBoolean("is_registered"));
    }

    @Test
    public void smsCodeIsSentAndOnlyTheRightOneVerifies() throws Exception {
        String id = loggedInUser();
        EvraRenBridge.getSmsAuthCode("01012345678");
        assertEquals(1000, json(Game.await("onGetSmsAuthCode")).getInt("statusCode"));
        // The hub keeps the code it generated for this number, so the test can read the correct
        // code back.
        String code = Game.hub().smsCode("01012345678");

        // Prefixing an x gives a wrong code, which fails with 5201. The right code returns the
        // phone number and leaves a phone hash on the user.
        EvraRenBridge.verifySmsCode("x" + code);
        assertEquals(5201, json(Game.await("onFailedToVerifySmsCode")).getInt("statusCode"));
        EvraRenBridge.verifySmsCode(code);
        assertEquals("01012345678", json(Game.await("onVerifySmsCode")).getJSONObject("result").getString("phone_number"));
        assertTrue(Game.hub().user(id).phoneHash != null);
    }

    @Test
    public void webApiAndRandomGameUserList() throws Exception {
        String id = loggedInUser();
        // The requestId in the JSON argument is echoed back in the reply. The request to the given
        // path carries the x-profile header v1n.
        EvraRenBridge.webApi("modify/userinfo", "GET", "{\"requestId\":42}");
        JSONObject reply = json(Game.await("onWebApi"));
        assertEquals(42, reply.getLong("requestId"));
        assertEquals(id, reply.getJSONObject("result").getString("user_id"));
        assertEquals("v1n", last("/modify/userinfo").header("x-profile"));

        // The random user list is requested from /m/test/userlist with the same header and returns
        // its users under result.
        EvraRenBridge.randomGameUserList();
        JSONObject list = json(Game.await("onRandomGameUserList"));
        assertEquals(1000, list.getInt("statusCode"));
        assertTrue(list.getJSONObject("result").has("users"));
        assertEquals("v1n", last("/m/test/userlist").header("x-profile"));
    }

    @Test
    public void countryListAddsTheDeviceCountry() throws Exception {
        loggedInUser();
        EvraRenBridge.getCountryList();
        JSONObject result = json(Game.await("onGetCountryList")).getJSONObject("result");
        // The device_country in the result equals what getDeviceCountry returns, and an ip_country
        // field appears beside it.
        assertEquals(EvraRenBridge.getDeviceCountry(), result.getString("device_country"));
        assertTrue(result.has("ip_country"));
    }
}
