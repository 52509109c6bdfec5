package com.ad.adcoresdk.manager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ad.adcoresdk.module.AdCallBack;

/**
 * Stand-in for the ad SDK's AdManager (an ad service, not rebuilt here). init loads an ad and,
 * given a Handler, sends it 100 (show the splash ad). An ad is a plain blue panel "AD" with the
 * buttons "Skip" and "Close": a tap on the panel is a click, Skip reports a skip, Close removes it.
 * Type 4 (reward video) is only loaded by showAd and shown by showFullAd.
 */
public class AdManager {
    private static AdManager instance;
    private boolean loaded;
    private AdCallBack fullAd;

    public static synchronized AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public void init(Context context, Handler handler) {
        loaded = true;
        if (handler != null) {
            handler.sendEmptyMessage(100);
        }
    }

    public boolean hasAd() {
        return loaded;
    }

    public void showAd(int type, Activity activity, AdCallBack callBack, ViewGroup container, int width, int height) {
        fullAd = callBack;
        callBack.onLoaded();
        if (type != 4) {
            show(type, activity, callBack, container, width, height);
        }
    }

    public void showFullAd(Activity activity) {
        show(4, activity, fullAd, null, 0, 0);
    }

    private void show(final int type, Activity activity, final AdCallBack callBack, ViewGroup container,
                      int width, int height) {
        final ViewGroup parent = container != null ? container : activity.findViewById(android.R.id.content);
        final LinearLayout panel = new LinearLayout(activity);
        panel.setGravity(Gravity.CENTER);
        panel.setBackgroundColor(0xFF1565C0);
        panel.setOnClickListener(v -> callBack.onClick(panel, type));
        TextView label = new TextView(activity);
        label.setText("AD");
        label.setTextColor(Color.WHITE);
        panel.addView(label);
        Button skip = new Button(activity);
        skip.setText("Skip");
        skip.setOnClickListener(v -> callBack.onSkip());
        panel.addView(skip);
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(v -> {
            parent.removeView(panel);
            callBack.onClose();
        });
        panel.addView(close);
        parent.addView(panel, new ViewGroup.LayoutParams(width > 0 ? width : ViewGroup.LayoutParams.MATCH_PARENT,
                height > 0 ? height : ViewGroup.LayoutParams.MATCH_PARENT));
        callBack.onShow(panel, type);
    }
}
