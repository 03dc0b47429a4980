/*
 * Gives callers the plugin Context by returning RePlugin's static getPluginContext result.
 */
package com.valletix.wangxiao_plugin;

import android.content.Context;

import com.qihoo360.replugin.RePlugin;

public class PluginContextHelper {
    public static Context getPluginContext(Context appContext) {
        return RePlugin.getPluginContext();
    }
}
