package com.jalrorix.wangxiao.bean;

import java.util.List;

/**
 * The learner's reviewed exercises of a class. Each: the exercise, whether the learner got it
 * right, and the learner's answer in the form the exercise submits it.
 */
public class ExerciseReview {
    public List<ExerciseReviewBean> list;

    public static class ExerciseReviewBean {
        public Exercise content;
        /**
         * Only right or wrong; a partly right answer has no value of its own.
         */
        public boolean correct;
        public String my_answer;
    }
}
