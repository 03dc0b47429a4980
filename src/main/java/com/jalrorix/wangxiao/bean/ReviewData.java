package com.jalrorix.wangxiao.bean;

import java.util.List;

/**
 * Review data of a class: its groups, their members, the class video and, per interrupt, the
 * groups' answers.
 */
public class ReviewData {
    public List<GroupInfo> group_info;
    public List<UserInfo> users;
    public String video_url;
    public List<Interrupt> interrupts;

    /**
     * An interrupt of the class: at that second of the video, its exercises.
     */
    public static class Interrupt {
        public int at;
        public List<Exercise> exercises;
        /**
         * One entry per group, each with its members' answer status for this interrupt.
         */
        public List<GroupAnswer> group_answers;
    }

    public static class GroupInfo {
        public int id;
        public String img;
        public String name;
        public int[] user_id_list;
    }

    public static class GroupAnswer {
        public int group_id;
        public List<UserAnswer> user_answer;
    }

    /**
     * correct_status: 1 right, 0 wrong, in between partly right.
     */
    public static class UserAnswer {
        public int user_id;
        public float correct_status;
    }

    public static class UserInfo {
        public int user_id;
        public String head_img;
    }
}
