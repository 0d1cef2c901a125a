/*
 * Stand-in for Google Play Games (com.google.android.gms.games.Games); the games service is not
 * rebuilt. The player id of a client connected with Games.API is derived from the app's package;
 * achievement updates from a connected client are kept in Achievements.state (id to "REVEALED",
 * "UNLOCKED" or the steps reached); each *Intent method returns an Intent whose action names the
 * screen it opens, with the arguments as extras.
 */
package com.google.android.gms.games;

import android.content.Intent;
import android.graphics.Bitmap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Games {
    public static final Api<Object> API = new Api<Object>("Games.API");

    private Games() {
    }

    /**
     * This stub does nothing and returns nothing, while Play Games signs the player out and
     * returns a PendingResult.
     */
    public static void signOut(GoogleApiClient client) {
    }

    private static Intent screen(String name) {
        return new Intent("com.google.android.gms.games." + name);
    }

    public static final class Players {
        /** null unless the client is connected with Games.API. */
        public static String getCurrentPlayerId(GoogleApiClient client) {
            if (client == null || !client.hasConnectedApi(API))
                return null;
            // The id comes from a hash of the app's package, not from the player, so every client
            // of one app gets the same id.
            return "g" + (client.getContext().getPackageName().hashCode() & 0x7fffffff);
        }
    }

    public static final class Achievements {
        /** Each achievement's state: "REVEALED", "UNLOCKED" or the number of steps reached. */
        public static final Map<String, String> state = new ConcurrentHashMap<String, String>();

        private static int steps(String id) {
            String s = state.get(id);
            return s != null && s.matches("\\d+") ? Integer.parseInt(s) : 0;
        }

        private static void put(GoogleApiClient client, String id, String value) {
            if (client == null || !client.hasConnectedApi(API))
                throw new IllegalStateException("GoogleApiClient is not connected with Games.API");
            state.put(id, value);
        }

        public static void increment(GoogleApiClient client, String id, int numSteps) {
            // Steps here have no cap and never unlock the achievement, while Play Games unlocks an
            // incremental achievement once its steps reach the total.
            put(client, id, String.valueOf(steps(id) + numSteps));
        }

        public static void reveal(GoogleApiClient client, String id) {
            if (!state.containsKey(id))
                put(client, id, "REVEALED");
        }

        public static void setSteps(GoogleApiClient client, String id, int numSteps) {
            // This stub can lower the steps, while Play Games only ever raises them to at least
            // numSteps.
            put(client, id, String.valueOf(numSteps));
        }

        public static void unlock(GoogleApiClient client, String id) {
            put(client, id, "UNLOCKED");
        }

        public static Intent getAchievementsIntent(GoogleApiClient client) {
            return screen("SHOW_ACHIEVEMENTS");
        }
    }

    public static final class Leaderboards {
        public static Intent getAllLeaderboardsIntent(GoogleApiClient client) {
            return screen("SHOW_LEADERBOARDS");
        }
    }

    public static final class RealTimeMultiplayer {
        public static Intent getSelectOpponentsIntent(GoogleApiClient client, int minPlayers, int maxPlayers, boolean allowAutomatch) {
            return screen("SELECT_OPPONENTS_REAL_TIME").putExtra("minPlayers", minPlayers)
                    .putExtra("maxPlayers", maxPlayers).putExtra("allowAutomatch", allowAutomatch);
        }
    }

    public static final class TurnBasedMultiplayer {
        public static Intent getSelectOpponentsIntent(GoogleApiClient client, int minPlayers, int maxPlayers, boolean allowAutomatch) {
            return screen("SELECT_OPPONENTS_TURN_BASED").putExtra("minPlayers", minPlayers)
                    .putExtra("maxPlayers", maxPlayers).putExtra("allowAutomatch", allowAutomatch);
        }
    }

    public static final class Requests {
        public static Intent getSendIntent(GoogleApiClient client, int type, byte[] payload, int requestLifetimeDays, Bitmap icon, String description) {
            return screen("SEND_REQUEST").putExtra("type", type).putExtra("payload", payload)
                    .putExtra("lifetimeDays", requestLifetimeDays).putExtra("icon", icon)
                    .putExtra("description", description);
        }

        public static Intent getInboxIntent(GoogleApiClient client) {
            return screen("SHOW_REQUEST_INBOX");
        }
    }

    public static final class Quests {
        public static Intent getQuestsIntent(GoogleApiClient client, int[] questSelectors) {
            return screen("SHOW_QUESTS").putExtra("questSelectors", questSelectors);
        }
    }

    public static final class Snapshots {
        public static Intent getSelectSnapshotIntent(GoogleApiClient client, String title, boolean allowAddButton, boolean allowDelete, int maxSnapshots) {
            return screen("SELECT_SNAPSHOT").putExtra("title", title).putExtra("allowAddButton", allowAddButton)
                    .putExtra("allowDelete", allowDelete).putExtra("maxSnapshots", maxSnapshots);
        }
    }
}
