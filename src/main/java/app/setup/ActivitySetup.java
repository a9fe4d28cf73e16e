/*
 * Turns on the Up arrow and the home button of an activity's support action bar, doing nothing
 * when the activity has no action bar.
 */
package app.setup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Action bar of a screen shown over the main one: Up leads back.
 */
public final class ActivitySetup {

    private ActivitySetup() {
    }

    public static void apply(AppCompatActivity activity) {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }
}
