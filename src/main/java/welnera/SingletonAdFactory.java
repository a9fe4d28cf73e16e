/*
 * b() returns a new AdRequestBuilder on every call, and create() returns the instance from
 * AdFactoryProvider.getInstance rather than constructing one.
 */
package welnera;

import com.google.android.gms.internal.ads.df4;

public final class SingletonAdFactory implements df4 {
    public static SingletonAdFactory create() {
        return AdFactoryProvider.getInstance();
    }

    public static AdRequestBuilder newInstance() {
        return new AdRequestBuilder();
    }

    @Override
    public AdRequestBuilder b() {
        return newInstance();
    }
}
