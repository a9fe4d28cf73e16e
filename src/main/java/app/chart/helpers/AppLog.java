/*
 * Sends each message both to the Android system log at the matching level and to the Firebase
 * Crashlytics log, so the text is kept alongside later crash reports. The two throwable variants
 * log the message the same way and, when the throwable is not null, also record it as a non-fatal
 * exception.
 */
package app.chart.helpers;

import android.util.Log;

public abstract class AppLog {

    static public void verbose(String tag, String msg) {
        Log.v(tag, msg);
        report("V", tag, msg);
    }

    static public void debug(String tag, String msg) {
        Log.d(tag, msg);
        report("D", tag, msg);
    }

    static public void info(String tag, String msg) {
        Log.i(tag, msg);
        report("I", tag, msg);
    }

    static public void warn(String tag, String msg) {
        Log.w(tag, msg);
        report("W", tag, msg);
    }

    static public void error(String tag, String msg) {
        Log.e(tag, msg);
        report("E", tag, msg);
    }


    static public void warnWithThrowable(String tag, String msg, Throwable e) {
        AppLog.warn(tag, msg);
        if (e != null) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    static public void errorWithThrowable(String tag, String msg, Throwable e) {
        AppLog.error(tag, msg);
        if (e != null) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    static private void report(String severity, String tag, String msg) {
        // The entry is written as severity letter, slash, tag, colon and message, e.g. "W/Net:
        // timeout".
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log(severity + "/" + tag + ": " + msg);
    }

}
