package com.ad.adcoresdk.module;

import android.view.View;

/**
 * Stand-in for the ad SDK's callback (an ad service, not rebuilt here): what AdManager reports.
 */
public interface AdCallBack {
    void onClick(View view, int type);

    void onShow(View view, int type);

    void onError(int code, String message);

    void onLoaded();

    void onClose();

    void onSkip();
}
