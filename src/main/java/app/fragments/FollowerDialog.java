/*
 * Dialog that invites a follower by email. On a positive-button click the address is checked
 * locally with the platform email pattern, then remotely through SyncManager.checkEmail. A valid
 * answer builds a Firebase Dynamic Link from UIManager's follower deep link template and hands it
 * to SyncManager.addFollower. Two callbacks share a one-slot Uri array: the first receives the
 * long link at once, and the second receives the shortened link later and falls back to the long
 * one when shortening gives nothing.
 */
package app.fragments;

import app.manager.UIManager;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import net.soltarel.elraton.R;
import net.soltarel.littlefairy.core.data.User;

import app.fairy.db.SyncManager;

import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;

import app.chart.helpers.AppLog;

public class FollowerDialog extends DialogFragment {

    /**
     * Receives one link result. On every failure path shown here, success is false and the Uri
     * is null.
     */
    private interface ResultCallback {
        void onResult(boolean success, Uri result);
    }

    /**
     * First calls shortCallback once with the long link, built locally, and then asks Firebase for
     * a short link. completeCallback fires once from the task listener. When there is no deep link
     * template, completeCallback fires immediately with (false, null) and shortCallback is never
     * called.
     */
    private void buildInviteLink(String email, final ResultCallback shortCallback, final ResultCallback completeCallback) {

        UIManager uiManager = UIManager.getInstance();
        String deeplink = uiManager.getFollowerDeepLink();

        if(deeplink == null) {
            if (completeCallback != null)
                completeCallback.onResult(false, null);
            return;
        }

        // Fills the %EMAIL% placeholder in the template with the raw address.
        deeplink = deeplink.replace("%EMAIL%", email);

        // buildDynamicLink assembles the long link without a network round trip, so its Uri is
        // ready at once.
        final Uri shortLinkTemp = FirebaseDynamicLinks.getInstance().createDynamicLink().setLink(Uri.parse(deeplink))
                .setDomainUriPrefix(getString(R.string.dynamic_link_prefix))
                .setAndroidParameters(new DynamicLink.AndroidParameters.Builder(getActivity().getPackageName()).setMinimumVersion(27).build())
                .buildDynamicLink().getUri();
        if(shortCallback!=null)
            shortCallback.onResult(true, shortLinkTemp);

        // The same parameters are sent for shortening. The listener is bound to the activity, so
        // it is dropped if that activity stops before the task completes.
        FirebaseDynamicLinks.getInstance().createDynamicLink().setLink(Uri.parse(deeplink))
                .setDomainUriPrefix(getString(R.string.dynamic_link_prefix))
                .setAndroidParameters(new DynamicLink.AndroidParameters.Builder(getActivity().getPackageName()).setMinimumVersion(27).build())
                .buildShortDynamicLink(2)
                .addOnCompleteListener(getActivity(), task -> {
                    handleShortLinkResult(completeCallback, task);
                });
    }

    private static void handleShortLinkResult(final ResultCallback completeCallback, Task<ShortDynamicLink> task) {
        if (task.isSuccessful()) {
            // Short link created
            Uri shortLink = task.getResult().getShortLink();
            if(completeCallback!=null)
                completeCallback.onResult(true, shortLink);
        } else {
            // Error
            if(completeCallback!=null)
                completeCallback.onResult(false, null);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        dialogBuilder.setTitle(R.string.title_follower_menu);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_follower, null);
        dialogBuilder.setView(dialogView);

        // No listener here: the real click handler is attached in onShow. That keeps the dialog
        // open when the email fails validation, instead of the builder's automatic dismiss.
        dialogBuilder.setPositiveButton(R.string.invite, null);
        dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                FollowerDialog.this.requireDialog().cancel();
            }});

        final AlertDialog dialog = dialogBuilder.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                Button b = ((AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    private static void storeLink(Uri[] linkRef, boolean success, Uri result) {
                        linkRef[0] = result;
                        AppLog.debug("FollowerDialog", "deeplink = " + linkRef[0]);
                    }

                    private static void forwardShortLink(String uniqueId, User f, Uri[] linkRef, boolean success, Uri result) {
                        AppLog.debug("FollowerDialog", "short deeplink = " + result);

                        // When shortening failed, or the template was missing, this falls back to
                        // the long link stored earlier. In the missing-template case that slot is
                        // still null, so addFollower receives null.
                        if(result==null)
                            result = linkRef[0];

                        SyncManager.getInstance().addFollower(uniqueId, f, result);
                    }

                    private void onValid(User f, String uniqueId, AlertDialog dialog, boolean isValid) {
                        if(isValid) {

                            // An array slot lets the lambdas share a mutable Uri while the
                            // captured variables stay effectively final.
                            final Uri[] finalLink = {null};

                            FollowerDialog.launchInviteLink(FollowerDialog.this, f.email, (success,result) -> storeLink(finalLink, success, result),
                                                            (success,result) -> forwardShortLink(uniqueId, f, finalLink, success, result));
                        }

                        // Dismissed whether or not the address checked valid; only a valid result
                        // starts link building.
                        dialog.dismiss();
                    }

                    @Override
                    public void onClick(View v) {

                        EditText emailView = dialogView.findViewById(R.id.et_email);

                        // An invalid format sets an inline error and returns with the dialog still
                        // open.
                        if (!Patterns.EMAIL_ADDRESS.matcher(emailView.getText()).matches()) {
                            emailView.setError(getString(R.string.error_email_format));
                            return;
                        }

                        User f = new User();
                        f.email = emailView.getText().toString();

                        String uniqueId = UIManager.getInstance().getCurrentUniqueId();
                        // uniqueId is read once here and reused inside the async callback, so the
                        // follower is added under the id that was current at click time.
                        SyncManager.getInstance().checkEmail(uniqueId, f.email, (valid) -> onValid(f, uniqueId, dialog, valid));
                    }
                });
            }
        });

        return dialog;
    }

    static void launchInviteLink(FollowerDialog followerDialog, String email, ResultCallback shortCallback, ResultCallback completeCallback) {
        followerDialog.buildInviteLink(email, shortCallback, completeCallback);
    }
}
