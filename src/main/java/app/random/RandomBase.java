/*
 * Subclasses supply the Random. nextIntLimit returns 0 to bound - 1, and java.util.Random throws
 * for a bound that is not positive.
 */
package app.random;

import java.util.Random;

/**
 * A RandomSource that draws every value from the java.util.Random given by getRandom.
 */
public abstract class RandomBase extends RandomSource {

    public abstract Random getRandom();

    @Override
    public int nextInt() {
        return getRandom().nextInt();
    }

    @Override
    public int nextIntLimit(int bound) {
        return getRandom().nextInt(bound);
    }
}
