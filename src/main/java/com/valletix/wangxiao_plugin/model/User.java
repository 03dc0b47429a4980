/*
 * A plain holder of four public string fields describing a user, with no behaviour.
 */
package com.valletix.wangxiao_plugin.model;

public class User {
    public String id;
    public String name;
    public String headerUrl;
    public String className;
}
