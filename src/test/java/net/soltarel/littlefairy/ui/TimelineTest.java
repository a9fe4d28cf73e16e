/*
 * Exercises the child's timeline inside MainActivity. setUp signs in with one child through
 * LaunchApp and prepares recording, file sharing and media playback. Tests may seed events
 * straight into the local database, then start the app and open the timeline from the menu. The
 * helpers work the FAB's item menu, the forms, the row sheets (found by fragment tag) and the date
 * pickers. rows() renders each adapter row as "title|date|text", and waits use waitFor, or until,
 * which also advances the clock. otherDevice builds a second database and sync on the same server
 * to check what reaches another device.
 */
package net.soltarel.littlefairy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import ads.RewardedAds;
import app.fairy.db.FairyDatabase;
import app.manager.UIManager;
import net.soltarel.elraton.R;
import net.soltarel.littlefairy.core.data.Event;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowMediaPlayer;

import server.FairyServer;

/** The child's timeline through MainActivity: listing, text notes, heights, weights, voice notes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TimelineTest.RealSleep.class)
public class TimelineTest {
    /** The recording countdown's thread sleeps for real, as on a device (Robolectric only moves its clock). */
    @Implements(value = SystemClock.class, isInAndroidSdk = false)
    public static class RealSleep extends ShadowPausedSystemClock {
        /**
         * On the main looper a real sleep would block the thread that runs the test, so only the
         * paused clock moves. Any other thread truly sleeps, so the recording countdown takes real
         * time while the test polls.
         */
        @Implementation
        protected static void sleep(long millis) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                ShadowPausedSystemClock.sleep(millis);
            } else {
                try {
                    Thread.sleep(millis);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that catching InterruptedException cleared.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    private FairyServer server;
    private MainActivity activity;
    /**
     * The child's local row id from signInWithChild, used by saveEvent and events() as the key.
     */
    private long child;
    /**
     * Every MediaPlayer created in the test, in order; the last entry is the player of the latest
     * play.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = LaunchApp.start();
        // Grants the recording permission up front, so starting a recording meets no permission
        // prompt.
        child = LaunchApp.signInWithChild(server, "Anna", LaunchApp.monthsAgo(30), 2, 1);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        java.lang.reflect.Field notes = app.manager.VoiceNoteManager.class.getDeclaredField("instance");
        notes.setAccessible(true);
        notes.set(null, null);   // it lists the voice note folder of this test when it is first used
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();   // FileProvider keeps the roots of an earlier test's folders
        // Every data source is reported as 1000 ms long with no preparation delay, so a play ends
        // once the clock has moved 1000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Collects each player's shadow as it is created, so tests can inspect its data source and
        // state.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void tearDown() {
        LaunchApp.stop(server);
    }

    private void startApp() throws Exception {
        activity = (MainActivity) LaunchApp.launch().get();
        // The chart shows once the main screen is up; the waits after it let the start-up sync end
        // before any test step.
        LaunchApp.waitFor(() -> LaunchApp.chartShown(activity));
        // the start-up sync is over
        LaunchApp.waitForStartUpSync();
        LaunchApp.pass(1000);
    }

    private FairyDatabase db;

    private FairyDatabase db() {
        // Opened lazily on the application context; tests seed and read the child's events through
        // it.
        if (db == null) db = new FairyDatabase(RuntimeEnvironment.getApplication(), null);
        return db;
    }

    private long saveEvent(int type, String date, String text, String extra1) {
        Event e = new Event(type);
        e.date = date;
        e.text = text;
        e.extra1 = extra1;
        db().saveChildEvent(child, e);
        // The id is read after saveChildEvent, which fills it in.
        return e.id;
    }

    private List<Event> events(int type) {
        List<Event> out = new ArrayList<>();
        // Keeps only events of the requested type, in the order the database returns them; callers
        // take get(0) as the one of interest.
        for (Object o : db().getChildEvents(child, 0)) {
            if (((Event) o).type == type) out.add((Event) o);
        }
        return out;
    }

    private Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Waits for the screen on top; on the timeline, until its list (at least 750 ms after the fetch) has arrived. */
    private <T extends Fragment> T screen(Class<T> type) {
        // Waits until the top fragment in the container is of the requested type and resumed, then
        // gives it 900 ms to settle.
        LaunchApp.waitFor(() -> type.isInstance(top()) && top().isResumed());
        LaunchApp.pass(900);
        if (type == TimelineFragment.class) {
            until(() -> top().getView().findViewById(R.id.progress).getVisibility() == View.GONE);
        }
        return type.cast(top());
    }

    /** Waits for the condition while the clock moves on, so delayed list updates arrive. */
    private static void until(java.util.function.BooleanSupplier condition) {
        LaunchApp.waitFor(() -> {
            // Each poll advances the clock 50 ms, so updates posted with a delay can run between
            // checks.
            LaunchApp.pass(50);
            return condition.getAsBoolean();
        });
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.list);
    }

    /** The rows as the list draws them: "title|date|text". */
    private List<String> rows() {
        RecyclerView list = list();
        RecyclerView.Adapter a = list.getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.getItemCount(); i++) {
            // A fresh holder is created and bound for every position, so rows outside the visible
            // area are included as well.
            RecyclerView.ViewHolder h = a.createViewHolder(list, a.getItemViewType(i));
            a.bindViewHolder(h, i);
            out.add(text(h.itemView, R.id.title) + "|" + text(h.itemView, R.id.date) + "|" + text(h.itemView, R.id.text));
        }
        return out;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A finger tap on the row at that position. */
    private void tapRow(int position) {
        RecyclerView list = list();
        // Scrolling first makes sure a holder exists for the position; without one,
        // findViewHolderForAdapterPosition returns null and the next line fails.
        list.scrollToPosition(position);
        LaunchApp.pass(100);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // A real down and up at the row's centre, 40 ms apart, goes through the list's touch
        // handling, where performClick would not. The gap is far shorter than a long press.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
        LaunchApp.pass(300);
    }

    private int rowOf(String prefix) {
        List<String> rows = rows();
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).startsWith(prefix)) return i;
        }
        // The error message lists every row, to show what was there instead.
        throw new AssertionError(prefix + " not in " + rows);
    }

    /** The FAB's menu, then its item. */
    private void add(int item) {
        // The FAB opens an AlertDialog list; the item is chosen by its position. From the calls
        // below, 0 is a text note, 1 a voice note, 2 a height and 3 a weight.
        activity.findViewById(R.id.fab).performClick();
        LaunchApp.pass(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        LaunchApp.pass(100);
    }

    private void sheetButton(String tag, int id) {
        // Each row sheet is a DialogFragment registered under its own tag.
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        sheet.getView().findViewById(id).performClick();
        LaunchApp.pass(300);
    }

    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LaunchApp.pass(300);
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        LaunchApp.pass(300);
    }

    @Test
    public void timelineListsTheChildsEventsNewestFirst() throws Exception {
        // The child is 30 months old, so events 20 and 2 months back fall in different months of
        // age.
        saveEvent(Event.TYPE_FREE_TEXT, LaunchApp.monthsAgo(20) + " 10:00:00", "first words", null);
        saveEvent(Event.TYPE_WEIGHT, LaunchApp.monthsAgo(2) + " 09:00:00", "12500", "after the flu");
        startApp();
        shadowOf(activity).clickMenuItem(R.id.action_timeline);
        screen(TimelineFragment.class);
        List<String> rows = rows();
        assertEquals(6, rows.size());
        // The regex swaps the date between the last two bars for nothing, so a header "Month
        // 28|date|" compares as "Month 28||". 30 months of age minus 2 months back gives 28.
        assertEquals("Month 28||", rows.get(0).replaceAll("\\|[^|]*\\|$", "||"));
        // A weight row shows its value, a newline, then the note kept in extra1.
        assertTrue(rows.get(1), rows.get(1).startsWith("Weight|") && rows.get(1).endsWith("|12500\nafter the flu"));
        assertTrue(rows.get(3), rows.get(3).startsWith("Text note|") && rows.get(3).endsWith("|first words"));
        assertTrue(rows.get(5), rows.get(5).startsWith("Born|"));
        assertEquals(View.GONE, activity.findViewById(R.id.noEvents).getVisibility());
        assertEquals(View.VISIBLE, list().getVisibility());
    }

    @Test
    public void addOpenEditAndDeleteATextNote() throws Exception {
        startApp();
        shadowOf(activity).clickMenuItem(R.id.action_timeline);
        screen(TimelineFragment.class);
        add(0);
        screen(TimelineTextFragment.class);
        type(R.id.et_event_text, "She said mama");
        click(R.id.btn_event_submit);
        screen(TimelineFragment.class);
        assertEquals("She said mama", events(Event.TYPE_FREE_TEXT).get(0).text);
        tapRow(rowOf("Text note|"));
        sheetButton("TimelineTextDetailDialogFragment", R.id.edit);
        screen(TimelineTextFragment.class);
        assertEquals("She said mama", ((EditText) activity.findViewById(R.id.et_event_text)).getText().toString());
        type(R.id.et_event_text, "She said mama and papa");
        click(R.id.btn_event_submit);
        screen(TimelineFragment.class);
        // Row positions can change after an edit, so the row is found again by its title.
        assertTrue(rows().get(rowOf("Text note|")).endsWith("|She said mama and papa"));
        tapRow(rowOf("Text note|"));
        sheetButton("TimelineTextDetailDialogFragment", R.id.delete);
        confirm();
        // Once the note is deleted, only the two rows the child has without events remain.
        until(() -> events(Event.TYPE_FREE_TEXT).isEmpty() && rows().size() == 2);
        // the code saves an empty note as it is
        add(0);
        screen(TimelineTextFragment.class);
        click(R.id.btn_event_submit);
        screen(TimelineFragment.class);
        assertEquals("", events(Event.TYPE_FREE_TEXT).get(0).text);
    }

    /** Adds through the FAB menu item, opens the row, edits, then deletes: a height or a weight. */
    private void measure(int item, Class<? extends Fragment> form, int field, String title, String sheet, int type) {
        add(item);
        screen(form);
        // A new measurement form starts with "0" in its value field.
        assertEquals("0", ((EditText) activity.findViewById(field)).getText().toString());
        type(field, "86");
        type(R.id.et_event_text, "at the doctor");
        click(R.id.btn_event_submit);
        screen(TimelineFragment.class);
        assertTrue(rows().get(rowOf(title)).endsWith("|86\nat the doctor"));
        tapRow(rowOf(title));
        sheetButton(sheet, R.id.edit);
        screen(form);
        assertEquals("86", ((EditText) activity.findViewById(field)).getText().toString());
        type(field, "88");
        click(R.id.btn_event_submit);
        screen(TimelineFragment.class);
        Event saved = events(type).get(0);
        assertEquals("88", saved.text);
        // Editing only the value keeps the note that was saved in extra1.
        assertEquals("at the doctor", saved.extra1);
        tapRow(rowOf(title));
        sheetButton(sheet, R.id.delete);
        confirm();
        until(() -> events(type).isEmpty() && rows().size() == 2);
    }

    @Test
    public void addOpenEditAndDeleteAHeightAndAWeight() throws Exception {
        startApp();
        shadowOf(activity).clickMenuItem(R.id.action_timeline);
        screen(TimelineFragment.class);
        measure(2, TimelineHeightFragment.class, R.id.et_event_height, "Height|", "TimelineHightDetailDialogFragment", Event.TYPE_LENGTH);
        measure(3, TimelineWeightFragment.class, R.id.et_event_weight, "Weight|", "TimelineWeightDetailDialogFragment", Event.TYPE_WEIGHT);
    }

    @Test
    public void pickingADateKeepsWhatWasTypedInATextNoteAHeightAndAWeight() throws Exception {
        startApp();
        shadowOf(activity).clickMenuItem(R.id.action_timeline);
        screen(TimelineFragment.class);
        String day = LaunchApp.monthsAgo(3);
        List<Class<? extends Fragment>> forms = List.of(TimelineTextFragment.class, TimelineHeightFragment.class, TimelineWeightFragment.class);
        int[] items = {0, 2, 3}, fields = {R.id.et_event_text, R.id.et_event_height, R.id.et_event_weight};
        int[] types = {Event.TYPE_FREE_TEXT, Event.TYPE_LENGTH, Event.TYPE_WEIGHT};
        String[] typed = {"Clapped hands at grandma's", "86", "12500"};
        for (int i = 0; i < 3; i++) {
            add(items[i]);
            screen(forms.get(i));
            type(fields[i], typed[i]);
            click(R.id.et_event_date);
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // The day string is year-month-day: characters 0-4 give the year, 5-7 the month minus
            // 1 (the picker counts months from 0) and 8 on the day.
            picker.updateDate(Integer.parseInt(day.substring(0, 4)), Integer.parseInt(day.substring(5, 7)) - 1, Integer.parseInt(day.substring(8)));
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            LaunchApp.pass(300);
            click(R.id.btn_event_submit);
            screen(TimelineFragment.class);
            Event saved = events(types[i]).get(0);
            assertEquals(typed[i], saved.text);
            // Both the typed value and the picked day must be saved, which shows that picking a
            // date did not reset the field.
            assertTrue(saved.date, saved.date.startsWith(day));
        }
    }

    private File[] notes() {
        File[] files = new File(UIManager.getInstance().getVoiceNoteFolder()).listFiles();
        // listFiles returns null when the folder does not exist; that is treated as no notes.
        return files == null ? new File[0] : files;
    }

    private String shown(int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /** Opens a new voice note and waits for the count of notes left. */
    private String openVoice() {
        add(1);
        screen(TimelineVoiceFragment.class);
        // The number of notes left is filled in after the screen shows, so it is polled until it
        // is not empty.
        LaunchApp.waitFor(() -> !shown(R.id.voiceNoteNumber).isEmpty());
        return shown(R.id.voiceNoteNumber);
    }

    /**
     * Arbitrary bytes that stand for a recording; the tests compare them after save and sync.
     */
    private static final byte[] AUDIO = "#!AMR recorded sound".getBytes();

    /** Records, stops, plays, titles, dates and saves a voice note; returns its recording. */
    private File recordNote(String title) throws Exception {
        click(R.id.recordStart);
        assertEquals(getString(R.string.audio_note_record_stop), shown(R.id.message));
        assertEquals(View.VISIBLE, visibility(R.id.recAnimation));
        assertEquals(View.VISIBLE, visibility(R.id.recordStop));
        // The timer reaches "09" only after the countdown thread has slept through a tick, which
        // RealSleep makes real.
        LaunchApp.waitFor(() -> shown(R.id.timer).equals("09"));
        click(R.id.recordStop);
        assertEquals(View.VISIBLE, visibility(R.id.recordPlay));
        // The folder held no notes before this one, so the only file in it is the new recording.
        File recording = notes()[0];
        Files.write(recording.toPath(), AUDIO);   // what the device's recorder would write
        click(R.id.recordPlay);
        // The player used is the last one created: it must have played the recording file and be
        // released at its end.
        ShadowMediaPlayer played = players.get(players.size() - 1);
        assertEquals(org.robolectric.shadows.util.DataSource.toDataSource(recording.getPath()), played.getDataSource());
        assertEquals(ShadowMediaPlayer.State.END, played.getState());   // played to its end, then released
        assertEquals(getString(R.string.audio_note_record_play), shown(R.id.message));
        type(R.id.et_event_title, title);
        click(R.id.et_event_date);
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month index 4 is shown as 05.
        picker.updateDate(2024, 4, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LaunchApp.pass(300);
        assertEquals("17/05/2024", shown(R.id.et_event_date));
        click(R.id.btn_event_submit);
        screen(TimelineFragment.class);
        return recording;
    }

    private static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Waits until the event is on the server and its recording is kept under its unique id. */
    private Event synced(int type) {
        // A unique id is set once the server has taken the event; for a voice note, the wait also
        // covers the recording being stored under that id with ".3gp".
        LaunchApp.waitFor(() -> !events(type).isEmpty() && events(type).get(0).uniqueId != null
                && (type != Event.TYPE_VOICE || new File(UIManager.getInstance().getVoiceNoteFolder(), events(type).get(0).uniqueId + ".3gp").exists()));
        return events(type).get(0);
    }

    @Test
    public void recordPlaySaveOpenAndDeleteAVoiceNote() throws Exception {
        startApp();
        shadowOf(activity).clickMenuItem(R.id.action_timeline);
        screen(TimelineFragment.class);
        // Three notes are allowed: one saved leaves 2, and deleting it brings the count back to 3.
        assertEquals("3", openVoice());
        recordNote("First song");
        Event note = synced(Event.TYPE_VOICE);
        assertEquals("First song", note.text);
        assertTrue(note.date.startsWith("2024-05-17"));
        File kept = new File(UIManager.getInstance().getVoiceNoteFolder(), note.uniqueId + ".3gp");
        // The stored copy holds the bytes written at recording time, and the folder holds only
        // that one file.
        assertEquals(new String(AUDIO), new String(Files.readAllBytes(kept.toPath())));
        assertEquals(1, notes().length);
        assertEquals("2", openVoice());
        // Cancelling leaves the form without using a note.
        click(R.id.btn_event_cancel);
        screen(TimelineFragment.class);
        tapRow(rowOf("Voice note|"));
        View sheet = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("TimelineVoiceDetailDialogFragment")).getView();
        sheet.findViewById(R.id.play).performClick();
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.equalizer_view).getVisibility());
        assertEquals(getString(R.string.audio_note_record_listen), text(sheet, R.id.playText));
        // 1200 ms is past the 1000 ms every source is said to last, so playback has ended before
        // the checks below.
        LaunchApp.pass(1200);
        // the kept copy, or the server's while the copy is not registered yet
        assertTrue(java.util.Arrays.asList(org.robolectric.shadows.util.DataSource.toDataSource(kept.getPath()),
                org.robolectric.shadows.util.DataSource.toDataSource(note.path)).contains(players.get(players.size() - 1).getDataSource()));
        assertEquals(ShadowMediaPlayer.State.END, players.get(players.size() - 1).getState());
        // After playback the play button and its label return.
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.play).getVisibility());
        assertEquals(getString(R.string.listen), text(sheet, R.id.playText));
        sheetButton("TimelineVoiceDetailDialogFragment", R.id.delete);
        confirm();
        // Deleting removes both the event and its stored recording.
        until(() -> events(Event.TYPE_VOICE).isEmpty() && !kept.exists());
        assertEquals("3", openVoice());
    }

    /** The last date picker: a date (month from 0), then OK. */
    private void pick(int year, int month, int day) {
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A longer pass than other helpers, so the save the pick starts can finish.
        LaunchApp.pass(900);
    }

    @Test
    public void theBirthToothAndPhotoRowsOpenTheChildAndTheToothAndRedateThePhoto() throws Exception {
        LaunchApp.saveTooth(child, 6, LaunchApp.monthsAgo(20), "");
        startApp();
        // Adds a photo after start-up through the sync manager; the wait below holds until its row
        // is in the galleries table.
        app.fairy.db.SyncManager.getInstance().pictureAdd(child, 0, 1, "p.jpg", new java.util.Date(), "p.jpg", false);
        LaunchApp.waitFor(() -> !LaunchApp.rows("SELECT _id FROM galleries").isEmpty());
        shadowOf(activity).clickMenuItem(R.id.action_timeline);
        screen(TimelineFragment.class);
        // the child's page saves by itself and the timeline follows
        tapRow(rowOf("Born|"));
        screen(ChildFragment.class);
        assertEquals("Anna", text(activity.getWindow().getDecorView(), R.id.children_name));
        click(R.id.et_children_birthdate);
        pick(2023, 0, 5);
        click(R.id.btn_submit);
        screen(TimelineFragment.class);
        // The new birth date must reach the database and also appear on the Born row.
        until(() -> LaunchApp.rows("SELECT BirthDate FROM childrens WHERE _id=" + child).contains("2023-01-05")
                && rows().contains("Born|05/01/2023|"));
        // the id of a tooth row is the tooth's number
        tapRow(rowOf("Tooth erupted|"));
        screen(ToothDetailFragment.class);
        LaunchApp.waitFor(() -> "Central incisor".equals(shown(R.id.tv_tooth)) && "upper right".equals(shown(R.id.tv_tooth_position)));
        // Back from the tooth detail returns to the timeline.
        activity.onBackPressed();
        screen(TimelineFragment.class);
        tapRow(rowOf("Photo|"));
        // Tapping a photo row opens a date picker straight away; the new date is saved with a
        // midnight time.
        pick(2024, 4, 17);
        until(() -> LaunchApp.rows("SELECT DateMod FROM galleries").contains("2024-05-17 00:00:00")
                && rows().contains("Photo|17/05/2024|"));
    }

    @Test
    public void watchingARewardedAdGivesMoreVoiceNotes() throws Exception {
        // Three saved voice notes use up the allowance of three, so the form offers the ad instead
        // of the recorder.
        for (int i = 0; i < 3; i++) {
            saveEvent(Event.TYPE_VOICE, LaunchApp.monthsAgo(3 + i) + " 10:00:00", "song " + i, null);
        }
        startApp();
        shadowOf(activity).clickMenuItem(R.id.action_timeline);
        screen(TimelineFragment.class);
        assertEquals("0", openVoice());
        assertEquals(View.VISIBLE, visibility(R.id.getNewVoiceNote));
        assertEquals(View.GONE, visibility(R.id.voiceNote));
        click(R.id.btn_rewarded_ads);
        assertTrue(RewardedAds.isShowing());
        // a second tap while the ad is shown asks to wait
        click(R.id.btn_rewarded_ads);
        assertEquals(getString(R.string.please_wait), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // Closing the ad without a reward leaves the count at 0.
        RewardedAds.closed();
        LaunchApp.pass(300);
        assertEquals("0", shown(R.id.voiceNoteNumber));
        click(R.id.btn_rewarded_ads);
        // A reward of 2 shows two notes left and stores two purchase rows.
        RewardedAds.watched(2);
        LaunchApp.waitFor(() -> shown(R.id.voiceNoteNumber).equals("2") && visibility(R.id.getNewVoiceNote) == View.GONE);
        assertEquals(View.VISIBLE, visibility(R.id.voiceNote));
        assertEquals(2, db().getPurchases().size());
        // the rewards reach the server: another device of the account is told of them
        Object[] user = new Object[1];
        otherDevice(user);
        LaunchApp.waitFor(() -> user[0] != null);
        assertEquals(2, ((net.soltarel.littlefairy.core.data.User) user[0]).voiceNotesSettings.rewarded);
    }

    /** A second device of the same account, with its own database; syncs at once. */
    private FairyDatabase otherDevice(Object[] user) {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // The second device's database files go under device-b in the files folder, apart from the
        // first device's database.
        android.content.Context other = new android.content.ContextWrapper(app) {
            @Override
            public File getDatabasePath(String name) {
                File f = new File(app.getFilesDir(), "device-b/" + name);
                f.getParentFile().mkdirs();
                return f;
            }
        };
        // The proxy stands in for a DataListener: it stores the first argument of onUserLoaded and
        // returns false, 0 or null, since returning null for a primitive return type would throw.
        app.fairy.db.DataListener listener = (app.fairy.db.DataListener) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[]{app.fairy.db.DataListener.class}, (p, m, a) -> {
                    if (m.getName().equals("onUserLoaded")) user[0] = a[0];
                    return m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null;
                });
        FairyDatabase db = new FairyDatabase(other, null);
        db.getWritableDatabase(); // made here, before the sync's own helper opens it: both would create its tables
        // The second device starts from this device's settings, but with its own uniqueId so that
        // the server sees two devices.
        app.fairy.db.ApiResult config = UIManager.getInstance().createSettings();
        config.uniqueId = "device-2";
        app.fairy.db.SyncManager sync = new app.fairy.db.SyncManager();
        sync.init(other, listener, config);
        sync.hola();
        return db;
    }

    @Test
    public void eventsAndTheVoiceNoteFileReachASecondDevice() throws Exception {
        startApp();
        shadowOf(activity).clickMenuItem(R.id.action_timeline);
        screen(TimelineFragment.class);
        add(0);
        screen(TimelineTextFragment.class);
        type(R.id.et_event_text, "Walked alone");
        click(R.id.btn_event_submit);
        screen(TimelineFragment.class);
        openVoice();
        recordNote("Lullaby");
        synced(Event.TYPE_FREE_TEXT);
        synced(Event.TYPE_VOICE);
        FairyDatabase other = otherDevice(new Object[1]);
        LaunchApp.waitFor(() -> {
            // Polls child id 1 of the second database until both synced events are there.
            List<?> children = other.getChildEvents(1, 0);
            return children != null && children.size() == 2;
        });
        List<String> seen = new ArrayList<>();
        String url = null;
        for (Object o : other.getChildEvents(1, 0)) {
            Event e = (Event) o;
            seen.add(e.type + ":" + e.text);
            if (e.type == Event.TYPE_VOICE) url = e.path;
        }
        // The stored type numbers match the text note and the voice note saved above.
        assertTrue(seen.toString(), seen.contains("6:Walked alone") && seen.contains("7:Lullaby"));
        // On the second device the voice event's path is a URL, and fetching it returns the bytes
        // recorded on the first device.
        try (InputStream in = new URL(url).openStream()) {
            assertEquals(new String(AUDIO), new String(in.readAllBytes()));
        }
    }

    @Test
    public void retitlingASavedVoiceNoteDoesNotFetchItsRecordingAgain() throws Exception {
        startApp();
        shadowOf(activity).clickMenuItem(R.id.action_timeline);
        screen(TimelineFragment.class);
        openVoice();
        recordNote("Lullaby");
        Event note = synced(Event.TYPE_VOICE);
        File kept = new File(UIManager.getInstance().getVoiceNoteFolder(), note.uniqueId + ".3gp");
        // Waits out any pending download of the recording, then sets a fixed modification time so
        // that a later rewrite of the file would change it.
        LaunchApp.pass(1500);
        long written = 1577836800000L;
        assertTrue(kept.setLastModified(written));
        tapRow(rowOf("Voice note|"));
        sheetButton("TimelineVoiceDetailDialogFragment", R.id.edit);
        screen(TimelineVoiceFragment.class);
        type(R.id.et_event_title, "Lullaby for Anna");
        click(R.id.btn_event_submit);
        screen(TimelineFragment.class);
        // the new title reaches the server, whose answer names the recording again: the device keeps its copy
        until(() -> LaunchApp.rows("SELECT Description, PendingStatus FROM events WHERE Type=7").equals(java.util.Arrays.asList("Lullaby for Anna|0")));
        LaunchApp.pass(1500);
        // An unchanged modification time and unchanged content show the recording was not fetched
        // again after the new title was saved.
        assertEquals(written, kept.lastModified());
        assertEquals(new String(AUDIO), new String(Files.readAllBytes(kept.toPath())));
    }

    @Test
    public void notesOfTwoDaysEnteredInTurnAreListed() throws Exception {
        for (int i = 0; i < 32; i++) {
            // i % 2 alternates the notes between 2 and 3 months back, 16 on each day, and all 32
            // must be listed.
            saveEvent(Event.TYPE_FREE_TEXT, LaunchApp.monthsAgo(2 + i % 2) + " 10:00:00", "note " + i, null);
        }
        startApp();
        shadowOf(activity).clickMenuItem(R.id.action_timeline);
        screen(TimelineFragment.class);
        assertEquals(32, rows().stream().filter(row -> row.startsWith("Text note|")).count());
    }

    /** A rotation while a row's sheet is open: its edit still opens the row's form. */
    @Test
    public void aSheetKeepsItsEditAfterARotation() throws Exception {
        saveEvent(Event.TYPE_FREE_TEXT, LaunchApp.monthsAgo(2) + " 10:00:00", "first words", null);
        saveEvent(Event.TYPE_LENGTH, LaunchApp.monthsAgo(3) + " 10:00:00", "86", null);
        saveEvent(Event.TYPE_WEIGHT, LaunchApp.monthsAgo(4) + " 10:00:00", "12500", null);
        saveEvent(Event.TYPE_VOICE, LaunchApp.monthsAgo(5) + " 10:00:00", "song", null);
        // The controller is kept so that recreate() can rebuild the activity as a rotation does.
        org.robolectric.android.controller.ActivityController<?> app = LaunchApp.launch();
        activity = (MainActivity) app.get();
        LaunchApp.waitFor(() -> LaunchApp.chartShown(activity));
        LaunchApp.waitForStartUpSync();
        shadowOf(activity).clickMenuItem(R.id.action_timeline);
        String[] rows = {"Text note|", "Height|", "Weight|", "Voice note|"};
        String[] sheets = {"TimelineTextDetailDialogFragment", "TimelineHightDetailDialogFragment", "TimelineWeightDetailDialogFragment", "TimelineVoiceDetailDialogFragment"};
        List<Class<? extends Fragment>> forms = List.of(TimelineTextFragment.class, TimelineHeightFragment.class, TimelineWeightFragment.class, TimelineVoiceFragment.class);
        for (int i = 0; i < 4; i++) {
            screen(TimelineFragment.class);
            tapRow(rowOf(rows[i]));
            // Rotating while the sheet is open; the restored sheet is found again by its tag, and
            // its edit must still open the matching form.
            activity = (MainActivity) app.recreate().get();
            screen(TimelineFragment.class);
            sheetButton(sheets[i], R.id.edit);
            screen(forms.get(i));
            // Back to the timeline for the next kind of row.
            activity.onBackPressed();
        }
    }

    @Test
    public void aVoiceNoteRecordedBeforeTheScreenTurnsIsKeptAndSaved() throws Exception {
        startApp();
        shadowOf(activity).clickMenuItem(R.id.action_timeline);
        screen(TimelineFragment.class);
        openVoice();
        click(R.id.recordStart);
        LaunchApp.waitFor(() -> shown(R.id.timer).equals("09"));
        click(R.id.recordStop);
        File recording = notes()[0];
        Files.write(recording.toPath(), AUDIO);
        activity.recreate();
        shadowOf(Looper.getMainLooper()).idle();   // the activity is made anew, as when the screen turns
        // The old reference belongs to the destroyed activity, so the new one is taken from
        // UIManager.
        activity = (MainActivity) UIManager.currentActivity();
        screen(TimelineVoiceFragment.class);
        // The recording made before the rotation must still exist and is saved under the new
        // activity.
        assertTrue(recording.exists());
        type(R.id.et_event_title, "Turned");
        click(R.id.btn_event_submit);
        screen(TimelineFragment.class);
        Event note = synced(Event.TYPE_VOICE);
        assertEquals(new String(AUDIO), new String(Files.readAllBytes(new File(UIManager.getInstance().getVoiceNoteFolder(), note.uniqueId + ".3gp").toPath())));
    }

    /** What crashed in a background thread while the database was busy (on a device, the app). */
    private final List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Runs the steps while another writer holds the device's database (as the sync does), so what they start ends after them. */
    private void whileTheDatabaseIsBusy(Runnable steps) {
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // Background threads that throw are recorded here instead of ending the run; the former
        // handler is restored in the finally below.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        android.database.sqlite.SQLiteDatabase busy = db().getWritableDatabase();
        try {
            // Holding a write transaction makes any other writer wait, so whatever the steps start
            // in the background completes only after the steps have left the screen.
            busy.beginTransaction();
            try {
                steps.run();
            } finally {
                busy.endTransaction();
            }
            // Once the database is released, the waiting work gets 1000 ms to finish before the
            // handler is restored.
            LaunchApp.pass(1000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
    }

    @Test
    public void leavingBeforeAVoiceNoteIsDeletedOrANoteIsSavedEndsNothing() throws Exception {
        saveEvent(Event.TYPE_VOICE, LaunchApp.monthsAgo(3) + " 10:00:00", "song", null);
        startApp();
        shadowOf(activity).clickMenuItem(R.id.action_timeline);
        screen(TimelineFragment.class);
        tapRow(rowOf("Voice note|"));
        sheetButton("TimelineVoiceDetailDialogFragment", R.id.delete);
        // The delete is confirmed and the screen left at once; the deletion must still complete
        // afterwards.
        whileTheDatabaseIsBusy(() -> {
            confirm();
            activity.onBackPressed();
        });
        until(() -> events(Event.TYPE_VOICE).isEmpty());
        shadowOf(activity).clickMenuItem(R.id.action_timeline);
        screen(TimelineFragment.class);
        List<Class<? extends Fragment>> forms = List.of(TimelineTextFragment.class, TimelineHeightFragment.class, TimelineWeightFragment.class);
        int[] items = {0, 2, 3}, types = {Event.TYPE_FREE_TEXT, Event.TYPE_LENGTH, Event.TYPE_WEIGHT};
        for (int i = 0; i < 3; i++) {
            add(items[i]);
            screen(forms.get(i));
            // Submit and leave at once for each form; exactly one event must be saved.
            whileTheDatabaseIsBusy(() -> {
                click(R.id.btn_event_submit);
                activity.onBackPressed();
            });
            screen(TimelineFragment.class);
            assertEquals(1, events(types[i]).size());
        }
        openVoice();
        // Start and stop with no wait between them, so this recording is as short as it can be.
        click(R.id.recordStart);
        click(R.id.recordStop);
        whileTheDatabaseIsBusy(() -> {
            click(R.id.btn_event_submit);
            activity.onBackPressed();
        });
        assertEquals(1, events(Event.TYPE_VOICE).size());
        // No background thread may have thrown while the database was held.
        assertEquals(List.of(), crashes);
    }
}
