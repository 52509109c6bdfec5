package com.ad.adcoresdk.tools;

/**
 * Stand-in for the ad SDK's privacy dialog callback (an ad service, not rebuilt here).
 */
public interface PrivacyDialogCallback {
    void onAgree();

    void onRefuse();
}
