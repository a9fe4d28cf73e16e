/*
 * Factory that builds a new AdLoader each time b() is called, from a Context and an AdConfig
 * pulled from its two tf4 providers. The static newInstance builds one directly from given values,
 * and create wraps the provider pair.
 */
package welnera;

import android.content.Context;

import config.AdConfig;

import com.google.android.gms.internal.ads.df4;
import com.google.android.gms.internal.ads.tf4;

public final class ContextAdLoaderFactory implements df4 {
    private final tf4 contextProvider;
    private final tf4 configProvider;

    public ContextAdLoaderFactory(tf4 contextProvider, tf4 configProvider) {
        this.contextProvider = contextProvider;
        this.configProvider = configProvider;
    }

    public static ContextAdLoaderFactory create(tf4 contextProvider, tf4 configProvider) {
        return new ContextAdLoaderFactory(contextProvider, configProvider);
    }

    public static AdLoader newInstance(Context context, AdConfig adConfig) {
        return new AdLoader(context, adConfig);
    }

    @Override
    public AdLoader b() {
        // Both providers are queried and their results cast on every call, so each call returns a
        // new AdLoader.
        return newInstance((Context) this.contextProvider.b(), (AdConfig) this.configProvider.b());
    }
}
