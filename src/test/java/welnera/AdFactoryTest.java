/*
 * Checks the two ad factories under Robolectric: ContextAdLoaderFactory, built from suppliers of a
 * Context and an AdConfig, must pass those same objects into a new AdLoader on every b() call,
 * while SingletonAdFactory.create gives the same factory each time and its b() builds a fresh
 * non-null object per call.
 */
package welnera;

import static org.junit.Assert.*;

import android.content.Context;

import config.AdConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdFactoryTest {

    @Test
    public void factoriesBuildLoaderAndRequestBuilder() {
        Context context = RuntimeEnvironment.getApplication();
        AdConfig config = new AdConfig();
        ContextAdLoaderFactory factory = ContextAdLoaderFactory.create(() -> context, () -> config);
        AdLoader loader = factory.b();
        assertSame(context, loader.context);
        assertSame(config, loader.config);
        assertNotSame(loader, factory.b());

        SingletonAdFactory requests = SingletonAdFactory.create();
        assertSame(requests, SingletonAdFactory.create());
        assertNotNull(requests.b());
        assertNotSame(requests.b(), requests.b());
    }
}
