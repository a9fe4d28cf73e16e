/*
 * Pairs a Context with an AdConfig in public final fields; the class itself only stores them.
 */
package welnera;

import android.content.Context;

import config.AdConfig;

/**
 * Loads ads in a context with the given settings.
 */
public class AdLoader {
    public final Context context;
    public final AdConfig config;

    public AdLoader(Context context, AdConfig config) {
        this.context = context;
        this.config = config;
    }
}
