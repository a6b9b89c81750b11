/*
 * Holds a mutable int code and name. TYPE_ONE to TYPE_FOUR are declared beside them, but neither
 * the constructors nor the setters check that code matches one.
 */
package com.velmetia.eventinfo.bean;

public  class  ControlEvent  {
    //任务类型1
    public static final int TYPE_ONE=1;

    //任务类型2
    public  static  final  int  TYPE_TWO=2;

    //任务类型3
    public  static  final  int TYPE_THREE=3;

    //任务类型4
    public  static final int TYPE_FOUR=4;

    //任务名称
    private String name;

    public String  getName(){
        return  name;
    }

    //任务编码
    private  int code;

    public int getCode() {
        return code;
    }

    //初始化
    public ControlEvent(int code, String name){
        this.code  =  code;
        this.name   =  name;
    }

    /**
     * With no name given, the name becomes an empty string rather than null.
     */
    public ControlEvent(int code){
        this.code  =  code;
        this.name  = "";
    }

    public void  setName(String name){
        this.name  = name;
    }

    public void setCode(int code){
        this.code  =  code;
    }

}
