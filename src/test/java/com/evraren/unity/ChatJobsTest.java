/*
 * Tests the SDK's chat against a local XMPP server on port 5222, using Smack connections as extra
 * clients that register accounts, join multi-user rooms and send messages. Each test starts from
 * chatReady, which enables chat, logs in, registers the Chat callback and polls until the SDK's
 * XMPP connection is authenticated. until polls a condition while draining the main looper, and
 * count tallies the messages UnityPlayer has received for one callback. kickChat ends the SDK's
 * session by logging in with the same account and resource.
 */
package com.evraren.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.evraren.internal.chat.SelvasXmppConnectManager;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.unity3d.player.UnityPlayer;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.xdata.Form;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Chat over the prosody that .ci/run starts (xmpp/prosody.cfg.lua); "other" is a second client. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    /**
     * The receiver name passed to registerChattingCallback.
     */
    static final String CHAT = "Chat";

    /** Initializes with chat on, logs in, and waits until the SDK's chat account is logged in. */
    static void chatReady() {
        EvraRenBridge.setEnabled("timelinechat", true);
        Game.loggedIn();
        EvraRenBridge.registerChattingCallback(CHAT);
        until(() -> SelvasXmppConnectManager.getInstance().isAuthenticated());
    }

    static void until(BooleanSupplier done) {
        // Fifteen seconds in nanoseconds; System.nanoTime is monotonic, so the deadline is
        // unaffected by clock changes.
        long end = System.nanoTime() + 15_000_000_000L;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            // Running the queued main-looper tasks on each round lets callbacks posted by the
            // SDK's network threads reach the game while the test waits.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A second XMPP client: registers (or reuses) the account and logs in with the resource. */
    static XMPPConnection client(String name, String resource) throws Exception {
        ConnectionConfiguration config = new ConnectionConfiguration("localhost", 5222);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        XMPPConnection c = new XMPPTCPConnection(config);
        c.connect();
        try {
            // The password is the same as the name. An error from createAccount is taken to mean
            // the account already exists, so repeated runs reuse it.
            AccountManager.getInstance(c).createAccount(name, name);
        } catch (XMPPException.XMPPErrorException e) {
            // already registered
        }
        c.login(name, name, resource);
        return c;
    }

    /** Joins (creating if new) a room as the second client, without its history. */
    static MultiUserChat join(XMPPConnection c, String room, String nick) throws Exception {
        MultiUserChat muc = new MultiUserChat(c, room);
        DiscussionHistory none = new DiscussionHistory();
        // Requesting zero history stanzas keeps messages from earlier runs out of nextMessage.
        none.setMaxStanzas(0);
        muc.join(nick, null, none, 5000);
        return muc;
    }

    /** Opens a country channel room as its operator would: listed, and named after its address. */
    static MultiUserChat channel(XMPPConnection c, String name) throws Exception {
        // Joining as op creates the room on the town-channel service. The configuration form then
        // makes it public and names it after the address's local part, e.g. kr_busy for
        // kr_busy@town-channel.localhost.
        MultiUserChat muc = join(c, name + "@town-channel.localhost", "op");
        Form form = muc.getConfigurationForm().createAnswerForm();
        form.setAnswer("muc#roomconfig_roomname", name);
        form.setAnswer("muc#roomconfig_publicroom", true);
        muc.sendConfigurationForm(form);
        return muc;
    }

    /** A message body as the SDK's chat sends it. */
    static String body(String text) {
        // The text's bytes are Base64-encoded without line breaks and wrapped as userdata.message,
        // so messages from the test client match the SDK's own format.
        return "{\"userdata\":{\"message\":\"" + Base64.encodeToString(text.getBytes(), Base64.NO_WRAP) + "\"}}";
    }

    /** Ends the SDK's chat session: a second login with its account and resource replaces it. */
    static void kickChat() throws Exception {
        // The SDK's chat account is "i" followed by the client id and the user id. Logging in with
        // that account and the same resource replaces the SDK's session, and the test's own
        // connection is then closed.
        String id = "i" + Game.CLIENT_ID + SelvasUserInfoClass.getInstance().getUserId();
        client(id, "EvraRenChat").disconnect();
        until(() -> !SelvasXmppConnectManager.getInstance().isAuthenticated());
    }

    static int count(String method) {
        int n = 0;
        // Locks the shared list while other threads may be adding to it. Element 1 of each entry
        // is the callback name.
        synchronized (UnityPlayer.messages) {
            for (String[] m : UnityPlayer.messages) {
                if (method.equals(m[1])) n++;
            }
        }
        return n;
    }

    @Test
    public void initializeWithAKnownUserConnectsChatAndTellsTheGame() throws Exception {
        chatReady();
        kickChat();
        Game.launch();
        // Counting before initialize lets the wait look for exactly two new onInitialize messages.
        int before = count("onInitialize");
        EvraRenBridge.initialize(Game.RECEIVER, Game.CLIENT_ID, Game.SECRET, "GOOGLE", "1.0.0", true, false);
        // once for the initialize itself, once when the chat account has logged in
        until(() -> count("onInitialize") == before + 2);
        assertTrue(SelvasXmppConnectManager.getInstance().isAuthenticated());
    }

    @Test
    public void namedRoomCarriesMessagesBothWays() throws Exception {
        chatReady();
        // nanoTime makes each run's room name unique.
        String room = "lobby" + System.nanoTime();
        EvraRenBridge.enterRoom(room);
        assertEquals(room, new JSONObject(Game.await("onEnterRoom")).getString("room_name"));
        XMPPConnection other = client("other", "test");
        // The SDK's room name maps to the XMPP room "town" plus that name on town.localhost, which
        // the other client joins directly.
        MultiUserChat muc = join(other, "town" + room + "@town.localhost", "other");

        EvraRenBridge.sendChatMessage(room, "hello");
        Message sent;
        // Stanzas without a body are skipped until the SDK's chat message arrives.
        do {
            sent = muc.nextMessage(10000);
        } while (sent.getBody() == null);
        JSONObject json = new JSONObject(sent.getBody());
        // userdata.message is compared with a fixed encoded literal rather than the plain text,
        // and metadata.user_id carries the SDK's user id.
        assertEquals("aGVsbG8=", json.getJSONObject("userdata").getString("message"));
        assertEquals(SelvasUserInfoClass.getInstance().getUserId(), json.getJSONObject("metadata").getString("user_id"));

        muc.sendMessage(body("hi there"));
        JSONObject got;
        // Batches are skipped until one arrives whose first entry is from other. Its msg field
        // holds the decoded text.
        do {
            got = new JSONObject(Game.await("onIncomingMessage")).getJSONArray("message_list").getJSONObject(0);
        } while (!"other".equals(got.getString("user_id")));
        assertEquals("hi there", got.getString("msg"));
        other.disconnect();
    }

    @Test
    public void countryChannelJoinsTheLeastFullOpenRoom() throws Exception {
        chatReady();
        // Channel rooms are named after the lower-cased country code. With op in both rooms and
        // third in busy, busy holds two occupants and quiet holds one before the SDK chooses.
        String cc = SelvasUserInfoClass.getInstance().getCountry().toLowerCase();
        XMPPConnection other = client("other", "test");
        MultiUserChat busy = channel(other, cc + "_busy");
        MultiUserChat quiet = channel(other, cc + "_quiet");
        XMPPConnection third = client("third", "test");
        join(third, cc + "_busy@town-channel.localhost", "third");

        // A null room name asks for a country channel. The SDK must pick quiet, which raises quiet
        // to two and leaves busy at two.
        EvraRenBridge.enterRoom(null);
        Game.await("onEnterRoom");
        until(() -> quiet.getOccupantsCount() == 2);
        assertEquals(2, busy.getOccupantsCount());
        third.disconnect();
        other.disconnect();
    }

    @Test
    public void newMessageNoticeComesOnceThenTheRoomIsLeft() throws Exception {
        chatReady();
        String room = "notice" + System.nanoTime();
        XMPPConnection other = client("other", "test");
        MultiUserChat muc = join(other, "town" + room + "@town.localhost", "other");
        EvraRenBridge.registerNewMessageHandler(room);
        // A second occupant shows that the SDK has joined the room.
        until(() -> muc.getOccupantsCount() == 2);
        Thread.sleep(1500); // the SDK listens to the room a second after joining it
        muc.sendMessage(body("one"));
        muc.sendMessage(body("two"));
        // Two messages are sent, but only one onNewMessage is expected, and it names the room.
        assertEquals(room, new JSONObject(Game.await("onNewMessage")).getString("room_name"));
        Thread.sleep(500);
        assertEquals(1, count("onNewMessage"));

        EvraRenBridge.unregisterNewMessageHandler(room);
        // Unregistering makes the SDK leave, so the room drops back to one occupant.
        until(() -> muc.getOccupantsCount() == 1);
        other.disconnect();
    }

    @Test
    public void messagesWithinTheIntervalComeTogetherInOrderAfterIt() throws Exception {
        chatReady();
        String room = "slow" + System.nanoTime();
        EvraRenBridge.enterRoom(room);
        Game.await("onEnterRoom");
        // With an interval of 2, the two messages sent 300 ms apart must arrive in one batch, in
        // send order, and more than 2.2 seconds after the first send.
        EvraRenBridge.setIncomingMessageInterval(room, 2);
        XMPPConnection other = client("other", "test");
        MultiUserChat muc = join(other, "town" + room + "@town.localhost", "other");
        Thread.sleep(500);
        long start = System.nanoTime();
        muc.sendMessage(body("first"));
        Thread.sleep(300);
        muc.sendMessage(body("second"));
        JSONArray batch = new JSONObject(Game.await("onIncomingMessage")).getJSONArray("message_list");
        assertTrue(System.nanoTime() - start > 2_200_000_000L);
        // Recorded so that a second, later delivery would show up as an extra onIncomingMessage.
        int delivered = count("onIncomingMessage");
        assertEquals(2, batch.length());
        assertEquals("first", batch.getJSONObject(0).getString("msg"));
        assertEquals("second", batch.getJSONObject(1).getString("msg"));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // After more waiting and a looper drain the count must not change, so the batch was
        // delivered only once.
        assertEquals(delivered, count("onIncomingMessage"));
        other.disconnect();
    }

    @Test
    public void leaveRoomLeavesIt() throws Exception {
        chatReady();
        String room = "leave" + System.nanoTime();
        EvraRenBridge.enterRoom(room);
        Game.await("onEnterRoom");
        XMPPConnection other = client("other", "test");
        MultiUserChat muc = join(other, "town" + room + "@town.localhost", "other");
        until(() -> muc.getOccupantsCount() == 2);

        EvraRenBridge.leaveRoom(room);
        // The leave callback names the room, and the other client is then left alone in it.
        assertEquals(room, new JSONObject(Game.await("onLeaveRoom")).getString("room_name"));
        until(() -> muc.getOccupantsCount() == 1);
        other.disconnect();
    }

    @Test
    public void enteringBeforeTheChatAccountIsLoggedInFailsWith910() throws Exception {
        chatReady();
        kickChat();
        EvraRenBridge.enterRoom("early");
        // Advances the main looper's clock by two seconds so tasks scheduled within that time run.
        // Entering while the chat account is logged out reports 910 together with the room name.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        JSONObject failed = new JSONObject(Game.await("onFailedToEnterRoom"));
        assertEquals(910, failed.getInt("statusCode"));
        assertEquals("early", failed.getString("room_name"));
    }
}
