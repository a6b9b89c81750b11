/*
 * Holds one notice parsed from the server with a read flag.
 */
package com.pelvevik.noticemanager;

public class NoticeMessage {
    public int id;
    public String title;
    public String content;
    public long time;
    public boolean read = false;
}
