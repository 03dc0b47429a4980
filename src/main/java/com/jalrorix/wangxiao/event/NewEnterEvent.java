package com.jalrorix.wangxiao.event;

import com.jalrorix.wangxiao.bean.Room;

/**
 * A user entered the room.
 */
public class NewEnterEvent {
    /**
     * Added to the room by id, or, if the id is known, only its living copied.
     */
    public Room.User user;

    @Override
    public String toString() {
        return "NewEnterEvent{user=" + user + "}";
    }
}
