/*
 * Tests the clan timeline through EvraRenBridge: posting and listing, the live refresh that joins
 * the clan's chat room, and interval polling. Each callback is read back as JSON through
 * Game.await. Chat readiness, client connections, room joins, waiting and callback counting come
 * from ChatJobsTest. Each test opens a session through session() before posting or refreshing.
 */
package com.evraren.unity;

import static com.evraren.unity.ChatJobsTest.chatReady;
import static com.evraren.unity.ChatJobsTest.client;
import static com.evraren.unity.ChatJobsTest.count;
import static com.evraren.unity.ChatJobsTest.join;
import static com.evraren.unity.ChatJobsTest.until;
import static org.junit.Assert.assertEquals;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The clan timeline: hub stand-in for the articles, prosody for the live refresh. */
@RunWith(RobolectricTestRunner.class)
public class TimelineJobsTest {

    /**
     * Starts chat, then opens a session for a clan named from System.nanoTime, so each call gets a
     * new clan room and an empty timeline. The init callback must report "init complete" with
     * status code 1000. Returns the clan name so callers can build the room address.
     */
    static String session() throws Exception {
        chatReady();
        String clan = "clan" + System.nanoTime();
        EvraRenBridge.initTimelineSession(clan);
        JSONObject init = new JSONObject(Game.await("onInitTimeline"));
        assertEquals("init complete", init.getString("result"));
        assertEquals(1000, init.getInt("statusCode"));
        return clan;
    }

    @Test
    public void postedMessagesAreListedOldestFirst() throws Exception {
        session();
        EvraRenBridge.sendTimelineMessage("first");
        assertEquals("request success", new JSONObject(Game.await("onSendTimelineMessage")).getString("result"));
        EvraRenBridge.sendTimelineMessage("second");
        Game.await("onSendTimelineMessage");

        EvraRenBridge.getTimelineList();
        JSONArray list = new JSONObject(Game.await("onGetTimelineList")).getJSONObject("result").getJSONArray("timelineList");
        assertEquals(2, list.length());
        assertEquals("first", list.getJSONObject(0).getString("message"));
        assertEquals("second", list.getJSONObject(1).getString("message"));
        // the next read brings only what is newer
        EvraRenBridge.getTimelineList();
        assertEquals(0, new JSONObject(Game.await("onGetTimelineList")).getJSONObject("result").getJSONArray("timelineList").length());
    }

    @Test
    public void openRefreshHearsOtherOccupantsUntilClosed() throws Exception {
        String clan = session();
        EvraRenBridge.openRefreshTimeline();
        XMPPConnection other = client("other", "test");
        // The room address is the client id, the clan name and the conference domain joined
        // together, so this client enters the room the SDK joined for this clan.
        MultiUserChat muc = join(other, Game.CLIENT_ID + clan + "@conference.localhost", "other");
        // Two occupants means both the SDK's connection and this client are in the room.
        until(() -> muc.getOccupantsCount() == 2);
        Thread.sleep(2500); // the SDK listens to the room two seconds after joining it
        muc.sendMessage("new post");
        Game.await("onRefreshTimeline");

        // A session for another clan moves the open refresh to that clan's room.
        String otherClan = "clan" + System.nanoTime();
        EvraRenBridge.initTimelineSession(otherClan);
        Game.await("onInitTimeline");
        MultiUserChat otherMuc = join(other, Game.CLIENT_ID + otherClan + "@conference.localhost", "other");
        // The first room is down to this client alone and the second room has two occupants, so
        // the SDK left the old clan's room and joined the new one.
        until(() -> otherMuc.getOccupantsCount() == 2 && muc.getOccupantsCount() == 1);
        Thread.sleep(2500);
        otherMuc.sendMessage("other clan's post");
        Game.await("onRefreshTimeline");

        EvraRenBridge.closeRefreshTimeline();
        // After closing the refresh, only this client is left in the room.
        until(() -> otherMuc.getOccupantsCount() == 1);
        EvraRenBridge.destroyTimelineSession();
        other.disconnect();
    }

    @Test
    public void pollingReportsNewTimelineAtTheIntervalUntilDestroyed() throws Exception {
        chatReady();
        EvraRenBridge.setTimelineCheckInterval(1);
        session();
        EvraRenBridge.sendTimelineMessage("news");
        Game.await("onSendTimelineMessage");
        long start = System.nanoTime();
        Game.await("onNewTimeline");
        // The first onNewTimeline must come within five seconds (5,000,000,000 ns) of starting to
        // wait.
        assertEquals(true, System.nanoTime() - start < 5_000_000_000L);

        EvraRenBridge.destroyTimelineSession();
        // The count taken right after destroy must not change over the next 2.5 seconds, so no
        // more onNewTimeline reports arrive once the session is gone.
        int seen = count("onNewTimeline");
        Thread.sleep(2500);
        assertEquals(seen, count("onNewTimeline"));
    }
}
