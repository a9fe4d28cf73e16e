/*
 * Drives SyncManager against a FairyServer on the loopback interface, with the real FairyDatabase
 * underneath, and checks listener callbacks and the rows left in the device's SQLite file. A
 * dynamic-proxy DataListener records every callback name in order and the latest arguments per
 * name. await polls these, or the database through rows, until a condition holds. setUp points the
 * littlefairy.server system property at the server and tearDown points it away. otherDevice gives
 * a second device its own database file, so two SyncManagers can share one account.
 */
package app.fairy.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.manager.PictureCache;
import com.android.billingclient.api.SkuDetails;
import net.soltarel.littlefairy.core.data.Child;
import net.soltarel.littlefairy.core.data.Dentist;
import net.soltarel.littlefairy.core.data.Event;
import net.soltarel.littlefairy.core.data.PurchaseItem;
import net.soltarel.littlefairy.core.data.StoreItem;
import net.soltarel.littlefairy.core.data.Tooth;
import net.soltarel.littlefairy.core.data.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.FairyServer;

/** SyncManager against the server stand-in on 127.0.0.1, with the real FairyDatabase. */
@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest {
    /**
     * The account every device here signs in as, passed through config.
     */
    private static final String EMAIL = "anna@example.org";
    private FairyServer server;
    private Context ctx;
    /**
     * Filled by SyncManager's callbacks while the test thread polls them, hence the concurrent
     * collections; args keeps only the latest arguments per method name.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private final Map<String, Object[]> args = new ConcurrentHashMap<>();

    @Before
    public void setUp() {
        server = FairyServer.start(0);
        // Every device created afterwards talks to this server, so the property is set before any
        // device exists.
        System.setProperty("littlefairy.server", server.getBaseUrl());
        ctx = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
        // Leaves the property on a port with no server rather than on the stopped one.
        System.setProperty("littlefairy.server", "http://127.0.0.1:9");
    }

    private SyncManager device(Context c, String deviceId) {
        SyncManager sm = new SyncManager();
        // A dynamic proxy implements every DataListener method without naming them: each call is
        // recorded and returns null.
        DataListener l = (DataListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{DataListener.class}, (p, m, a) -> {
                    // Object methods are answered directly: equals by identity, hashCode 0,
                    // toString a fixed word.
                    if (m.getDeclaringClass() == Object.class) {
                        return m.getName().equals("equals") ? p == a[0] : m.getName().equals("hashCode") ? 0 : "listener";
                    }
                    // A callback without arguments is stored as an empty array, so args.get never
                    // yields null for a method that ran.
                    args.put(m.getName(), a == null ? new Object[0] : a);
                    calls.add(m.getName());
                    return null;
                });
        // Every device starts online with cloud sync on; setConfig changes that later.
        sm.init(c, l, config(deviceId, true, true));
        return sm;
    }

    private static ApiResult config(String deviceId, boolean online, boolean cloud) {
        ApiResult cfg = new ApiResult();
        cfg.internetAvailable = online;
        cfg.cloudAvailable = cloud;
        cfg.uniqueId = deviceId;
        cfg.userEmail = EMAIL;
        cfg.version = "5.5.0";
        return cfg;
    }

    /**
     * Clearing first makes the wait see this run's onStartGui, not an earlier one.
     */
    private void hola(SyncManager sm) {
        calls.clear();
        sm.hola();
        await(() -> calls.contains("onStartGui"));
    }

    private static void await(BooleanSupplier done) {
        // Polls every 20 ms and fails the test after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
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

    /** Rows of a query on the device's own database, each as "col|col|...". */
    private static List<String> rows(SyncManager sm, String sql) {
        // Reaches the private localDatabase by reflection so assertions see exactly what this
        // device stored.
        try {
            Field f = SyncManager.class.getDeclaredField("localDatabase");
            f.setAccessible(true);
            List<String> out = new ArrayList<>();
            try (Cursor c = ((FairyDatabase) f.get(sm)).getReadableDatabase().rawQuery(sql, null)) {
                while (c.moveToNext()) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < c.getColumnCount(); i++) {
                        // A NULL column is appended as the text null.
                        sb.append(i > 0 ? "|" : "").append(c.getString(i));
                    }
                    out.add(sb.toString());
                }
            }
            return out;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * One tag per unsynced record: a child, event or picture without a server id, a tooth never
     * given a remote date, or any row with non-zero pending status; empty means nothing waits for
     * upload.
     */
    private static final String PENDING = "SELECT 'c' FROM childrens WHERE UniqueID IS NULL OR PendingStatus!=0"
            + " UNION ALL SELECT 't' FROM teeth_childrens WHERE DateModRemote IS NULL OR PendingStatus!=0"
            + " UNION ALL SELECT 'f' FROM users_children WHERE PendingStatus!=0"
            + " UNION ALL SELECT 'e' FROM events WHERE EventUniqueID IS NULL OR PendingStatus!=0"
            + " UNION ALL SELECT 'p' FROM galleries WHERE PictureUniqueID IS NULL OR PendingStatus!=0";

    private Child newChild(SyncManager sm, String name) {
        Child child = Child.getInstance(name, "2020-03-01", Child.GenderType.values()[1]);
        // With cloud sync on the new child is uploaded; the wait ends once the server's unique id
        // is written back.
        sm.childUpdate(child);
        // The name is pasted into the SQL text, so it must contain no single quote.
        await(() -> rows(sm, "SELECT UniqueID FROM childrens WHERE Name='" + name + "' AND UniqueID IS NOT NULL").size() == 1);
        child.id = Long.parseLong(rows(sm, "SELECT _id FROM childrens WHERE Name='" + name + "'").get(0));
        child.uniqueID = rows(sm, "SELECT UniqueID FROM childrens WHERE _id=" + child.id).get(0);
        return child;
    }

    /** A second device of the same user: its own database. */
    private Context otherDevice() {
        // Only the database path is redirected, into a subfolder of the same files directory, so
        // the second SyncManager gets its own database.
        return new ContextWrapper(ctx) {
            @Override
            public File getDatabasePath(String name) {
                File f = new File(ctx.getFilesDir(), "device-b/" + name);
                f.getParentFile().mkdirs();
                return f;
            }
        };
    }

    private static File file(String dir, String name, String text) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        // Writes the text as UTF-8, creating missing parent directories first.
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    private static User follower(String email) {
        User u = new User();
        u.email = email;
        return u;
    }

    @Test
    public void holaLoadsTheUserAndRunsTheWholeSyncChain() throws Exception {
        server.addUser(EMAIL, "secret", "Anna");
        SyncManager sm = device(ctx, "dev-1");
        hola(sm);
        // Created while cloud sync is on, so the child itself is synced and never shows as
        // pending.
        Child child = newChild(sm, "Mia");
        // made while cloud sync is off, so all of it is pending when sync is turned on
        sm.setConfig(config("dev-1", true, false));
        // A second FairyDatabase on the same file writes rows straight into this device's
        // database; its replies are recorded as "db" plus the code.
        FairyDatabase db = new FairyDatabase(ctx, new ResultCallback() {
            @Override
            public void onRequestCode(int code) {
            }

            @Override
            public void onRequestResult(int code, String result) {
                calls.add("db" + code);
            }
        });
        db.saveToothRecord((int) child.id, 7, "2021-01-10", "", "first one", "", "");
        // With cloud sync off the follower stays pending locally, yet onFollowersChanged still
        // fires.
        sm.addFollower(child.uniqueID, follower("grandma@example.org"), null);
        await(() -> calls.contains("onFollowersChanged"));
        Event note = new Event(Event.TYPE_FREE_TEXT);
        note.date = "2021-02-01 10:00:00";
        note.text = "first word";
        db.saveChildEvent(child.id, note);
        file(PictureCache.getPicturesDir(), "mia.jpg", "JPEG-BYTES");
        Hashtable<String, String> picture = new Hashtable<>();
        // Builds the request map from key=value pairs, so no value may contain a comma or an
        // equals sign.
        for (String kv : ("URL=39,childid=" + child.id + ",toothid=0,type=1,name=mia.jpg,path=mia.jpg,profile=true,"
                + "date=2021-03-01 12:00:00").split(",")) {
            picture.put(kv.split("=")[0], kv.split("=")[1]);
        }
        db.executeRequest(picture);
        await(() -> calls.contains("db39"));
        // One pending tooth, follower, event and picture, and no child.
        assertEquals(Arrays.asList("t", "f", "e", "p"), rows(sm, PENDING));

        sm.setConfig(config("dev-1", true, true));
        hola(sm);
        // retainAll keeps arrival order, so this checks the sync steps ran in sequence, user
        // loaded first and GUI started last.
        List<String> steps = new ArrayList<>(calls);
        steps.retainAll(Arrays.asList("onUserLoaded", "onChildrenSyncStep", "onTeethSyncStep", "onFollowersSyncStep", "onEventsSyncStep", "onPicturesSyncStep", "onStartGui"));
        assertEquals(Arrays.asList("onUserLoaded", "onChildrenSyncStep", "onTeethSyncStep", "onFollowersSyncStep", "onEventsSyncStep", "onPicturesSyncStep", "onStartGui"), steps);
        assertEquals("Anna", ((User) args.get("onUserLoaded")[0]).firstname);
        assertEquals(new ArrayList<>(), rows(sm, PENDING));
        // The upload left the locally entered tooth data unchanged.
        assertEquals(Arrays.asList("2021-01-10|first one"), rows(sm, "SELECT EruptionDate, EruptionComment FROM teeth_childrens"));
    }

    @Test
    public void twoDevicesOfOneUserShareChildTeethFollowersEventsAndPictures() throws Exception {
        server.addUser(EMAIL, "secret", "Anna");
        SyncManager a = device(ctx, "dev-a");
        hola(a);
        Child child = newChild(a, "Leo");
        Tooth tooth = new Tooth();
        tooth.id = 3;
        tooth.eruptedDate = "2021-05-02";
        List<Boolean> done = new CopyOnWriteArrayList<>();
        // done gets one entry from this tooth callback and one from the event callback below.
        a.updateTooth(child, tooth, (ok, t) -> done.add(ok));
        a.addFollower(child.uniqueID, follower("grandpa@example.org"), null);
        File voice = file(ctx.getFilesDir().getPath(), "note1.3gp", "VOICE-BYTES");
        Event note = new Event(Event.TYPE_VOICE);
        note.date = "2021-06-01 09:00:00";
        note.path = voice.getPath();
        a.updateChildEvent(child, note, done::add);
        file(PictureCache.getPicturesDir(), "leo.jpg", "IMAGE-BYTES");
        a.pictureAdd(child.id, 0, 1, "leo.jpg", new Date(), "leo.jpg", true);
        // Waits for both callbacks, the follower and picture rows and an empty pending list, so
        // the server holds everything before the second device starts.
        await(() -> done.size() == 2
                && rows(a, "SELECT _id FROM users_children UNION ALL SELECT _id FROM galleries").size() == 2
                && rows(a, PENDING).isEmpty());

        SyncManager b = device(otherDevice(), "dev-b");
        hola(b);
        // B's first start downloads the child with the same unique id and type 2.
        assertEquals(Arrays.asList("Leo|2|" + child.uniqueID), rows(b, "SELECT Name, ChildType, UniqueID FROM childrens"));
        assertEquals(Arrays.asList("3|2021-05-02"), rows(b, "SELECT IDTooth, EruptionDate FROM teeth_childrens"));
        assertEquals(Arrays.asList("grandpa@example.org"), rows(b, "SELECT Email FROM users"));
        List<String> ev = rows(b, "SELECT Type, Path FROM events");
        assertEquals(1, ev.size());
        // On B the voice note's path is a server URL, not A's local file, and its download must
        // match the bytes written on A.
        assertTrue(ev.get(0).startsWith("7|http"));
        // substring(2) drops the type and separator, leaving the URL.
        assertEquals("VOICE-BYTES", fetch(ev.get(0).substring(2)));
        assertEquals("IMAGE-BYTES", fetch(rows(b, "SELECT Path FROM galleries").get(0)));

        // a deletion travels: the child deleted on A disappears from B at its next start
        a.childDelete(child);
        // The deletion has reached A's database; B learns of it only on its next hola.
        await(() -> rows(a, "SELECT _id FROM childrens").isEmpty());
        hola(b);
        assertEquals(new ArrayList<>(), rows(b, "SELECT _id FROM childrens"));
    }

    @Test
    public void signInWithAnEmailedCodeOrWithPassword() {
        SyncManager sm = device(ctx, "dev-1");
        List<Object> got = new CopyOnWriteArrayList<>();
        sm.generateVerificationCode("new@example.org", (ok, err) -> got.add(ok));
        await(() -> got.size() == 1);
        String first = server.lastCode("new@example.org");
        sm.generateVerificationCode("new@example.org", (ok, err) -> got.add(ok));
        await(() -> got.size() == 2);
        assertEquals(Arrays.asList(true, true), got);
        // Asking again issues a new code rather than resending the first.
        assertNotEquals(first, server.lastCode("new@example.org"));
        UserResultCallback keep = (ok, user) -> got.add(user);
        // A wrong code is answered with a user whose id is 0, not with an error.
        sm.accountValidateCode("new@example.org", "000000", keep);
        await(() -> got.size() == 3);
        sm.accountValidateCode("new@example.org", server.lastCode("new@example.org"), keep);
        await(() -> got.size() == 4);
        assertEquals(0, ((User) got.get(2)).id);
        assertTrue(((User) got.get(3)).id > 0);
        // Reusing the code that just signed in fails the same way.
        sm.accountValidateCode("new@example.org", server.lastCode("new@example.org"), keep);
        await(() -> got.size() == 5);
        assertEquals("a code is used once", 0, ((User) got.get(4)).id);

        // A plus sign in the email and a non-ASCII password check how credentials are encoded.
        server.addUser("a+b@example.org", "pässword", "Bea");
        sm.accountValidateCredentials("a+b@example.org", "wrong", keep);
        await(() -> got.size() == 6);
        sm.accountValidateCredentials("a+b@example.org", "pässword", keep);
        await(() -> got.size() == 7);
        assertEquals(0, ((User) got.get(5)).id);
        assertEquals("Bea", ((User) got.get(6)).firstname);
    }

    @Test
    public void resetMailNameChangeUnsubscribeAndPushToken() {
        server.addUser(EMAIL, "secret", "Anna");
        SyncManager sm = device(ctx, "dev-1");
        hola(sm);
        newChild(sm, "Ida");
        List<Object> got = new CopyOnWriteArrayList<>();
        sm.requestPasswordReset(EMAIL, got::add);
        sm.accountUpdateName(EMAIL, "Anne", (ok, err) -> got.add(ok));
        sm.sendPushToken("push-token-1");
        // The three calls run concurrently; the wait covers both callbacks plus the server having
        // the reset request and this device's push token.
        await(() -> got.size() == 2 && server.resetRequests(EMAIL) == 1 && "push-token-1".equals(server.pushToken("dev-1")));
        assertEquals(Arrays.asList(true, true), got);
        // A fresh start loads the new first name from the server.
        hola(sm);
        assertEquals("Anne", ((User) args.get("onUserLoaded")[0]).firstname);

        sm.unsubscribe(got::add);
        await(() -> got.size() == 3);
        assertEquals(true, got.get(2));
        // the next start finds the account closed and wipes the local data
        calls.clear();
        // sm.hola is called directly so the wait is for onUnsubscribed instead of onStartGui.
        sm.hola();
        await(() -> calls.contains("onUnsubscribed"));
        // That start leaves the local children table empty.
        assertEquals(new ArrayList<>(), rows(sm, "SELECT _id FROM childrens"));
    }

    private static PurchaseItem purchase(String sku) {
        PurchaseItem p = new PurchaseItem();
        p.skuID = sku;
        // Order id and token are derived from the sku, so two copies of one product carry
        // identical ids.
        p.orderID = "GPA." + sku;
        p.purchaseToken = "token-" + sku;
        return p;
    }

    @Test
    public void purchasesSyncOut() throws Exception {
        server.addUser(EMAIL, "secret", "Anna");
        SyncManager sm = device(ctx, "dev-1");
        hola(sm);
        List<Object> got = new CopyOnWriteArrayList<>();
        // A store item built from a product id alone; the callback adds "stored" once sendChildren
        // has run.
        StoreItem item = new StoreItem(new SkuDetails("{\"productId\":\"notes.pack\"}"));
        sm.sendChildren(new ArrayList<>(Arrays.asList(item)), () -> got.add("stored"));
        await(() -> got.size() == 1);
        // a product already bought is stored once; every rewarded note is stored
        List<PurchaseItem> bought = Arrays.asList(purchase("notes.pack"), purchase("notes.pack"),
                purchase("RewardedAudioNote"), purchase("RewardedAudioNote"));
        // Four purchases go out: the second notes.pack is skipped and both rewarded notes kept, so
        // three rows end up synced.
        sm.sendPictures(bought, () -> got.add("saved"));
        await(() -> rows(sm, "SELECT ProductID FROM purchases WHERE UniqueID IS NOT NULL AND PendingStatus=0").size() == 3);
        hola(sm);
        User user = (User) args.get("onUserLoaded")[0];
        // The next start reports one bought product and two rewarded notes.
        assertEquals(1, user.voiceNotesSettings.purchased);
        assertEquals(2, user.voiceNotesSettings.rewarded);
        // What fetchEvents delivers becomes the third entry of got.
        sm.fetchEvents(got::add);
        await(() -> got.size() == 3);
        assertEquals("the bought product leaves the store list", new ArrayList<>(), got.get(2));
    }

    @Test
    public void dentistsNearAPlacePageByPageRecommendAndLike() {
        server.addUser(EMAIL, "secret", "Anna");
        server.addDentist("Dr Near", 45.0, 9.0, "0101", "near@example.org", "Via 1");
        server.addDentist("Dr Mid", 45.01, 9.0, "", "", "Via 2");
        server.addDentist("Dr Third", 45.02, 9.0, "", "", "Via 3");
        server.addDentist("Dr Far", 46.0, 9.0, "", "", "Via 4");
        SyncManager sm = device(ctx, "dev-1");
        hola(sm);
        // Pages of two around the first dentist's position: offset 0 gives the two nearest.
        assertEquals(Arrays.asList("Dr Near", "Dr Mid"), names(markers(sm, 0)));
        // Offset 2 holds only the third; the dentist a degree of latitude away is not returned
        // although the page has room.
        assertEquals(Arrays.asList("Dr Third"), names(markers(sm, 2)));

        Dentist mine = new Dentist();
        mine.name = "Dr New";
        mine.email = "new@example.org";
        sm.addDentist(mine);
        // The wait repeats getMarkers until the added dentist appears on the first page.
        await(() -> names(markers(sm, 0)).contains("Dr New"));

        List<Object> got = new CopyOnWriteArrayList<>();
        Dentist near = markers(sm, 0)[0];
        assertEquals("Dr Near", near.name);
        // Liking toggles: the first call sets like to 1, the second, on the re-read dentist, back
        // to 0.
        sm.dentistLike(near, (ok, err) -> got.add(ok));
        await(() -> got.size() == 1);
        near = markers(sm, 0)[0];
        assertEquals(1, near.like);
        sm.dentistLike(near, (ok, err) -> got.add(ok));
        await(() -> got.size() == 2);
        assertEquals(0, markers(sm, 0)[0].like);
        assertEquals(Arrays.asList(true, true), got);
    }

    private Dentist[] markers(SyncManager sm, int offset) {
        // Clearing makes the returned array come from this call's onDentistsLoaded.
        calls.clear();
        sm.getMarkers(45.0, 9.0, offset, 2);
        await(() -> calls.contains("onDentistsLoaded"));
        return (Dentist[]) args.get("onDentistsLoaded")[0];
    }

    private static List<String> names(Dentist[] list) {
        List<String> out = new ArrayList<>();
        for (Dentist d : list) {
            out.add(d.name);
        }
        return out;
    }

    @Test
    public void badRepliesAndAnUnreachableServerFailButTheAppStarts() throws Exception {
        // Answers every path with 200 and an HTML body, so no reply parses as JSON.
        HttpServer bad = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bad.createContext("/", ex -> {
            byte[] body = "<html>busy</html>".getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        bad.start();
        // The same checks run against the HTML server and against a port where nothing listens.
        for (String url : new String[]{"http://127.0.0.1:" + bad.getAddress().getPort(), "http://127.0.0.1:9"}) {
            System.setProperty("littlefairy.server", url);
            SyncManager sm = device(ctx, "dev-1");
            hola(sm);
            // hola still reaches onStartGui, but no user is loaded.
            assertFalse(calls.contains("onUserLoaded"));
            List<Object> got = new CopyOnWriteArrayList<>();
            sm.generateVerificationCode(EMAIL, (ok, err) -> got.add(ok));
            sm.accountValidateCredentials(EMAIL, "secret", (ok, user) -> got.add(ok));
            sm.unsubscribe(got::add);
            await(() -> got.size() == 3);
            // Each of the three operations reports false rather than hanging or throwing.
            assertEquals(Arrays.asList(false, false, false), got);
        }
        bad.stop(0);
    }

    @Test
    public void aToothFirstEditedHereMeetsTheServerCopyAsNotNewer() {
        server.addUser(EMAIL, "secret", "Anna");
        SyncManager a = device(ctx, "dev-a");
        hola(a);
        Child child = newChild(a, "Eva");
        SyncManager b = device(otherDevice(), "dev-b");
        // B starts before the tooth exists, so its copy of the child has no tooth yet.
        hola(b);
        Tooth tooth = new Tooth();
        tooth.id = 8;
        tooth.eruptedDate = "2022-01-01";
        a.updateTooth(child, tooth, null);
        // The wait ends once A's tooth has been uploaded and stamped with a remote date.
        await(() -> rows(a, "SELECT _id FROM teeth_childrens WHERE DateModRemote IS NOT NULL").size() == 1);

        // B, with cloud sync off, edits the same tooth: no remote date yet when the download meets
        // it, and B's own child keeps the pending edit for its next upload
        b.setConfig(config("dev-b", true, false));
        // B's local id for the child differs from A's, so it is read from B's database.
        child.id = Long.parseLong(rows(b, "SELECT _id FROM childrens").get(0));
        tooth.eruptedDate = "2022-02-02";
        calls.clear();
        b.updateTooth(child, tooth, null);
        // B's edit still runs a sync pass; the followers step comes after the teeth step, so the
        // tooth download has been merged by then.
        await(() -> calls.contains("onFollowersSyncStep"));
        // B's own date survives the merge and its row stays pending.
        assertEquals(Arrays.asList("2022-02-02"), rows(b, "SELECT EruptionDate FROM teeth_childrens WHERE PendingStatus!=0"));
    }

    @Test
    public void aPictureEditUploadsOffTheCallersThread() throws Exception {
        server.addUser(EMAIL, "secret", "Anna");
        SyncManager sm = device(ctx, "dev-1");
        hola(sm);
        Child child = newChild(sm, "Pia");
        file(PictureCache.getPicturesDir(), "pia.jpg", "IMAGE-BYTES");
        sm.pictureAdd(child.id, 0, 1, "pia.jpg", new Date(), "pia.jpg", true);
        // Waits until the picture is uploaded, so the later edit is the only outstanding request.
        await(() -> rows(sm, "SELECT _id FROM galleries").size() == 1 && rows(sm, PENDING).isEmpty());

        // a server that holds the upload until the test lets it go (or 5 s pass)
        CountDownLatch release = new CountDownLatch(1);
        // Records each answered request so the test can tell whether the edit waited for it.
        List<String> answered = new CopyOnWriteArrayList<>();
        HttpServer held = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Blocks each request until released or 5 seconds pass, then fails it with status 500.
        held.createContext("/", ex -> {
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            answered.add("58");
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        held.start();
        // Only the edit that follows goes to the blocking server.
        System.setProperty("littlefairy.server", "http://127.0.0.1:" + held.getAddress().getPort());
        sm.pictureEditDate(Long.parseLong(rows(sm, "SELECT _id FROM galleries").get(0)), "2021-04-01 10:00:00");
        // An empty list right after the call shows the edit returned while its upload was still
        // blocked.
        assertEquals("the edit returned before the upload was answered", new ArrayList<>(), answered);
        // Releasing lets the handler answer; the wait confirms the upload did reach the server.
        release.countDown();
        await(() -> answered.size() == 1);
        held.stop(0);
    }
}
