package com.wellaza.townkins;

import android.view.ViewGroup;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;

import com.evraren.unity.EvraRenBridge;
import com.evraren.unity.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, which plays the Android host: it builds the launcher
 * activity and takes it through create, start and resume, then does what the game's scripts do
 * first: initialize the hub SDK against the hub stand-in and log in. Each message the SDK sends to
 * the game is printed. Run it with `mvn -q test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        MainActivity activity = Game.launch();
        ViewGroup content = activity.findViewById(android.R.id.content);
        System.out.println("MainActivity " + ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity)
                + ", content: " + content.getChildAt(0).getClass().getName());
        System.out.println("hub stand-in at " + Game.hub().url());
        EvraRenBridge.initialize(Game.RECEIVER, Game.CLIENT_ID, Game.SECRET, "GOOGLE", "1.0.0", true, false);
        Game.await("onInitialize");
        EvraRenBridge.login();
        Game.await("onLogin");
    }
}
