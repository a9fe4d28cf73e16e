/*
 * Lazily created singleton whose accessors read and write preference keys through PrefsStore on
 * every call, keeping no values in memory. String setters turn null into "", and isSignedIn counts
 * either a non-empty e-mail or the auto sign-in flag. Several setters are aliases: three name
 * setters share one key, and two onboarding calls both end in setOnboardingDone.
 */
package settings;

import app.chart.helpers.PrefsStore;

/**
 * The signed-in account and the onboarding state, kept in the default preferences through
 * PrefsStore. The account's first name shares the "Firstname" key that UIManager writes when a
 * user is loaded.
 */
public class AccountSettings {

    private static final String USER_EMAIL = "UserEmail";
    private static final String FIRSTNAME = "Firstname";
    private static final String AUTO_SIGN_IN = "AutoSignIn";
    private static final String ONBOARDING_DONE = "OnboardingDone";
    private static final String CONSENT = "Consent";

    /**
     * Created on the first getInstance call; the synchronized method keeps two threads from each
     * creating one.
     */
    private static AccountSettings instance;

    public static synchronized AccountSettings getInstance() {
        if (instance == null) {
            instance = new AccountSettings();
        }
        return instance;
    }

    /**
     * Looked up on every access instead of cached, so each call uses whatever
     * PrefsStore.getInstance returns at that moment.
     */
    private PrefsStore store() {
        return PrefsStore.getInstance();
    }

    /**
     * The e-mail the session signed in with, "" when none.
     */
    public String getLogin() {
        return getUserEmail();
    }

    /**
     * Signed in with an e-mail, or with the device's own account (auto sign-in).
     */
    public boolean isSignedIn() {
        return !getUserEmail().isEmpty() || store().getBoolean(AUTO_SIGN_IN);
    }

    public String getUserEmail() {
        return store().getString(USER_EMAIL);
    }

    public void setUserEmail(String email) {
        store().putString(USER_EMAIL, email == null ? "" : email);
    }

    /**
     * The account's first name, "" when none.
     */
    public String getUserFirstname() {
        return store().getString(FIRSTNAME);
    }

    public void setUserFirstname(String firstname) {
        store().putString(FIRSTNAME, firstname == null ? "" : firstname);
    }

    public void setUserName(String name) {
        // Same key as setUserFirstname and setAccountName, so the last of the three to run wins:
        // setAccountName("A") then setUserName("B") leaves "B".
        setUserFirstname(name);
    }

    public void setAccountName(String name) {
        setUserFirstname(name);
    }

    public void setAutoSignIn(boolean autoSignIn) {
        store().putBoolean(AUTO_SIGN_IN, autoSignIn);
    }

    public void finishOnboarding() {
        setOnboardingDone(true);
    }

    public void setOnboardingCompleted(boolean completed) {
        setOnboardingDone(completed);
    }

    public void setOnboardingDone(boolean done) {
        store().putBoolean(ONBOARDING_DONE, done);
    }

    /**
     * Forgets the app's own record of the user's consent, so it is asked again.
     */
    public void resetConsent() {
        store().remove(CONSENT);
    }
}
