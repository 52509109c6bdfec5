/*
 * Holds the build's channel value, BuildConfig.CH, as a shared constant.
 */
package com.mivelio.jimu;

import android.app.Application;

public class MyApplication extends Application {
    public static final String ch = BuildConfig.CH;
}
