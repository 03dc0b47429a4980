package com.jalrorix.wangxiao.bean;

/**
 * A reviewed exercise: the exercise, whether the learner got it right, and the learner's answer
 * in the form the exercise submits it.
 */
public class ExerciseReview {

    public static class ExerciseReviewBean {
        public Exercise content;
        public boolean correct;
        public String my_answer;
    }
}
