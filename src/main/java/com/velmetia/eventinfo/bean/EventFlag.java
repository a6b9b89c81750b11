/*
 * Wraps one boolean in a public field that callers may change after construction.
 */
package com.velmetia.eventinfo.bean;

/**
 * flag 标记 信息
 */

public class EventFlag {
    public boolean flag;

    public EventFlag(boolean flag) {
        this.flag = flag;
    }
}
