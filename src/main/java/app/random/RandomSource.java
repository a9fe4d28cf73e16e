/*
 * Defines an integer random source and a DEFAULT instance. DEFAULT forwards every call to a
 * delegate that PlatformSupport chooses when the class is initialized.
 */
package app.random;

import java.io.Serializable;

import app.platform.PlatformSupport;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class RandomSource {

    private static final RandomSource delegate;
    public static final RandomSource.DefaultRandomSource DEFAULT;

    public abstract int nextInt();

    public abstract int nextIntLimit(int bound);

    public static final RandomSource getDelegate() {
        return delegate;
    }

    public static final class DefaultRandomSource extends RandomSource implements Serializable {

        public DefaultRandomSource(DefaultConstructorMarker marker) {
            this();
        }

        @Override
        public int nextInt() {
            return RandomSource.getDelegate().nextInt();
        }

        @Override
        public int nextIntLimit(int bound) {
            return RandomSource.getDelegate().nextIntLimit(bound);
        }

        private DefaultRandomSource() {}

    }

    static {
        // DEFAULT is created before the delegate is assigned; this works because its methods read
        // the delegate only when they are called.
        DEFAULT = new DefaultRandomSource(null);
        delegate = PlatformSupport.IMPLEMENTATION.defaultRandom();
    }

}
