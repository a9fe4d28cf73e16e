/*
 * Abstract callback with a single method that receives a Request.
 */
package util.immutable;

import request.Request;

/**
 * Receives a finished request.
 */
abstract class RequestCallback {

    public abstract void onRequest(Request request);
}
