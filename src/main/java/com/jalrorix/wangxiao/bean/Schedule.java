package com.jalrorix.wangxiao.bean;

import java.util.List;

/**
 * The class's stages, run one after the other.
 */
public class Schedule {
    public List<Stage> stages;

    public static class Stage {
        /**
         * WangXiaoActivity moves to index + 1 when this stage's time runs out.
         */
        public int index;
        public String name;
        /** seconds */
        public int duration;
        /** the exercises of an interrupt stage (中断答题中) */
        public List<Exercise> exercises;
    }
}
