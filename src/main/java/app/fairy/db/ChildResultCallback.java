/*
 * Receives a success flag together with a Child result.
 */
package app.fairy.db;

import net.soltarel.littlefairy.core.data.Child;

public interface ChildResultCallback {
    void onChildResult(boolean success, Child result);
}
