package com.ad.adcoresdk.tools;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the ad SDK's stored settings (an ad service, not rebuilt here): whether the privacy
 * dialog is still to be asked, true until it is agreed to.
 */
public class SharedPreferencesTools {
    private static final String KEY = "isShowPrivacyDialog";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("adcoresdk", Context.MODE_PRIVATE);
    }

    public static boolean getIsShowPrivacyDialog(Context context) {
        return preferences(context).getBoolean(KEY, true);
    }

    static void setIsShowPrivacyDialog(Context context, boolean show) {
        preferences(context).edit().putBoolean(KEY, show).apply();
    }
}
