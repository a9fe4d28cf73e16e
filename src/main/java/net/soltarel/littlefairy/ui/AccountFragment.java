/*
 * Shows a form with the name and email prefilled from the "firstname" and "login" arguments. The
 * email can be edited, and the password-confirm input shown, only when login is empty. Submit
 * checks the email format, shows progress in place of the buttons and calls
 * SyncManager.accountUpdateName. On success the callback stores the name locally, then on the UI
 * thread shows an alert on failure, restores the buttons and hands back through the listener. The
 * listener lives from onAttach to onDetach, and the field references from onViewCreated to
 * onDestroyView.
 */
package net.soltarel.littlefairy.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputLayout;

import app.chart.helpers.AppLog;
import app.fairy.db.SyncManager;
import app.fragments.BaseFragment;
import app.manager.UIManager;

import net.soltarel.elraton.R;
import net.soltarel.littlefairy.core.data.User;
import net.soltarel.littlefairy.ui.custom.ClearableEditText;

import settings.AccountSettings;

/**
 * Edits the account name and email and submits them through SyncManager. Control goes back to the
 * host activity via onAccountDone.
 */
public class AccountFragment extends BaseFragment {

    public interface OnAccountFragmentListener {
        public void onAccountDone();
    }

    private UIManager session = null;
    private DialogHelper helper = new DialogHelper();
    /**
     * Captured in onCreateView and read by onViewCreated, onActivityCreated and
     * onPrepareOptionsMenu; null when the fragment was created without arguments.
     */
    private Bundle arguments = null;
    private ClearableEditText nameField = null;
    private EditText emailField = null;
    /**
     * Set in onAttach and cleared in onDetach, so it is null while the fragment is detached.
     */
    private AccountFragment.OnAccountFragmentListener listener;

    private void setButtonWrapperVisible(boolean visible) {
        View view = getView();

        // getView is null before onCreateView and after the view is destroyed, so the call does
        // nothing then.
        if (view == null) {
            return;
        }

        LinearLayout pb = view.findViewById(R.id.buttonWrapper);

        if (pb != null) {
            pb.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void onUserLoaded(User user) {
        setProgressVisible(false);
        setButtonWrapperVisible(true);

        // A user whose email is non-null but empty counts as unconfirmed: an alert is shown and
        // the screen stays. A null user or a null email goes straight to onAccountDone.
        if ((user != null) && (user.email != null) && user.email.equals("")) {
            AppLog.debug("AccountFragment", "email address not yet confirmed");

            FragmentActivity activity = getActivity();

            DialogHelper.showAlert(activity,
                activity.getResources().getString(R.string.email_not_confirmed));
        } else {
            listener.onAccountDone();
        }
    }

    /** Shows or hides the progress view */
    public void setProgressVisible(boolean visible) {
        View view = getView();

        // Same guard as setButtonWrapperVisible: a missing view makes this a no-op.
        if (view == null) {
            return;
        }

        RelativeLayout pb = view.findViewById(R.id.progress);

        if (pb != null) {
            pb.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String login = null;

        if (arguments != null) {
            login = arguments.getString("login");
        }

        setActionBarTitles(R.string.action_account, R.string.title_account);

        View view = getView();

        if (view == null) {
            return;
        }

        Button signinBtn = view.findViewById(R.id.btn_submit);

        signinBtn.setOnClickListener(new View.OnClickListener() {

            private void onRequestFinished() {
                setProgressVisible(false);
                setButtonWrapperVisible(true);

                // A user who has left the screen has already gone back.
                if (listener != null) {
                    listener.onAccountDone();
                }
            }

            // Only a successful request stores the name locally. A failure is shown. The UI is
            // restored and onAccountDone is called on both success and failure.
            private void handleSubmitResult(String name, boolean bSuccess,
                                            int errorResId) {

                if (bSuccess) {
                    // Store it locally
                    AccountSettings.getInstance().setAccountName(name);
                }

                // The thread of the SyncManager callback is not relied on: every UI step below is
                // moved onto the UI thread.
                FragmentActivity activity = getActivity();

                // Once the user has left the screen there is nothing left to update.
                if (activity == null) {
                    return;
                }

                // Runs the alert and the UI restore in one UI-thread task, so the alert is shown
                // before onAccountDone.
                activity.runOnUiThread(() -> {
                    if (!bSuccess) {
                        DialogHelper.showAlert(activity, activity.getString(R.string.alert_error));
                    }

                    onRequestFinished();
                });
            }

            @Override
            public void onClick(View _view) {

                if (!Patterns.EMAIL_ADDRESS.matcher(emailField.getText()).matches()) {
                    emailField.setError(getString(R.string.error_email_format));
                    return;
                }

                String email = emailField.getText().toString();
                // The name is not checked, so an empty name is sent as it is.
                String name = nameField.getText().toString();

                setProgressVisible(true);
                // Hiding the buttons blocks a second submit until onRequestFinished shows them
                // again.
                setButtonWrapperVisible(false);

                SyncManager.getInstance().accountUpdateName(email, name,
                    (bSuccess, errorResId) -> {
                        handleSubmitResult(name, bSuccess, errorResId);
                    });
            }
        });

        Button btnCancel = view.findViewById(R.id.btn_cancel);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View _view) {
                // Cancel hands back at once and sends and stores nothing.
                listener.onAccountDone();
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host activity must implement OnAccountFragmentListener, otherwise attaching
            // fails with a ClassCastException that names the activity.
            listener = (AccountFragment.OnAccountFragmentListener) activity;

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnAccountFragmentListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        session = UIManager.getInstance();

        // Without this flag onCreateOptionsMenu and onPrepareOptionsMenu would not be called for
        // this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.account, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        AppLog.verbose("AccountFragment", this + " onCreateView [" + getFragmentName() + "]");

        View view = inflater.inflate(R.layout.fragment_account, container, false);

        // Read here so that onViewCreated, which runs after this method, can prefill the fields
        // from it.
        arguments = getArguments();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Dropping the references keeps the destroyed views from being held after onDestroyView.
        nameField = null;
        emailField = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Every action but unsubscribe is hidden on this screen, and unsubscribe depends on login
        // below.
        menu.findItem(R.id.action_person).setVisible(false);
        menu.findItem(R.id.action_animations).setVisible(false);
        menu.findItem(R.id.action_timeline).setVisible(false);
        menu.findItem(R.id.action_list_dentists).setVisible(false);
        menu.findItem(R.id.action_add_person).setVisible(false);
        menu.findItem(R.id.action_account).setVisible(false);
        menu.findItem(R.id.action_store).setVisible(false);
        menu.findItem(R.id.action_settings).setVisible(false);

        // With no arguments login is "", and with no "login" key it is null: both cases hide
        // unsubscribe.
        String login = arguments == null ? "" : arguments.getString("login");

        menu.findItem(R.id.action_unsubscribe)
            .setVisible((login != null && !login.isEmpty()));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        nameField = view.findViewById(R.id.account_name);
        emailField = view.findViewById(R.id.account_email);
        nameField.setText(arguments == null ? "" : arguments.getString("firstname"));
        nameField.setClearIconDrawable(DialogHelper.getDefaultDrawable(getResources()));

        String email = (arguments == null ? "" : arguments.getString("login"));

        emailField.setText(email);
        // No arguments gives "", so the field is editable. Arguments without "login" give null,
        // which leaves the field empty and locked. A known login stays shown and locked.
        emailField.setEnabled((email != null && email.isEmpty()));
        emailField.setFocusable((email != null && email.isEmpty()));

        TextInputLayout passwordConfirm = view.findViewById(R.id.input_account_password_confirm);

        if (passwordConfirm != null) {
            // INVISIBLE keeps the input's space in the layout. The input is shown for both an
            // empty and a null login.
            passwordConfirm.setVisibility((email != null && !email.isEmpty() ? View.INVISIBLE : View.VISIBLE));
        }
    }

    @Override
    public String getFragmentName() {
        // Used in the verbose log line written by onCreateView.
        return "AccountFragment";
    }

}
