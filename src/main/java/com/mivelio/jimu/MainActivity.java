package com.mivelio.jimu;

import android.app.Activity;
import android.os.Bundle;

import com.mivelio.jimu.adv.AdvEvent;
import com.unity3d.player.UnityPlayer;

/**
 * 游戏页: shows the Unity player and hands it to AdvEvent, which puts the ads over it.
 */
public class MainActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        // Runs after setContentView, so the player is already the activity's content when AdvEvent
        // is handed it.
        AdvEvent.getInstance().initAdvSdk(this, mUnityPlayer);
    }
}
