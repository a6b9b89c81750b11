/*
 * Holds two strings in public mutable fields, both set by its only constructor.
 */
package com.velmetia.eventinfo.bean;

public class EventPair {

    public  String first;

    public String second;

    public EventPair(String  first,String second){
        this.first   =  first;
        this.second  =  second;
    }

}
