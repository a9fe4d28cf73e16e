/*
 * Reports whether the update succeeded, together with the Tooth it concerns.
 */
package app.fairy.db;

import net.soltarel.littlefairy.core.data.Tooth;

/**
 * Single-method interface, so a lambda can implement it.
 */
public interface ToothUpdateCallback {
    void onToothUpdated(boolean success, Tooth tooth);
}
