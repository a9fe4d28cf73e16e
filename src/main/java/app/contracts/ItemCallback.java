/*
 * Bundles the Resettable and Tagged contracts into one callback type that adds no members.
 */
package app.contracts;

import app.markers.Tagged;

public interface ItemCallback
extends Resettable, Tagged {

}
