/*
 * Stub written for this project: stands in for the EasyPrefs library's Prefs, static access to one
 * SharedPreferences file opened by Prefs.Builder.build().
 */
package com.pixplicity.easyprefs.library;

import android.content.Context;
import android.content.SharedPreferences;

public final class Prefs {

    /**
     * Before build() runs this field is null, so every get or put throws a NullPointerException,
     * where EasyPrefs throws a RuntimeException that asks for the builder.
     */
    private static SharedPreferences prefs;

    public static void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public static String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public static void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public static int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public static class Builder {
        private Context context;
        private String name;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setPrefsName(String name) {
            this.name = name;
            return this;
        }

        public void build() {
            prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        }
    }
}
