/*
 * Holds no data or behaviour; the class body is empty.
 */
package com.velmetia.eventinfo.bean;

public class EventRecord {
}
