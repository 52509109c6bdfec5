package com.ad.adcoresdk.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

/**
 * Stand-in for the ad SDK's privacy dialog (an ad service, not rebuilt here): "Agree" stores that it
 * need not be asked again, "Refuse" only reports.
 */
public class PrivacyDialog {
    public static void showPrivacyDialog(final Context context, Activity activity, final PrivacyDialogCallback callback) {
        new AlertDialog.Builder(activity)
                .setTitle("Privacy policy")
                .setMessage("The ads in this game use your device id.")
                .setCancelable(false)
                .setPositiveButton("Agree", (dialog, which) -> {
                    SharedPreferencesTools.setIsShowPrivacyDialog(context, false);
                    callback.onAgree();
                })
                .setNegativeButton("Refuse", (dialog, which) -> callback.onRefuse())
                .show();
    }
}
