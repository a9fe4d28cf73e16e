/*
 * Gives pixel sizes taken from the display: the screen's shorter side, and a fixed 360 dp cap
 * converted to pixels.
 */
package app.chart.helpers;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Sizes taken from the screen, in pixels.
 */
public final class ScreenMetrics {

    /** Largest side, in dp, a screen-based view may take. */
    private static final int MAX_SIZE_DP = 360;

    private ScreenMetrics() {
    }

    /** The shorter side of the screen. */
    public static int getBaseSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Multiplies 360 dp by the display density, so at density 3 the cap is 1080 px.
     */
    public static int getMaxSize(Context context) {
        return (int) (MAX_SIZE_DP * context.getResources().getDisplayMetrics().density);
    }
}
