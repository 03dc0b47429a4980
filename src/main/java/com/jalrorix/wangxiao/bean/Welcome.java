package com.jalrorix.wangxiao.bean;

/**
 * The signed-in user as the room greets them.
 */
public class Welcome {
    /**
     * The only field read from the greeting.
     */
    public int id;
}
