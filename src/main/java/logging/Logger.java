package logging;

import android.util.Log;

/**
 * Logcat logger of the analytics bridge.
 */
public class Logger {
    private static final Logger INSTANCE = new Logger("Analytics");
    private final String tag;

    Logger(String tag) {
        this.tag = tag;
    }

    public static Logger getLogger() {
        return INSTANCE;
    }

    public void verbose(String msg) {
        Log.v(tag, msg);
    }

    public void debug(String msg) {
        Log.d(tag, msg);
    }

    public void warn(String msg) {
        Log.w(tag, msg);
    }
}
