/*
 * Supplies the Random held by a LocalRandomHolder and fails the null check if the holder returns
 * null.
 */
package app.random;

import java.util.Random;

import kotlin.jvm.internal.Intrinsics;

public final class LocalRandom extends RandomBase {

    private final LocalRandomHolder implStorage = new LocalRandomHolder();

    public LocalRandom() {}

    @Override
    public Random getRandom() {
        Object value = implStorage.get();
        Intrinsics.checkNotNullExpressionValue(value, "implStorage.get()");
        return (Random)value;
    }

}
