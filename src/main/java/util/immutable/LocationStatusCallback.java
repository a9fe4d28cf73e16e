/*
 * Abstract callback with one method taking a Status and a Location; subclasses supply the
 * handling.
 */
package util.immutable;

import android.location.Location;

import com.google.android.gms.common.api.Status;

/**
 * Receives the status of a location call with the location it delivered.
 */
abstract class LocationStatusCallback {

    public abstract void onLocationResult(Status status, Location result);
}
