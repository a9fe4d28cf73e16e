/*
 * Receives a raw, untyped List with no success flag attached.
 */
package app.fairy.db;

import java.util.List;

public interface ListCallback {
    void onList(List list);
}
