/*
 * Exercises FairyDatabase over a real SQLite file under Robolectric, both through executeRequest
 * with string-keyed request maps and through its direct methods. Replies reach the ResultCallback
 * built before each test and are queued, so request and reply pair each request with the next
 * queued answer. A pairing fails if the answer is missing, carries another code or has no JSON.
 * Helpers build children, events and server-side rows. The tests cover children, teeth, timeline
 * events, pictures, followers, purchases, merging of server rows, age arithmetic and upgrading
 * every older file layout.
 */
package app.fairy.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.chart.helpers.ChartUtils;
import json.JsonEncoder;
import net.soltarel.littlefairy.core.data.Child;
import net.soltarel.littlefairy.core.data.ChildrenList;
import net.soltarel.littlefairy.core.data.Event;
import net.soltarel.littlefairy.core.data.EventsList;
import net.soltarel.littlefairy.core.data.PicturesList;
import net.soltarel.littlefairy.core.data.PurchaseItem;
import net.soltarel.littlefairy.core.data.PurchaseList;
import net.soltarel.littlefairy.core.data.TeethList;
import net.soltarel.littlefairy.core.data.Tooth;
import net.soltarel.littlefairy.core.data.User;
import net.soltarel.littlefairy.core.data.UsersList;

/** The local data layer driven as SyncManager drives it: request codes and direct calls, real SQLite. */
@RunWith(RobolectricTestRunner.class)
public class FairyDatabaseTest {
    /**
     * Holds each callback as {code, json}, with json null when only onRequestCode fired; a
     * blocking queue lets the test wait for replies with a timeout.
     */
    private final LinkedBlockingQueue<Object[]> replies = new LinkedBlockingQueue<>();
    private FairyDatabase db;

    @Before
    public void setUp() {
        // A fresh FairyDatabase per test; callbacks are queued in arrival order, so a test must
        // take each reply before sending the next request or replies get matched to the wrong
        // code.
        db = new FairyDatabase(RuntimeEnvironment.getApplication(), new ResultCallback() {
            @Override
            public void onRequestCode(int code) {
                replies.add(new Object[]{code, null});
            }

            @Override
            public void onRequestResult(int code, String json) {
                replies.add(new Object[]{code, json});
            }
        });
    }

    /** Sends a request the way SyncManager does ("URL" and String values) and waits for its reply. */
    private String request(int code, String... keysAndValues) throws InterruptedException {
        // Hashtable rejects null keys and values, so every value passed in must be non-null; the
        // code itself travels as a string under "URL".
        Hashtable<String, String> params = new Hashtable<>();
        params.put("URL", String.valueOf(code));
        // Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        db.executeRequest(params);
        return reply(code);
    }

    private String reply(int code) throws InterruptedException {
        // Waits up to 10 seconds; a timeout yields null and fails the assertion below.
        Object[] r = replies.poll(10, TimeUnit.SECONDS);
        assertNotNull("no reply to " + code, r);
        assertEquals(code, r[0]);
        // A null payload means the database answered with onRequestCode alone, which these tests
        // treat as a failed request.
        assertNotNull("request " + code + " failed", r[1]);
        return (String) r[1];
    }

    private static <T> T decode(String json, Class<T> type) {
        return JsonEncoder.GSON.fromJson(json, type);
    }

    private Child[] saveChild(String name, String birthDate) throws InterruptedException {
        // Id "0" asks for a new row; the reply is the whole child list, not just the saved child,
        // so callers pick from it.
        return decode(request(1, "id", "0", "name", name, "email", "mum@example.org", "gender", "2", "birthdate", birthDate,
                "birthtime", "08:30", "weight", "3200", "height", "50", "showerupted", "1"), Child[].class);
    }

    private long newChild(String name, String birthDate) throws InterruptedException {
        Child[] all = saveChild(name, birthDate);
        // Relies on the newest child coming last in that list; with one child stored before the
        // call, the new one is at index 1.
        return all[all.length - 1].id;
    }

    /**
     * The event has no id until saveChildEvent assigns one to this same object.
     */
    private static Event event(int type, String date, String text, String path) {
        Event e = new Event(type);
        e.date = date;
        e.text = text;
        e.path = path;
        return e;
    }

    private static int[] types(EventsList list) {
        // Reduces a timeline to its sequence of event types, which is what the order assertions
        // compare.
        return Arrays.stream(list.events).mapToInt(e -> e.type).toArray();
    }

    /**
     * Builds a child as a server row: with id 0 the merge finds the local child by uniqueId,
     * status -1 marks a deletion and dateMod decides which copy wins.
     */
    private static Child serverChild(long id, String uniqueId, String name, int type, int status, String dateMod) {
        Child c = new Child();
        c.id = id;
        c.uniqueID = uniqueId;
        c.name = name;
        c.type = type;
        c.pendingStatus = status;
        c.birthDate = "2020-01-15";
        c.dateMod = dateMod;
        return c;
    }

    private void childrenIn(Child... children) throws InterruptedException {
        ChildrenList list = new ChildrenList();
        list.children = children;
        list.totalRows = children.length;
        // syncChildrenIn answers through the callback with code 32 and an empty string, and that
        // reply must arrive before the next step.
        db.syncChildrenIn(list);
        assertEquals("", reply(32));
    }

    @Test
    public void childIsSavedListedUpdatedAndDeleted() throws Exception {
        // With no other child stored, the returned list holds only the new child.
        Child zoe = saveChild("Zoe O'Hara", "2020-01-15")[0];
        assertEquals("Zoe O'Hara", zoe.name);
        assertEquals("mum@example.org", zoe.email);
        assertEquals("2020-01-15", zoe.birthDate);
        assertEquals("08:30", zoe.birthTime);
        assertEquals(3200, zoe.weight);
        assertEquals(50, zoe.height);
        assertEquals(2, zoe.gender);
        // No type is sent in the request, so 2 is the type a locally created child gets.
        assertEquals(2, zoe.type);
        long leo = newChild("Leo", "2022-05-01");
        assertEquals(2, decode(request(2), Child[].class).length);

        // updateChildLocal: the reply lists every child and the edited one is picked by id
        zoe.name = "Zoe";
        zoe.height = 80;
        // updateChildRecord is a direct call returning the JSON child list; the edited child is
        // found by id because list order is not asserted.
        Child edited = Arrays.stream(decode(db.updateChildRecord(zoe), Child[].class)).filter(c -> c.id == zoe.id).findFirst().get();
        assertEquals("Zoe", edited.name);
        assertEquals(80, edited.height);
        // Fields left unchanged on the object keep their stored values after the update.
        assertEquals("2020-01-15", edited.birthDate);

        // Request 10 with a child id replies with the children that remain, here only the first
        // one.
        Child[] left = decode(request(10, "childID", String.valueOf(leo)), Child[].class);
        assertEquals(1, left.length);
        assertEquals(zoe.id, left[0].id);
        assertEquals(1, db.countChildren());
    }

    @Test
    public void toothIsRecordedAsEruptedAndLost() throws Exception {
        long id = newChild("Mia", "2019-03-10");
        String cid = String.valueOf(id);
        // The returned tooth's id is the tooth number passed in (11), not a row id, and _childID
        // is the child's id.
        Tooth saved = decode(db.saveToothRecord((int) id, 11, "2019-10-02", "", "first one", "", ""), Tooth.class);
        assertEquals(11, saved.id);
        assertEquals(id, saved._childID);
        // Arguments run child, tooth, erupted date, lost date, erupted comment, lost comment,
        // money; tooth 1 is recorded erupted and lost in one call.
        db.saveToothRecord((int) id, 1, "2019-12-01", "2025-09-20", "top", "fairy's coin", "2.5");
        // Saving tooth 11 again updates its record rather than adding one, since the lists below
        // still hold two teeth.
        db.saveToothRecord((int) id, 11, "2019-10-02", "2025-10-01", "first one", "wobbly", "1");

        // Both teeth are erupted and lost, giving four ids: each tooth number and its negation;
        // their order is not asserted.
        Integer[] ids = decode(request(5, "cID", cid), Integer[].class);
        assertEquals(new HashSet<>(Arrays.asList(1, -1, 11, -11)), new HashSet<>(Arrays.asList(ids)));
        assertEquals(4, ids.length);

        Tooth t = decode(request(3, "childID", cid, "toothID", "1"), Tooth.class);
        assertEquals("2019-12-01", t.eruptedDate);
        assertEquals("2025-09-20", t.lostDate);
        assertEquals("top", t.eruptedComment);
        assertEquals("fairy's coin", t.lostComment);
        assertEquals("2.5", t.money);
        // Name, description and the eruption and loss ranges come from reference data for tooth 1,
        // not from anything the test saved.
        assertEquals("Central incisor", t.name);
        assertEquals("upper left", t.description);
        assertEquals("8-12 mos", t.eruptionTime);
        assertEquals("6-7 yrs", t.lossTime);

        // Erupted list, newest eruption first: tooth 1 erupted later than tooth 11, so it leads;
        // totalRows counts all matches, not just the page.
        TeethList erupted = decode(request(11, "cID", cid, "start", "0", "numrows", "10"), TeethList.class);
        assertEquals(2, erupted.totalRows);
        assertEquals(1, erupted.teeth[0].id);
        assertEquals("2019-10-02", erupted.teeth[1].eruptedDate);
        // Lost list, newest loss first, so tooth 11, lost later, comes before tooth 1.
        TeethList lost = decode(request(8, "cID", cid, "start", "0", "numrows", "10"), TeethList.class);
        assertEquals(11, lost.teeth[0].id);
        assertEquals("1", lost.teeth[0].money);
        assertEquals("2025-09-20", lost.teeth[1].lostDate);
        // Start 1 with one row skips the first erupted tooth and returns only tooth 11; startPos
        // echoes the offset.
        TeethList page = decode(db.getEruptedTeethPage(id, 1, 1), TeethList.class);
        assertEquals(1, page.startPos);
        assertEquals(11, page.teeth[0].id);
        assertEquals(1, page.teeth.length);
        // From offset 1 the lost page holds only tooth 1, the one lost earlier.
        assertEquals(1, decode(db.getLostTeethPage(id, 1, 20), TeethList.class).teeth[0].id);

        // Money is summed over lost teeth: 2.5 plus 1 gives "3.5", sent as a JSON string.
        assertEquals("3.5", decode(request(9, "childID", cid), String.class));
    }

    @Test
    public void timelineEventsOfEachKind() throws Exception {
        long id = newChild("Noa", "2020-01-15");
        Event text = event(Event.TYPE_FREE_TEXT, "2020-03-20 09:00:00", "first smile", "");
        Event height = event(Event.TYPE_LENGTH, "2020-03-25 10:00:00", "58", "");
        Event weight = event(Event.TYPE_WEIGHT, "2020-06-01 10:00:00", "6400", "");
        Event voice = event(Event.TYPE_VOICE, "2021-01-20 18:00:00", "", "note1.3gp");
        // Each save replies with a list whose first event is the one just saved, and writes the
        // new row id into the passed event.
        for (Event e : new Event[]{text, height, weight, voice}) {
            EventsList saved = decode(db.saveChildEvent(id, e), EventsList.class);
            assertTrue(e.id > 0);
            assertEquals(e.id, saved.events[0].id);
            assertEquals(e.type, saved.events[0].type);
        }
        // Of the four saved events only the voice note is counted.
        assertEquals(1, db.countVoiceNotes());

        // newest first, a month header before each month of age, the birth last
        EventsList timeline = decode(db.getChildTimeline(id, 0, 20), EventsList.class);
        // Four events, four month headers (ages 12, 4, 2 and 0 months) and the birth entry make 9
        // rows.
        assertEquals(9, timeline.totalRows);
        // Reads as header, voice note, header, weight, header, height, text, header, birth: both
        // events at two months share one header, the later one first.
        assertTrue(Arrays.equals(new int[]{1, 7, 1, 10, 1, 9, 6, 1, 2}, types(timeline)));
        assertEquals("note1.3gp", timeline.events[1].path);
        assertEquals("58", timeline.events[5].text);
        assertEquals("2020-01-15", timeline.events[8].date);

        text.text = "first laugh";
        // Saving an event that already has an id updates it in place and keeps its type.
        Event updated = decode(db.saveChildEvent(id, text), EventsList.class).events[0];
        assertEquals("first laugh", updated.text);
        assertEquals(Event.TYPE_FREE_TEXT, updated.type);
        // A non-zero id makes getChildEvents return just that event; 0 returns all of the child's
        // events, as the count below shows.
        assertEquals("first laugh", ((Event) db.getChildEvents(id, text.id).get(0)).text);

        assertTrue(db.deleteChildEvent(id, height));
        assertEquals(3, db.getChildEvents(id, 0).size());
        // The month-two header stays because the text event still falls in that month.
        assertTrue(Arrays.equals(new int[]{1, 7, 1, 10, 1, 6, 1, 2}, types(decode(db.getChildTimeline(id, 0, 20), EventsList.class))));
    }

    @Test
    public void picturesFollowersAndPurchases() throws Exception {
        String cid = String.valueOf(newChild("Eli", "2020-01-15"));
        // Request 39 stores a picture and replies with the child it belongs to.
        Child owner = decode(request(39, "childid", cid, "toothid", "0", "type", "1", "name", "a.jpg",
                "date", "2021-02-01 10:00:00", "path", "/p/a.jpg", "profile", "true"), Child.class);
        assertEquals(cid, String.valueOf(owner.id));
        // A second picture flagged as profile takes over as the main one.
        request(39, "childid", cid, "toothid", "0", "type", "1", "name", "b.jpg", "date", "2021-03-01 10:00:00", "path", "/p/b.jpg", "profile", "true");
        PicturesList pics = decode(request(41, "childid", cid, "toothid", "0", "type", "1"), PicturesList.class);
        assertEquals(2, pics.pictures.length);
        // Pictures are listed newest first, so the later-dated b.jpg is at index 0.
        assertEquals("b.jpg", pics.pictures[0].name);
        assertTrue(pics.pictures[0].main);
        assertFalse(pics.pictures[1].main);
        assertEquals("/p/a.jpg", pics.pictures[1].path);
        assertEquals("2021-02-01 10:00:00", pics.pictures[1].date);
        // Request 42 on the older picture and request 40 on the newer leave only the older one,
        // which is main afterwards.
        request(42, "picid", String.valueOf(pics.pictures[1].id));
        request(40, "picid", String.valueOf(pics.pictures[0].id));
        pics = decode(request(41, "childid", cid, "toothid", "0", "type", "1"), PicturesList.class);
        assertEquals(1, pics.pictures.length);
        assertEquals("a.jpg", pics.pictures[0].name);
        assertTrue(pics.pictures[0].main);

        // Request 17 adds a follower to the child with that unique id and replies with the stored
        // user.
        assertEquals("gran@example.org", decode(request(17, "uniqueid", "CH1", "email", "gran@example.org", "deeplink", "https://l/1"), User.class).email);
        request(17, "uniqueid", "CH1", "email", "gramps@example.org", "deeplink", "https://l/2");
        UsersList followers = decode(request(16, "uniqueid", "CH1", "start", "0", "numrows", "10"), UsersList.class);
        assertEquals(2, followers.totalRows);
        // isNewFollower is scoped to the child: the same email still counts as new for another
        // child.
        assertFalse(db.isNewFollower("CH1", "gran@example.org"));
        assertTrue(db.isNewFollower("CH2", "gran@example.org"));
        // Request 18 removes that follower, leaving only the second one.
        request(18, "uniqueid", "CH1", "email", "gran@example.org");
        followers = decode(request(16, "uniqueid", "CH1", "start", "0", "numrows", "10"), UsersList.class);
        assertEquals(1, followers.users.length);
        assertEquals("gramps@example.org", followers.users[0].email);

        PurchaseItem pack = new PurchaseItem();
        pack.skuID = "voice_pack";
        pack.orderID = "GPA.1";
        pack.purchaseToken = "tok";
        PurchaseItem reward = new PurchaseItem();
        reward.skuID = PurchaseItem.RewardedAudioNote;
        // savePurchases replies with every stored purchase, not only those just added.
        PurchaseList stored = decode(db.savePurchases(Arrays.asList(pack, reward)), PurchaseList.class);
        assertEquals(2, stored.purchases.length);
        assertEquals("GPA.1", stored.purchases[0].orderID);
        // a product already stored is skipped, a rewarded note is stored every time
        assertEquals(3, decode(db.savePurchases(Arrays.asList(pack, reward)), PurchaseList.class).purchases.length);
        // Second call: the pack is skipped and the reward added again, so 2 becomes 3, and
        // getPurchases reads the same three rows.
        assertEquals(3, db.getPurchases().size());
    }

    @Test
    public void syncListsLocalChangesAndMergesServerRows() throws Exception {
        long id = newChild("Ivy", "2020-01-15");
        String cid = String.valueOf(id);
        // Request 28 lists children still waiting for upload, so the new child appears.
        assertEquals(1, decode(request(28), Child[].class).length);
        // the server's reply to the upload, stored as sendChildUpdate does
        request(13, "childID", cid, "uniqueid", "U1", "name", "Ivy", "gender", "2", "birthdate", "2020-01-15", "status", "0",
                "showerupted", "1", "datemod", "2021-01-01 10:00:00", "remoteupd", "false");
        // Once the server copy with a unique id and status 0 is stored, the child no longer waits
        // for upload.
        assertEquals(0, decode(request(28), Child[].class).length);

        // A tooth of the synced child stays pending until its own reply is stored.
        db.saveToothRecord((int) id, 11, "2020-07-01", "", "", "", "");
        Tooth[] out = decode(request(27, "childID", "0", "toothID", "0"), Tooth[].class);
        assertEquals(1, out.length);
        // The upload copy carries the tooth number and the child's unique id rather than its local
        // id.
        assertEquals(11, out[0].toothID);
        assertEquals("U1", out[0]._childUniqueID);
        // The reply echoes the pending status that was uploaded, which lets the tooth leave the
        // pending list.
        request(15, "id", String.valueOf(out[0].id), "erupted", "2020-07-01", "lost", "", "eruptedtxt", "", "losttxt", "", "money", "",
                "status", String.valueOf(out[0].pendingStatus), "datemod", "2021-01-02 10:00:00", "remoteupd", "false");
        assertEquals(0, decode(request(27, "childID", cid, "toothID", "0"), Tooth[].class).length);

        // newer server rows win, older ones are ignored, unknown ones are added
        childrenIn(serverChild(0, "U1", "Ivy Rose", 2, 0, "2021-06-01 00:00:00"), serverChild(0, "U2", "Sam", 1, 0, "2021-06-01 00:00:00"));
        // The older dateMod loses, so the name from the newer row stays.
        childrenIn(serverChild(0, "U1", "Old name", 2, 0, "2021-03-01 00:00:00"));
        Child[] kids = decode(request(2), Child[].class);
        assertEquals(2, kids.length);
        // The local child, renamed by the newer row, lists first; the server-only child follows
        // with the type it came with.
        assertEquals("Ivy Rose", kids[0].name);
        assertEquals("U2", kids[1].uniqueID);
        assertEquals(1, kids[1].type);

        Tooth server = new Tooth();
        server._childUniqueID = "U1";
        server.toothID = 11;
        server.eruptedDate = "2020-07-05";
        server.lostDate = "";
        server.dateMod = "2021-06-02 00:00:00";
        TeethList teeth = new TeethList();
        teeth.teeth = new Tooth[]{server};
        teeth.totalRows = 1;
        // Matched by child unique id and tooth number, the newer dateMod replaces the local
        // eruption date; the database answers with code 33.
        db.syncTeethIn(teeth);
        assertEquals("", reply(33));
        assertEquals("2020-07-05", decode(request(3, "childID", cid, "toothID", "11"), Tooth.class).eruptedDate);

        // a row deleted on the server goes, with its teeth
        childrenIn(serverChild(id, "U1", "", 2, -1, "2021-07-01 00:00:00"));
        // Status -1 removed the child and its teeth: only the server-only child remains and
        // request 5 finds no tooth ids for the old id.
        kids = decode(request(2), Child[].class);
        assertEquals(1, kids.length);
        assertEquals("Sam", kids[0].name);
        assertEquals(0, decode(request(5, "cID", cid), Integer[].class).length);
    }

    @Test
    public void syncReplyLeavesRowsEditedDuringUploadPending() throws Exception {
        long id = newChild("Ada", "2020-01-15");
        // Gives the child its unique id, so the note saved next is pending and carries that id in
        // its upload copy.
        request(13, "childID", String.valueOf(id), "uniqueid", "U9", "name", "Ada", "gender", "2", "birthdate", "2020-01-15", "status", "0",
                "showerupted", "1", "datemod", "2021-01-01 10:00:00", "remoteupd", "false");
        Event note = event(Event.TYPE_FREE_TEXT, "2021-02-01 10:00:00", "hello", "");
        db.saveChildEvent(id, note);
        Event[] pending = decode(db.getEventsPendingSync(0), Event[].class);
        assertEquals(1, pending.length);
        assertEquals("U9", pending[0]._childUniqueID);
        // edited while the upload is on its way: the reply for the uploaded state keeps it pending
        note.text = "hello again";
        db.saveChildEvent(id, note);
        // Acts as the server's reply to the first upload: it holds the text before the edit plus a
        // new unique id.
        pending[0].uniqueId = "E1";
        pending[0].dateMod = "2021-02-01 10:00:05";
        db.syncEventIn(pending[0]);
        // The row stays pending (status 1) yet takes the server's unique id, so the later edit
        // still goes out.
        pending = decode(db.getEventsPendingSync(0), Event[].class);
        assertEquals(1, pending[0].pendingStatus);
        assertEquals("E1", pending[0].uniqueId);
        // pending[0] is now the re-read row with the edited text, and a reply for that state
        // clears the pending flag.
        pending[0].dateMod = "2021-02-01 10:01:00";
        db.syncEventIn(pending[0]);
        assertEquals(0, decode(db.getEventsPendingSync(0), Event[].class).length);
    }

    @Test
    public void ageInMonthsAndEmptyDates() throws Exception {
        // From the 15th of one month to the 20th two months on counts 2; a date-time end is
        // accepted like a plain date.
        assertEquals(2, ChartUtils.monthsBetween("2020-01-15", "2020-03-20 09:00:00"));
        // One day short of the 15th two months on gives only 1: a month counts once its day of
        // month is reached.
        assertEquals(1, ChartUtils.monthsBetween("2020-01-15", "2020-03-14"));
        // The 31st to the 31st a year later counts 12.
        assertEquals(12, ChartUtils.monthsBetween("2020-01-31", "2021-01-31 00:00:00"));
        // An empty start date gives 0 rather than an error.
        assertEquals(0, ChartUtils.monthsBetween("", "2020-03-20"));
        // Empty strings still parse to non-null dates.
        assertNotNull(ChartUtils.parseDate(""));
        assertNotNull(ChartUtils.parseDateTime(""));
        // 400 days is always more than 13 and fewer than 14 calendar months, so 13 holds on any
        // run date.
        String fourHundredDaysAgo = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(System.currentTimeMillis() - 400L * 86400000L);
        assertEquals(13, db.getMonthsSince(fourHundredDaysAgo));
        // An empty date gives 0 months.
        assertEquals(0, db.getMonthsSince(""));

        // an unknown birth date puts every event in one month of age
        long id = newChild("Kai", "");
        db.saveChildEvent(id, event(Event.TYPE_FREE_TEXT, "2021-02-01 10:00:00", "a", ""));
        db.saveChildEvent(id, event(Event.TYPE_FREE_TEXT, "2021-09-01 10:00:00", "b", ""));
        EventsList timeline = decode(db.getChildTimeline(id, 0, 20), EventsList.class);
        // Both notes fall under one header, the later one first, and the birth entry gets its own
        // header.
        assertTrue(Arrays.equals(new int[]{1, 6, 6, 1, 2}, types(timeline)));
        assertEquals("b", timeline.events[1].text);

        // empty and all-zero dates count as not recorded; no lost tooth gives no money
        String cid = String.valueOf(id);
        // An all-zero date counts as unrecorded, so tooth 5 is neither erupted nor lost and its
        // money is not summed.
        db.saveToothRecord((int) id, 5, "0000-00-00 00:00:00", "", "", "", "3");
        db.saveToothRecord((int) id, 6, "", "", "", "", "");
        // Neither tooth yields an id.
        assertEquals(0, decode(request(5, "cID", cid), Integer[].class).length);
        // numrows 0 still returns an empty page rather than failing.
        assertEquals(0, decode(request(11, "cID", cid, "start", "0", "numrows", "0"), TeethList.class).teeth.length);
        // With no lost tooth the total is an empty string, not zero.
        assertEquals("", decode(request(9, "childID", cid), String.class));
        // A tooth never recorded still comes back, with empty dates.
        Tooth none = decode(request(3, "childID", cid, "toothID", "7"), Tooth.class);
        assertEquals("", none.eruptedDate);
        assertEquals("", none.lostDate);
    }

    /** A database file as version v left it: the tables and columns that version had, as the upgrade steps show. */
    private static void oldDatabase(File file, int v) {
        // Builds the file with SQLite directly, outside FairyDatabase, so no upgrade runs yet.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Columns join by version: unique id, type, pending status and remote date from 4,
        // ShowErupted from 9, birth time, weight and height from 11.
        old.execSQL("CREATE TABLE childrens (_id INTEGER PRIMARY KEY AUTOINCREMENT, Name TEXT(64), Email TEXT(64), Gender INTEGER(1) NOT NULL, BirthDate TEXT, DateIns TEXT, DateMod TEXT"
                + (v < 4 ? "" : ", UniqueID TEXT(16) DEFAULT NULL, ChildType INTEGER(1) NOT NULL DEFAULT 2, PendingStatus INTEGER(1) NOT NULL DEFAULT 0, DateModRemote TEXT")
                + (v < 9 ? "" : ", ShowErupted INTEGER(1) NOT NULL DEFAULT 1") + (v < 11 ? "" : ", BirthTime TEXT, Weight INTEGER(2), Height INTEGER(1)") + ")");
        // The eruption and loss range columns exist from version 6.
        old.execSQL("CREATE TABLE teeth (_id INTEGER PRIMARY KEY, Name TEXT(32) NOT NULL, Eruption TEXT(32) NOT NULL, Loss TEXT(32) NOT NULL, Description TEXT"
                + (v < 6 ? "" : ", EruptionMin INTEGER(1) NOT NULL DEFAULT 0, EruptionMax INTEGER(1) NOT NULL DEFAULT 0, LossMin INTEGER(1) NOT NULL DEFAULT 0, LossMax INTEGER(1) NOT NULL DEFAULT 0") + ")");
        // Money exists from version 3, the sync columns from 4.
        old.execSQL("CREATE TABLE teeth_childrens (_id INTEGER PRIMARY KEY AUTOINCREMENT, IDChildren INTEGER NOT NULL, IDTooth INTEGER NOT NULL, EruptionDate TEXT, LossDate TEXT, EruptionComment TEXT, LossComment TEXT"
                + (v < 3 ? "" : ", Money TEXT") + (v < 4 ? "" : ", PendingStatus INTEGER(1) NOT NULL DEFAULT 0, DateIns TEXT, DateMod TEXT, DateModRemote TEXT") + ")");
        // The follower tables and the tooth index exist only from version 4, DeepLink from 9.
        if (v >= 4) {
            old.execSQL("CREATE TABLE users (_id INTEGER PRIMARY KEY AUTOINCREMENT, Email TEXT(64), DateIns TEXT, DateMod TEXT, DateModRemote TEXT" + (v < 9 ? "" : ", DeepLink TEXT(256)") + ")");
            old.execSQL("CREATE TABLE users_children (_id INTEGER PRIMARY KEY AUTOINCREMENT, IDUser INTEGER NOT NULL, ChildUniqueID TEXT(16) NOT NULL, PendingStatus INTEGER(1) NOT NULL DEFAULT 0, DateIns TEXT, DateModRemote TEXT)");
            old.execSQL("CREATE INDEX tc_index_1 ON teeth_childrens(IDChildren, IDTooth)");
        }
        // galleries exists from version 5, with its unique id and remote date from 10.
        if (v >= 5) {
            old.execSQL("CREATE TABLE galleries (_id INTEGER PRIMARY KEY AUTOINCREMENT, IDChild INTEGER NOT NULL, IDTooth INTEGER NOT NULL, Type INTEGER(1) NOT NULL, Main INTEGER(1) NOT NULL DEFAULT 0, Name TEXT(32) NOT NULL, Path TEXT NOT NULL, PendingStatus INTEGER(1) NOT NULL DEFAULT 0, DateIns TEXT, DateMod TEXT"
                    + (v < 10 ? "" : ", PictureUniqueID TEXT(16) DEFAULT NULL, DateModRemote TEXT") + ")");
        }
        // events exists from version 7.
        if (v >= 7) {
            old.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, IDChild INTEGER NOT NULL, EventUniqueID TEXT(16) DEFAULT NULL, Type INTEGER(1) NOT NULL, Date TEXT, Description TEXT, Path TEXT, PendingStatus INTEGER(1) NOT NULL DEFAULT 0, DateIns TEXT, DateMod TEXT, DateModRemote TEXT)");
        }
        // purchases exists from version 8.
        if (v >= 8) {
            old.execSQL("CREATE TABLE purchases (_id INTEGER PRIMARY KEY AUTOINCREMENT, UniqueID TEXT(16) DEFAULT NULL, OrderID TEXT, ProductID TEXT, Token TEXT, PendingStatus INTEGER(1) NOT NULL DEFAULT 0, DateIns TEXT, DateModRemote TEXT)");
        }
        // One child row is the data every upgrade must keep; the other tables stay empty.
        old.execSQL("INSERT INTO childrens (Name, Gender, BirthDate) VALUES ('Old', 1, '2015-05-05')");
        // Stores v as the file's user_version, the number the upgrade starts from.
        old.setVersion(v);
        old.close();
    }

    @Test
    public void aDatabaseOfEachOlderVersionUpgradesAndKeepsItsChild() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Each older layout from 2 to 11 is tried on its own file.
        for (int v = 2; v < 12; v++) {
            // Deleting first keeps one round's upgraded file from becoming the next round's start.
            ctx.deleteDatabase("LittleFairy");
            oldDatabase(ctx.getDatabasePath("LittleFairy"), v);
            // Only direct calls follow, so no callback is given; the count must still find the one
            // old child.
            FairyDatabase upgraded = new FairyDatabase(ctx, null);
            assertEquals("from version " + v, 1, upgraded.countChildren());
            // Closing releases the file before the next round deletes it.
            upgraded.close();
        }
    }
}
