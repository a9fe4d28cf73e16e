/*
 * Activity-scoped state shared by the onboarding pages: the navigation, back and signed-in
 * signals, the current authentication step, and the loaded user, each exposed as LiveData. Code
 * sends, password resets and logins go through SyncManager callbacks, which report with postValue,
 * while the UI-driven signals use setValue. Code sends are limited to two per email address, and
 * password resets to one per view model. Each backing field stays null until its getter runs, so
 * every getter has to be called before anything sets or posts to it.
 */
package onboarding;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import net.soltarel.littlefairy.core.data.Child;
import net.soltarel.littlefairy.core.data.User;

import settings.AccountSettings;

import app.fairy.db.SyncManager;

public class OnboardingViewModel extends ViewModel {

    /**
     * Steps published through authState. onAuthResult turns the code-sent and credentials steps
     * into their failure steps.
     */
    public enum AuthStep {
        None,
        AuthByCredentials,
        AuthByCode,
        CodeValidationSent,
        CodeEmailValidationSent,
        AuthByCodeFailed,
        CodeGetMax,
        AuthByCredentialsFailed,
        CredentialsForgotPwd,
        ForgotPwdMax,
        Failed
    }

    private MutableLiveData authState = null;

    private MutableLiveData navigateEvent = null;
    private MutableLiveData backEvent = null;
    private MutableLiveData signedInEvent = null;
    private MutableLiveData userLiveData = null;
    /**
     * Bound to the main looper, so scheduleSuccess runs signalSuccess on the main thread, which
     * setValue requires.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set by the child page through setChild and read back with getChild.
     */
    private Child child = null;
    /**
     * Flags the fragments read to hide the navigation icon on their page.
     */
    public boolean showNavigationForParent = true;
    public boolean showNavigationForChild = true;
    public boolean showNavigationForBirthdate = true;
    public boolean showPasswordField = true;
    public boolean shouldRetryLogin = false;

    // Track email verification-code requests to avoid repeated sends for the same address
    private int codeRequestCount = 0;
    /**
     * Email of the last code request. A different email in sendCode resets codeRequestCount.
     */
    private String lastEmail = "";

    // Track forgot-password requests; only one is allowed

    private int forgotPasswordCount = 0;

    public boolean isSignedIn() {
        return AccountSettings.getInstance().isSignedIn();
    }

    public void onContinue() {
        this.signalNavigation();
    }

    public void sendEmailVerification(String email) {
        // Counts as the first code request.
        codeRequestCount = 1;
        // Storing the email means a sendCode for the same address counts as the second and last
        // send. Example: sendEmailVerification("a") sets the count to 1, sendCode("a") raises it
        // to 2, and another sendCode("a") posts CodeGetMax.
        lastEmail = email;
        SyncManager.getInstance().generateVerificationCode(email, this::onEmailCodeSent);
    }

    public void scheduleSuccess() {
        // Posts to the main thread after 3 seconds.
        this.mainHandler.postDelayed(() -> {
            this.signalSuccess();
        }, 3000L);
    }

    public void forgotPassword(String email) {
        // Allow only one forgot-password request.
        if (forgotPasswordCount >= 1) {
            // The second and later calls post ForgotPwdMax without contacting SyncManager.
            this.authState.postValue(AuthStep.ForgotPwdMax);
            return;
        }
        forgotPasswordCount++;
        SyncManager.getInstance().requestPasswordReset(email, this::onForgotPasswordSent);
    }

    public void requestAuthCode() {
        // Switches to code authentication without sending a code.
        if (codeRequestCount >= 2) {
            // Shares the counter with sendCode, so once two codes have gone to the current email
            // the code screen is no longer offered.
            this.authState.postValue(AuthStep.CodeGetMax);
            return;
        }
        this.showCodeAuth();
    }

    public void sendCode(String email) {
        // Reset counter when a different email is submitted
        if (!email.equals(lastEmail)) {
            codeRequestCount = 0;
        }
        lastEmail = email;
        // Allow up to 2 (two) sends per email; disable after that
        if (codeRequestCount >= 2) {
            this.authState.postValue(AuthStep.CodeGetMax);
            return;
        }
        // Example: on a fresh view model, sendCode("a") moves the count from 0 to 1, a second call
        // moves it to 2, and a third posts CodeGetMax. A later sendCode("b") resets the count to 0
        // and sends.
        codeRequestCount++;
        SyncManager.getInstance().generateVerificationCode(email, this::onCodeSent);
    }

    private void onCodeSent(boolean success, int errorCode) {
        if (success) {
            this.authState.postValue(AuthStep.CodeValidationSent);
        } else {
            this.authState.postValue(AuthStep.Failed);
        }
    }

    private void onForgotPasswordSent(boolean success) {
        // Regardless of success/failure, set state to CredentialsForgotPwd
        this.authState.postValue(AuthStep.CredentialsForgotPwd);
    }

    public void onRetry() {
        this.signalNavigation();
    }

    public void signalNavigation() {
        // Uses setValue, so this must be called on the main thread. onContinue, onRetry, onDone
        // and skipAccount all end here.
        this.navigateEvent.setValue(true);
    }

    public void onDone() {
        this.signalNavigation();
    }

    /**
     * Goes on without an account: the device's own account is used from now on.
     */
    public void skipAccount() {
        // Auto sign-in is enabled before the navigation event is emitted.
        this.enableAutoSignIn();
        this.signalNavigation();
    }

    public void signalBack() {
        this.backEvent.setValue(true);
    }

    public void showCredentialsAuth() {
        this.authState.setValue(AuthStep.AuthByCredentials);
    }

    public void showCodeAuth() {
        this.authState.setValue(AuthStep.AuthByCode);
    }

    public void loginWithCredentials(String email, String password) {
        SyncManager.getInstance().accountValidateCredentials(email, password, this::onAuthResult);
    }

    public void loginWithCode(String email, String code) {
        SyncManager.getInstance().accountValidateCode(email, code, this::onAuthResult);
    }

    public void setChild(Child child) {
        this.child = child;
    }

    public void updateName(String name) {
        AccountSettings.getInstance().setUserName(name);
    }

    public void enableAutoSignIn() {
        AccountSettings.getInstance().setAutoSignIn(true);
    }

    public LiveData getAuthState() {
        if (this.authState == null) {
            this.authState = new MutableLiveData();
        }

        return this.authState;
    }

    public Child getChild() {
        return this.child;
    }

    public LiveData getSignedInEvent() {
        if (this.signedInEvent == null) {
            this.signedInEvent = new MutableLiveData();
        }

        return this.signedInEvent;
    }

    public LiveData getNavigateEvent() {
        if (this.navigateEvent == null) {
            this.navigateEvent = new MutableLiveData();
        }

        return this.navigateEvent;
    }

    public LiveData getBackEvent() {
        if (this.backEvent == null) {
            this.backEvent = new MutableLiveData();
        }

        return this.backEvent;
    }

    public LiveData getUserLiveData() {
        if (this.userLiveData == null) {
            this.userLiveData = new MutableLiveData();
            // The load starts only on the first call, when the LiveData is created. Later calls
            // return the same instance without loading again.
            this.startUserLoad();
        }

        return this.userLiveData;
    }

    private void startUserLoad() {
        // loadCurrentUser runs on a new thread and posts its result with postValue.
        Runnable task = () -> {
            this.loadCurrentUser();
        };
        (new Thread(task)).start();
    }

    private void loadCurrentUser() {
        this.userLiveData.postValue(User.getInstance(AccountSettings.getInstance().getUserFirstname()));
    }

    private void onAuthResult(boolean success, User user) {
        // Success needs a non-null user with a non-zero id. Any other result is treated as a
        // failed login.
        if (success && user != null && user.id != 0) {
            this.userLiveData.postValue(user);
            return;
        }

        // captured authentication failure states
        if (this.authState.getValue() == AuthStep.CodeValidationSent || this.authState.getValue() == AuthStep.CodeEmailValidationSent) {
            // The failure step depends on the current step: either code-sent step becomes
            // AuthByCodeFailed, AuthByCredentials becomes AuthByCredentialsFailed, and any other
            // step is left unchanged.
            this.authState.postValue(AuthStep.AuthByCodeFailed);
        } else if (this.authState.getValue() == AuthStep.AuthByCredentials) {
            this.authState.postValue(AuthStep.AuthByCredentialsFailed);
        }
    }

    private void onEmailCodeSent(boolean success, int errorCode) {
        if (success) {
            // Unlike onCodeSent, a successful first send reports CodeEmailValidationSent rather
            // than CodeValidationSent.
            authState.postValue(AuthStep.CodeEmailValidationSent);
        } else {
            authState.postValue(AuthStep.Failed);
        }
    }

    private void signalSuccess() {
        // Reached only through mainHandler, so setValue runs on the main thread.
        this.signedInEvent.setValue(true);
    }
}
