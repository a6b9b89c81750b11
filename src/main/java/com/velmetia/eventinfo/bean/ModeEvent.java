/*
 * Holds a state and a level, both mutable. The two predicates overlap on MODE_THREE: state 3 makes
 * both true, state 1 only the first, state 2 only the second, and any other value, such as 0,
 * neither.
 */
package com.velmetia.eventinfo.bean;

public class ModeEvent {
    //模式一
    public static final int MODE_ONE=1;
    //模式二
    public static final  int MODE_TWO=2;
    //模式三
    public static final  int MODE_THREE=3;


    private  int state =0;

    int level=0;

    public int getLevel() {
        return level;
    }

    public int getState() {
        return state;
    }

    public boolean isStateOneOrThree(){
        return  state==MODE_ONE||state==MODE_THREE;
    }

    public boolean isStateTwoOrThree(){
        return   state==MODE_TWO||state==MODE_THREE;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setState(int state) {
        this.state = state;
    }

    public ModeEvent(int state, int level){
        this.state = state;
        this.level = level;
    }
}
