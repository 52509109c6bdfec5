/*
 * Lists ad statistic events, each carrying the lowercase string that sendAdvStatis posts as
 * advEvent.
 */
package com.mivelio.jimu.adv;

/**
 * 广告事件类型
 */
public enum AdvEventType {
    REQUEST("request"),
    SHOW("show"),
    CLICK("click"),
    COMPLETE("complete");

    private String value;

    public String getValue() {
        return value;
    }

    private AdvEventType(String value) {
        this.value = value;
    }
}
