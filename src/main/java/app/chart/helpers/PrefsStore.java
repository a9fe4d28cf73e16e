/*
 * Singleton wrapper around the app's default shared preferences, taken from the application
 * context so it does not hold an activity. Reads return a fixed default for absent keys, and each
 * write stores one key with apply.
 */
package app.chart.helpers;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import net.soltarel.littlefairy.LFApplication;

public class PrefsStore {

    private static PrefsStore instance;
    private SharedPreferences prefs;

    private PrefsStore() {
        prefs = PreferenceManager.getDefaultSharedPreferences(LFApplication.getAppContext());
    }

    public static PrefsStore getInstance() {
        if (instance == null) {
            instance = new PrefsStore();
        }
        return instance;
    }

    /**
     * A missing key and a stored default look the same: false, 0, 0 or "".
     */
    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public int getInt(String key) {
        return prefs.getInt(key, 0);
    }

    public long getLong(String key) {
        return prefs.getLong(key, 0);
    }

    public String getString(String key) {
        return prefs.getString(key, "");
    }

    public void remove(String key) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after a write already sees the new value.
        prefs.edit().remove(key).apply();
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

}
