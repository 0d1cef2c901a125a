/*
 * Drives the Play Games sign-in and game-screen calls through EvraRenBridge, EvraRenGoogleBridge
 * and Selvas under Robolectric, checking what reaches the game's receiver and which activities
 * start. Most tests build on initialized(), which launches MainActivity and initializes the SDK,
 * and on signedIn(), which signs out and then signs in through the bridge, so each test starts
 * from a known connection. Sign-in runs through SelvasPurchaseActivity: purchaseActivity() takes
 * the intent the application recorded, checks its class and purpose extra, and builds the
 * activity. Results are read by awaiting the receiver callback by name.
 * GoogleApiClient.connectionError is a static switch that tests set to make the connection fail.
 */
package com.evraren.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.evraren.api.Selvas;
import com.evraren.purchase.SelvasPurchaseActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.wellaza.townkins.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesJobsTest {

    /**
     * Runs after every test because connectionError is static; a test that left it at
     * SIGN_IN_REQUIRED would change how later sign-ins go.
     */
    @After
    public void signInAnswersAgain() {
        GoogleApiClient.connectionError = ConnectionResult.SUCCESS;
    }

    /** Launches the app and initializes the SDK with the Play Games listener registered. */
    private static MainActivity initialized() {
        MainActivity activity = Game.launch();
        EvraRenBridge.initialize(Game.RECEIVER, Game.CLIENT_ID, Game.SECRET, "GOOGLE", "1.0.0", true, true);
        // Waits until the receiver has been sent onInitialize, so the bridge calls that follow
        // find the SDK initialized.
        Game.await("onInitialize");
        return activity;
    }

    /** Android's part: starts the SDK activity the last call asked for, with the purpose it gave. */
    private static SelvasPurchaseActivity purchaseActivity(int purpose) {
        Application app = RuntimeEnvironment.getApplication();
        // Takes and removes the next intent the application recorded; if nothing was started it is
        // null and the next line throws.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(SelvasPurchaseActivity.class.getName(), intent.getComponent().getClassName());
        // The purpose extra defaults to 0 when absent, so a start without it fails the check for 2
        // or 3.
        assertEquals(purpose, intent.getIntExtra("com.evraren.PURPOSE", 0));
        // setup() takes the activity through create, start and resume; callers then read
        // isFinishing() or the activity it started for a result.
        return Robolectric.buildActivity(SelvasPurchaseActivity.class, intent).setup().get();
    }

    private static String playerId() {
        // Reads the id from the same client the SDK holds, so it can be compared with what the
        // game was sent.
        return Games.Players.getCurrentPlayerId(Selvas.getInstance().getGoogleApiClient());
    }

    /** Initialized, signed out, then signed in through the game's call. */
    private static MainActivity signedIn() {
        MainActivity activity = initialized();
        // Signing out first gives the sign-in below a disconnected client to start from.
        EvraRenBridge.googlePlayGameSignOut();
        EvraRenBridge.signInGooglePlayGame();
        // Purpose 2 is what the game's sign-in call puts on the intent; with connectionError at
        // SUCCESS the activity finishes during setup, with no screen shown.
        assertTrue(purchaseActivity(2).isFinishing());
        assertEquals(playerId(), Game.await("onSuccessExternalLogin"));
        return activity;
    }

    @Test
    public void signInThroughPurchaseActivityReachesTheGameWithThePlayerId() {
        signedIn();
        // A non-empty id shows a player is really signed in, not just that both sides agree on an
        // empty string.
        assertTrue(playerId().length() > 0);
    }

    @Test
    public void cancelledSignInReachesOnFailedExternalLogin() throws Exception {
        initialized();
        EvraRenBridge.googlePlayGameSignOut();
        // Makes the next connection fail with SIGN_IN_REQUIRED, so the purchase activity opens a
        // sign-in screen for a result instead of finishing.
        GoogleApiClient.connectionError = ConnectionResult.SIGN_IN_REQUIRED;
        EvraRenBridge.signInGooglePlayGame();
        SelvasPurchaseActivity activity = purchaseActivity(2);
        IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // While that screen is open the activity stays alive, waiting for its result.
        assertFalse(activity.isFinishing());
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        // The cancel reaches the game as onFailedExternalLogin with statusCode 113, and only then
        // does the activity finish.
        assertEquals(113, new JSONObject(Game.await("onFailedExternalLogin")).getInt("statusCode"));
        assertTrue(activity.isFinishing());
        assertFalse(EvraRenBridge.isConnectGooglePlayGames());
    }

    @Test
    public void webApiPlayGamesLoginSignsInInsteadOfARequest() {
        initialized();
        EvraRenBridge.googlePlayGameSignOut();
        // The bridge treats this path as a sign-in: it starts the purchase activity with purpose
        // 2, as signInGooglePlayGame does.
        EvraRenBridge.webApi("playGamesLogin", "POST", "{}");
        purchaseActivity(2);
        assertEquals(playerId(), Game.await("onSuccessExternalLogin"));
        // No hub request has a path ending in playGamesLogin, so the web call was replaced by the
        // sign-in, not sent as well.
        assertFalse(Game.hub().requests().stream().anyMatch(r -> r.path().endsWith("playGamesLogin")));
    }

    @Test
    public void isConnectGooglePlayGamesFollowsTheConnection() {
        signedIn();
        assertTrue(EvraRenBridge.isConnectGooglePlayGames());
        // Disconnecting the client directly, without the bridge, turns isConnectGooglePlayGames
        // false, so it follows the live connection.
        Selvas.getInstance().getGoogleApiClient().disconnect();
        assertFalse(EvraRenBridge.isConnectGooglePlayGames());
    }

    @Test
    public void signOutDisconnectsAndStartNoLongerReconnects() {
        signedIn();
        EvraRenBridge.googlePlayGameSignOut();
        assertFalse(EvraRenBridge.isConnectGooglePlayGames());
        // After an explicit sign-out, googlePlayOnStart leaves the client disconnected, unlike the
        // next test where only the connection was dropped.
        EvraRenBridge.googlePlayOnStart();
        assertFalse(EvraRenBridge.isConnectGooglePlayGames());
    }

    @Test
    public void onStartSignsInAgainAPlayerWhoWasSignedIn() {
        signedIn();
        // The connection is dropped without signing out, then the app is launched and initialized
        // again; googlePlayOnStart reconnects by itself, with no purchase activity driven here.
        Selvas.getInstance().getGoogleApiClient().disconnect();
        initialized();
        EvraRenBridge.googlePlayOnStart();
        assertEquals(playerId(), Game.await("onSuccessExternalLogin"));
        assertTrue(EvraRenBridge.isConnectGooglePlayGames());
    }

    @Test
    public void manifestGoogleLoginSelectsTheV2SignIn() {
        Game.launch();
        Application app = RuntimeEnvironment.getApplication();
        // GOOGLELOGIN is set in the manifest meta-data after launch but before initialize, and the
        // sign-in below then starts the purchase activity with purpose 3 instead of 2.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("GOOGLELOGIN", "y");
        EvraRenBridge.initialize(Game.RECEIVER, Game.CLIENT_ID, Game.SECRET, "GOOGLE", "1.0.0", true, true);
        Game.await("onInitialize");
        final List<String> heard = new ArrayList<>();
        // Records each callback as a string, so the order and content of successes and failures
        // can be checked by index.
        Selvas.SelvasGameHelperListener listener = new Selvas.SelvasGameHelperListener() {
            @Override public void onSignInSucceeded(String playerId) { heard.add(playerId); }
            @Override public void onSignInFailed(int code, String msg) { heard.add(code + " " + msg); }
        };

        Selvas.getInstance().GooglePlayGameSignInActivity(listener, true);
        SelvasPurchaseActivity activity = purchaseActivity(3);
        IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // This path opens its screen with request code 9001.
        assertEquals(9001, screen.requestCode);
        // The result carries status 0, an id and a serverAuthCode; the SDK keeps the auth code as
        // the server auth token checked below.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK,
                new Intent().putExtra("status", 0).putExtra("id", "1077").putExtra("serverAuthCode", "auth-1"));
        assertTrue(activity.isFinishing());
        // The first entry must equal the V2 player id that Selvas now reports.
        assertEquals(Selvas.getInstance().getGooglePlayGameCurrentPlayerIdV2(), heard.get(0));
        assertEquals("auth-1", Selvas.getInstance().getGooglePlayGame().getServerAuthToken());

        // The player backs out of the sign-in screen.
        Selvas.getInstance().GooglePlayGameSignInActivity(listener, true);
        activity = purchaseActivity(3);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // Cancelling reaches onSignInFailed with code 200 and this message, as the second entry.
        assertEquals("200 SignInFail!!", heard.get(1));
    }

    @Test
    public void achievementsReachPlayGamesOnlyWhileSignedIn() {
        // The activity is kept so the screens it starts for a result can be read.
        MainActivity activity = signedIn();
        EvraRenGoogleBridge.GooglePlayGameAchieveMentsReveal("ach-reveal");
        EvraRenGoogleBridge.GooglePlayGameAchieveMentsUnlock("ach-unlock");
        EvraRenGoogleBridge.GooglePlayGameAchieveMentsIncrement("ach-steps", 2);
        // Increments add up: 2 then 3 leave "5" recorded for ach-steps.
        EvraRenGoogleBridge.GooglePlayGameAchieveMentsIncrement("ach-steps", 3);
        EvraRenGoogleBridge.GooglePlayGameAchieveMentsSetSteps("ach-set", 7);
        // Games.Achievements.state maps each achievement id to a string for what was last done to
        // it.
        assertEquals("REVEALED", Games.Achievements.state.get("ach-reveal"));
        assertEquals("UNLOCKED", Games.Achievements.state.get("ach-unlock"));
        assertEquals("5", Games.Achievements.state.get("ach-steps"));
        assertEquals("7", Games.Achievements.state.get("ach-set"));
        EvraRenGoogleBridge.ShowGooglePlayGameAchieveMents(77);
        IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // The request code given by the game comes back unchanged and the action names the
        // achievements screen.
        assertEquals(77, screen.requestCode);
        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", screen.intent.getAction());

        EvraRenBridge.googlePlayGameSignOut();
        EvraRenGoogleBridge.GooglePlayGameAchieveMentsUnlock("ach-late");
        EvraRenGoogleBridge.ShowGooglePlayGameAchieveMents(77);
        // After sign-out the unlock is not recorded.
        assertNull(Games.Achievements.state.get("ach-late"));
        // Only the sign-in's own start is left: no achievements screen opened.
        assertEquals(-1, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void gameScreensOpenWithTheirRequestCodes() {
        MainActivity a = signedIn();
        Selvas s = Selvas.getInstance();
        // Request codes 1 to 7 follow call order, so the loop below can match code i + 1 to
        // screens[i].
        s.showGooglePlayGameLeaderboards(a, 1);
        s.showGooglePlayGameRealTimeMultiplayer(a, 2, 1, 3, true);
        s.showGooglePlayGameTurnBasedMultiplayer(a, 3, 1, 4, false);
        s.showGooglePlayGameGiftOutbox(a, 4, 1, new byte[] {9}, 7, null, "a gift");
        s.showGooglePlayGameGiftInbox(a, 5);
        s.showGooglePlayGameQuestList(a, 6, new int[] {1});
        s.showGooglePlayGameSnapshotsSelection(a, 7, "Saves", true, false, 3);
        String[] screens = {"SHOW_LEADERBOARDS", "SELECT_OPPONENTS_REAL_TIME", "SELECT_OPPONENTS_TURN_BASED",
                "SEND_REQUEST", "SHOW_REQUEST_INBOX", "SHOW_QUESTS", "SELECT_SNAPSHOT"};
        Intent[] opened = new Intent[screens.length];
        for (int i = screens.length - 1; i >= 0; i--) { // the latest start comes first
            IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
            assertEquals(i + 1, r.requestCode);
            assertEquals("com.google.android.gms.games." + screens[i], r.intent.getAction());
            opened[i] = r.intent;
        }
        // opened follows screens' order: 1 and 2 are the multiplayer screens with the maxPlayers
        // passed in (3 and 4), 3 the gift outbox with its description, 6 the snapshot list with
        // its title.
        assertEquals(3, opened[1].getIntExtra("maxPlayers", 0));
        assertEquals(4, opened[2].getIntExtra("maxPlayers", 0));
        assertEquals("a gift", opened[3].getStringExtra("description"));
        assertEquals("Saves", opened[6].getStringExtra("title"));
    }

    @Test
    public void launcherDisconnectsWhenTheAchievementsScreenAsksForReconnect() {
        signedIn();
        // The launcher is built after sign-in, and the achievements screen below is started from
        // it, so its own result handling runs.
        SelvasUnityLauncherActivity launcher = Robolectric.buildActivity(SelvasUnityLauncherActivity.class).setup().get();
        EvraRenGoogleBridge.ShowGooglePlayGameAchieveMents(58394);
        IntentForResult screen = shadowOf(launcher).getNextStartedActivityForResult();
        shadowOf(launcher).receiveResult(screen.intent, Activity.RESULT_OK, null);
        // A RESULT_OK result leaves the connection up.
        assertTrue(EvraRenBridge.isConnectGooglePlayGames());
        shadowOf(launcher).receiveResult(screen.intent, 10001, null);
        // Result code 10001 for request code 58394 makes the launcher disconnect.
        assertFalse(EvraRenBridge.isConnectGooglePlayGames());
    }
}
