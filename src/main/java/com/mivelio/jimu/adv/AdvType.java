package com.mivelio.jimu.adv;

/**
 * 广告类型
 */
public enum AdvType {
    /**
     * The value string is the advType parameter sent to the stats server.
     */
    SPLASH("splash"),
    BANNER("banner"),
    INTERSTITIAL("interstitial"),
    REWARD_VIDEO("rewardVideo");

    private String value;

    /**
     * Tests match these strings in the recorded stats, e.g. "rewardVideo/request".
     */
    public String getValue() {
        return value;
    }

    private AdvType(String value) {
        this.value = value;
    }
}
