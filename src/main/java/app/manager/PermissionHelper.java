/*
 * Maps the app's numeric permission request ids to Android permission names and to rationale
 * strings from resources. It also forwards a granted result to a single registered listener. One
 * shared instance holds that listener, so the last setListener call replaces any earlier one.
 */
package app.manager;

import android.Manifest;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.soltarel.elraton.R;

public class PermissionHelper {

    public interface PermissionListener {
        void onPermissionsGranted();
    }

    private static PermissionHelper instance;
    private PermissionListener listener;

    public static synchronized PermissionHelper getInstance() {
        if (instance == null) {
            instance = new PermissionHelper();
        }
        return instance;
    }

    private String getStringRes(Context ctx, int res_id) {

        return ctx.getString(res_id);
    }

    /**
     * Each known id yields exactly one permission; for example, id 8 gives POST_NOTIFICATIONS. Ids
     * 3 and 7 both yield WRITE_EXTERNAL_STORAGE, and an unknown id yields an empty array.
     */
    public String [] permissionsFor(int id) {
        List <String> permissions = new ArrayList<String>(1);

        switch (id) {

            case 5:
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                break;
            case 3:
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                break;
            case 6:
                permissions.add(Manifest.permission.RECORD_AUDIO);
                break;
            case 1:
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                break;
            case 2:
                permissions.add(Manifest.permission.CALL_PHONE);
                break;

            case 8:
                permissions.add(Manifest.permission.POST_NOTIFICATIONS);
                break;

            case 7:
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                break;
        }
        return permissions.toArray(new String[0]);
    }

    /**
     * Unknown ids, and id 7, return an empty string; the context is used only to read the string
     * resource.
     */
    public String rationaleFor(Context ctx, int id) {

        String rat = "";

        switch (id) {

            case 5:
                rat = getStringRes(ctx, R.string.permission_rationale_readphoto);
                break;
            case 3:
                rat = getStringRes(ctx, R.string.permission_rationale_childphoto);
                break;
            case 6:
                rat = getStringRes(ctx, R.string.permission_rationale_recordaudio);
                break;
            case 8:
                rat = getStringRes(ctx, R.string.permission_rationale_postnotification);
                break;
            case 1:
                rat = getStringRes(ctx, R.string.permission_rationale_accesscoarselocation);
                break;
            case 2:
                rat = getStringRes(ctx, R.string.permission_rationale_callphone);
                break;
        }
        return rat;
    }

    /**
     * Does nothing when no listener is set. Only request code 1, the coarse location id in
     * permissionsFor, reaches the listener.
     */
    public void onPermissionResult(int requestCode) {
        if (listener == null) {return;}
        // We've got permission, let's do the feature
        switch (requestCode) {
            case 1: {
                listener.onPermissionsGranted();
                break;
            }
        }
    }

    /**
     * Replaces any earlier listener; passing null clears it, so onPermissionResult then does
     * nothing.
     */
    public void setListener(PermissionListener listener) {
        try {
            this.listener = (PermissionListener)listener;
        } catch (ClassCastException e) {
            throw new ClassCastException(listener.toString() + " must implement OnPermissionsManagerListener");
        }
    }
}
