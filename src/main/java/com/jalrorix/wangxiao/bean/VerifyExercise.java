package com.jalrorix.wangxiao.bean;

import java.util.List;

/**
 * A class's interrupts with their exercises, as the server gives them for checking before the
 * class; interrupt_index is the interrupt to open first.
 */
public class VerifyExercise {
    public int interrupt_index;
    public List<Interrupt> interrupts;

    public static class Interrupt {
        /** PPT page the interrupt comes at */
        public int page;
        /** set answering time, ms */
        public long duration;
        public List<Exercise> exercises;
    }
}
