/*
 * Sets up the application on startup. It stores the application context and the device's
 * Settings.Secure ANDROID_ID in static fields and applies preference defaults. It then tags
 * Crashlytics with that id and creates the Firebase Analytics instance. The static getters return
 * null until onCreate has run. MultiDex is installed in attachBaseContext, which runs before
 * onCreate.
 */
package net.soltarel.littlefairy;

import androidx.multidex.MultiDex;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import net.soltarel.elraton.R;

public class LFApplication extends Application {
    public static FirebaseAnalytics firebaseAnalytics;
    private static Context appContext;
    private static String androidId;

    public static Context getAppContext() {
        return appContext;
    }

    public static String getAndroidId() {
        return androidId;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install must run in attachBaseContext so classes in secondary dex files can
        // load before any other app code runs.
        MultiDex.install(this);
    }

    public void onCreate() {
        super.onCreate();
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        Context context = getApplicationContext();
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        appContext = context;
        // The local androidId shadows the static field, so the class name is needed to assign the
        // field.
        LFApplication.androidId = androidId;
        // With readAgain false, defaults from R.xml.preferences are applied only once, and
        // existing values are kept. They go to the default preferences, which the app reads.
        PreferenceManager.setDefaultValues(appContext, R.xml.preferences, false);
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // Crash reports carry the ANDROID_ID read above as the user id.
        crashlytics.setUserId(androidId);
        // Obtain the FirebaseAnalytics instance
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }
}
