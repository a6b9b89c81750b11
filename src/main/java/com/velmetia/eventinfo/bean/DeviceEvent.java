/*
 * Carries one device event: a DeviceEventType, a message, an optional int code and a device
 * detail, with predicates that test type.code against 1 to 5. Shared types exist for codes 1, 2, 3
 * and 5, so isTypeFour is true only for a type that a caller builds with code 4.
 */
package com.velmetia.eventinfo.bean;

import app.device.ServerConfig;

/**
 * 设备事件的数据载体
 */

public class DeviceEvent {

    //设备实体类
    public ServerConfig.CloudDevice detail  ;
    public  int  code;

    public static class  DeviceEventType{
        public int code;
        public DeviceEventType(int code){
            this.code  =  code;
        }

        public String label;
        public DeviceEventType(int code,String label){
            this.code   =  code;
            this.label  =  label;
        }

    }

    public DeviceEventType type;
    public String message;
    /**
     * This form leaves code at 0 and detail at null.
     */
    public DeviceEvent(DeviceEventType type,String message){
        this.type  = type;
        this.message  = message;
    }


    public DeviceEvent(DeviceEventType type,String message,int code){
        this.type  = type;
        this.message  = message;
        this.code  =  code;
    }

    /**
     * Every predicate reads type.code, so an event built with a null type throws
     * NullPointerException here.
     */
    public boolean isDelete(){
        return type.code==2;
    }

    public boolean  isModify(){
        return type.code==1;
    }

    public  boolean isStart(){
        return type.code==3;
    }

    public boolean isTypeFour(){
         return type.code==4;
    }

    public boolean isOtherControl(){
        return type.code==5;
    }


    public static final DeviceEventType MODIFY_NAME = new DeviceEventType(1,"modify device name");

    public static final DeviceEventType DELETE = new DeviceEventType(2,"delete device");

    public static final DeviceEventType START = new DeviceEventType(3,"start device");

    public  static final DeviceEventType  OTHER_CONTROL = new DeviceEventType(5,"other control device");
}
