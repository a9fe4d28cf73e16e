/*
 * Drives the running app through its start and main screen and checks what it shows. Each test
 * gets a fresh server from setUp and usually seeds two children through twoChildren. It then acts
 * as a user would with taps, menu items, dialog choices and back presses, moving the main looper
 * between steps. Results are read from the screen: overlay pixel colours at each tooth's centre,
 * the texts describe collects, the fragment on top of the UIManager stack, toasts and started
 * intents. toothCenter finds a tooth by averaging the pixels of its colour in the hotspot image,
 * and both overlayPixel and tap build on it.
 */
package net.soltarel.littlefairy.ui;

import static net.soltarel.littlefairy.ui.LaunchApp.addChild;
import static net.soltarel.littlefairy.ui.LaunchApp.chartShown;
import static net.soltarel.littlefairy.ui.LaunchApp.describe;
import static net.soltarel.littlefairy.ui.LaunchApp.launch;
import static net.soltarel.littlefairy.ui.LaunchApp.monthsAgo;
import static net.soltarel.littlefairy.ui.LaunchApp.pass;
import static net.soltarel.littlefairy.ui.LaunchApp.saveTooth;
import static net.soltarel.littlefairy.ui.LaunchApp.signInWithChild;
import static net.soltarel.littlefairy.ui.LaunchApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.InetAddress;
import java.net.ServerSocket;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.fairy.db.SyncManager;
import app.fragments.BabyBigFragment;
import app.fragments.LoadingFragment;
import app.manager.UIManager;
import net.soltarel.elraton.R;
import net.soltarel.littlefairy.core.data.Child;
import net.soltarel.littlefairy.core.data.Tooth;
import net.soltarel.littlefairy.ui.onboarding.OnboardingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.FairyServer;

/** The start and the main screen, through MainActivity started from the launcher against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * These tests expect an erupted tooth to be drawn in WHITE and a lost one in LOST, while a
     * tooth with no record reads fully transparent.
     */
    private static final int WHITE = Color.WHITE, LOST = Color.rgb(160, 30, 40);
    private FairyServer server;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server and reset singletons, and tearDown drains the app's
        // threads before the next test starts.
        server = LaunchApp.start();
    }

    @After
    public void tearDown() {
        LaunchApp.stop(server);
    }

    /** Anna (30 months, chart with erupted teeth) and Luca (7 years), signed in; the chart shown. */
    private MainActivity twoChildren() throws Exception {
        // The first child has teeth 1 and 11 erupted and tooth 6 erupted then lost a month ago.
        // The second child, 84 months old with showErupted 0, has only tooth 16, lost two months
        // ago.
        long anna = signInWithChild(server, "Anna", monthsAgo(30), 2, 1);
        saveTooth(anna, 1, monthsAgo(20), "");
        saveTooth(anna, 11, monthsAgo(22), "");
        saveTooth(anna, 6, monthsAgo(20), monthsAgo(1));
        long luca = addChild("Luca", monthsAgo(84), 1, 0);
        saveTooth(luca, 16, monthsAgo(70), monthsAgo(2));
        MainActivity activity = (MainActivity) launch().get();
        waitFor(() -> chartShown(activity));
        // The method waits for the erupted teeth to turn white, then for the start-up sync, whose
        // reload redraws the chart, and then two more seconds, so every test starts from a settled
        // chart.
        waitFor(() -> overlayPixel(activity, 1) == WHITE && overlayPixel(activity, 11) == WHITE);
        // the start-up sync is over, and the chart it loads again is drawn
        LaunchApp.waitForStartUpSync();
        pass(2000);
        return activity;
    }

    /** Centre of a tooth (1..20) in the chart's pixels: where its colour is in the hotspot image. */
    private static float[] toothCenter(int tooth) {
        String[] names = {"central_incisor", "lateral_incisor", "canine", "1mol", "2mol"};
        // Teeth 1–10 are upper and 11–20 lower. Within each ten, 1–5 are sx and 6–10 are dx, and
        // the position within five picks the tooth. For example, tooth 7 gives (7-1)/10 = 0 for
        // upper_, 6 % 10 = 6 for dx_ and 6 % 5 = 1 for lateral_incisor, so the name is
        // upper_dx_lateral_incisor.
        String name = ((tooth - 1) / 10 == 0 ? "upper_" : "lower_") + ((tooth - 1) % 10 < 5 ? "sx_" : "dx_") + names[(tooth - 1) % 5];
        android.content.res.Resources res = RuntimeEnvironment.getApplication().getResources();
        // The string resource with that name holds the tooth's colour in the hotspot image.
        int color = Color.parseColor(res.getString(res.getIdentifier(name, "string", RuntimeEnvironment.getApplication().getPackageName())));
        Bitmap hotspot = BitmapFactory.decodeResource(res, R.drawable.teeth_hotspot);
        // All pixels of exactly that colour are summed, and their mean is the centre in the
        // bitmap's own pixels, not in view coordinates.
        long x = 0, y = 0, n = 0;
        for (int j = 0; j < hotspot.getHeight(); j++) {
            for (int i = 0; i < hotspot.getWidth(); i++) {
                if (hotspot.getPixel(i, j) == color) {
                    x += i;
                    y += j;
                    n++;
                }
            }
        }
        return new float[]{(float) x / n, (float) y / n};
    }

    private static int overlayPixel(Activity activity, int tooth) {
        BitmapDrawable overlay = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.overlay)).getDrawable();
        float[] c = toothCenter(tooth);
        // The overlay bitmap is read at that centre without any view mapping. With no drawable yet
        // the method returns 0, which the waits treat as not ready.
        return overlay == null ? 0 : overlay.getBitmap().getPixel((int) c[0], (int) c[1]);
    }

    /** Taps the chart where the tooth is drawn, or at (x, y) of the view for tooth 0. */
    private static void tap(Activity activity, int tooth, float x, float y) {
        ImageView teeth = activity.findViewById(R.id.teeth);
        // For a real tooth, the bitmap point is mapped through the image matrix into view
        // coordinates. For tooth 0, x and y are already view coordinates.
        float[] p = tooth == 0 ? new float[]{x, y} : toothCenter(tooth);
        if (tooth != 0) {
            teeth.getImageMatrix().mapPoints(p);
        }
        long now = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same point, 50 ms apart, make one tap, and pass(100) lets the
        // app react.
        teeth.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        teeth.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, p[0], p[1], 0));
        pass(100);
    }

    private static Object top() {
        return UIManager.getInstance().getFragmentStack().peekTop();
    }

    private static String title(Activity activity) {
        return String.valueOf(((AppCompatActivity) activity).getSupportActionBar().getTitle());
    }

    private static void chooseInDialog(int item) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The click goes to the list item at position item of the most recent dialog, which must
        // be a list AlertDialog.
        dialog.getListView().performItemClick(null, item, item);
        pass(100);
    }

    @Test
    public void startGoesToOnboardingOrToTheChart() throws Exception {
        // With no signed-in user, the launcher activity starts onboarding and finishes itself.
        Activity first = launch().get();
        assertEquals(OnboardingActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertTrue(first.isFinishing());

        signInWithChild(server, "Anna", monthsAgo(30), 2, 1);
        Activity second;
        // a server that takes the connection and never answers holds the start-up sync
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("littlefairy.server", "http://127.0.0.1:" + silent.getLocalPort());
            second = launch().get();
            assertTrue(top() instanceof LoadingFragment);
        }
        waitFor(() -> chartShown(second));
        assertTrue(top() instanceof MainFragment);
        assertEquals("Anna", title(second));
        assertEquals("Tooth chart", ((AppCompatActivity) second).getSupportActionBar().getSubtitle());
    }

    @Test
    public void chartShowsEruptedAndLostTeeth() throws Exception {
        MainActivity activity = twoChildren();
        // Tooth 6 was lost a month ago, so it turns LOST. Teeth 2 and 16 have no record for this
        // child and stay transparent.
        waitFor(() -> overlayPixel(activity, 6) == LOST);
        assertEquals(WHITE, overlayPixel(activity, 1));
        assertEquals(WHITE, overlayPixel(activity, 11));
        assertEquals(0, Color.alpha(overlayPixel(activity, 2)));
        assertEquals(0, Color.alpha(overlayPixel(activity, 16)));
    }

    @Test
    public void aNewToothIsAnimatedThenGreetedByAComic() throws Exception {
        MainActivity activity = twoChildren();
        Tooth tooth = new Tooth();
        tooth.id = 12;
        tooth.eruptedDate = monthsAgo(1);
        tooth.lostDate = "";
        Child anna = UIManager.getInstance().getCurrentChild();
        // The callback asks for the child's teeth again after tooth 12 is saved, which is how the
        // chart picks up the new tooth.
        SyncManager.getInstance().updateTooth(anna, tooth, (ok, saved) -> SyncManager.getInstance().teethGetIds(anna.id));
        TextView comic = activity.findViewById(R.id.comic);
        // pass inside the condition keeps looper time moving while waiting; the comic first shows
        // the greeting and then hides.
        waitFor(() -> {
            pass(200);
            return "A new tooth!".contentEquals(comic.getText());
        });
        waitFor(() -> {
            pass(500);
            return comic.getVisibility() == View.GONE;
        });
        // Once the comic has hidden, UIManager must hold no tooth-event message.
        assertNull(UIManager.getInstance().findMessageById(comics.ComicsMessage.toothEventId));
    }

    @Test
    public void backOnTheChartTeethJustRecordedAreAnimatedAndDrawn() throws Exception {
        MainActivity activity = twoChildren();
        TextView comic = activity.findViewById(R.id.comic);
        // tooth 2 erupts, then tooth 1 falls out, each dated today on the tooth page
        int[][] marks = {{2, R.id.btn_erupted}, {1, R.id.btn_lost}};
        String[] comics = {"A new tooth!", "A tooth fell out!"};
        // Each round taps the tooth and waits for its detail page. It then presses the erupted or
        // lost button and the date field, confirms the picker's date and submits. Going back to
        // the chart must show the matching comic and then hide it.
        for (int i = 0; i < 2; i++) {
            int button = marks[i][1];
            String said = comics[i];
            tap(activity, marks[i][0], 0, 0);
            waitFor(() -> top() instanceof ToothDetailFragment && activity.findViewById(button) != null);
            for (int id : new int[]{button, R.id.et_tooth_date}) {
                activity.findViewById(id).performClick();
                pass(100);
            }
            ((android.app.DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            pass(100);
            activity.findViewById(R.id.btn_children_submit).performClick();
            // After submit the detail page is still on top, so back is what returns to the chart.
            waitFor(() -> top() instanceof ToothDetailFragment);
            activity.onBackPressed();
            waitFor(() -> {
                pass(200);
                return said.contentEquals(comic.getText());
            });
            waitFor(() -> {
                pass(500);
                return comic.getVisibility() == View.GONE;
            });
        }
        // Tooth 2 is now drawn erupted, tooth 1 (erupted before) is drawn lost, and the info box
        // shows.
        assertEquals(WHITE, overlayPixel(activity, 2));
        assertEquals(LOST, overlayPixel(activity, 1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.infoBox).getVisibility());
    }

    @Test
    public void tapOnAToothOpensItsDetailAndMissesGiveAHint() throws Exception {
        MainActivity activity = twoChildren();
        // Tooth 7 maps to upper_dx_lateral_incisor, which the detail page shows as Lateral
        // incisor, upper right.
        tap(activity, 7, 0, 0);
        waitFor(() -> top() instanceof ToothDetailFragment && describe(activity).contains("text: Lateral incisor\ntext: upper right"));
        activity.onBackPressed();
        waitFor(() -> chartShown(activity));

        // The point (5, 5) of the view hits no tooth. The first two misses give no toast, and the
        // third shows the hint.
        tap(activity, 0, 5, 5);
        tap(activity, 0, 5, 5);
        assertNull(ShadowToast.getTextOfLatestToast());
        tap(activity, 0, 5, 5);
        assertEquals("Tap one of the upper left teeth", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theAnimationsDialogPlaysEachTimeline() throws Exception {
        MainActivity activity = twoChildren();
        String[] titles = {"Eruption timeline", "Loss timeline", "Loss timeline (second phase)"};
        TextView name = activity.findViewById(R.id.animName), teeth = activity.findViewById(R.id.animToothName);
        // Dialog items 0 to 2 are the three timelines, in the order of titles.
        for (int item = 0; item < 3; item++) {
            String title = titles[item];
            // Clearing the tooth name first stops a leftover from the previous timeline from
            // satisfying the wait.
            teeth.setText("");
            activity.findViewById(R.id.fabAnimations).performClick();
            chooseInDialog(item);
            // each step names its teeth; at the end the title stays and the logo comes back
            waitFor(() -> {
                pass(1000);
                return title.contentEquals(name.getText()) && teeth.getText().length() > 0
                        && activity.findViewById(R.id.animDescription).getVisibility() != View.VISIBLE;
            });
            assertEquals(View.VISIBLE, activity.findViewById(R.id.applogo).getVisibility());
        }
    }

    @Test
    public void statusTooltipFollowsAgeAndInfoOpens() throws Exception {
        MainActivity activity = twoChildren();
        // At 30 months the first child's tooltip shows the eruption phase and never the loss
        // phase.
        waitFor(() -> describe(activity).contains("Eruption phase"));
        assertFalse(describe(activity).contains("Loss phase"));

        activity.findViewById(R.id.info).performClick();
        pass(100);
        String info = describe(activity);
        assertTrue(info, info.contains("Anna is 30 months old."));
        assertTrue(info, info.contains("Next teeth to come in: "));
    }

    @Test
    public void switchingChildMovesChartAndTitle() throws Exception {
        MainActivity activity = twoChildren();
        // Item 1 of the person dialog is the second child. Its chart shows tooth 16 lost and tooth
        // 1 empty, and its tooltip shows the loss phase.
        shadowOf(activity).clickMenuItem(R.id.action_person);
        chooseInDialog(1);
        waitFor(() -> "Luca".equals(title(activity)) && overlayPixel(activity, 16) == LOST);
        assertEquals(0, Color.alpha(overlayPixel(activity, 1)));
        waitFor(() -> describe(activity).contains("Loss phase"));
    }

    @Test
    public void oneStatusTooltipThatLeavesWithTheChart() throws Exception {
        MainActivity activity = twoChildren();
        for (int child : new int[]{1, 0}) {
            shadowOf(activity).clickMenuItem(R.id.action_person);
            chooseInDialog(child);
            waitFor(() -> describe(activity).contains(child == 1 ? "Loss phase" : "Eruption phase"));
        }
        pass(1000);
        // After switching away and back there must be exactly one tooltip. Splitting on " phase: "
        // gives one more piece than there are matches, so one tooltip gives 2 pieces and the count
        // 1.
        assertEquals(describe(activity), 1, describe(activity).split(" phase: ").length - 1);

        shadowOf(activity).clickMenuItem(R.id.action_growing);
        pass(100);
        // Once the growing screen replaces the chart, no phase tooltip is left.
        assertFalse(describe(activity).contains(" phase: "));
    }

    @Test
    public void shareTheScreenSendsAPngOfEachChildsChart() throws Exception {
        MainActivity activity = twoChildren();
        for (int child = 0; child < 2; child++) {
            // For each child, the tooth and colour to check: tooth 1 in white for the first, tooth
            // 16 in LOST for the second.
            int tooth = child == 0 ? 1 : 16, colour = child == 0 ? WHITE : LOST;
            if (child == 1) {
                shadowOf(activity).clickMenuItem(R.id.action_person);
                chooseInDialog(1);
                waitFor(() -> "Luca".equals(title(activity)) && overlayPixel(activity, 16) == LOST);
            }
            shadowOf(activity).clickMenuItem(R.id.action_capture_screen);
            android.content.Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(android.content.Intent.ACTION_CHOOSER, chooser.getAction());
            // The SEND intent sits inside a chooser and carries the server's share link as text, a
            // stream URI to the PNG, and read permission for that URI.
            android.content.Intent send = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
            assertEquals(android.content.Intent.ACTION_SEND, send.getAction());
            assertEquals(server.getBaseUrl() + "/share", send.getStringExtra(android.content.Intent.EXTRA_TEXT));
            assertTrue((send.getFlags() & android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            byte[] png;
            try (java.io.InputStream in = activity.getContentResolver().openInputStream(send.getParcelableExtra(android.content.Intent.EXTRA_STREAM))) {
                png = in.readAllBytes();
            }
            // Bytes 1 to 3 of a PNG file's signature spell PNG.
            assertEquals("PNG", new String(png, 1, 3));
            // the tooth where the chart shows it on the screen
            ImageView overlay = activity.findViewById(R.id.overlay);
            // The tooth's centre is mapped into overlay view coordinates and then offset by the
            // overlay's place in the window, which is where the shared image has it.
            float[] p = toothCenter(tooth);
            overlay.getImageMatrix().mapPoints(p);
            int[] at = new int[2];
            overlay.getLocationInWindow(at);
            assertEquals(colour, BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(at[0] + (int) p[0], at[1] + (int) p[1]));
        }
    }

    @Test
    public void growingScreenOpensFromTheMenu() throws Exception {
        MainActivity activity = twoChildren();
        shadowOf(activity).clickMenuItem(R.id.action_growing);
        pass(100);
        assertTrue(top() instanceof BabyBigFragment);
        assertNotNull(((ImageView) activity.findViewById(R.id.children)).getDrawable());
        TextView text = activity.findViewById(R.id.animationText);
        // smile, name, "you are", growing, big: the sequence runs to its last step
        waitFor(() -> {
            pass(500);
            return "so big!".contentEquals(text.getText());
        });

        activity.onBackPressed();
        pass(100);
        assertTrue(top() instanceof MainFragment);
    }

    @Test
    public void optionsMenuOpensEachScreen() throws Exception {
        MainActivity activity = twoChildren();
        // A MenuBuilder filled through the panel callbacks holds the options menu as the activity
        // builds it, so each id can be looked up. The crash item is only checked to exist, never
        // clicked.
        Menu menu = new androidx.appcompat.view.menu.MenuBuilder(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        for (int id : new int[]{R.id.action_person, R.id.action_animations, R.id.action_timeline, R.id.action_list_dentists,
                R.id.action_add_person, R.id.action_account, R.id.action_store, R.id.action_privacy_policy,
                R.id.action_settings, R.id.action_capture_screen, R.id.action_force_crash}) {
            assertNotNull(menu.findItem(id));
        }

        shadowOf(activity).clickMenuItem(R.id.action_teeth_animations);
        pass(100);
        // The teeth animations item must open a screen showing this text.
        assertTrue(describe(activity).contains("Loss of the milk teeth"));
    }

    /** Records that the tooth erupted a month ago, as the tooth page does, and has the chart load its teeth. */
    private static void toothErupted(int id) {
        // The steps match the inline save in aNewToothIsAnimatedThenGreetedByAComic: saving
        // through SyncManager, then asking for the child's teeth again.
        Tooth tooth = new Tooth();
        tooth.id = id;
        tooth.eruptedDate = monthsAgo(1);
        tooth.lostDate = "";
        Child child = UIManager.getInstance().getCurrentChild();
        SyncManager.getInstance().updateTooth(child, tooth, (ok, saved) -> SyncManager.getInstance().teethGetIds(child.id));
    }

    private static void waitForComic(Activity activity, String said) {
        TextView comic = activity.findViewById(R.id.comic);
        // pass inside the condition keeps looper time moving until the comic shows the expected
        // text.
        waitFor(() -> {
            pass(200);
            return said.contentEquals(comic.getText());
        });
    }

    @Test
    public void aNewToothOfAChartOfLostTeethOnlyIsGreeted() throws Exception {
        MainActivity activity = twoChildren();
        shadowOf(activity).clickMenuItem(R.id.action_person);
        chooseInDialog(1);
        waitFor(() -> "Luca".equals(title(activity)) && overlayPixel(activity, 16) == LOST);
        // The second child's chart has only a lost tooth. A tooth erupting there must still be
        // greeted, and tooth 16 must stay drawn as lost.
        toothErupted(11);
        waitForComic(activity, "A new tooth!");
        assertEquals(LOST, overlayPixel(activity, 16));
    }

    @Test
    public void aNewToothIsAnimatedAfterATimelineHasPlayed() throws Exception {
        MainActivity activity = twoChildren();
        activity.findViewById(R.id.fabAnimations).performClick();
        // The loss timeline first plays to its end, and then a new tooth must still bring the
        // comic and show the tooth animation view.
        chooseInDialog(1);
        waitFor(() -> {
            pass(1000);
            return ((TextView) activity.findViewById(R.id.animToothName)).getText().length() > 0
                    && activity.findViewById(R.id.animDescription).getVisibility() != View.VISIBLE;
        });
        toothErupted(12);
        waitForComic(activity, "A new tooth!");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toothAnimation).getVisibility());
    }
}
