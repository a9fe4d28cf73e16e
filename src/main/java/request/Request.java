/*
 * Defines one accessor, getKey, returning a Play services Status.
 */
package request;

import com.google.android.gms.common.api.Status;

/**
 * A request whose key is the status it ended with.
 */
public interface Request {

    /**
     * The Status the request finished with.
     */
    Status getKey();
}
