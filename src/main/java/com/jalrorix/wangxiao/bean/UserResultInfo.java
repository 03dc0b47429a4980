package com.jalrorix.wangxiao.bean;

/**
 * One row of a finish list. result: 0 right, 1 wrong, 2 partly right.
 */
public class UserResultInfo {
    public String headImage;
    public String userName;
    /** ms */
    public long consumeTime;
    /**
     * Unlike ReviewData.UserAnswer, where 1 means right.
     */
    public int result;
}
