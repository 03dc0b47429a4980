package com.jalrorix.wangxiao.bean;

import java.util.List;

/**
 * The knockout races of a class, as the server sends them: the rule and the races in order.
 */
public class Races {
    public Rule rule;
    public List<Race> races;

    public static class Rule {
        public String title;
        public String[] items;
    }

    /**
     * One race. Its countdown runs over the wait, exercise_duration (the questions' max_duration
     * added up) and show_result_duration.
     */
    public static class Race {
        public int id;
        public List<User> users;
        public User me;
        public int exercise_duration;
        public int show_result_duration;
        public int total_user_count;
        public int failed_user_count;
        public int reward_score;
        public List<Exercise> exercises;
    }

    /**
     * A user in a race; chances are the revive cards left, negative once knocked out.
     */
    public static class User {
        public int id;
        public String thumbnail;
        public int chances;
        public boolean is_me;
        public int watching;

        @Override
        public boolean equals(Object o) {
            return o instanceof User && ((User) o).id == id;
        }

        @Override
        public int hashCode() {
            return id;
        }
    }

    public static class Reward {
        public int score;
    }

    public static class Winner {
        public long id;
        public String name;
        public String thumbnail;
        public String class_name;
        public Reward reward;
    }

    /**
     * A race's result: its winners and the student's own entry (reward.score 0 when not won).
     */
    public static class Result {
        public List<Winner> winners;
        public Winner me;
    }
}
