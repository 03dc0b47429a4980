/*
 * Holds the live room's users and groups. getUser finds a user by id, and User orders, compares
 * and hashes by id alone, so two User objects with the same id count as one in sets and maps
 * whatever their other fields.
 */
package com.jalrorix.wangxiao.bean;

import java.util.List;

/**
 * The live room: its users and the groups they are in.
 */
public class Room {
    public List<User> users;
    public List<Group> groups;

    /**
     * Linear scan that returns the first user with that id, or null when none matches or when
     * users is null.
     */
    public User getUser(int id) {
        if (users != null) {
            for (User user : users) {
                if (user.id == id) {
                    return user;
                }
            }
        }
        return null;
    }

    public static class User implements Comparable<User> {
        public int id;
        public String name;
        public String head_img;
        /** id of the user's group */
        public int group;
        /** in the room now */
        public boolean living;

        @Override
        public int compareTo(User o) {
            // Orders by ascending id; comparing avoids the int overflow that id - o.id could hit
            // with ids far apart.
            return id < o.id ? -1 : (id == o.id ? 0 : 1);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof User && ((User) o).id == id;
        }

        @Override
        public int hashCode() {
            return id;
        }

        @Override
        public String toString() {
            return "User{id=" + id + ", name=" + name + ", group=" + group + ", living=" + living + "}";
        }
    }

    public static class Group {
        public int id;
        public String name;
        public String img;
    }
}
