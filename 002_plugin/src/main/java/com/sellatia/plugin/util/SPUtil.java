/*
 * Reads and writes strings in one private SharedPreferences file, shared by every caller through a
 * single instance.
 */
package com.sellatia.plugin.util;

import android.content.Context;

/**
 * Strings kept in the plug-in's SharedPreferences.
 */
public class SPUtil {
    private static final String NAME = "sellatia_plugin";
    private static final SPUtil instance = new SPUtil();

    public static SPUtil getInstance() {
        return instance;
    }

    /**
     * apply updates the in-memory value at once and writes to disk in the background, so a
     * following getString already sees it.
     */
    public void putString(Context context, String key, String value) {
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    /**
     * Returns "" when nothing is stored under key.
     */
    public String getString(Context context, String key) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, "");
    }
}
