package api;

import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Play services' IStatusCallback (play-services-base, not served here): the
 * callback a service reports a call's status to. Stub is what an implementation extends.
 */
public interface StatusCallback {

    void onStatusResult(Status status);

    abstract class Stub implements StatusCallback {}
}
