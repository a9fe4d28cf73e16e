/*
 * Robolectric UI tests that drive MainActivity through the child page, the tooth detail and tooth
 * entry screens, the erupted and lost teeth lists, the child's photo grid and the share menu. Each
 * test checks the views and also the rows in the local database. Every test gets a fresh
 * FairyServer from setUp and signs in with a child through start or launchSynced, which wait for
 * the chart and for the current child's unique ID before any step. Menus, clicks and pickers then
 * go through the small helpers, each followed by pass so queued main-thread work can run. The
 * tooth and photo helpers write to the database directly, so they must run before the screen that
 * shows that data is opened.
 */
package net.soltarel.littlefairy.ui;

import static net.soltarel.littlefairy.ui.LaunchApp.chartShown;
import static net.soltarel.littlefairy.ui.LaunchApp.describe;
import static net.soltarel.littlefairy.ui.LaunchApp.launch;
import static net.soltarel.littlefairy.ui.LaunchApp.monthsAgo;
import static net.soltarel.littlefairy.ui.LaunchApp.pass;
import static net.soltarel.littlefairy.ui.LaunchApp.rows;
import static net.soltarel.littlefairy.ui.LaunchApp.signInWithChild;
import static net.soltarel.littlefairy.ui.LaunchApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import java.util.Calendar;

import app.fairy.db.FairyDatabase;
import app.manager.UIManager;
import net.soltarel.elraton.R;
import net.soltarel.littlefairy.ui.custom.VKGridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import server.FairyServer;

/** The child page and the teeth screens, through MainActivity against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChildTeethTest {
    /**
     * Started before each test and stopped after it; the share test also reads its base URL to
     * build the expected link.
     */
    private FairyServer server;
    private MainActivity activity;
    /**
     * Set only by launchSynced; the photo test uses it to pause, stop and destroy the first
     * activity before relaunching as a second device.
     */
    private org.robolectric.android.controller.ActivityController<? extends Activity> controller;

    @Before
    public void setUp() throws Exception {
        server = LaunchApp.start();
    }

    @After
    public void tearDown() {
        LaunchApp.stop(server);
    }

    /** Anna, 30 months old, signed in; the chart shown once the start-up sync is over. */
    private long start() throws Exception {
        // Thirty months is under the 39-month age that the add-child test names as the point where
        // the switch turns off, so Anna's ShowErupted switch starts on, as the edit test asserts.
        return start(monthsAgo(30));
    }

    private long start(String birthDate, String... others) throws Exception {
        // The edit test reads Anna's values back as "Girl" with the switch on, which matches Bea's
        // stored "2" Gender when Girl is picked.
        long anna = signInWithChild(server, "Anna", birthDate, 2, 1);
        // Extra children are 84 months old and are added before launch, so the first sync already
        // includes them; the returned ID is always Anna's.
        for (String other : others) {
            LaunchApp.addChild(other, monthsAgo(84), 1, 0);
        }
        // Returns the ID it was given, so callers get Anna's local row ID back for their SQL.
        return launchSynced(anna);
    }

    private long launchSynced(long child) throws Exception {
        controller = launch();
        activity = (MainActivity) controller.get();
        // A non-empty uniqueID on the current child is the sign used here that the start-up sync
        // has reached her; the chart alone can appear sooner.
        waitFor(() -> chartShown(activity) && !UIManager.getInstance().getCurrentChild().uniqueID.isEmpty());
        // One more second lets the work queued after the sync settle before the test acts.
        pass(1000);
        return child;
    }

    /** A tooth recorded on the device, as the tooth page records it. */
    private static void tooth(long child, int id, String erupted, String lost, String eruptNote, String lossNote, String money) {
        // A new FairyDatabase opens on every call; the child ID is narrowed to int, and callers
        // pass empty strings for fields that were never recorded.
        new FairyDatabase(RuntimeEnvironment.getApplication(), null).saveToothRecord((int) child, id, erupted, lost, eruptNote, lossNote, money);
    }

    /** Opens a tooth's detail as a tap on it in the chart does. */
    private void openTooth(int id) {
        // Waiting for the arch image's drawable, and not just the fragment, keeps assertions from
        // reading a detail page that is only half built.
        activity.showToothDetail(id);
        waitFor(() -> top() instanceof ToothDetailFragment && activity.findViewById(R.id.arch) != null
                && ((android.widget.ImageView) activity.findViewById(R.id.arch)).getDrawable() != null);
    }

    private boolean visible(int id) {
        // Only VISIBLE counts, so INVISIBLE and GONE both give false; an ID missing from the
        // current layout throws NullPointerException.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static Object top() {
        // The top of UIManager's fragment stack shows which screen is current, and tests check its
        // type.
        return UIManager.getInstance().getFragmentStack().peekTop();
    }

    private void menu(int id) {
        // The shadow delivers the item as if it were tapped in the action bar; the 100 ms pass
        // lets the screen it opens be built.
        shadowOf(activity).clickMenuItem(id);
        pass(100);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        pass(100);
    }

    /**
     * No pass follows, because setText takes effect at once; the next click lets the looper run.
     */
    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private String text(int id) {
        // String.valueOf turns a null text into "null" rather than throwing, so a failed
        // comparison shows up as an assertion.
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    /** Picks a date in the picker the field opens. */
    private void pickDate(int field, Calendar c) {
        // The field's click must open the picker, because the latest dialog ShadowDialog saw is
        // taken as that picker.
        click(field);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months are zero-based, which is what DatePickerDialog.updateDate also takes, so
        // no shift is needed.
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pass(100);
    }

    private static Calendar ago(int field, int amount) {
        Calendar c = Calendar.getInstance();
        // Calendar.add clamps the day to the target month, so a date on the 31st minus one month
        // may land on the 28th, 29th or 30th.
        c.add(field, -amount);
        return c;
    }

    private static String shown(Calendar c) {
        // Uses the default locale to match what the screens show; for 5 March 2021 this gives
        // "05/03/2021".
        return new java.text.SimpleDateFormat("dd/MM/yyyy", java.util.Locale.getDefault()).format(c.getTime());
    }

    private static String iso(Calendar c) {
        // Locale.US keeps the digits plain for comparison with the stored columns; 5 March 2021
        // gives "2021-03-05".
        return new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(c.getTime());
    }

    @Test
    public void addAChildAndTheChartShowsIt() throws Exception {
        start();
        menu(R.id.action_add_person);
        assertTrue(top() instanceof ChildFragment);
        assertEquals("Add a child", String.valueOf(activity.getSupportActionBar().getTitle()));
        // The discard item is hidden for a child that does not exist yet.
        assertFalse(optionsMenu().findItem(R.id.action_discard_child).isVisible());
        type(R.id.children_name, "Bea");
        // no birth date: refused, the field marked
        click(R.id.btn_submit);
        assertNotNull(((EditText) activity.findViewById(R.id.et_children_birthdate)).getError());
        assertTrue(top() instanceof ChildFragment);
        // Still only Anna's row, so the refused submit wrote nothing.
        assertEquals(1, rows("SELECT _id FROM childrens").size());

        Calendar born = ago(Calendar.YEAR, 5);
        pickDate(R.id.et_children_birthdate, born);
        assertEquals(shown(born), text(R.id.et_children_birthdate));
        // five years old: the switch follows the age, off after 39 months
        SwitchCompat erupted = activity.findViewById(R.id.switchTeethErupted);
        // waitFor is used, not an assert, because the switch is set by an answer that reaches the
        // main thread later, as the last test shows.
        waitFor(() -> !erupted.isChecked());
        click(R.id.et_children_birthtime);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(7, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 7:05 is shown zero-padded, and the same "07:05" string is stored in the BirthTime
        // column.
        assertEquals("07:05", text(R.id.et_children_birthtime));
        type(R.id.et_child_weight, "3200");
        type(R.id.et_child_height, "50");
        click(R.id.et_child_gender);
        AlertDialog gender = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 of the gender list is "Girl", and it is stored as Gender 2 in the row checked
        // below.
        gender.getListView().performItemClick(null, 1, 1);
        assertEquals("Girl", text(R.id.et_child_gender));
        click(R.id.btn_submit);

        waitFor(() -> UIManager.getInstance().countChildren() == 2 && chartShown(activity));
        // rows joins the columns with "|"; the final 0 is ShowErupted, matching the switch turned
        // off for a five-year-old.
        assertEquals("Bea|" + iso(born) + "|07:05|3200|50|2|0",
                rows("SELECT Name, BirthDate, BirthTime, Weight, Height, Gender, ShowErupted FROM childrens WHERE Name='Bea'").get(0));
        // the new child is one of the children: chosen, the chart is hers
        menu(R.id.action_person);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Bea is position 1 in the child list, after Anna, and picking her puts her name in the
        // action bar.
        waitFor(() -> "Bea".contentEquals(activity.getSupportActionBar().getTitle()) && chartShown(activity));
    }

    @Test
    public void editTheCurrentChildThenDiscardIt() throws Exception {
        // Luca is added so that, once Anna is discarded, one child is left to become current.
        start(monthsAgo(30), "Luca");
        menu(R.id.action_edit_child);
        assertTrue(top() instanceof ChildFragment);
        assertEquals("Anna", text(R.id.children_name));
        assertEquals(shown(ago(Calendar.MONTH, 30)), text(R.id.et_children_birthdate));
        assertEquals("Girl", text(R.id.et_child_gender));
        assertTrue(((SwitchCompat) activity.findViewById(R.id.switchTeethErupted)).isChecked());
        type(R.id.children_name, "Anna Maria");
        type(R.id.et_child_weight, "12000");
        click(R.id.btn_submit);
        // The title shows "Anna maria" while the row keeps "Anna Maria", so the title is compared
        // with that case and the row as saved; ShowErupted stays 1.
        waitFor(() -> "Anna maria".contentEquals(activity.getSupportActionBar().getTitle()) && chartShown(activity)
                && rows("SELECT Name, Weight, ShowErupted FROM childrens WHERE _id=" + UIManager.getInstance().getCurrentChildId()).contains("Anna Maria|12000|1"));

        menu(R.id.action_edit_child);
        menu(R.id.action_discard_child);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // describe dumps the visible texts, and the confirm message is checked there using the
        // title-cased name.
        assertTrue(describe(activity).contains("Discard Anna maria and all the data recorded for this child?"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Rows with PendingStatus -1 are left out of the query, so the discarded child may still
        // be in the table with that status.
        waitFor(() -> "Luca".contentEquals(activity.getSupportActionBar().getTitle()) && chartShown(activity)
                && UIManager.getInstance().countChildren() == 1 && "[Luca]".equals(rows("SELECT Name FROM childrens WHERE PendingStatus!=-1").toString()));
    }

    @Test
    public void markAToothErupted_thenLost_anEmptyDateWarnsFirst() throws Exception {
        long anna = start();
        // Tooth 3 is shown as "Canine" on its detail page.
        openTooth(3);
        assertEquals("Canine", text(R.id.tv_tooth));
        click(R.id.btn_erupted);
        assertTrue(top() instanceof ToothFragment);
        assertEquals("Tooth erupted", String.valueOf(activity.getSupportActionBar().getSubtitle()));
        assertFalse(visible(R.id.money));
        // no date: a warning first, then the same submit saves without a date
        click(R.id.btn_children_submit);
        assertEquals("No eruption date: submit again to save without a date", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(top() instanceof ToothFragment);
        // The second submit, with the date still empty, goes through and returns to the detail
        // page.
        click(R.id.btn_children_submit);
        waitFor(() -> top() instanceof ToothDetailFragment && visible(R.id.action_not_erupted));

        click(R.id.btn_erupted);
        Calendar erupted = ago(Calendar.MONTH, 2);
        pickDate(R.id.et_tooth_date, erupted);
        type(R.id.et_tooth_comment, "first canine");
        click(R.id.btn_children_submit);
        waitFor(() -> top() instanceof ToothDetailFragment && visible(R.id.action_erupted));
        assertEquals("first canine", text(R.id.eruptAtNote));
        // A non-null animation shows that the eruption check mark was animated after saving.
        assertNotNull(activity.findViewById(R.id.eruptCheckContainer).getAnimation());
        // The date is stored as yyyy-MM-dd whatever the screen's format, so iso builds the
        // expected value.
        assertEquals(iso(erupted) + "|first canine", rows("SELECT EruptionDate, EruptionComment FROM teeth_childrens WHERE IDTooth=3 AND IDChildren=" + anna).get(0));

        click(R.id.btn_lost);
        assertEquals("Tooth lost", String.valueOf(activity.getSupportActionBar().getSubtitle()));
        assertTrue(visible(R.id.money));
        click(R.id.btn_children_submit);
        assertEquals("No loss date: submit again to save without a date", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        Calendar lost = ago(Calendar.DAY_OF_MONTH, 3);
        pickDate(R.id.et_tooth_date, lost);
        type(R.id.et_tooth_comment, "under the pillow");
        type(R.id.et_tooth_money, "1.5");
        click(R.id.btn_children_submit);
        waitFor(() -> top() instanceof ToothDetailFragment && visible(R.id.action_lost));
        // The money goes in as typed text: "1.5" is shown and stored as "1.5".
        assertEquals("1.5", text(R.id.lossMoney));
        assertEquals(iso(lost) + "|under the pillow|1.5", rows("SELECT LossDate, LossComment, Money FROM teeth_childrens WHERE IDTooth=3 AND IDChildren=" + anna).get(0));
    }

    @Test
    public void aToothsDetailShowsItsRecordAndLeadsToTheUpdates() throws Exception {
        long anna = start("2020-01-10");
        // Born 2020-01-10, tooth 6 erupted 2020-11-10, so its eruption age is exactly "10 months 0
        // days".
        tooth(anna, 6, "2020-11-10", "2026-03-20", "came in", "fell out", "2");
        openTooth(6);
        assertEquals("Central incisor", text(R.id.tv_tooth));
        assertEquals("upper right", text(R.id.tv_tooth_position));
        assertEquals("Upper arch", text(R.id.arch_name));
        assertFalse(text(R.id.eruptMonths).isEmpty());
        assertEquals("10 months 0 days", text(R.id.eruptAtMonths));
        assertEquals("came in", text(R.id.eruptAtNote));
        // From 2020-01-10 to 2026-03-20: six years gives 2026-01-10, two months gives 2026-03-10,
        // plus 10 days.
        assertEquals("6 years 2 months 10 days", text(R.id.toothEventTime));
        assertEquals("fell out", text(R.id.lossAtNote));
        assertEquals("2", text(R.id.lossMoney));
        click(R.id.eruptDate);
        // Tapping the eruption date shows the full date somewhere on screen, found in describe's
        // dump.
        assertTrue(describe(activity).contains("text: 10/11/2020"));

        click(R.id.btn_erupted_update);
        assertTrue(top() instanceof ToothFragment);
        assertEquals("10/11/2020", text(R.id.et_tooth_date));
        assertEquals("came in", text(R.id.et_tooth_comment));
        activity.onBackPressed();
        // Going back rebuilds the detail page, so the test waits for the loss update button before
        // clicking it.
        waitFor(() -> top() instanceof ToothDetailFragment && activity.findViewById(R.id.btn_lost_update) != null);
        click(R.id.btn_lost_update);
        assertEquals("20/03/2026", text(R.id.et_tooth_date));
        assertEquals("2", text(R.id.et_tooth_money));
    }

    /** Taps the row of a list at its place on the screen. */
    private void tapRow(androidx.recyclerview.widget.RecyclerView list, int row) {
        // getChildAt counts attached child views, not adapter positions, which is the same for the
        // top row when the list has not scrolled.
        View child = list.getChildAt(row);
        // getX and getY are relative to the list, which is the frame dispatchTouchEvent expects,
        // so this is the centre of the row.
        float x = child.getX() + child.getWidth() / 2f, y = child.getY() + child.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        // A DOWN and an UP at the same point 50 ms apart make a short tap for the list's touch
        // handling.
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        pass(100);
    }

    @Test
    public void listsOfEruptedAndLostTeethOpenTheirDetail() throws Exception {
        long anna = start("2020-01-10");
        // Three teeth erupted and only tooth 6 lost, so the lists should have 3 rows and 1 row.
        tooth(anna, 1, "2020-07-10", "", "", "", "");
        tooth(anna, 11, "2020-08-10", "", "", "", "");
        tooth(anna, 6, "2020-11-10", "2026-03-20", "", "", "2");
        menu(R.id.action_erupted_teeth);
        androidx.recyclerview.widget.RecyclerView list = activity.findViewById(R.id.list);
        waitFor(() -> list.getChildCount() == 3);
        assertEquals("Erupted teeth", String.valueOf(activity.getSupportActionBar().getSubtitle()));
        String erupted = describe(activity);
        // The whole dump is the failure message, so a mismatch shows every visible text.
        assertTrue(erupted, erupted.contains("text: Central incisor\ntext: upper right\ntext: Erupted at\ntext: 10 months 0 days"));
        assertTrue(erupted, erupted.contains("text: Central incisor\ntext: lower left\ntext: Erupted at\ntext: 7 months 0 days"));

        activity.onBackPressed();
        menu(R.id.action_lost_teeth);
        androidx.recyclerview.widget.RecyclerView lost = activity.findViewById(R.id.list);
        waitFor(() -> lost.getChildCount() == 1);
        assertEquals("Lost teeth", String.valueOf(activity.getSupportActionBar().getSubtitle()));
        // The loss row shows the age at loss and the money with a € sign after it.
        assertTrue(describe(activity).contains("text: Lost at\ntext: 6 years 2 months 10 days\ntext: 2€"));
        tapRow(lost, 0);
        waitFor(() -> top() instanceof ToothDetailFragment && "Central incisor".equals(text(R.id.tv_tooth))
                && "upper right".equals(text(R.id.tv_tooth_position)));
    }

    /** "N years N months N days" from the birth date to today, the zero parts left out. */
    private static String ageToday(String birthDate) {
        // For example, 2020-01-10 to 2024-03-10 gives 4 years, 2 months and 0 days, so the result
        // is "4 years 2 months"; a birth date of today gives "".
        java.time.Period p = java.time.Period.between(java.time.LocalDate.parse(birthDate), java.time.LocalDate.now());
        String out = (p.getYears() > 0 ? p.getYears() + (p.getYears() == 1 ? " year " : " years ") : "")
                + (p.getMonths() > 0 ? p.getMonths() + (p.getMonths() == 1 ? " month " : " months ") : "")
                + (p.getDays() > 0 ? p.getDays() + (p.getDays() == 1 ? " day" : " days") : "");
        // trim drops the space left after years or months when the following parts are zero.
        return out.trim();
    }

    /** The same colour, give or take what JPEG changes. */
    private static boolean near(int a, int b) {
        // Each RGB channel may differ by at most 7 and alpha is ignored; 200 against 193 passes,
        // 200 against 192 fails.
        return Math.abs(android.graphics.Color.red(a) - android.graphics.Color.red(b)) < 8
                && Math.abs(android.graphics.Color.green(a) - android.graphics.Color.green(b)) < 8
                && Math.abs(android.graphics.Color.blue(a) - android.graphics.Color.blue(b)) < 8;
    }

    /** The first photo of the child's grid, once drawn from a picture: its label. */
    private String photoShown(int color) {
        VKGridView grid = activity.findViewById(R.id.gridview);
        waitFor(() -> {
            // Each try pumps the looper for 100 ms, so the image loading can make progress between
            // checks.
            pass(100);
            // Exactly one cell is required, so a second photo or an empty grid keeps waiting.
            View cell = grid.getVisibility() == View.VISIBLE && grid.getChildCount() == 1 ? grid.getChildAt(0) : null;
            android.graphics.drawable.Drawable image = cell == null ? null : ((android.widget.ImageView) cell.findViewById(R.id.gv_image)).getDrawable();
            // The pixel test at (5, 5) tells the decoded picture apart from any placeholder
            // drawable in the cell.
            return image instanceof android.graphics.drawable.BitmapDrawable
                    && near(((android.graphics.drawable.BitmapDrawable) image).getBitmap().getPixel(5, 5), color);
        });
        // The label is returned so the caller can compare it with the child's age.
        return String.valueOf(((TextView) grid.getChildAt(0).findViewById(R.id.gv_date)).getText());
    }

    @Test
    public void aPhotoOfTheChildIsShownWithItsAge_uploaded_andShownOnAnotherDevice() throws Exception {
        long anna = start("2020-01-10");
        menu(R.id.action_edit_child);
        waitFor(() -> visible(R.id.childgallery_none));
        click(R.id.btn_add_photo);
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The chooser wraps the real GET_CONTENT request in EXTRA_INTENT, so its action and type
        // are read from there.
        android.content.Intent inner = pick.intent.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        assertEquals(android.content.Intent.ACTION_GET_CONTENT, inner.getAction());
        assertEquals("image/*", inner.getType());
        int red = android.graphics.Color.rgb(200, 20, 20);
        android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(300, 200, android.graphics.Bitmap.Config.ARGB_8888);
        picture.eraseColor(red);
        // PNG is lossless, and the file is handed back as a file Uri, as a picker's result would
        // be.
        java.io.File file = new java.io.File(activity.getCacheDir(), "picked.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            picture.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(file)));
        // The photo's label is the child's age on the day it was added, which is today.
        assertEquals(ageToday("2020-01-10"), photoShown(red));
        // the sync uploads it
        waitFor(() -> rows("SELECT PendingStatus FROM galleries WHERE PictureUniqueID != ''").equals(java.util.Arrays.asList("0")));

        // another device of the same user: its own database and pictures, the server's copy
        app.fairy.db.SyncManager.getInstance().refreshDatabase();
        // The activity is torn down before the singletons are cleared, so it cannot touch them
        // again.
        controller.pause().stop().destroy();
        // Clearing each class's private static "instance" by reflection, resetting UIManager,
        // deleting the database and pictures and changing ANDROID_ID make the next launch start
        // with nothing local.
        for (Class<?> c : new Class<?>[]{app.fairy.db.SyncManager.class, app.chart.helpers.PrefsStore.class, settings.AccountSettings.class, app.manager.PictureCache.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        UIManager.reset();
        RuntimeEnvironment.getApplication().deleteDatabase("LittleFairy");
        for (java.io.File f : new java.io.File(UIManager.getInstance().getPictureFolder()).listFiles()) {
            f.delete();
        }
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "device-2");
        // The 0 is only passed through; this launch has no local child yet, and the photo must
        // come back from the server.
        launchSynced(0);
        menu(R.id.action_edit_child);
        assertEquals(ageToday("2020-01-10"), photoShown(red));
    }

    @Test
    public void shareAToothsEventThroughTheShareMenu() throws Exception {
        long anna = start("2020-01-10");
        tooth(anna, 6, "2020-11-10", "2026-03-20", "", "", "2");
        // A single activity is registered for ACTION_SEND text/plain in one package, so the share
        // submenu should list exactly one target.
        android.content.pm.ResolveInfo app = new android.content.pm.ResolveInfo();
        app.activityInfo = new android.content.pm.ActivityInfo();
        app.activityInfo.packageName = "com.whatsapp";
        app.activityInfo.name = "com.whatsapp.ContactPicker";
        app.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        app.activityInfo.applicationInfo.packageName = "com.whatsapp";
        app.nonLocalizedLabel = "WhatsApp";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new android.content.Intent(android.content.Intent.ACTION_SEND)
                .setType("text/plain").setPackage("com.whatsapp"), app);

        // a tooth with no event has nothing to share
        openTooth(3);
        // Tooth 3 has no record in this test, so the share item is hidden.
        assertFalse(optionsMenu().findItem(R.id.action_share).isVisible());
        activity.onBackPressed();
        openTooth(6);
        androidx.appcompat.view.menu.MenuBuilder menu = optionsMenu();
        android.view.MenuItem share = menu.findItem(R.id.action_share);
        assertTrue(share.isVisible());
        // Performing the item's action fills its submenu with the targets found for the share
        // intent.
        menu.performItemAction(share, 0);
        androidx.appcompat.view.menu.MenuBuilder targets = (androidx.appcompat.view.menu.MenuBuilder) share.getSubMenu();
        assertEquals(1, targets.size());
        assertEquals("WhatsApp", String.valueOf(targets.getItem(0).getTitle()));
        targets.performItemAction(targets.getItem(0), 0);
        android.content.Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.whatsapp", sent.getComponent().getPackageName());
        // The text is the child's name, the tooth name, "lost on" with the loss date in
        // dd/MM/yyyy, then the server's base URL followed by "/share".
        assertEquals("Anna: Central incisor lost on 20/03/2026 " + server.getBaseUrl() + "/share", sent.getStringExtra(android.content.Intent.EXTRA_TEXT));
    }

    private androidx.appcompat.view.menu.MenuBuilder optionsMenu() {
        // A new menu is built and prepared on each call, so the visibility reflects the current
        // fragment at that moment.
        androidx.appcompat.view.menu.MenuBuilder menu = new androidx.appcompat.view.menu.MenuBuilder(activity);
        activity.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(android.view.Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    @Test
    public void aFollowedChildIsShownReadOnly() throws Exception {
        long luca = signInWithChild(server, "Luca", "2020-01-10", 1, 0);
        tooth(luca, 6, "2020-11-10", "", "", "", "");
        // Every child row gets ChildType 1 before launch, and the next assertion checks that
        // isMine then reports false.
        new FairyDatabase(RuntimeEnvironment.getApplication(), null).getWritableDatabase().execSQL("UPDATE childrens SET ChildType=1");
        // The controller is not kept, because this test does not relaunch.
        activity = (MainActivity) launch().get();
        waitFor(() -> chartShown(activity));
        assertFalse(UIManager.getInstance().getCurrentChild().isMine());
        menu(R.id.action_edit_child);
        assertEquals("You are following this child", String.valueOf(activity.getSupportActionBar().getSubtitle()));
        assertFalse(activity.findViewById(R.id.children_name).isEnabled());
        assertFalse(activity.findViewById(R.id.et_children_birthdate).isEnabled());
        assertFalse(visible(R.id.buttonWrapper));
        assertFalse(optionsMenu().findItem(R.id.action_followers).isVisible());
        activity.onBackPressed();
        openTooth(6);
        // On a followed child's tooth detail, both the eruption update and the loss buttons are
        // hidden.
        for (int button : new int[]{R.id.btn_erupted_update, R.id.btn_lost}) {
            assertFalse(visible(button));
        }
    }

    /** A photo of the child in the picture folder and in the database as the sync keeps it once sent (main: the child's main photo). */
    private static void photo(long child, String name, int color, boolean main) throws Exception {
        android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(60, 40, android.graphics.Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        java.io.File file = new java.io.File(UIManager.getInstance().getPictureFolder(), name);
        file.getParentFile().mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            // JPEG at quality 100 still changes colours slightly, which is why near allows a small
            // difference.
            picture.compress(android.graphics.Bitmap.CompressFormat.JPEG, 100, out);
        }
        String now = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US).format(new java.util.Date());
        FairyDatabase db = new FairyDatabase(RuntimeEnvironment.getApplication(), null);
        try {
            // PendingStatus 0 and a "sent-" PictureUniqueID make the row look already uploaded;
            // the photo has no tooth (IDTooth 0) and Type 1.
            db.getWritableDatabase().execSQL("INSERT INTO galleries (IDChild, IDTooth, PictureUniqueID, Type, Main, Name, Path, PendingStatus, DateIns, DateMod)"
                    + " VALUES (?, 0, ?, 1, ?, ?, ?, 0, ?, ?)", new Object[]{child, "sent-" + name, main ? 1 : 0, name, file.getPath(), now, now});
        } finally {
            // Closing in finally releases this helper's own connection even if the insert fails.
            db.close();
        }
    }

    private static int dateColor(View cell) {
        // The date label's colour is what separates the main photo's cell from the others in the
        // grid test.
        return ((TextView) cell.findViewById(R.id.gv_date)).getCurrentTextColor();
    }

    @Test
    public void aGridCellReusedForAnotherPhotoTakesThatPhotosLook() throws Exception {
        long anna = start("2020-01-10");
        photo(anna, "grid-main.jpg", android.graphics.Color.RED, true);
        photo(anna, "grid-other.jpg", android.graphics.Color.BLUE, false);
        menu(R.id.action_edit_child);
        VKGridView grid = activity.findViewById(R.id.gridview);
        waitFor(() -> grid.getVisibility() == View.VISIBLE && grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        android.widget.ListAdapter cells = grid.getAdapter();
        // the main photo and the other one look apart; a cell made for one and reused (scrolled) for the other looks as the other
        assertFalse(dateColor(cells.getView(0, null, grid)) == dateColor(cells.getView(1, null, grid)));
        for (int i = 0; i < 2; i++) {
            // For i = 0, the cell built for photo 1 is reused for photo 0 and must match a new
            // cell for photo 0; i = 1 checks the reverse.
            assertEquals(dateColor(cells.getView(i, null, grid)), dateColor(cells.getView(i, cells.getView(1 - i, null, grid), grid)));
        }
    }

    @Test
    public void aPhotoShownFromItsFileLeavesTheFileClosed() throws Exception {
        long anna = start("2020-01-10");
        int green = android.graphics.Color.rgb(20, 160, 40);
        photo(anna, "shown-once.jpg", green, false);
        menu(R.id.action_edit_child);
        photoShown(green);
        // The canonical path matches the resolved symlink targets read below.
        String folder = new java.io.File(UIManager.getInstance().getPictureFolder()).getCanonicalPath();
        java.util.List<String> open = new java.util.ArrayList<>();
        // On Linux, /proc/self/fd holds one symlink per open descriptor of this process, pointing
        // at the open file.
        try (java.nio.file.DirectoryStream<java.nio.file.Path> fds = java.nio.file.Files.newDirectoryStream(java.nio.file.Paths.get("/proc/self/fd"))) {
            for (java.nio.file.Path fd : fds) {
                try {
                    String target = java.nio.file.Files.readSymbolicLink(fd).toString();
                    // Any descriptor whose target is in the picture folder is a picture file still
                    // open after being shown.
                    if (target.startsWith(folder)) open.add(target);
                } catch (java.io.IOException gone) {
                    // closed since it was listed
                }
            }
        }
        // Comparing strings makes a failure list the paths that are still open.
        assertEquals("[]", open.toString());
    }

    @Test
    public void aPhotoSavedAsTheCurrentChildsIsHerPhoto() throws Exception {
        start();
        android.graphics.Bitmap photo = android.graphics.Bitmap.createBitmap(300, 200, android.graphics.Bitmap.Config.ARGB_8888);
        photo.eraseColor(android.graphics.Color.RED);
        // saveCurrentChildPhoto returns true when it has saved, and the reloaded bitmap must show
        // the same red within the tolerance.
        assertTrue(UIManager.getInstance().saveCurrentChildPhoto(photo));
        android.graphics.Bitmap loaded = UIManager.getInstance().getCurrentChildPhoto();
        assertNotNull(loaded);
        assertTrue(near(loaded.getPixel(5, 5), android.graphics.Color.RED));
    }

    @Test
    public void theDetailsOfTheRightSecondMolarsShowTheirArch() throws Exception {
        start();
        for (int id : new int[]{10, 20}) {
            // openTooth's wait for the arch drawable is the whole check: each detail page must
            // build its arch image.
            openTooth(id);
            activity.onBackPressed();
        }
    }

    @Test
    public void leavingTheChildPageBeforeTheBirthDatesAnswerIsShown() throws Exception {
        start();
        menu(R.id.action_edit_child);
        click(R.id.et_children_birthdate);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calling onClick directly fires the date listener without a looper pass, so the answer is
        // still queued.
        picker.onClick(picker, DialogInterface.BUTTON_POSITIVE);
        // the answer for the switch is in and waits for the main thread, which goes back first
        Thread.sleep(300);
        // Going back runs before that queued answer; MainFragment on top shows the late answer
        // neither reopens nor breaks the child page.
        activity.onBackPressed();
        pass(100);
        assertTrue(top() instanceof MainFragment);
    }
}
