/*
 * Receives a success flag and an array of TeethList results.
 */
package app.fairy.db;

import net.soltarel.littlefairy.core.data.TeethList;

public interface TeethListsCallback {
    void onTeethListsResult(boolean success, TeethList[] result);
}
