/*
 * Drives first start, sign-in and setup through the real activities under Robolectric. Each test
 * gets its own server from LaunchApp.start and may register users or children on it before
 * launching. follow takes the activity the app last asked to start and builds it. page, view,
 * click, type and text then work on the onboarding page that is currently resumed. pass advances
 * the clock so posted work and page changes finish, and waitFor polls for results that depend on
 * the server. accountPage and enterCodeAndSignIn chain the welcome pages and the code sign-in,
 * which several tests share.
 */
package net.soltarel.littlefairy.ui;

import static net.soltarel.littlefairy.ui.LaunchApp.launch;
import static net.soltarel.littlefairy.ui.LaunchApp.pass;
import static net.soltarel.littlefairy.ui.LaunchApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Arrays;

import app.manager.UIManager;
import net.soltarel.elraton.R;
import net.soltarel.littlefairy.core.data.Child;
import net.soltarel.littlefairy.ui.onboarding.OnboardingActivity;
import net.soltarel.littlefairy.ui.setup.SetupActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.FairyServer;
import settings.AccountSettings;

/** Onboarding, sign-in and setup, through the activities as the app starts them, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnboardingTest {
    /**
     * The one account address; the server's lastCode and resetRequests lookups are keyed by it, so
     * the address as sent must match this string exactly.
     */
    private static final String EMAIL = "new.dad@example.org";
    /**
     * Created fresh for every test; tests read back from it the codes it sent, the reset requests
     * and the children it holds.
     */
    private FairyServer server;

    @Before
    public void setUp() throws Exception {
        server = LaunchApp.start();
    }

    @After
    public void tearDown() {
        // Runs after every test, passed or failed, pairing with the start in setUp.
        LaunchApp.stop(server);
    }

    /** Starts the activity the app asked for last. */
    private static <T extends Activity> T follow(Class<T> type) {
        // Drains the queue of started-activity intents and keeps only the last. If nothing was
        // started, intent stays null and the next line throws a NullPointerException rather than a
        // failed assertion.
        Intent intent = null;
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            intent = next;
        }
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Building with the app's own intent hands the activity its extras; setup runs it through
        // create, start and resume.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Lets work the new activity posts on start-up run before the caller reads its views.
        pass(300);
        return activity;
    }

    /** The root view of the page on screen. */
    private static View page(Activity activity) {
        // The onboarding pages are child fragments of the fragment with this tag.
        Fragment pages = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("OnboardingPagesFragment");
        for (Fragment f : pages.getChildFragmentManager().getFragments()) {
            // Only the page on screen is resumed; neighbouring pages may exist without being
            // resumed, so they are skipped.
            if (f.isResumed()) {
                return f.getView();
            }
        }
        // With no resumed page this returns null, and view() then fails with a
        // NullPointerException.
        return null;
    }

    private static View view(Activity activity, int id) {
        // The lookup stays inside the current page, so an id found on more than one page resolves
        // to the visible copy.
        return page(activity).findViewById(id);
    }

    private static void click(Activity activity, int id) {
        view(activity, id).performClick();
        // 400 ms lets a page change finish, so the next page() call sees the new page as resumed.
        pass(400);
    }

    /**
     * No pass here: setText takes effect at once, and callers click right after typing.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) view(activity, id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    /** A first start through the welcome pages; the account page is on screen. */
    private OnboardingActivity accountPage() throws Exception {
        // launch starts the app; follow then opens the onboarding activity it asked for, failing
        // if it asked for another.
        launch();
        OnboardingActivity activity = follow(OnboardingActivity.class);
        // Three next clicks leave the three welcome pages. The button belongs to the activity, not
        // to a page, so it is found on the activity.
        for (int i = 0; i < 3; i++) {
            activity.findViewById(R.id.welcome_next).performClick();
            pass(400);
        }
        return activity;
    }

    /** The code page shows; the code the server sent signs the account in, and setup follows. */
    private void enterCodeAndSignIn(OnboardingActivity activity) {
        // The code field appears only after the server answers the request for a code, so its
        // visibility is polled.
        waitFor(() -> view(activity, R.id.input_account_code).getVisibility() == View.VISIBLE);
        // The code is read back from the server, so the test needs no fixed value.
        type(activity, R.id.account_code, server.lastCode(EMAIL));
        click(activity, R.id.next);
        // Signing in closes the onboarding activity; after that the stored e-mail must match and
        // setup must be the next activity.
        waitFor(activity::isFinishing);
        assertEquals(EMAIL, AccountSettings.getInstance().getUserEmail());
        follow(SetupActivity.class);
    }

    @Test
    public void firstStartShowsTheWelcomePagesThenTheAccountPage() throws Exception {
        launch();
        OnboardingActivity activity = follow(OnboardingActivity.class);
        TextView next = activity.findViewById(R.id.welcome_next);
        // Each title is checked on its page before next moves on; after the third click the
        // account page is on screen.
        for (String title : new String[]{"Welcome", "Notes and growth", "Share with the family"}) {
            assertEquals(title, text(activity, R.id.title));
            next.performClick();
            pass(400);
        }
        // The button's text has already changed to Start, but the button is hidden once the
        // account page shows.
        assertEquals("Start", next.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.welcome_next).getVisibility());
        assertEquals(View.VISIBLE, view(activity, R.id.radioGroup).getVisibility());
        assertEquals(View.VISIBLE, view(activity, R.id.jump).getVisibility());
    }

    @Test
    public void signInWithAOneTimeCode() throws Exception {
        OnboardingActivity activity = accountPage();
        click(activity, R.id.radioCode);
        assertEquals("Enter your e-mail: we will send you a code.", text(activity, R.id.account_method_help));
        // A bare local part with a trailing @ fails the local check: the error sits on the field
        // itself, and no request is made.
        type(activity, R.id.account_email, "new.dad@");
        click(activity, R.id.getCode);
        assertEquals("Please enter a valid e-mail address", ((EditText) view(activity, R.id.account_email)).getError().toString());
        // The leading space is accepted. The code is later looked up under the address without the
        // space, so the address must be trimmed before it is sent.
        type(activity, R.id.account_email, " " + EMAIL);
        click(activity, R.id.getCode);
        enterCodeAndSignIn(activity);
    }

    /**
     * Fills both password fields with the same value, so the length and match checks pass and the
     * attempt goes to the server.
     */
    private void signIn(OnboardingActivity activity, String password) {
        click(activity, R.id.radioCredentials);
        type(activity, R.id.account_email, EMAIL);
        type(activity, R.id.account_pwd, password);
        type(activity, R.id.account_pwd_confirm, password);
        click(activity, R.id.next);
    }

    private static void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void signInWithEmailAndPasswordAndAWrongOne() throws Exception {
        server.addUser(EMAIL, "correct-horse", "Marco");
        OnboardingActivity activity = accountPage();
        click(activity, R.id.radioCredentials);
        type(activity, R.id.account_email, EMAIL);
        // "short" has 5 characters, under the 8 required; the error is on the TextInputLayout, not
        // on the EditText.
        type(activity, R.id.account_pwd, "short");
        click(activity, R.id.next);
        assertEquals("Password must be at least 8 characters long", ((TextInputLayout) view(activity, R.id.input_account_password)).getError());
        type(activity, R.id.account_pwd, "correct-horse");
        // Differs from the password only in its last letter, which is enough to raise the mismatch
        // error on the confirm layout.
        type(activity, R.id.account_pwd_confirm, "correct-horsf");
        click(activity, R.id.next);
        assertEquals("The passwords do not match", ((TextInputLayout) view(activity, R.id.input_account_password_confirm)).getError());

        // This password passes both local checks, so only the server can refuse it: a toast is
        // shown, the credentials box closes and no e-mail is stored.
        signIn(activity, "wrong-horse");
        waitForToast("The e-mail or the password is not right.");
        assertEquals(View.GONE, view(activity, R.id.credentialsBox).getVisibility());
        assertEquals("", AccountSettings.getInstance().getUserEmail());

        // signIn clicks radioCredentials first, which opens the box again after the refusal; this
        // time the server accepts.
        signIn(activity, "correct-horse");
        waitFor(activity::isFinishing);
        // The first name comes from the server's account, not from anything typed.
        assertEquals("Marco", AccountSettings.getInstance().getUserFirstname());
        follow(SetupActivity.class);
    }

    @Test
    public void unconfirmedEmailIsConfirmedWithACode() throws Exception {
        server.addUser(EMAIL, "correct-horse", "Marco");
        // Unconfirmed, so a correct password leads to the code step instead of finishing sign-in.
        server.setConfirmed(EMAIL, false);
        OnboardingActivity activity = accountPage();
        signIn(activity, "correct-horse");
        // Waits both for the server to have made a code and for the code field to show.
        waitFor(() -> server.lastCode(EMAIL) != null && view(activity, R.id.input_account_code).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(activity, R.id.credentialsBox).getVisibility());
        assertEquals("Enter the code we sent to your e-mail.", text(activity, R.id.account_method_help));

        // a wrong code is refused; a code asked again counts with the first one
        type(activity, R.id.account_code, "000000");
        click(activity, R.id.next);
        waitForToast("The code is not right. Please try again.");
        // Asking for a code again by the code method reaches the resend link, and its toast shows
        // the limit already counts the code sent at sign-in.
        click(activity, R.id.radioCode);
        click(activity, R.id.getCode);
        waitFor(() -> view(activity, R.id.input_account_code).getVisibility() == View.VISIBLE);
        click(activity, R.id.getcode_noemail);
        waitForToast("No more codes can be sent to this e-mail.");

        // A fresh password sign-in brings back the code step; enterCodeAndSignIn types the latest
        // code the server holds.
        signIn(activity, "correct-horse");
        enterCodeAndSignIn(activity);
    }

    @Test
    public void forgottenPasswordIsAskedForOnce() throws Exception {
        server.addUser(EMAIL, "correct-horse", "Marco");
        OnboardingActivity activity = accountPage();
        // Switching to the code method and back must leave the forgotten-password link visible.
        click(activity, R.id.radioCode);
        click(activity, R.id.radioCredentials);
        assertEquals(View.VISIBLE, view(activity, R.id.retrieve_password).getVisibility());
        // Without an @ the address fails the local check, and no reset request reaches the server.
        type(activity, R.id.account_email, "marco");
        click(activity, R.id.retrieve_password);
        assertEquals("Please enter a valid e-mail address", ((EditText) view(activity, R.id.account_email)).getError().toString());

        type(activity, R.id.account_email, EMAIL);
        click(activity, R.id.retrieve_password);
        // Exactly one reset request must reach the server before the confirmation text is checked.
        waitFor(() -> server.resetRequests(EMAIL) == 1);
        waitFor(() -> "We sent you an e-mail to reset your password.".equals(text(activity, R.id.account_method_help)));

        click(activity, R.id.radioCredentials);
        click(activity, R.id.retrieve_password);
        waitForToast("The reset e-mail has already been sent.");
        // Gives any late second request time to arrive before the count is checked again.
        pass(500);
        assertEquals(1, server.resetRequests(EMAIL));
    }

    @Test
    public void accountStepCanBeSkipped() throws Exception {
        OnboardingActivity activity = accountPage();
        // Skipping opens the name page, and the app then reports itself signed in even though no
        // account was used.
        click(activity, R.id.jump);
        assertEquals(View.VISIBLE, view(activity, R.id.account_name).getVisibility());
        assertTrue(AccountSettings.getInstance().isSignedIn());
        // Back from the name page returns to the account page, where jump2, a second skip control,
        // leads to the same name page.
        click(activity, R.id.navigationIcon);
        click(activity, R.id.jump2);
        assertEquals(View.VISIBLE, view(activity, R.id.account_name).getVisibility());
    }

    /** The child pages: name, gender (menu item), then the birth date picked in the date dialog. */
    private static void childPages(OnboardingActivity activity, String name, int gender, String shown, int year, int month, int day) {
        // The gender position is passed to performItemClick as both the position and the id.
        type(activity, R.id.children_name, name);
        click(activity, R.id.et_child_gender);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, gender, gender);
        pass(200);
        click(activity, R.id.next);
        click(activity, R.id.next);
        // Reads the birth date field's error after next is pressed with no date picked yet.
        assertEquals("", ((EditText) view(activity, R.id.et_children_birthdate)).getError().toString());
        click(activity, R.id.et_children_birthdate);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months count from 0: the call with 2021, 2, 14 is shown as 14/03/2021.
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pass(200);
        assertEquals(shown, text(activity, R.id.et_children_birthdate));
        click(activity, R.id.next);
        // The last next ends onboarding and closes the activity.
        waitFor(activity::isFinishing);
    }

    @Test
    public void parentChildAndBirthDateMakeTheFirstChild() throws Exception {
        OnboardingActivity activity = accountPage();
        click(activity, R.id.jump);
        type(activity, R.id.account_name, "Marco");
        click(activity, R.id.next);
        // Gender position 1 ends up as FEMALE on the saved child, and the picked date is stored as
        // 2021-03-14.
        childPages(activity, "Sofia", 1, "14/03/2021", 2021, 2, 14);
        assertEquals("Marco", AccountSettings.getInstance().getUserFirstname());

        MainActivity main = follow(MainActivity.class);
        // The action bar title becomes the child's name; contentEquals is used because getTitle
        // returns a CharSequence.
        waitFor(() -> "Sofia".contentEquals(main.getSupportActionBar().getTitle()));
        Child child = UIManager.getInstance().getCurrentChild();
        assertEquals("2021-03-14", child.birthDate);
        assertEquals(Child.GenderType.FEMALE, child.getGenderType());
    }

    @Test
    public void afterSignInSetupShowsTheStepsAndEndsOnTheMainScreen() throws Exception {
        server.addUser(EMAIL, "correct-horse", "Marco");
        // Two children exist on the server before sign-in, so setup imports them instead of
        // showing the child pages.
        server.addChild(EMAIL, "Sofia", "2021-03-14", 2);
        server.addChild(EMAIL, "Leo", "2018-07-01", 1);
        OnboardingActivity activity = accountPage();
        signIn(activity, "correct-horse");
        waitFor(activity::isFinishing);
        SetupActivity setup = follow(SetupActivity.class);
        ViewGroup steps = setup.findViewById(R.id.setup_steps);
        assertEquals("Children", ((TextView) steps.getChildAt(0)).getText().toString());
        waitFor(setup::isFinishing);
        // Once setup has finished, all five step views are selected.
        for (int i = 0; i < 5; i++) {
            assertTrue(steps.getChildAt(i).isSelected());
        }
        assertTrue(UIManager.getInstance().isSetupDone());
        assertEquals(2, UIManager.getInstance().countChildren());

        MainActivity main = follow(MainActivity.class);
        waitFor(() -> UIManager.getInstance().countChildren() == 2 && main.getSupportActionBar().getTitle() != null);
        // The children keep the order in which they were added on the server.
        assertEquals(Arrays.asList("Sofia", "Leo"), UIManager.getInstance().getChildNames());
    }

    @Test
    public void signedInWithoutChildrenGetsOnlyTheChildPages() throws Exception {
        server.addUser(EMAIL, "correct-horse", "Marco");
        // With an e-mail already stored, launch skips the welcome and account pages.
        AccountSettings.getInstance().setUserEmail(EMAIL);
        launch();
        // The app asks for the onboarding activity only after some start-up work, so the test
        // waits for that request before follow.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        OnboardingActivity activity = follow(OnboardingActivity.class);
        assertEquals(View.VISIBLE, view(activity, R.id.children_name).getVisibility());
        // The back arrow is hidden, since there is no earlier page to return to.
        assertEquals(View.INVISIBLE, view(activity, R.id.navigationIcon).getVisibility());
        childPages(activity, "Leo", 0, "02/11/2019", 2019, 10, 2);
        // The server lists children as name|date|gender. Picker position 0 is stored as gender 1,
        // and month index 10 became 11.
        waitFor(() -> server.children(EMAIL).equals(Arrays.asList("Leo|2019-11-02|1")));

        MainActivity main = follow(MainActivity.class);
        waitFor(() -> "Leo".contentEquals(main.getSupportActionBar().getTitle()));
    }

    @Test
    public void anErrorTheSyncReportsDuringSetupLeavesSetupGoingOn() throws Exception {
        server.addUser(EMAIL, "correct-horse", "Marco");
        server.addChild(EMAIL, "Sofia", "2021-03-14", 2);
        AccountSettings.getInstance().setUserEmail(EMAIL);
        // Built directly, without launch, so the error can be delivered while setup is the screen
        // shown.
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        // a local request failed (code 5: a tooth not read), reported to the screen shown
        UIManager.getInstance().onResult(5, null);
        // Setup still finishes and is marked done despite the error.
        waitFor(setup::isFinishing);
        assertTrue(UIManager.getInstance().isSetupDone());
    }
}
