/*
 * Receives a success flag together with a resulting User object.
 */
package app.fairy.db;

import net.soltarel.littlefairy.core.data.User;

public interface UserResultCallback {
    void onUserResult(boolean success, User result);
}
