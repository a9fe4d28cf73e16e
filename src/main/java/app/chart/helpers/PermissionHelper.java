/*
 * Requests runtime permissions grouped under integer request codes. The permission lists and
 * rationale texts come from app.manager.PermissionHelper. If the system says any permission in the
 * group needs a rationale, a dialog explains it first and sends the request when OK is pressed;
 * otherwise the request goes straight to the system. allGranted then checks the arrays the system
 * returns.
 */
package app.chart.helpers;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

public abstract class PermissionHelper {
    /**
     * Its arguments survive recreation, so onCreateDialog rereads the request code and the finish
     * flag from the bundle.
     */
    public static class PermissionDialogFragment extends DialogFragment {

        /**
         * When true, dismissing the dialog finishes the host activity. The OK button clears it, so
         * only cancel, back or an outside tap leads to finish.
         */
        private boolean finishActivity = false;

        public static PermissionDialogFragment newInstance(int requestCode, boolean finishActivity) {

            Bundle args = new Bundle();
            args.putInt("requestCode", requestCode);
            args.putBoolean("finish", finishActivity);

            PermissionDialogFragment fragment = new PermissionDialogFragment();
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);

            // A button's click handler runs before the dismiss, so after OK this is already false.
            if (finishActivity) {
                getActivity().finish();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Bundle args = getArguments();

            final int requestCode = args.getInt("requestCode");
            finishActivity = args.getBoolean("finish");

            final app.manager.PermissionHelper helper = app.manager.PermissionHelper.getInstance();

            return new AlertDialog.Builder(getActivity())
                    .setMessage(helper.rationaleFor(getContext(), requestCode))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(getActivity(), helper.permissionsFor(requestCode), requestCode);
                            finishActivity = false;
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel reports the code as handled without asking the system. The
                            // dialog then dismisses and may finish the activity.
                            app.manager.PermissionHelper.getInstance().onPermissionResult(requestCode);
                        }
                    })
                    .create();
        }
    }

    /**
     * True as soon as any permission of the group needs a rationale; an empty group gives false.
     */
    public static boolean shouldShowRationale(AppCompatActivity activity, int requestCode) {
        final app.manager.PermissionHelper helper = app.manager.PermissionHelper.getInstance();
        final String[] permissions = helper.permissionsFor(requestCode);
        boolean shouldShowRequestPermissionRationale = false;
        for(String p : permissions) {
            shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, p);
            if (shouldShowRequestPermissionRationale) {
                break;
            }
        }
        return shouldShowRequestPermissionRationale;
    }

    public static void requestPermissions(AppCompatActivity activity, int requestCode, boolean finishActivity) {
        final app.manager.PermissionHelper helper = app.manager.PermissionHelper.getInstance();
        final String[] permissions = helper.permissionsFor(requestCode);

        boolean shouldShowRequestPermissionRationale = false;
        for(String p : permissions) {
            shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, p);
            if (shouldShowRequestPermissionRationale) {
                break;
            }
        }

        if (shouldShowRequestPermissionRationale) {
            // Shown under the tag "dialog"; the actual request is made later from its OK button.
            PermissionDialogFragment.newInstance(requestCode, finishActivity).show(activity.getSupportFragmentManager(), "dialog");
        } else {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }

    /**
     * Counts entries of permissions that are granted and appear in requiredPermissions, then
     * compares the count with the number required. E.g. required {A, B} with A granted and B
     * denied gives 1 of 2, so false. Matches are counted per entry, so a permission listed twice
     * and granted counts twice. An empty required array always gives true.
     */
    public static boolean allGranted(String[] permissions, int[] grantResults, String[] requiredPermissions) {
        int numOfGranted = 0;
        for(int i = 0; i < permissions.length; i++) {
            for(int j = 0; j < requiredPermissions.length; j++) {
                if (requiredPermissions[j].equals(permissions[i]) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    numOfGranted++;
                    break;
                }
            }
        }
        return numOfGranted == requiredPermissions.length;
    }
}
