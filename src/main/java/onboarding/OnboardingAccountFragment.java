/*
 * Runs the onboarding account page, where the user signs in with email and password or with a code
 * sent by the view model, or skips the step. onViewCreated binds the views and onActivityCreated,
 * which Android calls after it, gets the shared OnboardingViewModel, fills in a saved email, and
 * wires the listeners and two LiveData observers. Button handlers check the input and call the
 * view model. The view model answers through the auth-step LiveData, whose handler switches which
 * boxes, buttons and help text are shown, and through the user LiveData, whose handler stores the
 * account and opens SetupActivity. The last step received is kept in authStatus so the Next button
 * knows whether to submit credentials or a code.
 */
package onboarding;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.textfield.TextInputLayout;

import app.chart.helpers.AppLog;

import net.soltarel.elraton.R;
import net.soltarel.littlefairy.LFApplication;
import net.soltarel.littlefairy.core.data.User;
import net.soltarel.littlefairy.ui.DialogHelper;
import net.soltarel.littlefairy.ui.setup.SetupActivity;

import onboarding.OnboardingViewModel.AuthStep;

import settings.AccountSettings;

public class OnboardingAccountFragment extends BaseAnimationFragment {
    private View toolbarSeparator; //alpha=0 at scroll=0; scroll=-1: alpha=1
    private RelativeLayout pageTitleBox; //alpha=1 at scroll=0; scroll=-1: alpha=0
    private TextView description; //alpha=1 at scroll=0; scroll=-1: alpha=0
    private TextView toolbarTitle; //alpha=0 at scroll=0; scroll=-1: alpha=1
    private RelativeLayout toolbarJump; //alpha=0 at scroll=0; scroll=-1: alpha=1

    /**
     * Every view reference from here to getCodeButton is null until onViewCreated runs, and
     * onDestroyView sets it back to null.
     */
    private EditText emailField = null;
    private TextInputLayout passwordLayout = null;
    private EditText passwordField = null;
    private TextInputLayout passwordConfirmLayout = null;
    private EditText passwordConfirmField = null;
    private EditText codeField = null;
    private TextView methodHelpText = null;
    private TextView retrievePasswordText = null;
    private TextView getCodeNoEmailText = null;

    private RadioGroup methodRadioGroup = null;
    private RadioButton credentialsRadio = null;
    private RadioButton codeRadio = null;

    private Button jumpButton;
    private Button jump2Button;
    private Button nextButton;
    private Button getCodeButton;

    private OnboardingViewModel viewModel;
    /**
     * True when AccountSettings already held an email when onActivityCreated ran. It hides the
     * skip buttons, forces code sign-in, and later decides whether a successful login also
     * finishes onboarding.
     */
    private boolean hasSavedEmail = false;
    /**
     * Holds the last step received from the view model's auth-state LiveData. onNextClick reads it
     * to choose between submitCredentials and submitCode, so it must be updated before any Next
     * click can act.
     */
    private AuthStep authStatus = AuthStep.None;

    /**
     * Creates the fragment with no arguments bundle, so all state comes from the activity-scoped
     * view model and AccountSettings.
     */
    public static OnboardingAccountFragment newInstance() {
        OnboardingAccountFragment fragment = new OnboardingAccountFragment();
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The view model comes from the activity's store, not this fragment's own, so every caller asking
        // that same owner gets the same instance and its state.
        viewModel = new ViewModelProvider(requireActivity()).get(OnboardingViewModel.class);

        // The back icon is shown and clickable only when the view model asks for a login retry.
        // Otherwise it stays INVISIBLE, which keeps its space in the toolbar.
        ImageView navigationIcon = getView().findViewById(net.soltarel.elraton.R.id.navigationIcon);
        if(navigationIcon != null)
            navigationIcon.setVisibility(viewModel.shouldRetryLogin? View.VISIBLE : View.INVISIBLE);

        if (viewModel.shouldRetryLogin && navigationIcon != null)
            navigationIcon.setOnClickListener((View v) -> onNavigationClick(v));

        // isEmpty is called on the result directly, so getUserEmail must never return null here.
        String savedEmail = AccountSettings.getInstance().getUserEmail();
        hasSavedEmail = !savedEmail.isEmpty();

        // View fields are set only in onViewCreated and cleared in onDestroyView, so each use here is checked
        // for null first.
        if(hasSavedEmail && emailField != null)
            emailField.setText(savedEmail);

        // The casts are needed because the raw Observer type hands the lambda an Object.
        Observer userObserver = (user) -> {
            onUserChanged((User) user);
        };
        // Both observers are tied to the view lifecycle owner, so updates stop with that lifecycle.
        viewModel.getUserLiveData().observe(getViewLifecycleOwner(), userObserver);

        Observer statusObserver = (status) -> {
            onAuthStatusChanged((AuthStep) status);
        };
        viewModel.getAuthState().observe(getViewLifecycleOwner(), statusObserver);

        // The order of these calls matters. Visibility first follows the retry flag, and a saved
        // email then overrides it with GONE, so a returning user never sees either skip button.
        if(jumpButton != null) {
            jumpButton.setVisibility(viewModel.shouldRetryLogin? View.INVISIBLE : View.VISIBLE);
            if(hasSavedEmail)
                jumpButton.setVisibility(View.GONE);
            jumpButton.setOnClickListener((v) -> {
                onJumpClick(v);
            });
        }
        if(jump2Button != null) {
            jump2Button.setVisibility(viewModel.shouldRetryLogin? View.INVISIBLE : View.VISIBLE);
            if(hasSavedEmail)
                jump2Button.setVisibility(View.GONE);
            jump2Button.setOnClickListener((v) -> {
                onJump2Click(v);
            });
        }
        if(nextButton != null) {
            nextButton.setOnClickListener((v) -> {
                onNextClick(v);
            });
        }
        if(getCodeButton != null) {
            getCodeButton.setOnClickListener((v) -> {
                onGetCodeClick(v);
            });
        }
        if(retrievePasswordText != null) {
            retrievePasswordText.setOnClickListener((v) -> {
                onRetrievePasswordClick(v);
            });
        }
        if(getCodeNoEmailText != null) {
            getCodeNoEmailText.setOnClickListener((v) -> {
                onGetCodeNoEmailClick(v);
            });
        }

        // These lookups are not null-checked. The layout found through getView() must contain the radio
        // group and both radios.
        methodRadioGroup = getView().findViewById(net.soltarel.elraton.R.id.radioGroup);
        credentialsRadio = getView().findViewById(net.soltarel.elraton.R.id.radioCredentials);
        credentialsRadio.setOnClickListener((v) -> {
            onCredentialsRadioClick(v);
        });
        credentialsRadio.setEnabled(!hasSavedEmail);
        codeRadio = getView().findViewById(net.soltarel.elraton.R.id.radioCode);
        codeRadio.setOnClickListener((v) -> {
            onCodeRadioClick(v);
        });

        // performClick on an unchecked RadioButton checks it first and then runs its click
        // listener. onCodeRadioClick therefore sees it checked and calls showCodeAuth, which opens
        // the code flow without a tap from the user.
        if(hasSavedEmail)
            codeRadio.performClick();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(net.soltarel.elraton.R.layout.fragment_onboarding_account, container, false);
    }

    /**
     * The fragment can outlive its view, for example while on the back stack. Clearing every
     * reference here keeps the destroyed view tree from being held and makes the null checks
     * elsewhere fail safely after the view is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        toolbarSeparator = null;
        pageTitleBox = null;
        description = null;
        toolbarTitle = null;
        toolbarJump = null;

        emailField = null;
        passwordLayout = null;
        passwordField = null;
        passwordConfirmLayout = null;
        passwordConfirmField = null;
        codeField = null;
        methodHelpText = null;
        retrievePasswordText = null;
        getCodeNoEmailText = null;

        methodRadioGroup = null;
        credentialsRadio = null;
        codeRadio = null;

        jumpButton = null;
        jump2Button = null;
        nextButton = null;
        getCodeButton = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Android calls this before onActivityCreated, so onActivityCreated can rely on these
        // fields being set.
        toolbarSeparator = view.findViewById(net.soltarel.elraton.R.id.toolbarSeparator);
        pageTitleBox = view.findViewById(net.soltarel.elraton.R.id.pageTitleBox);
        description = view.findViewById(net.soltarel.elraton.R.id.description);
        toolbarTitle = view.findViewById(net.soltarel.elraton.R.id.toolbarTitle);
        toolbarJump = view.findViewById(net.soltarel.elraton.R.id.toolbarJump);
        emailField = view.findViewById(net.soltarel.elraton.R.id.account_email);
        passwordLayout = view.findViewById(net.soltarel.elraton.R.id.input_account_password);
        passwordField = view.findViewById(net.soltarel.elraton.R.id.account_pwd);
        passwordConfirmLayout = view.findViewById(net.soltarel.elraton.R.id.input_account_password_confirm);
        passwordConfirmField = view.findViewById(net.soltarel.elraton.R.id.account_pwd_confirm);
        codeField = view.findViewById(net.soltarel.elraton.R.id.account_code);
        methodHelpText = view.findViewById(net.soltarel.elraton.R.id.account_method_help);
        retrievePasswordText = view.findViewById(net.soltarel.elraton.R.id.retrieve_password);
        getCodeNoEmailText = view.findViewById(net.soltarel.elraton.R.id.getcode_noemail);

        jumpButton = view.findViewById(net.soltarel.elraton.R.id.jump);
        jump2Button = view.findViewById(net.soltarel.elraton.R.id.jump2);
        nextButton = view.findViewById(net.soltarel.elraton.R.id.next);
        getCodeButton = view.findViewById(net.soltarel.elraton.R.id.getCode);

        AppBarLayout appBar = view.findViewById(net.soltarel.elraton.R.id.appBar);
        if(appBar != null) {
            // verticalOffset runs from 0 when the bar is expanded down to minus the total scroll
            // range when it is collapsed. The absolute ratio fades the toolbar items in and the
            // page title out. For example, with a range of 300 and an offset of -150, alpha is 0.5
            // for both groups, and at -300 the toolbar items are fully shown and the title is
            // hidden.
            appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                    float ratio = ((float)verticalOffset / (float)appBarLayout.getTotalScrollRange());
                    float alpha = Math.abs(ratio);
                    if (toolbarTitle != null)
                        toolbarTitle.setAlpha(alpha);
                    if (toolbarJump != null)
                        toolbarJump.setAlpha(alpha);
                    if (toolbarSeparator != null)
                        toolbarSeparator.setAlpha(alpha);

                    if (pageTitleBox != null)
                        pageTitleBox.setAlpha(1 - alpha);
                    if (description != null)
                        description.setAlpha(1 - alpha);
                }
            });
        }

        // These fields and layouts are used without null checks, so the inflated layout must
        // contain them. Click and focus both call the same helper because tapping a field that
        // already has focus fires no focus change.
        passwordField.setOnFocusChangeListener((v, hasFocus) -> {
            onPasswordFocusChanged(v, hasFocus);
        });
        passwordField.setOnClickListener((v) -> {
            onPasswordClick(v);
        });
        // Turning error mode on ahead of time lets the later setError calls in submitCredentials
        // show their text under the fields.
        passwordLayout.setErrorEnabled(true);
        passwordConfirmLayout.setErrorEnabled(true);
        codeField.setOnFocusChangeListener((v, hasFocus) -> {
            onCodeFocusChanged(v, hasFocus);
        });
        codeField.setOnClickListener((v) -> {
            onCodeClick(v);
        });
        // OR-ing in the underline flag keeps the paint flags the text already has.
        retrievePasswordText.setPaintFlags(retrievePasswordText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        getCodeNoEmailText.setPaintFlags(getCodeNoEmailText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        showAnimationOrImage(net.soltarel.elraton.R.raw.security, net.soltarel.elraton.R.drawable.security);
        resizeAnimationView();
    }

    //region fragment implementation
    @Override
    public String getFragmentName() {
        return null;
    }
    //endregion

    //region toolbar events
    private void onNavigationClick(View v) {
        // Only reachable when shouldRetryLogin was true in onActivityCreated, since the listener
        // is attached only then.
        viewModel.onRetry();
    }

    /**
     * Both skip buttons hide the keyboard and call skipAccount. They differ only in the analytics
     * event name, which records which button was used.
     */
    private void onJumpClick(View v) {
        DialogHelper.hideKeyboard(requireActivity());
        viewModel.skipAccount();

        // Analytics is optional. The event is logged with an empty bundle and only when the
        // application's static instance is non-null.
        if (LFApplication.firebaseAnalytics != null) {
            Bundle bundle = new Bundle();
            LFApplication.firebaseAnalytics.logEvent("onboarding_account_jump", bundle);
        }

    }

    private void onJump2Click(View v) {
        DialogHelper.hideKeyboard(requireActivity());
        viewModel.skipAccount();

        if (LFApplication.firebaseAnalytics != null) {
            Bundle bundle = new Bundle();
            LFApplication.firebaseAnalytics.logEvent("onboarding_account_jump2", bundle);
        }
    }

    /**
     * User updates are handled in order of priority. A null user is ignored. A user with a
     * non-empty, unconfirmed email only triggers a verification email and goes no further. A user
     * with id 0 changes nothing.
     */
    private void onUserChanged(User user) {
        if(user == null)
            return;

        if(!user.emailConfirmed && user.email != null && !user.email.isEmpty()) {
            viewModel.sendEmailVerification(user.email);
            return;
        }

        if(user.id != 0) {
            //User logged in
            AccountSettings.getInstance().setUserEmail(user.email);
            AccountSettings.getInstance().setUserFirstname(user.firstname);

            if(hasSavedEmail) {
                AccountSettings.getInstance().finishOnboarding();
                AccountSettings.getInstance().setOnboardingCompleted(true);

                if (LFApplication.firebaseAnalytics != null) {
                    Bundle bundle = new Bundle();
                    LFApplication.firebaseAnalytics.logEvent("onboarding_completed", bundle);
                }

            }

            // FLAG_ACTIVITY_NEW_TASK together with finishing the host activity takes the
            // onboarding screen off the back stack, so Back from setup does not return here.
            Intent intent = new Intent(requireContext(), SetupActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            getActivity().finish();
        }
    }

    /**
     * This observer is bound to the view lifecycle, so it runs only while the view exists, and
     * getView() is used without a null check. Each step sets its own views and leaves the rest as
     * the previous step left them, so the visible state depends on the order of steps.
     */
    private void onAuthStatusChanged(AuthStep status) {
        authStatus = status;
        AppLog.debug("OnboardingAccountFragment", "onboarding authorizationStatus = " + this.authStatus);
        if(authStatus == AuthStep.AuthByCredentials) {
            View validateCodeBox = getView().findViewById(net.soltarel.elraton.R.id.validateCodeBox);
            if (validateCodeBox != null)
                validateCodeBox.setVisibility(View.GONE);

            View credentialsBox = getView().findViewById(net.soltarel.elraton.R.id.credentialsBox);
            if (credentialsBox != null)
                credentialsBox.setVisibility(View.VISIBLE);

            if(getCodeButton != null)
                getCodeButton.setVisibility(View.GONE);

            if(nextButton != null)
                nextButton.setVisibility(View.VISIBLE);

            if(methodHelpText != null)
                methodHelpText.setText(R.string.onboarding_account_help_credentials);

            if(retrievePasswordText != null)
                retrievePasswordText.setVisibility(View.VISIBLE);

            if(getCodeNoEmailText != null)
                getCodeNoEmailText.setVisibility(View.INVISIBLE);
        } else if(authStatus == AuthStep.AuthByCode) {
            View credentialsBox = getView().findViewById(net.soltarel.elraton.R.id.credentialsBox);
            if (credentialsBox != null)
                credentialsBox.setVisibility(View.GONE);

            View validateCodeBox = getView().findViewById(net.soltarel.elraton.R.id.validateCodeBox);
            if (validateCodeBox != null)
                validateCodeBox.setVisibility(View.VISIBLE);

            View accountCodeBox = getView().findViewById(net.soltarel.elraton.R.id.input_account_code);
            if(accountCodeBox != null)
                accountCodeBox.setVisibility(View.GONE);

            if(nextButton != null)
                nextButton.setVisibility(View.GONE);

            if(getCodeButton != null)
                getCodeButton.setVisibility(View.VISIBLE);

            if(methodHelpText != null)
                methodHelpText.setText(R.string.onboarding_account_help_getcode);

            if(retrievePasswordText != null)
                retrievePasswordText.setVisibility(View.INVISIBLE);

            if(getCodeNoEmailText != null)
                getCodeNoEmailText.setVisibility(View.INVISIBLE);
        } else if(authStatus == AuthStep.CodeValidationSent) {
            View accountCodeBox = getView().findViewById(net.soltarel.elraton.R.id.input_account_code);
            if(accountCodeBox != null)
                accountCodeBox.setVisibility(View.VISIBLE);

            if(getCodeButton != null)
                getCodeButton.setVisibility(View.GONE);

            if(nextButton != null)
                nextButton.setVisibility(View.VISIBLE);

            if(methodHelpText != null)
                methodHelpText.setText(R.string.onboarding_account_help_code);

            if(getCodeNoEmailText != null)
                getCodeNoEmailText.setVisibility(View.VISIBLE);

            if(codeField != null)
                codeField.requestFocus();
        } else if(authStatus == AuthStep.CodeEmailValidationSent){
            View credentialsBox = getView().findViewById(net.soltarel.elraton.R.id.credentialsBox);
            if (credentialsBox != null)
                credentialsBox.setVisibility(View.GONE);

            View validateCodeBox = getView().findViewById(net.soltarel.elraton.R.id.validateCodeBox);
            if (validateCodeBox != null)
                validateCodeBox.setVisibility(View.VISIBLE);

            View accountCodeBox = getView().findViewById(net.soltarel.elraton.R.id.input_account_code);
            if(accountCodeBox != null)
                accountCodeBox.setVisibility(View.VISIBLE);

            if(nextButton != null)
                nextButton.setVisibility(View.VISIBLE);

            if(methodHelpText != null)
                methodHelpText.setText(R.string.onboarding_account_help_code);

            if(retrievePasswordText != null)
                retrievePasswordText.setVisibility(View.INVISIBLE);

            if(getCodeNoEmailText != null)
                getCodeNoEmailText.setVisibility(View.VISIBLE);
        } else if(authStatus == AuthStep.AuthByCodeFailed) {
            codeField.setText("");
            Toast.makeText(requireActivity(), R.string.onboarding_account_code_error, Toast.LENGTH_LONG).show();

            View validateCodeBox = getView().findViewById(net.soltarel.elraton.R.id.validateCodeBox);
            if (validateCodeBox != null)
                validateCodeBox.setVisibility(View.GONE);

            if(nextButton != null)
                nextButton.setVisibility(View.GONE);

            if(methodHelpText != null)
                methodHelpText.setText(R.string.onboarding_account_help_none);

            if(methodRadioGroup != null)
                methodRadioGroup.clearCheck();
        } else if(authStatus == AuthStep.CodeGetMax) {
            codeField.setText("");
            Toast.makeText(requireActivity(), R.string.onboarding_account_code_max_error, Toast.LENGTH_LONG).show();

            View validateCodeBox = getView().findViewById(net.soltarel.elraton.R.id.validateCodeBox);
            if (validateCodeBox != null)
                validateCodeBox.setVisibility(View.GONE);

            if(nextButton != null)
                nextButton.setVisibility(View.GONE);

            if(methodHelpText != null)
                methodHelpText.setText(R.string.onboarding_account_help_none);

            if(methodRadioGroup != null)
                methodRadioGroup.clearCheck();

            if(getCodeButton != null)
                getCodeButton.setVisibility(View.GONE);

            if(getCodeNoEmailText != null)
                getCodeNoEmailText.setVisibility(View.INVISIBLE);
        } else if(authStatus == AuthStep.AuthByCredentialsFailed) {
            passwordField.setText("");
            passwordField.requestFocus();
            passwordConfirmField.setText("");
            Toast.makeText(requireActivity(), R.string.onboarding_account_credentials_error, Toast.LENGTH_LONG).show();

            View credentialsBox = getView().findViewById(net.soltarel.elraton.R.id.credentialsBox);
            if (credentialsBox != null)
                credentialsBox.setVisibility(View.GONE);

            if(nextButton != null)
                nextButton.setVisibility(View.GONE);

            if(methodHelpText != null)
                methodHelpText.setText(R.string.onboarding_account_help_none);

            if(methodRadioGroup != null)
                methodRadioGroup.clearCheck();
        } else if(authStatus == AuthStep.CredentialsForgotPwd) {
            passwordField.setText("");
            passwordConfirmField.setText("");

            View credentialsBox = getView().findViewById(net.soltarel.elraton.R.id.credentialsBox);
            if (credentialsBox != null)
                credentialsBox.setVisibility(View.GONE);

            if(nextButton != null)
                nextButton.setVisibility(View.GONE);

            if(methodHelpText != null)
                methodHelpText.setText(R.string.onboarding_account_help_forgotpwd);

            if(methodRadioGroup != null)
                methodRadioGroup.clearCheck();

            if(retrievePasswordText != null)
                retrievePasswordText.setVisibility(View.INVISIBLE);
        } else if(authStatus == AuthStep.ForgotPwdMax) {
            Toast.makeText(requireActivity(), R.string.onboarding_account_credentials_forgotmax_error, Toast.LENGTH_LONG).show();
        } else if(authStatus == AuthStep.Failed) {
            resetAuthViews();
            Toast.makeText(requireActivity(), R.string.onboarding_account_generic_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Brings the page back to its state before any method is chosen: both method boxes, the code
     * input and every action button or link are hidden and the passwords cleared. The two links
     * use GONE here, while the other steps use INVISIBLE, so here they give up their layout space.
     */
    private void resetAuthViews() {

        View credentialsBox = getView().findViewById(net.soltarel.elraton.R.id.credentialsBox);
        if (credentialsBox != null)
            credentialsBox.setVisibility(View.GONE);

        View validateCodeBox = getView().findViewById(net.soltarel.elraton.R.id.validateCodeBox);
        if (validateCodeBox != null)
            validateCodeBox.setVisibility(View.GONE);

        if(methodRadioGroup != null)
            methodRadioGroup.clearCheck();

        if(getCodeButton != null)
            getCodeButton.setVisibility(View.GONE);

        View accountCode = getView().findViewById(net.soltarel.elraton.R.id.input_account_code);
        if(accountCode != null)
            accountCode.setVisibility(View.GONE);

        if(passwordField != null)
            passwordField.setText("");
        if(passwordConfirmField != null)
            passwordConfirmField.setText("");

        if(methodHelpText != null)
            methodHelpText.setText(R.string.onboarding_account_help_none);

        if(retrievePasswordText != null)
            retrievePasswordText.setVisibility(View.GONE);

        if(getCodeNoEmailText != null)
            getCodeNoEmailText.setVisibility(View.GONE);

        if(nextButton != null)
            nextButton.setVisibility(View.GONE);

    }
    //endregion

    //region button events
    private void onRetrievePasswordClick(View v) {
        requestPasswordReset();
    }

    private void onGetCodeClick(View v) {
        submitEmail();
    }

    /**
     * Next acts only in a step that shows it with a matching submit path. In any other step it
     * just hides the keyboard.
     */
    private void onNextClick(View v) {
        if(authStatus == AuthStep.AuthByCredentials) {
            submitCredentials();
        } else if(authStatus == AuthStep.CodeValidationSent || authStatus == AuthStep.CodeEmailValidationSent){
            submitCode();
        }

        DialogHelper.hideKeyboard(requireActivity());
    }

    /**
     * Asks the view model for a code without submitting the email field, which is the path offered
     * once a code has already been sent.
     */
    private void onGetCodeNoEmailClick(View v) { //"No Email"
        viewModel.requestAuthCode();
    }

    private void onCodeFocusChanged(View v, boolean hasFocus) {
        if(hasFocus) collapseAppBarAndScroll(400);
    }

    private void onCodeClick(View v) {
        collapseAppBarAndScroll(400);
    }

    private void onPasswordFocusChanged(View v, boolean hasFocus) {
        if(hasFocus) collapseAppBarAndScroll(400);
    }

    private void onPasswordClick(View v) {
        collapseAppBarAndScroll(400);
    }

    /**
     * The isChecked test lets the view model be called only when the click leaves this radio
     * checked.
     */
    private void onCredentialsRadioClick(View v) {
        if(((RadioButton)v).isChecked()) {
            viewModel.showCredentialsAuth();
        }
    }

    private void onCodeRadioClick(View v) {
        if(((RadioButton)v).isChecked()) {
            viewModel.showCodeAuth();
        }
    }
    //endregion

    //region authorization events
    private void submitCredentials() {

        passwordLayout.setError(null);
        passwordConfirmLayout.setError(null);

        // The email is matched as typed, without trimming, so leading or trailing spaces fail the
        // pattern here, unlike in submitEmail.
        if(!Patterns.EMAIL_ADDRESS.matcher(emailField.getText()).matches()) {
            emailField.setError(getString(R.string.error_email_format));
            return;
        }

        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();

        if(password.equals("")) {
            Resources rs = getActivity().getResources();
            String pwd = rs.getString(R.string.password);
            // The localized word for password is inserted into the required-field message.
            String err = String.format(getString(R.string.error_input_required), pwd);
            passwordLayout.setError(err);
            return;
        }

        if (password.length() < 8) {
            Resources rs = getActivity().getResources();
            String pwd = rs.getString(R.string.password);
            String err = String.format(getString(R.string.error_input_minlength), pwd, 8);
            passwordLayout.setError(err);
            return;
        }

        if(!passwordConfirmField.getText().toString().equals(password)) {
            passwordConfirmLayout.setError(getString(R.string.error_passwords_differ));
            return;
        }

        viewModel.loginWithCredentials(email, password);

        if (LFApplication.firebaseAnalytics != null) {
            Bundle bundle = new Bundle();
            LFApplication.firebaseAnalytics.logEvent("onboarding_account_credentials", bundle);
        }
    }

    /**
     * Needs a well-formed email and a non-empty code. Only then does it call loginWithCode and log
     * analytics. An empty code puts the error on the EditText itself rather than on a
     * TextInputLayout.
     */
    private void submitCode() {
        if(!Patterns.EMAIL_ADDRESS.matcher(emailField.getText()).matches()) {
            emailField.setError(getString(R.string.error_email_format));
            return;
        }

        String email = emailField.getText().toString();
        String code = codeField.getText().toString();

        if(code.equals("")) {
            // The required-field message is formatted with an empty field name, so it reads
            // without naming the field.
            String err = String.format(getString(R.string.error_input_required), "");
            codeField.setError(err);
            return;
        }

        viewModel.loginWithCode(email, code);

        if (LFApplication.firebaseAnalytics != null) {
            Bundle bundle = new Bundle();
            LFApplication.firebaseAnalytics.logEvent("onboarding_account_code", bundle);
        }

    }

    private void submitEmail() {
        String mail = emailField.getText().toString();
        String trimmedMail = mail.trim();

        if(!Patterns.EMAIL_ADDRESS.matcher(trimmedMail).matches()) {
            emailField.setError(getString(R.string.error_email_format));
            return;
        }

        if(!mail.equals(trimmedMail)) {
            emailField.setText(trimmedMail);
            emailField.setSelection(trimmedMail.length());
        }

        viewModel.sendCode(trimmedMail);
    }

    /**
     * Sends a reset request for the email as typed, after the same untrimmed format check used by
     * submitCredentials. The result comes back as a CredentialsForgotPwd or ForgotPwdMax step.
     */
    private void requestPasswordReset() {
        if(!Patterns.EMAIL_ADDRESS.matcher(emailField.getText()).matches()) {
            emailField.setError(getString(R.string.error_email_format));
            return;
        }

        String email = emailField.getText().toString();

        viewModel.forgotPassword(email);
    }
    //endregion
}
