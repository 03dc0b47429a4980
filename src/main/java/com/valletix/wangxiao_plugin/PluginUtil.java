package com.valletix.wangxiao_plugin;

import android.content.Context;
import android.view.LayoutInflater;

import com.qihoo360.replugin.RePlugin;

public class PluginUtil {

    // always the plugin's own context; the given context is ignored
    public static Context getContext(Context context) {
        return RePlugin.getPluginContext();
    }

    /**
     * Inflaters built here always use the plugin context, whatever the caller passes.
     */
    public static LayoutInflater getLayoutInflater(Context context) {
        return LayoutInflater.from(getContext(context));
    }
}
