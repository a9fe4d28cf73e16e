/*
 * Each defaultRandom call builds a new LocalRandom; callers reach it through the shared
 * IMPLEMENTATION instance.
 */
package app.platform;

import app.random.LocalRandom;
import app.random.RandomSource;

/**
 * What the platform provides; IMPLEMENTATION is the one in use.
 */
public class PlatformSupport {

    public static final PlatformSupport IMPLEMENTATION = new PlatformSupport();

    /** The random source behind RandomSource.DEFAULT: one Random per thread. */
    public RandomSource defaultRandom() {
        return new LocalRandom();
    }
}
