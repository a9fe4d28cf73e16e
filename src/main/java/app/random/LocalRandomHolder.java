/*
 * ThreadLocal calls initialValue on each thread's first get, creating that thread's Random.
 */
package app.random;

import java.util.Random;

/**
 * Gives each thread its own Random, made on the thread's first use.
 */
final class LocalRandomHolder extends ThreadLocal<Random> {

    @Override
    protected Random initialValue() {
        return new Random();
    }
}
