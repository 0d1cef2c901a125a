/*
 * Stand-in for the game's Unity player view (com.unity3d.player.TUnityPlayer): a plain
 * UnityPlayer, which sets UnityPlayer.currentActivity when it is created.
 */
package com.unity3d.player;

import android.content.Context;

public class TUnityPlayer extends UnityPlayer {
    public TUnityPlayer(Context context) {
        super(context);
    }
}
