/*
 * reset() removes every key starting with IABTCF_ from the default shared preferences, in one edit
 * written by apply().
 */
package consent;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * Stand-in for the consent service (Google's User Messaging Platform, not served here). The
 * consent it gathers lives as the IAB TCF strings (IABTCF_*) in the default shared preferences;
 * resetting forgets them, so consent is asked again.
 */
public class ConsentProvider {

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation(context.getApplicationContext());
    }

    public static class ConsentInformation {
        private final Context context;

        ConsentInformation(Context context) {
            this.context = context;
        }

        public void reset() {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            for (String key : prefs.getAll().keySet()) {
                if (key.startsWith("IABTCF_")) {
                    editor.remove(key);
                }
            }
            editor.apply();
        }
    }
}
