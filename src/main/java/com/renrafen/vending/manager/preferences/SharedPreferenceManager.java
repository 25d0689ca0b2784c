/*
 * A thin wrapper over one private SharedPreferences file. Each save opens an editor, writes a
 * single key and applies it, and each read passes straight through with the caller's default.
 * Every with or get call builds a new wrapper over the same file, so no instance state is shared.
 */
package com.renrafen.vending.manager.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.renrafen.vending.SmartVendingApplication;

import java.util.Map;
import java.util.Set;

/**
 * The app's settings and flags, kept in one SharedPreferences file. get() works on the
 * application context; with(context) on the given one.
 */
public class SharedPreferenceManager {

    private static final String PREFERENCES_NAME = "smart_vending_preferences";

    private final SharedPreferences preferences;

    private SharedPreferenceManager(Context context) {
        // The application context is used whatever context is passed in, so a wrapper never holds
        // on to an activity.
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static SharedPreferenceManager with(Context context) {
        return new SharedPreferenceManager(context);
    }

    public static SharedPreferenceManager get() {
        return with(SmartVendingApplication.appContext);
    }

    public void save(String key, String value) {
        // apply returns at once and writes to disk in the background. A read right after it sees
        // the new value, but a failed write is never reported to the caller.
        preferences.edit().putString(key, value).apply();
    }

    public void save(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void save(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public void save(String key, Set<String> value) {
        // The given set is stored as passed in. A set returned by getStringSet should be copied
        // before it is changed and saved again.
        preferences.edit().putStringSet(key, value).apply();
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public Set<String> getStringSet(String key, Set<String> defaultValue) {
        return preferences.getStringSet(key, defaultValue);
    }

    public Map<String, ?> getAll() {
        return preferences.getAll();
    }

    public void remove(String key) {
        // Removing a key that is not present leaves the file unchanged.
        preferences.edit().remove(key).apply();
    }
}
