/*
 * Points a fragment's context, theme and inflater at the plugin context that PluginUtil obtains
 * from RePlugin, instead of at the host's context. getContext also forces the font scale to 1 on
 * that context. onCreate applies an AppCompat theme to it, and chooseLayoutInflater builds
 * inflaters from it.
 */
package com.valletix.wangxiao_plugin;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;

import com.jalrorix.wangxiao.BaseFragment;

public abstract class PluginFragment extends BaseFragment {

    @Nullable
    @Override
    public Context getContext() {
        // The host context from super is passed but not used by PluginUtil.
        Context pluginContext = PluginUtil.getContext(super.getContext());
        Resources resources = pluginContext.getResources();
        if (resources != null) {
            Configuration configuration = resources.getConfiguration();
            // keep plugin text at its default size regardless of the system font scale
            if (configuration != null && configuration.fontScale != 1) {
                configuration.fontScale = 1;
                // This changes the plugin's shared Resources, so every view using them ignores
                // system font scaling.
                resources.updateConfiguration(configuration, resources.getDisplayMetrics());
            }
        }
        return pluginContext;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getContext().setTheme(R.style.Theme_AppCompat);
    }

    protected LayoutInflater chooseLayoutInflater(LayoutInflater inflater) {
        // The given inflater is ignored; layouts inflate against the plugin context and its theme.
        return LayoutInflater.from(getContext());
    }
}
