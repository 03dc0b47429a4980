/*
 * Reads and writes values in the app's private SharedPreferences file NAME, including a map stored
 * as a single JSON string under AUDIO_INDEX.
 */
package com.jalrorix.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

public class PreferenceUtil {
    private static final String NAME = "wangxiao";
    private static final String AUDIO_INDEX = "audio_index";

    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /** exercise id -> index of the recording that scored best; null when none is stored */
    public static HashMap<String, String> getAudioIndex(Context context) {
        String json = get(context).getString(AUDIO_INDEX, null);
        if (json == null) {
            return null;
        }
        // The TypeToken keeps the generic HashMap<String, String> type, which a plain class
        // literal would lose to erasure.
        return new Gson().fromJson(json, new TypeToken<HashMap<String, String>>() {
        }.getType());
    }

    /**
     * apply updates the in-memory values at once and writes to disk in the background.
     */
    public static void setAudioIndex(Context context, HashMap<String, String> map) {
        get(context).edit().putString(AUDIO_INDEX, new Gson().toJson(map)).apply();
    }

    public static boolean getBoolean(Context context, String key) {
        // Returns false when the key was never stored.
        return get(context).getBoolean(key, false);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        get(context).edit().putBoolean(key, value).apply();
    }
}
