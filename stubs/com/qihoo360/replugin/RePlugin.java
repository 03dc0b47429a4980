/*
 * Replacement of the RePlugin plug-in framework (not served by any repository): only the call the
 * plug-in makes. Plug-in and host are one APK here, so the plug-in's context is the application's.
 */
package com.qihoo360.replugin;

import android.content.Context;

public class RePlugin {

    /**
     * The application's context, found through the framework's ActivityThread, which knows the
     * running application both on a device and under Robolectric.
     */
    public static Context getPluginContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no running application", e);
        }
    }
}
