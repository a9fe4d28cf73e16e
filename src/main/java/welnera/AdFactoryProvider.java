/*
 * Creates one SingletonAdFactory when the class initializes and returns that same instance from
 * every getInstance call.
 */
package welnera;

/**
 * Holds the one SingletonAdFactory.
 */
public final class AdFactoryProvider {
    private static final SingletonAdFactory INSTANCE = new SingletonAdFactory();

    private AdFactoryProvider() {}

    public static SingletonAdFactory getInstance() {
        return INSTANCE;
    }
}
