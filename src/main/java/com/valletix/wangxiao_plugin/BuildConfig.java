package com.valletix.wangxiao_plugin;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.valletix.wangxiao_plugin";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 63556;
  public static final String VERSION_NAME = "1.0";
  public static final boolean IS_PLUGIN = true;
}
