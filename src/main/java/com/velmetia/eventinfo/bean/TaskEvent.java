/*
 * Holds a private code and label, both set by its only constructor.
 */
package com.velmetia.eventinfo.bean;

public  class  TaskEvent {
    public  static final int TYPE_ONE=1;
    //标签
    private String label;

    private  int code;

    public TaskEvent(int code,String label){
        this.code   =  code;
        this.label  =  label;
    }
}
