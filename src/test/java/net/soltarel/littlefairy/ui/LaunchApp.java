/*
 * Sets up and drives the whole app under Robolectric for the UI tests. start clears the app's
 * singletons, starts a test server on a free port, points the app at it through a system property
 * and runs the application's onCreate again. A test then seeds an account, children and teeth
 * straight into the device database, launches the launcher activity and moves the main looper with
 * waitFor or pass until the screen settles. stop drains the app's threads and posted work before
 * the server goes down. describe and screenshot read back every window, as text or as a PNG, and
 * run does the whole sequence once.
 */
package net.soltarel.littlefairy.ui;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.chart.helpers.PrefsStore;
import app.fairy.db.FairyDatabase;
import app.fairy.db.SyncManager;
import app.manager.UIManager;
import json.JsonEncoder;
import net.soltarel.littlefairy.core.data.Child;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import server.FairyServer;
import settings.AccountSettings;

/**
 * Starts the app under Robolectric as Android would: the server stand-in on 127.0.0.1, a signed-in
 * demo account with a child, LFApplication from the manifest, then the MAIN/LAUNCHER activity.
 * Prints what the screen shows and writes target/screenshot.png. Run with
 * {@code mvn -B test -Dtest=LaunchApp}. Its helpers start the app for the tests too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    /**
     * One email serves as both the server account and the signed-in user on the device, so the two
     * sides name the same user.
     */
    static final String EMAIL = "anna.mum@example.org";

    @Test
    public void run() throws Exception {
        // start has to come first, since it resets the singletons and the application that the
        // seeding below writes through.
        FairyServer server = start();
        try {
            // The child is born 30 months back, with gender 2 and showErupted 1; the returned id
            // keys its teeth.
            long child = signInWithChild(server, "Anna", monthsAgo(30), 2, 1);
            // By the numbering toothCenter in the chart tests uses, these are the central and
            // lateral incisors of all four quadrants, each erupted a year ago with no loss date.
            for (int tooth : new int[]{1, 6, 11, 16, 2, 7, 12, 17}) {
                saveTooth(child, tooth, monthsAgo(12), "");
            }
            Activity activity = launch().get();
            waitFor(() -> chartShown(activity));
            // One more second of looper time lets animations and background work settle before the
            // screen is read.
            pass(1000);
            System.out.println(describe(activity));
            File png = screenshot(activity, new File("target/screenshot.png"));
            System.out.println("screenshot: " + png.getAbsolutePath());
        } finally {
            // Running in finally drains the app's threads and stops the server even when a step
            // above fails, so the next test starts without them.
            stop(server);
        }
    }

    /** The server stand-in on a free loopback port; the app reaches it through littlefairy.server. */
    static FairyServer start() throws Exception {
        // Each of these classes keeps its object in a private static field named instance, which
        // is nulled by reflection so that no object left by an earlier test is reused.
        for (Class<?> c : new Class<?>[]{SyncManager.class, PrefsStore.class, AccountSettings.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        UIManager.reset();
        // Port 0 lets the server take a free port, and its base URL goes into littlefairy.server
        // before onCreate runs below.
        FairyServer server = FairyServer.start(0);
        System.setProperty("littlefairy.server", server.getBaseUrl());
        // Robolectric's device has no ANDROID_ID, which the sync sends as the device's id
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // onCreate runs again after the resets so the application sets itself up against this
        // server and the device id above.
        RuntimeEnvironment.getApplication().onCreate();
        return server;
    }

    static void stop(FairyServer server) {
        // the app's own threads end and what they post to the main thread (e.g. the status tooltip) runs in
        // this test, not in the next one's set-up, which has no application yet; what runs there can start
        // more threads, so this ends only after an idle that left no thread busy and nothing posted
        long end = System.currentTimeMillis() + 30000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end && (appThreadsBusy() || !shadowOf(Looper.getMainLooper()).isIdle()));
        // Once the server is down, the property points at a port where no test server listens, so
        // a request made later fails instead of reaching the next test's server.
        server.stop();
        System.setProperty("littlefairy.server", "http://127.0.0.1:9");
    }

    /** A thread the app started is still running, or a pool's thread (executors, AsyncTask) is not waiting for work. */
    private static boolean appThreadsBusy() {
        // Every live thread is checked by name and stack. Threads with the default Thread-N name
        // count as busy while alive. Pool and AsyncTask threads count as busy unless one of their
        // frames is getTask, where an executor worker waits for its next task. All other threads
        // are ignored.
        return Thread.getAllStackTraces().entrySet().stream().anyMatch(e -> {
            String name = e.getKey().getName();
            if (name.startsWith("Thread-")) {
                return e.getKey().isAlive();
            }
            return (name.startsWith("pool-") || name.startsWith("AsyncTask"))
                    && java.util.Arrays.stream(e.getValue()).noneMatch(f -> f.getMethodName().equals("getTask"));
        });
    }

    static String monthsAgo(int months) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.add(java.util.Calendar.MONTH, -months);
        // The result is a yyyy-MM-dd string, and Locale.US keeps its digits ASCII. Calendar.add
        // clamps the day when the target month is shorter: going back from a 31st into a 30-day
        // month gives the 30th.
        return new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(c.getTime());
    }

    /** An account on the server, signed in on the device, with one child saved on the device. */
    static long signInWithChild(FairyServer server, String name, String birthDate, int gender, int showErupted) {
        // The server gets the account with its password and display name, while the device only
        // gets the email.
        server.addUser(EMAIL, "secret", "Maria");
        AccountSettings.getInstance().setUserEmail(EMAIL);
        return addChild(name, birthDate, gender, showErupted);
    }

    /** A child saved on the device as the child page saves it; its id. */
    static long addChild(String name, String birthDate, int gender, int showErupted) {
        Child child = new Child();
        child.name = name;
        child.birthDate = birthDate;
        child.gender = gender;
        child.showErupted = showErupted;
        // updateChildRecord returns all saved children as a JSON array, and the new child is taken
        // to be its last element.
        Child[] all = JsonEncoder.GSON.fromJson(database().updateChildRecord(child), Child[].class);
        return all[all.length - 1].id;
    }

    /** An eruption and/or loss date of a tooth saved on the device, as the tooth page saves it. */
    static void saveTooth(long child, int tooth, String erupted, String lost) {
        // The id is narrowed to int for the database call, and the last three arguments are left
        // empty.
        database().saveToothRecord((int) child, tooth, erupted, lost, "", "", "");
    }

    /** Rows of a query on the device's database, each as "col|col|...". */
    static List<String> rows(String sql) {
        FairyDatabase db = database();
        List<String> out = new ArrayList<>();
        // try-with-resources closes the cursor and finally closes the helper, even when the query
        // throws. A null column value is appended as the text null.
        try (Cursor c = db.getReadableDatabase().rawQuery(sql, null)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    row.append(i == 0 ? "" : "|").append(c.getString(i));
                }
                out.add(row.toString());
            }
        } finally {
            db.close();
        }
        return out;
    }

    private static FairyDatabase database() {
        // A new helper is built on every call, bound to the Robolectric application.
        return new FairyDatabase(RuntimeEnvironment.getApplication(), null);
    }

    /** Starts the activity the launcher intent resolves to. */
    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        // Limiting the intent to this package means only the app's own MAIN/LAUNCHER activity can
        // match. The first match is loaded by name, so the manifest decides which activity starts.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0).get(0);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        // setup takes the activity through create, start, postCreate, resume and visible before
        // returning the controller.
        return Robolectric.buildActivity(launcher, intent).setup();
    }

    /** Runs the main looper until the start-up sync is over (SyncManager's started flag). */
    static void waitForStartUpSync() throws ReflectiveOperationException {
        // started is a private field, read by reflection on every poll of waitFor until it is true
        // or the wait times out.
        java.lang.reflect.Field started = app.fairy.db.SyncManager.class.getDeclaredField("started");
        started.setAccessible(true);
        waitFor(() -> {
            try {
                return started.getBoolean(app.fairy.db.SyncManager.getInstance());
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** Runs the main looper until the condition holds, while background threads and HTTP run. */
    static void waitFor(BooleanSupplier condition) {
        // The wait allows 20 seconds of wall time. Each round first drains the main looper, so
        // work that background threads posted runs before the condition is checked, and then
        // sleeps 20 ms to give those threads real time. On timeout the test fails through JUnit's
        // fail.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets ms of real and looper time go by, so background work and animations go on. */
    static void pass(long ms) {
        // Time moves in 50 ms steps: the looper clock advances 50 ms and runs whatever falls due,
        // then the thread sleeps 20 ms. pass(1000) makes 20 steps, which is 1000 ms of looper time
        // and about 400 ms of real sleep. Any ms from 1 to 50 makes a single step.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The chart of the current child is on screen with its overlays drawn. */
    static boolean chartShown(Activity activity) {
        // The cast assumes the launched activity is MainActivity. The chart counts as shown only
        // once its fragment is resumed and the overlay ImageView holds a drawable.
        MainFragment main = ((MainActivity) activity).getMainFragment();
        return main != null && main.isResumed() && main.getView() != null
                && ((android.widget.ImageView) main.getView().findViewById(net.soltarel.elraton.R.id.overlay)).getDrawable() != null;
    }

    /** The title, the screen on top and the texts visible in every window. */
    static String describe(Activity activity) {
        StringBuilder out = new StringBuilder();
        ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
        // StringBuilder appends a null title or subtitle as the text null.
        out.append("title: ").append(bar.getTitle()).append(" / ").append(bar.getSubtitle()).append('\n');
        // An empty fragment stack gives null, which prints as -.
        Fragment top = (Fragment) UIManager.getInstance().getFragmentStack().peekTop();
        out.append("screen: ").append(top == null ? "-" : top.getClass().getSimpleName()).append('\n');
        // the activity's window, then popups and dialogs
        for (View window : android.view.WindowManagerGlobal.getInstance().getWindowViews()) {
            texts(window, out);
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        // A view that is not VISIBLE is skipped together with all its children. Empty TextViews
        // add nothing, and every other text gets its own line in tree order.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("text: ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    static File screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size, so any part of a popup outside it is cut off.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // the activity's window, then popups and dialogs where they are on the screen
        for (View window : android.view.WindowManagerGlobal.getInstance().getWindowViews()) {
            int[] at = new int[2];
            window.getLocationOnScreen(at);
            // save and restore undo each window's translation before the next window is drawn.
            canvas.save();
            canvas.translate(at[0], at[1]);
            window.draw(canvas);
            canvas.restore();
        }
        // The parent folder is created if it does not exist, and compress must report success or
        // the test fails.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        return file;
    }
}
