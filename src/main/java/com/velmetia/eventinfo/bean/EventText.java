package com.velmetia.eventinfo.bean;

/**
 * 属于  String  类型的数据 载体
 */

public class EventText {
    /**
     * Payload for a single string event.
     */
    public String text;

    public EventText(String text) {
        this.text = text;
    }
}
