package com.jalrorix.wangxiao.bean;

import java.util.List;

/**
 * One exercise as the school's server sends it. type: 选择题, 朗读题, 填空题 or 排序题.
 */
public class Exercise {
    public int id;
    public String type;
    public String sub_type;
    public QuestionBean question;
    public List<OptionsBean> options;
    public boolean nonautomaticPlay;
    public String correct_answer;
    public int score;
    /** seconds allowed for the exercise in a race */
    public int max_duration;
    public List<ContentBean> source_sequence;
    public List<ContentBean> destination_sequence;
    public Analyse analyse;
    /** verify actions; null when the exercise cannot be checked */
    public Check _check;

    public static class QuestionBean {
        public String text;
        public String input;
        public String reference;
        public String attach;
        /** 图片, 文字 or 语音 */
        public String attach_type;
    }

    public static class OptionsBean {
        /** 文字 or 图片 */
        public String content_type;
        public String content;
        public boolean is_correct;
    }

    public static class ContentBean {
        public String content;
        public String content_type;
        /** the correct slot of this item, 0-based */
        public int index;
    }

    /**
     * VerifyExerciseActivity shows the first non-empty field in the order declared.
     */
    public static class Analyse {
        public String rich_text_url;
        public String audio_url;
        public String video_url;
        public String simple_text;
    }

    public static class Check {
        public String pass;
        public String fail;
    }
}
