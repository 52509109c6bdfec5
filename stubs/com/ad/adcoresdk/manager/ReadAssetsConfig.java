package com.ad.adcoresdk.manager;

/**
 * Stand-in for the ad SDK's configuration (an ad service, not rebuilt here): keeps the channel and
 * product the app names.
 */
public class ReadAssetsConfig {
    public static String keyChannel;
    public static String keyProduct;

    public static void setKeyChannel(String channel) {
        keyChannel = channel;
    }

    public static void setKeyProduct(String product) {
        keyProduct = product;
    }
}
