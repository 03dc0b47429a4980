package com.jalrorix.wangxiao.event;

/**
 * A message from the room's long-poll channel; receivers re-read the room state they need.
 */
public class LongpollEvent {
    /**
     * Carries no data; WangXiaoActivity passes it on as is.
     */
    @Override
    public String toString() {
        return "LongpollEvent";
    }
}
