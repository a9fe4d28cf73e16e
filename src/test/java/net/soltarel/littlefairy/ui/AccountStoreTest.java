/*
 * Drives MainActivity, SettingsActivity, StoreActivity and the push service under Robolectric
 * against a local FairyServer started fresh for each test, checking what the screens show and what
 * the server and the local database hold afterwards. LaunchApp's helpers sign a user in, launch
 * the app and wait between steps. The screen on top is read from UIManager's fragment stack, and
 * server state is read back as raw JSON from serverAccount and matched by substring. The billing
 * singleton is cleared before each test, while AccountSettings and toasts are read through their
 * shared instances.
 */
package net.soltarel.littlefairy.ui;

import static net.soltarel.littlefairy.ui.LaunchApp.EMAIL;
import static net.soltarel.littlefairy.ui.LaunchApp.chartShown;
import static net.soltarel.littlefairy.ui.LaunchApp.launch;
import static net.soltarel.littlefairy.ui.LaunchApp.monthsAgo;
import static net.soltarel.littlefairy.ui.LaunchApp.pass;
import static net.soltarel.littlefairy.ui.LaunchApp.rows;
import static net.soltarel.littlefairy.ui.LaunchApp.signInWithChild;
import static net.soltarel.littlefairy.ui.LaunchApp.waitFor;
import static net.soltarel.littlefairy.ui.LaunchApp.waitForStartUpSync;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.dialog.detail.StoreItemDetailDialog;
import app.fairy.db.FairyDatabase;
import app.fragments.PrivacyFragment;
import app.manager.BillingManager;
import app.manager.UIManager;
import net.soltarel.elraton.R;
import net.soltarel.littlefairy.core.data.Event;
import net.soltarel.littlefairy.core.data.StoreItem;
import net.soltarel.littlefairy.services.LFFirebaseMessagingService;
import net.soltarel.littlefairy.ui.onboarding.OnboardingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.FairyServer;
import settings.AccountSettings;

/** Account, settings, privacy, store and push messages, through MainActivity against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountStoreTest {
    /**
     * Created by setUp and stopped by tearDown, so no test sees another's users, products or
     * requests.
     */
    private FairyServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The private static instance of BillingManager is set back to null through reflection, so
        // each test gets a newly created manager rather than the one an earlier test left behind.
        Field billing = BillingManager.class.getDeclaredField("instance");
        billing.setAccessible(true);
        billing.set(null, null);
        server = LaunchApp.start();
    }

    @After
    public void tearDown() {
        LaunchApp.stop(server);
    }

    private MainActivity signedIn() throws Exception {
        // Signs in with one child, Anna, born 30 months ago, then launches the app and returns
        // only once the chart is on screen.
        signInWithChild(server, "Anna", monthsAgo(30), 2, 1);
        MainActivity activity = (MainActivity) launch().get();
        waitFor(() -> chartShown(activity));
        return activity;
    }

    /** What the server now tells a device about the account (cmd 2, as the app's start asks). */
    private String serverAccount() throws Exception {
        // setDoOutput makes this a POST, and the form body must be written before getInputStream
        // sends it.
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "/api.php").openConnection();
        c.setDoOutput(true);
        // Asks as device-1 for the shared test address, the same request the app makes at start,
        // so the tests see exactly what a starting device would be told.
        c.getOutputStream().write(("cmd=2&uniqueid=device-1&email=" + EMAIL).getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            // The whole body comes back as one string; callers look for JSON fragments in it
            // rather than parsing it.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String text(Activity activity, int id) {
        // Throws ClassCastException if the view is not a TextView and NullPointerException if the
        // id is absent from the layout.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The title, price and description a store row or the product sheet shows. */
    private static String product(View view) {
        // The three texts are joined with " / ", the format of the expected string in the store
        // test, so a row and the sheet can be compared with one assertEquals.
        return ((TextView) view.findViewById(R.id.title)).getText() + " / " + ((TextView) view.findViewById(R.id.price)).getText()
                + " / " + ((TextView) view.findViewById(R.id.description)).getText();
    }

    private static Object top() {
        // Peeks without popping, so checking the top screen never changes the stack.
        return UIManager.getInstance().getFragmentStack().peekTop();
    }

    private static Intent next(Activity from, Class<?> type) {
        // Each call takes the next started intent off the shadow's queue, so two calls in a row
        // see two different starts; a missing start gives null and fails on getComponent.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The store shows its two products. */
    private static boolean listed(StoreActivity store) {
        // Lets queued main-thread work run before looking, so the check can go true between
        // waitFor's tries.
        pass(50);
        RecyclerView list = store.findViewById(R.id.list);
        // All three must hold: the adapter has both products, the list is visible, and both rows
        // are actually laid out as children.
        return list.getAdapter().getItemCount() == 2 && list.getVisibility() == View.VISIBLE && list.getChildCount() == 2;
    }

    /** The first view under root that shows the text. */
    private static View find(View root, String text) {
        // contentEquals compares the characters, so a styled or spanned text still matches a plain
        // string.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        // The instanceof test sits in the loop condition, so a leaf view skips the loop; the
        // search is depth-first and stops at the first match.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void accountShowsRenamesAndUnsubscribes() throws Exception {
        MainActivity activity = signedIn();
        // The account menu item opens AccountFragment on UIManager's stack; pass(100) gives the
        // fragment time to show.
        shadowOf(activity).clickMenuItem(R.id.action_account);
        pass(100);
        assertTrue(top() instanceof AccountFragment);
        assertEquals(EMAIL, text(activity, R.id.account_email));
        // When signed in the email is shown but cannot be edited, unlike the no-login case below
        // where the field is enabled.
        assertFalse(activity.findViewById(R.id.account_email).isEnabled());
        assertEquals("Maria", text(activity, R.id.account_name));

        ((EditText) activity.findViewById(R.id.account_name)).setText("Mary");
        activity.findViewById(R.id.btn_submit).performClick();
        // Submitting closes the account screen once the answer is handled, and only then are the
        // server and the local settings checked.
        waitFor(() -> !(top() instanceof AccountFragment));
        assertTrue(serverAccount().contains("\"firstname\":\"Mary\""));
        assertEquals("Mary", AccountSettings.getInstance().getUserFirstname());

        shadowOf(activity).clickMenuItem(R.id.action_account);
        pass(100);
        // Reopening shows the new name, so the rename reached the local settings as well as the
        // server.
        assertEquals("Mary", text(activity, R.id.account_name));
        // Unsubscribe closes the account on the server, finishes MainActivity, starts onboarding
        // and signs the device out.
        shadowOf(activity).clickMenuItem(R.id.action_unsubscribe);
        waitFor(activity::isFinishing);
        assertTrue(serverAccount().contains("\"unsubscribed\":true"));
        assertEquals(OnboardingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(AccountSettings.getInstance().isSignedIn());

        // a device still signed in to the closed account is wiped and signed out at its next start
        AccountSettings.getInstance().setUserEmail(EMAIL);
        // The next start learns from the server that the account is closed, finishes at once,
        // sends the user to onboarding and leaves no children in the database.
        android.app.Activity again = launch().get();
        waitFor(again::isFinishing);
        assertEquals(OnboardingActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertFalse(AccountSettings.getInstance().isSignedIn());
        assertEquals(0, new FairyDatabase(app, null).countChildren());
    }

    @Test
    public void deleteAccountWipesTheDeviceSoTheNextAccountGetsNothingOfIt() throws Exception {
        // signInWithChild returns Anna's local id, used below as the child key for the tooth, the
        // event and the gallery row.
        long anna = signInWithChild(server, "Anna", monthsAgo(30), 2, 1);
        LaunchApp.saveTooth(anna, 1, monthsAgo(12), "");
        MainActivity activity = (MainActivity) launch().get();
        waitFor(() -> chartShown(activity));
        LaunchApp.addChild("Ben", monthsAgo(20), 1, 1); // not uploaded yet
        FairyDatabase db = new FairyDatabase(app, null);
        // A free-text event and a gallery row are written straight into the database, so all four
        // tables checked below hold data before the account is closed.
        Event note = new Event(Event.TYPE_FREE_TEXT);
        note.date = monthsAgo(1);
        db.saveChildEvent(anna, note);
        // The values are bound through placeholders; the IDTooth and Type columns are fixed at 0.
        db.getWritableDatabase().execSQL("INSERT INTO galleries (IDChild, IDTooth, Type, Name, Path) VALUES (?, 0, 0, ?, ?)",
                new Object[]{anna, "photo", "photo.jpg"});
        shadowOf(activity).clickMenuItem(R.id.action_account);
        pass(100);
        shadowOf(activity).clickMenuItem(R.id.action_unsubscribe);
        waitFor(activity::isFinishing);
        assertEquals(OnboardingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Each table is the assertion message, so a failure names the table that kept rows.
        for (String table : new String[]{"childrens", "teeth_childrens", "events", "galleries"}) {
            assertEquals(table, 0, rows("SELECT * FROM " + table).size());
        }
        assertEquals("", AccountSettings.getInstance().getUserFirstname());

        // Another account then signs in on the same device; after its start-up sync the server
        // holds no children for it, so nothing of Anna's or Ben's was uploaded under the new
        // owner.
        server.addUser("new.owner@example.org", "secret", "Nora");
        AccountSettings.getInstance().setUserEmail("new.owner@example.org");
        launch();
        waitForStartUpSync();
        assertEquals(0, server.children("new.owner@example.org").size());
    }

    @Test
    public void accountWithoutLoginRefusesAMalformedEmailAndKeepsTheNameOnFailure() throws Exception {
        // Auto sign-in with no email set: the app runs without a login, so the account screen lets
        // the email be typed.
        AccountSettings.getInstance().setAutoSignIn(true);
        LaunchApp.addChild("Anna", monthsAgo(30), 2, 1);
        MainActivity activity = (MainActivity) launch().get();
        waitFor(() -> chartShown(activity));
        shadowOf(activity).clickMenuItem(R.id.action_account);
        pass(100);
        EditText email = activity.findViewById(R.id.account_email);
        assertTrue(email.isEnabled());

        // An address without "@" is refused on the field itself: the format error is set, the
        // account screen stays on top and the progress view stays hidden.
        email.setText("anna.example.org");
        ((EditText) activity.findViewById(R.id.account_name)).setText("Anna's mum");
        activity.findViewById(R.id.btn_submit).performClick();
        pass(300);
        assertEquals(app.getString(R.string.error_email_format), String.valueOf(email.getError()));
        assertTrue(top() instanceof AccountFragment);
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());

        // an address the server has no account for: the name is not kept
        email.setText("nobody@example.org");
        activity.findViewById(R.id.btn_submit).performClick();
        waitFor(() -> !(top() instanceof AccountFragment));
        // The failed request leaves the first name empty rather than keeping the typed one.
        assertEquals("", AccountSettings.getInstance().getUserFirstname());
    }

    @Test
    public void accountLeadsToTheForgottenPasswordScreen() throws Exception {
        MainActivity activity = signedIn();
        shadowOf(activity).clickMenuItem(R.id.action_account);
        pass(100);
        // The forgotten-password entry is reached from the account screen's menu and opens with
        // the signed-in email already filled in.
        shadowOf(activity).clickMenuItem(R.id.action_forgot_password);
        pass(100);
        assertTrue(top() instanceof ForgotPasswordFragment);
        EditText email = activity.findViewById(R.id.account_email);
        assertEquals(EMAIL, email.getText().toString());

        // The same format check applies here, and the screen stays open on a bad address.
        email.setText("maria.example.org");
        activity.findViewById(R.id.btn_submit).performClick();
        pass(300);
        assertEquals(app.getString(R.string.error_email_format), String.valueOf(email.getError()));
        assertTrue(top() instanceof ForgotPasswordFragment);

        // A valid address goes back to the account screen, the server counts exactly one reset
        // request for it, and a toast confirms the mail was sent.
        email.setText(EMAIL);
        activity.findViewById(R.id.btn_submit).performClick();
        waitFor(() -> top() instanceof AccountFragment);
        assertEquals(1, server.resetRequests(EMAIL));
        assertEquals(app.getString(R.string.forgot_password_sent), ShadowToast.getTextOfLatestToast());
        assertEquals(EMAIL, text(activity, R.id.account_email));
    }

    @Test
    public void settingsOpenWithDefaultsAndResetPrivacyConsent() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The default for this preference is already stored after setUp, before any settings
        // screen has opened.
        assertTrue(prefs.contains("comics_fab_off"));
        // commit writes the two consent keys synchronously, so they are in place before the app
        // reads them; the test later checks that both are removed.
        prefs.edit().putString("IABTCF_PurposeConsents", "1111111111").putBoolean("Consent", true).commit();

        MainActivity main = signedIn();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // opened anew after a rotation, as the FragmentManager restores it
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, next(main, SettingsActivity.class)).setup().recreate().get();
        SettingsFragment settings = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // After the recreate the title, both checkboxes and the fragment in R.id.container must
        // all be as on a first open.
        assertEquals("Settings", String.valueOf(activity.getSupportActionBar().getTitle()));
        assertFalse(((CheckBoxPreference) settings.findPreference("comics_fab_off")).isChecked());
        assertFalse(((CheckBoxPreference) settings.findPreference("comics_animations_fab_off")).isChecked());

        // getChildCount counts only laid-out rows, so the privacy row is found among the visible
        // ones by its title text and clicked.
        RecyclerView rows = settings.getListView();
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (find(rows.getChildAt(i), app.getString(R.string.pref_privacy_title)) != null) {
                rows.getChildAt(i).performClick();
            }
        }
        pass(100);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicking it shows a dialog saying the consent was deleted, disables the privacy
        // preference and removes both seeded keys.
        assertEquals(app.getString(R.string.pref_privacy_deleted), ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertFalse(settings.findPreference("privacy").isEnabled());
        assertFalse(prefs.contains("IABTCF_PurposeConsents"));
        assertFalse(prefs.contains("Consent"));
    }

    @Test
    public void privacyPageOpens() throws Exception {
        MainActivity activity = signedIn();
        shadowOf(activity).clickMenuItem(R.id.action_privacy_policy);
        pass(100);
        assertTrue(top() instanceof PrivacyFragment);
        // The WebView's last loaded URL must end in "/" plus the privacy_page string; the URL is
        // the assertion message.
        String url = shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(url, url.endsWith("/" + app.getString(R.string.privacy_page)));
    }

    @Test
    public void storeListsTheServersProductsAndRecordsOnlyPaidPurchases() throws Exception {
        // The server offers two products, so the store must list exactly two rows.
        server.setProducts("voice_notes_10", "voice_notes_30");
        MainActivity main = signedIn();
        shadowOf(main).clickMenuItem(R.id.action_store);
        // The store is built from the intent MainActivity started, so it gets the same extras as
        // in the app.
        ActivityController<StoreActivity> controller = Robolectric.buildActivity(StoreActivity.class, next(main, StoreActivity.class)).setup();
        waitFor(() -> listed(controller.get()));
        // a rotation: the store's view model lives on while its billing client was ended
        StoreActivity store = controller.recreate().get();
        waitFor(() -> listed(store));
        RecyclerView list = store.findViewById(R.id.list);
        assertEquals(View.GONE, store.findViewById(R.id.progress).getVisibility());

        // Position 1 is the second product, voice_notes_30; its row and its detail sheet must show
        // the same three-part text.
        View row = list.findViewHolderForAdapterPosition(1).itemView;
        String shown = "30 voice notes / €3.99 / Thirty more voice notes for the timeline.";
        assertEquals(shown, product(row));
        row.performClick();
        pass(100);
        // The sheet is found by its fragment tag, and the item it was opened for travels in its
        // arguments as a serialized StoreItem under "item".
        StoreItemDetailDialog sheet = (StoreItemDetailDialog) store.getSupportFragmentManager().findFragmentByTag("StoreItemDetailDialogFragment");
        assertEquals("voice_notes_30", ((StoreItem) sheet.getArguments().getSerializable("item")).id);
        assertEquals(shown, product(sheet.getView()));
        sheet.getView().findViewById(R.id.action_buy).performClick();
        // The buy attempt ends with the generic error toast; pass(50) inside the condition lets
        // the main-thread callbacks run between checks.
        waitFor(() -> {
            pass(50);
            return app.getString(R.string.alert_error).equals(ShadowToast.getTextOfLatestToast());
        });
        // After the failed buy the sheet is gone and neither the local database nor the server has
        // recorded a purchase.
        assertFalse(sheet.isAdded());
        assertTrue(new FairyDatabase(app, null).getPurchases().isEmpty());
        assertTrue(serverAccount().contains("\"purchases\":[]"));

        // the purchase is paid outside the app (the test's own call): the app hears of it
        Purchase paid = BillingClient.markPurchased("voice_notes_30");
        // Polls the server until voice_notes_30 is listed; serverAccount's checked exception is
        // rethrown unchecked so the lambda compiles.
        waitFor(() -> {
            try {
                return serverAccount().contains("\"purchases\":[\"voice_notes_30\"]");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // The app also acknowledged the purchase and stored it locally exactly once.
        assertTrue(BillingClient.findPurchase(paid.getPurchaseToken()).isAcknowledged());
        assertEquals(1, new FairyDatabase(app, null).getPurchases().size());
    }

    @Test
    public void pushMessageShowsANotificationThatOpensTheAppAndTheTokenReachesTheServer() throws Exception {
        // The bundle carries the fields a RemoteMessage reads, with the text as the notification
        // body, and the service is created and called directly without a real delivery.
        Bundle data = new Bundle();
        data.putString("from", "fcm-sender");
        data.putString("gcm.notification.body", "A new tooth tip is waiting");
        LFFirebaseMessagingService service = Robolectric.buildService(LFFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification posted must name a channel that exists, show the message body and
        // open MainActivity when tapped.
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        assertTrue(nm.getNotificationChannel(shown.getChannelId()) != null);
        assertEquals("A new tooth tip is waiting", shadowOf(shown).getContentText());
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

        // Only after signing in is the token read; waitFor then polls until the server has it for
        // device-1.
        signedIn();
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        waitFor(() -> token.equals(server.pushToken("device-1")));
    }

    @Test
    public void theProductSheetStillClosesOnCancelAfterARotation() throws Exception {
        server.setProducts("voice_notes_10", "voice_notes_30");
        MainActivity main = signedIn();
        shadowOf(main).clickMenuItem(R.id.action_store);
        ActivityController<StoreActivity> controller = Robolectric.buildActivity(StoreActivity.class, next(main, StoreActivity.class)).setup();
        waitFor(() -> listed(controller.get()));
        ((RecyclerView) controller.get().findViewById(R.id.list)).findViewHolderForAdapterPosition(0).itemView.performClick();
        pass(100);
        StoreActivity store = controller.recreate().get();
        // The restored sheet is found again by its tag in the new activity's fragment manager.
        StoreItemDetailDialog sheet = (StoreItemDetailDialog) store.getSupportFragmentManager().findFragmentByTag("StoreItemDetailDialogFragment");
        sheet.getView().findViewById(R.id.action_cancel).performClick();
        pass(100);
        assertFalse(sheet.isAdded());
        controller.pause().stop().destroy();   // leaves the store: its billing client is not told of a later test's purchase
    }

    /** The account screen with the name changed. */
    private static void rename(MainActivity activity, String name) {
        // Opens the account screen through its menu item, waits 100 ms and types the new name
        // without submitting.
        shadowOf(activity).clickMenuItem(R.id.action_account);
        pass(100);
        ((EditText) activity.findViewById(R.id.account_name)).setText(name);
    }

    @Test
    public void leavingTheAccountBeforeItsAnswerIsHandled() throws Exception {
        MainActivity activity = signedIn();
        // A copy-on-write list, because crashes are added from whichever thread fails while this
        // thread reads the list.
        java.util.List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<>();
        // The default uncaught-exception handler is swapped for one that records crashes, so a
        // failure on a background thread makes the test fail; the old handler is put back in
        // finally.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // the server answers once the user has gone back
            rename(activity, "Mary");
            // The submit, the back press and pass(100) all run while this thread holds the server
            // object's monitor.
            synchronized (server) {
                activity.findViewById(R.id.btn_submit).performClick();
                activity.onBackPressed();
                pass(100);
            }
            // The answer still reaches the local settings after the screen is gone; pass(500) then
            // lets any late main-thread work run before the top screen is checked.
            waitFor(() -> "Mary".equals(AccountSettings.getInstance().getUserFirstname()));
            pass(500);
            assertTrue(top() instanceof MainFragment);

            // the answer is in and waits for the main thread, which goes back first
            rename(activity, "Mia");
            activity.findViewById(R.id.btn_submit).performClick();
            // Waits up to 500 × 20 ms = 10 s for the new name to land in the settings, then 100 ms
            // more, so the back press comes after the answer yet before the main thread handles
            // it.
            for (int i = 0; i < 500 && !"Mia".equals(AccountSettings.getInstance().getUserFirstname()); i++) {
                Thread.sleep(20);
            }
            Thread.sleep(100);
            activity.onBackPressed();
            pass(500);
            assertTrue(top() instanceof MainFragment);
            // No thread may have crashed in either case; the list is the failure message.
            assertTrue(crashes.toString(), crashes.isEmpty());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
