/*
 * Abstract callback pairing onDeliver for each Result2 with a closing onDone.
 */
package util.immutable;

/**
 * Receives a delivered Result2, and onDone when the call is over.
 */
abstract class ResultCallbackBase {

    public abstract void onDone();

    public abstract void onDeliver(Result2 result);
}
