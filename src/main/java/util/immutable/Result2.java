/*
 * Interface with one accessor exposing the Status of a call.
 */
package util.immutable;

import com.google.android.gms.common.api.Status;

/**
 * A delivered result, carrying the status of its call.
 */
interface Result2 {

    Status getStatus();
}
