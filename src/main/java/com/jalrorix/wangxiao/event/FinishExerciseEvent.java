package com.jalrorix.wangxiao.event;

/**
 * A user finished the exercises of an interrupt.
 */
public class FinishExerciseEvent {
    public int user_id;
    /** right answers / exercises, 0..1 */
    public float correct_rate;
    /** ms */
    public long time_consume;

    @Override
    public String toString() {
        return "FinishExerciseEvent{user_id=" + user_id + ", correct_rate=" + correct_rate + ", time_consume=" + time_consume + "}";
    }
}
