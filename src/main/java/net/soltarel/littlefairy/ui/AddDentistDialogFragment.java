/*
 * Collects a dentist's name, phone and email in an alert dialog and hands the result to the host
 * activity. The host becomes the listener when the fragment attaches. The dialog's positive button
 * is rewired once the dialog is shown, so input can be checked before anything is sent. Only input
 * that passes both checks becomes a Dentist passed to onDentistAdded, and then the dialog closes.
 */
package net.soltarel.littlefairy.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import net.soltarel.elraton.R;
import net.soltarel.littlefairy.core.data.Dentist;

public class AddDentistDialogFragment extends DialogFragment {

    private OnDentistAddListener listener;

    public AddDentistDialogFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnDentistAddListener. Any other host fails here at
            // attach time with a ClassCastException, not later when a dentist is added.
            listener = (OnDentistAddListener) activity;
        } catch (ClassCastException ex) {
            throw new ClassCastException(activity.toString() +
                    " must implement OnDentistCallDialogListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_dentist_add, null);
        TextView subtitle = dialogView.findViewById(R.id.subtitle);
        Resources res = getActivity().getResources();
        // The subtitle string is a format pattern whose placeholder receives the app name.
        subtitle.setText(String.format(res.getString(R.string.dentist_add_subtitle), res.getString(R.string.app_name)));
        androidx.appcompat.app.AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dentist_add_title);
        builder.setView(dialogView);
        // No listener is given here because a button listener set through the builder always
        // closes the dialog. The real handler is installed in onShow, so a failed check can keep
        // the dialog open.
        builder.setPositiveButton(R.string.recommend, null);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getDialog().cancel();
            }
        });
        final androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                final androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) dialog;
                // The button exists only after the dialog is shown, which is why it is looked up
                // inside the show listener.
                Button b = d.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        EditText inputName = dialogView.findViewById(R.id.input_name);
                        String newName = inputName.getText().toString();
                        // Only a completely empty name is rejected; a name made only of spaces
                        // passes. The error is shown on the field and the dialog stays open.
                        if (newName.equals("")) {
                            inputName.setError(getString(R.string.error_mandatory_dentist_name));
                            return;
                        }
                        EditText inputPhone = dialogView.findViewById(R.id.input_phone);
                        String newPhone = inputPhone.getText().toString();
                        EditText inputEmail = dialogView.findViewById(R.id.input_email);
                        String newEmail = inputEmail.getText().toString();
                        // An empty email never matches the pattern, so the email is in effect
                        // mandatory. The phone is taken as typed, with no check.
                        if (!Patterns.EMAIL_ADDRESS.matcher(inputEmail.getText()).matches()) {
                            inputEmail.setError(getString(R.string.error_email_format));
                            return;
                        }
                        Dentist newDentist = new Dentist();
                        newDentist.name = newName;
                        newDentist.phone = newPhone;
                        newDentist.email = newEmail;
                        // The listener receives the Dentist before the dialog is dismissed.
                        listener.onDentistAdded(newDentist);
                        dialog.dismiss();
                    }
                });
            }
        });
        return dialog;
    }

    /**
     * Implemented by the host activity, which receives each validated dentist once.
     */
    public interface OnDentistAddListener {
        void onDentistAdded(Dentist dentist);
    }
}
