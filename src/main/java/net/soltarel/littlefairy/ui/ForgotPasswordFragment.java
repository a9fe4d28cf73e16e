/*
 * Collects an e-mail address, checks it against Patterns.EMAIL_ADDRESS, and asks SyncManager to
 * request a password reset, passing the result to the host activity through
 * onPasswordResetFinished. The lifecycle order matters: onCreateView stores the arguments,
 * onViewCreated fills the e-mail field from their "login" value, and onActivityCreated wires the
 * submit and cancel buttons. Cancelling reports false, just as a failed reset does.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.fragments.BaseFragment;
import app.chart.helpers.AppLog;
import app.fairy.db.EmailCallback;
import app.fairy.db.SyncManager;

import net.soltarel.elraton.R;

public class ForgotPasswordFragment extends BaseFragment
{
    /**
     * The host activity, null after onDetach; each caller checks it, because the reset result can
     * arrive after the fragment is detached.
     */
    private OnRetrievePasswordFragmentListener listener;
    private Bundle arguments = null;
    /**
     * Set in onViewCreated and cleared in onDestroyView, so it is valid only while the view
     * exists.
     */
    private EditText emailField = null;

    public interface OnRetrievePasswordFragmentListener
    {
      void onPasswordResetFinished(boolean success);
    }

    public ForgotPasswordFragment() {
    }

    @Override
    public String getFragmentName()
    {
      return "ForgotPasswordFragment";
    }

    /**
     * Static accessors let the anonymous click and result handlers reach the fragment's fields.
     */
    static EditText getEmailField(ForgotPasswordFragment fragment)
    {
      return fragment.emailField;
    }

    static OnRetrievePasswordFragmentListener getListener(ForgotPasswordFragment fragment)
    {
      return fragment.listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        if (arguments != null) {
            arguments.getString("login");
        }
        setActionBarTitles(R.string.app_name, R.string.title_forgot_password);
        View view = getView();
        // Without a view the buttons are left unwired.
        if (view == null) return;
        Button btnSend = view.findViewById(R.id.btn_submit);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
              // A failed match, such as text without an @, shows an error on the field and sends
              // no request.
              if (!Patterns.EMAIL_ADDRESS.matcher(getEmailField(ForgotPasswordFragment.this).getText()).matches()) {
                getEmailField(ForgotPasswordFragment.this).setError(getString(R.string.error_email_format));
                return;
              }
              String emailAddress = getEmailField(ForgotPasswordFragment.this).getText().toString();
              // The outcome arrives later in onResult and is forwarded only if an activity is
              // still attached.
              SyncManager.getInstance().requestPasswordReset(emailAddress, new EmailCallback() {
                @Override
                public void onResult(boolean success) {
                  if (getListener(ForgotPasswordFragment.this) != null)
                      getListener(ForgotPasswordFragment.this).onPasswordResetFinished(success);
                }
              });
            }
        });
        Button btnCancel = view.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(this::onCancelClick);
    }

  private void onCancelClick(View v) {
    // Cancelling reports the same false result as a failed reset.
    if (listener != null)
      listener.onPasswordResetFinished(false);
  }

  @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            listener = (OnRetrievePasswordFragmentListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString()
                    + " must implement OnRetrievePasswordFragmentListener");
        }
    }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
  }

    /**
     * Adds no items; onPrepareOptionsMenu hides the activity's own items instead.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
      // Inflate the layout for this fragment
      AppLog.verbose("ForgotPasswordFragment", this + " onCreateView [" + this.getFragmentName() + "]");
      View view = inflater.inflate(R.layout.fragment_forgot_password, container, false);
      // Stored here for onViewCreated, which runs next and reads the "login" value.
      arguments = getArguments();
      return view;
    }

    @Override
    public void onDestroyView()
    {
      super.onDestroyView();
      emailField = null;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        // Every id here must be present in the menu, or findItem returns null.
        menu.findItem(R.id.action_person).setVisible(false);
        menu.findItem(R.id.action_animations).setVisible(false);
        menu.findItem(R.id.action_timeline).setVisible(false);
        menu.findItem(R.id.action_list_dentists).setVisible(false);
        menu.findItem(R.id.action_add_person).setVisible(false);
        menu.findItem(R.id.action_account).setVisible(false);
        menu.findItem(R.id.action_store).setVisible(false);
        menu.findItem(R.id.action_settings).setVisible(false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
      super.onViewCreated(view, savedInstanceState);
      // With no arguments the field starts empty.
      String email = "";
      if (arguments != null) {
        // Prefilled from the "login" argument (the account screen's e-mail) when the fragment was
        // given arguments.
        email = arguments.getString("login");
      }
      emailField = view.findViewById(R.id.account_email);
      emailField.setText(email);
    }

}
