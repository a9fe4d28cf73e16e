/*
 * Receives what the data layer loads, saves and syncs: teeth, children, pictures, users, dentists,
 * followers and events. Load methods hand over arrays, and some add paging figures such as a start
 * position and a total row count. Sync methods report each step and then the synced result.
 * onResult carries status and error codes, with a message or null.
 */
package app.fairy.db;

import net.soltarel.littlefairy.core.data.Child;
import net.soltarel.littlefairy.core.data.Dentist;
import net.soltarel.littlefairy.core.data.Picture;
import net.soltarel.littlefairy.core.data.Tooth;
import net.soltarel.littlefairy.core.data.User;

public interface DataListener {
    void onToothLoadedSingle(Tooth tooth);
    void onRetry();
    void onPicturesLoaded(Picture[] pictures);
    void onProfilePictureChanged(Picture picture);
    void onTeethLoaded(Tooth[] teeth, int totalCount, int loadedCount);
    void onTotalMoneyLoaded(String totalMoney);
    void onEventsSynced();
    void onPicturesSyncStep();
    void onUserLoaded(User user);
    void onUserUpdated(User user);
    void onIdsLoaded(int[] ids);
    void onChildrenSyncStep();
    void onFollowersChanged();
    void onToothSynced(Tooth[] teeth, int syncsLeft, int totalSyncs);
    void onChildrenSynced(Child[] synced);
    void onPictureDeleted(Picture picture);
    /**
     * A status or error code for the screens, with a message or null.
     */
    void onResult(int code, String message);
    void onPictureAdded();
    /**
     * Carries a page of dentists with its start position and total row count, plus a distance
     * value.
     */
    void onDentistsLoaded(Dentist[] dentists, int startPos, int totalRows, int distance);
    void onTeethSyncStep();
    void onStartGui();
    void onChildSaved(Child child);
    void onChildrenLoaded(Child[] childArray);
    void onUsersLoaded(User[] users, int startPos, int totalRows);
    void onFollowersSyncStep();
    void onUnsubscribed();
    void onLostTeethLoaded(Tooth[] teeth, int offset, int count);
    void onEruptedTeethLoaded(Tooth[] teeth, int offset, int count);
    void onEventsSyncStep();
    /**
     * Delivers a child with its age in months and six separate tooth arrays in one call.
     */
    void onChildDetailLoaded(Child child,
                             int ageMonths,
                             Tooth[] nextEarly,
                             Tooth[] next,
                             Tooth[] availableEarly,
                             Tooth[] available,
                             Tooth[] noTeeth,
                             Tooth[] availableLost);
}
