/*
 * Holds one public string field; since no constructor sets it, tag starts as null.
 */
package com.velmetia.eventinfo.bean;

/**
 * 标签
 */

public class EventTag {
    public  String tag;
}
