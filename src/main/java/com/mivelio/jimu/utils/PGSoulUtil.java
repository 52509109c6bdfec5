package com.mivelio.jimu.utils;

import android.app.Activity;
import android.view.View;

import java.util.Random;

public class PGSoulUtil {
    private static final Random random = new Random();

    /**
     * Immersive full screen: navigation and status bars hidden until the user swipes.
     */
    public static void hideNavigationBar(Activity activity) {
        // Replaces every other system UI flag on the decor view.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * True with the given chance in percent: 0 never, 100 always.
     */
    public static boolean canPlayAdv(int probability) {
        // nextInt(100) is 0..99, so 30 is true for 0..29, 30 times in 100. Negatives are never
        // true; anything over 100 is always true.
        return random.nextInt(100) < probability;
    }
}
