/*
 * Stores a children's tooth diary in a local SQLite database and answers requests for it as JSON
 * strings. The data covers children, per-child tooth records against a fixed table of twenty
 * teeth, events, gallery pictures, purchases and followers. Requests come in two ways:
 * executeRequest takes a numeric code and string parameters, runs dispatchRequest on a pool thread
 * and reports through the ResultCallback, while the public methods return their JSON directly.
 * Local edits raise a PendingStatus counter on the row, or set it to -1 for a soft delete. The
 * pending readers collect those rows for upload, and the single-row sync*In methods clear the
 * counter only if it still equals the value that was sent. The list-level sync*In methods merge
 * server copies, choosing by child type and by comparing modification timestamps.
 */
package app.fairy.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import app.chart.helpers.AppLog;
import app.chart.helpers.ChartUtils;
import json.JsonEncoder;
import net.soltarel.elraton.R;
import net.soltarel.littlefairy.core.data.Child;
import net.soltarel.littlefairy.core.data.ChildrenList;
import net.soltarel.littlefairy.core.data.Event;
import net.soltarel.littlefairy.core.data.EventsList;
import net.soltarel.littlefairy.core.data.Picture;
import net.soltarel.littlefairy.core.data.PicturesList;
import net.soltarel.littlefairy.core.data.PurchaseItem;
import net.soltarel.littlefairy.core.data.PurchaseList;
import net.soltarel.littlefairy.core.data.TeethList;
import net.soltarel.littlefairy.core.data.Tooth;
import net.soltarel.littlefairy.core.data.User;
import net.soltarel.littlefairy.core.data.UsersList;

/**
 * SQLiteOpenHelper subclass that owns the schema and every query in this document. Each method
 * opens its own handle through getReadableDatabase or getWritableDatabase. Most methods catch
 * SQLiteException, log it and return null. A few return 0, false or an empty string instead, so a
 * caller has to tell failure from an empty result by the method's own convention.
 */
public class FairyDatabase extends SQLiteOpenHelper {

    /**
     * Tag passed to every AppLog call here, so all database logging can be filtered on one value.
     */
    private static String TAG = "DBRequest";
    /**
     * File name given to SQLiteOpenHelper and used to compute databasePath. Changing it makes the
     * helper open a different file, which goes through onCreate as a fresh install.
     */
    private static String databaseName = "LittleFairy";
    /**
     * Static, so every instance shares it and the most recently constructed instance decides its
     * value; it holds the absolute path of the database file for this context.
     */
    private static String databasePath;
    /**
     * Used for localized strings, both when the teeth table is seeded in onCreate and when tooth
     * names and positions are looked up at read time.
     */
    private Context context;
    /**
     * Receives the outcome of executeRequest calls and of syncChildrenIn, syncTeethIn and
     * syncFollowersIn (codes 32, 33 and 34). It is called on whichever thread does the work, which
     * for executeRequest is a pool thread.
     */
    private ResultCallback callback;

    /**
     * Nothing is opened here; the file is opened lazily by the first getReadableDatabase or
     * getWritableDatabase call. On that first open, the version 12 given to super is compared with
     * the file's version to choose onCreate, onUpgrade or onDowngrade.
     */
    public FairyDatabase(Context context, ResultCallback callback) {
        super(context, databaseName, null, 12);
        this.context = context;
        this.callback = callback;
        FairyDatabase.databasePath = context.getDatabasePath(databaseName).getAbsolutePath();
    }

    /**
     * Builds the newest schema in one pass for a database file that does not exist yet. Every
     * table created here must therefore already include the columns that the upgrade blocks add to
     * older files. The teeth reference rows are inserted right after the teeth table is created.
     * Ids 1-5 are upper left, 6-10 upper right, 11-15 lower left and 16-20 lower right, each
     * quadrant ordered central incisor, lateral incisor, canine, first molar, second molar;
     * getToothName and getToothPosition decode ids using this same layout.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createChildrenTable(db);
        createTeethTable(db);

        // After the name come the eruption range in months and then the loss range, also in
        // months. For example, 6*12 = 72 to 7*12 = 84 is stored by buildToothValues as the text
        // "6-7" plus the years label. These numbers must stay equal to the ones in
        // addToothRangeColumns, which gives upgraded databases the same ranges.
        db.insert("teeth", null, buildToothValues(1,  R.string.central_incisor, 8,  12, 6*12,  7*12,  getResourceString(R.string.upper_left)));
        db.insert("teeth", null, buildToothValues(2,  R.string.lateral_incisor, 9,  13, 7*12,  8*12,  getResourceString(R.string.upper_left)));
        db.insert("teeth", null, buildToothValues(3,  R.string.canine,          16, 22, 10*12, 12*12, getResourceString(R.string.upper_left)));
        db.insert("teeth", null, buildToothValues(4,  R.string.first_molar,     13, 19, 9*12,  11*12, getResourceString(R.string.upper_left)));
        db.insert("teeth", null, buildToothValues(5,  R.string.second_molar,    25, 33, 10*12, 12*12, getResourceString(R.string.upper_left)));
        // The upper right quadrant repeats the upper left values exactly, so ids n and n+5 always
        // share their ranges, which lets getTeethList pair them.
        db.insert("teeth", null, buildToothValues(6,  R.string.central_incisor, 8,  12, 6*12,  7*12,  getResourceString(R.string.upper_right)));
        db.insert("teeth", null, buildToothValues(7,  R.string.lateral_incisor, 9,  13, 7*12,  8*12,  getResourceString(R.string.upper_right)));
        db.insert("teeth", null, buildToothValues(8,  R.string.canine,          16, 22, 10*12, 12*12, getResourceString(R.string.upper_right)));
        db.insert("teeth", null, buildToothValues(9,  R.string.first_molar,     13, 19, 9*12,  11*12, getResourceString(R.string.upper_right)));
        db.insert("teeth", null, buildToothValues(10, R.string.second_molar,    25, 33, 10*12, 12*12, getResourceString(R.string.upper_right)));
        // The lower jaw differs from the upper one in some ranges. The lower central incisor
        // erupts at 6-10 months against 8-12 above, the lower lateral incisor at 10-16 against
        // 9-13, and the lower canine's loss range starts at 9 years instead of 10.
        db.insert("teeth", null, buildToothValues(11, R.string.central_incisor, 6,  10, 6*12,  7*12,  getResourceString(R.string.lower_left)));
        db.insert("teeth", null, buildToothValues(12, R.string.lateral_incisor, 10, 16, 7*12,  8*12,  getResourceString(R.string.lower_left)));
        db.insert("teeth", null, buildToothValues(13, R.string.canine,          17, 23, 9*12,  12*12, getResourceString(R.string.lower_left)));
        db.insert("teeth", null, buildToothValues(14, R.string.first_molar,     14, 18, 9*12,  11*12, getResourceString(R.string.lower_left)));
        db.insert("teeth", null, buildToothValues(15, R.string.second_molar,    23, 31, 10*12, 12*12, getResourceString(R.string.lower_left)));
        // The lower right quadrant mirrors lower left, the same way upper right mirrors upper
        // left.
        db.insert("teeth", null, buildToothValues(16, R.string.central_incisor, 6,  10, 6*12,  7*12,  getResourceString(R.string.lower_right)));
        db.insert("teeth", null, buildToothValues(17, R.string.lateral_incisor, 10, 16, 7*12,  8*12,  getResourceString(R.string.lower_right)));
        db.insert("teeth", null, buildToothValues(18, R.string.canine,          17, 23, 9*12,  12*12, getResourceString(R.string.lower_right)));
        db.insert("teeth", null, buildToothValues(19, R.string.first_molar,     14, 18, 9*12,  11*12, getResourceString(R.string.lower_right)));
        db.insert("teeth", null, buildToothValues(20, R.string.second_molar,    23, 31, 10*12, 12*12, getResourceString(R.string.lower_right)));

        // teeth_childrens holds one row per child and tooth record. The index created below on
        // (IDChildren, IDTooth) serves the lookups by child and tooth number in saveToothRecord,
        // syncTeethIn and the erupted and lost readers.
        createTeethChildrenTable(db);
        createUsersTable(db);
        createUsersChildrenTable(db);
        createGalleriesTable(db);
        createEventsTable(db);
        createPurchasesTable(db);

        // indexes

        db.execSQL("CREATE INDEX tc_index_1 ON teeth_childrens(IDChildren, IDTooth)");
    }

    /**
     * SQLiteOpenHelper runs this inside a transaction. An SQLiteException thrown by any ALTER or
     * CREATE rolls back every block and leaves the stored version unchanged, so the next open
     * tries the whole upgrade again.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        AppLog.debug(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);

        // Upgrade blocks are cumulative and run in ascending order. A database at version 3 runs
        // every block from 4 through 12, one after another. A new schema change needs a new block
        // here, a higher version number in the constructor, and the same change in the create*
        // methods, because fresh installs go through onCreate only. A table that an earlier block
        // has just created with a create* method already has the later columns, so the later
        // blocks add them only to a table the old version had (users from 4, galleries from 5,
        // events from 7).
        if(oldVersion < 3) {
            // teeth_childrens already exists in a version 2 database, but it lacked the Money
            // column that saveToothRecord, getLostTeeth and getLossMoneySum use.
            AppLog.debug(TAG, "Upgrading database logic from version 2 to 3");

            // teeth_children

            db.execSQL("ALTER TABLE teeth_childrens ADD Money TEXT");

        }
        if(oldVersion < 4) {
            // Version 4 adds the sync bookkeeping: UniqueID, PendingStatus and the remote
            // modification date on children and tooth records, plus the follower tables.
            AppLog.debug(TAG, "Upgrading database logic from version 3 to 4");

            // childrens

            db.execSQL("ALTER TABLE childrens ADD UniqueID TEXT(16) DEFAULT NULL");
            // Existing children get ChildType 2, the value applyChildUpdate gives to children
            // created on the device. SQLite requires a non-NULL default when a NOT NULL column is
            // added to a table that already has rows.
            db.execSQL("ALTER TABLE childrens ADD ChildType INTEGER(1) NOT NULL DEFAULT 2");
            // Existing children keep PendingStatus 0, but they still reach getChildrenSyncOut
            // because their UniqueID is NULL.
            db.execSQL("ALTER TABLE childrens ADD PendingStatus INTEGER(1) NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE childrens ADD DateModRemote TEXT");

            // teeth_children

            db.execSQL("ALTER TABLE teeth_childrens ADD PendingStatus INTEGER(1) NOT NULL DEFAULT 0");
            // DateIns and DateMod stay NULL on rows that existed before; only rows written later
            // get timestamps.
            db.execSQL("ALTER TABLE teeth_childrens ADD DateIns TEXT");
            db.execSQL("ALTER TABLE teeth_childrens ADD DateMod TEXT");
            db.execSQL("ALTER TABLE teeth_childrens ADD DateModRemote TEXT");

            // Marks every existing tooth record as changed once. getTeethSyncOut, which selects
            // PendingStatus != 0, then uploads them as soon as their child has a UniqueID.
            db.execSQL("UPDATE teeth_childrens SET PendingStatus=1");

            // users

            createUsersTable(db);

            // users_children

            createUsersChildrenTable(db);

            // indexes

            db.execSQL("CREATE INDEX tc_index_1 ON teeth_childrens(IDChildren, IDTooth)");

        }
        if(oldVersion < 5) {
            // The galleries table did not exist before version 5, so it is created with its full
            // current column set.
            AppLog.debug(TAG, "Upgrading database logic from version 4 to 5");

            // galleries

            createGalleriesTable(db);
        }
        if(oldVersion < 6) {
            // The teeth table has existed since the first version but only held text ranges; the
            // numeric ranges used for filtering and sorting arrive here.
            AppLog.debug(TAG, "Upgrading database logic from version 5 to 6");

            // Adds EruptionMin, EruptionMax, LossMin and LossMax and fills them for ids 1-20.
            // getAvailableTeeth, getNextTeeth and getTeethList filter and sort on these columns.
            addToothRangeColumns(db);
        }

        if(oldVersion < 7) {
            // events is created in its newest form here, including DescriEx1.
            AppLog.debug(TAG, "Upgrading database logic from version 6 to 7");

            // events

            createEventsTable(db);
        }
        if(oldVersion < 8) {
            // purchases is created in full; no later block alters it.
            AppLog.debug(TAG, "Upgrading database logic from version 7 to 8");

            // purchases

            createPurchasesTable(db);
        }

        if(oldVersion < 9) {
            AppLog.debug(TAG, "Upgrading database logic from version 8 to 9");
            // ShowErupted is added for every old version, because childrens exists in all of them
            // and no earlier block recreates it.
            addShowEruptedAndDeepLinkColumns(db, oldVersion);
        }

        if(oldVersion < 10) {
            AppLog.debug(TAG, "Upgrading database logic from version 9 to 10");
            // Example: from version 4, block 5 has just created galleries with PictureUniqueID and
            // DateModRemote. Running these ALTERs as well would fail with a duplicate column and
            // roll back the whole upgrade.
            if(oldVersion >= 5) {
                addPictureSyncColumns(db);
            }
        }

        if(oldVersion < 11) {
            AppLog.debug(TAG, "Upgrading database logic from version 10 to 11");
            // childrens has existed in every version and never gets recreated, so BirthTime,
            // Weight and Height are added whatever the old version was.
            addChildMeasureColumns(db);
        }

        if(oldVersion < 12) {
            AppLog.debug(TAG, "Upgrading database logic from version 11 to 12");
            // Example: from version 6, block 7 has just created events with DescriEx1 already in
            // it, so only databases that were at 7 or above before this upgrade need the column.
            if(oldVersion >= 7) {
                addEventExtraColumn(db);
            }
        }

        // Reached only when every block ran without throwing; the version number itself is stored
        // by SQLiteOpenHelper after this method returns.
        AppLog.debug(TAG, "Upgrading database completed");

    }

    /**
     * The base SQLiteOpenHelper throws when the file's version is higher than 12. This override
     * only logs, so a database written with a higher version is opened with its schema left as it
     * is.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        AppLog.debug(TAG, "Downgrading database from version " + oldVersion + " to " + newVersion);
    }

    /**
     * Called on every open, after onCreate or onUpgrade when those run; it only logs.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        AppLog.debug(TAG, "onOpen");
    }


    /**
     * Static entry point used by RequestTask on a pool thread; the instance is passed in
     * explicitly.
     */
    static void runRequest(FairyDatabase db, int requestCode, Hashtable data) {
        db.dispatchRequest(requestCode, data);
    }

    /**
     * Every parameter arrives as a string in the Hashtable and is parsed here. A missing numeric
     * key gives Integer.parseInt(null), which throws NumberFormatException out of the background
     * task, and then no callback fires. Codes without a case, such as 6, 7 or 12, reach the empty
     * default and also produce no callback. Most cases hand the method's return to sendResult.
     */
    private void dispatchRequest(int requestCode, Hashtable data) {
        switch (requestCode) {
            case 1:
                // Case 1 with "id" set to "0" inserts a new child, and any other id updates that
                // child. Either way the result is the full children list.
                sendResult(requestCode, applyChildUpdate(Integer.parseInt((String) data.get("id")), (String) data.get("name"), (String) data.get("email"), Integer.parseInt((String) data.get("gender")), (String) data.get("birthdate"), (String) data.get("birthtime"), Integer.parseInt((String) data.get("weight")), Integer.parseInt((String) data.get("height")), Integer.parseInt((String) data.get("showerupted"))));
                break;
            case 2:
                sendResult(requestCode, getAllChildrenJson());
                break;
            case 3:
                // The single-tooth detail comes back even when the child has no record for that
                // tooth; only the reference data is filled then.
                sendResult(requestCode, getToothDetail(Integer.parseInt((String) data.get("childID")), Integer.parseInt((String) data.get("toothID"))));
                break;
            case 4: {
                // Case 4 inlines the same null-or-string split that sendResult performs.
                String result = saveToothRecord(Integer.parseInt((String) data.get("cID")), Integer.parseInt((String) data.get("tID")), (String) data.get("tErupt"), (String) data.get("tLoss"), (String) data.get("tEruptComment"), (String) data.get("tLossComment"), (String) data.get("tMoney"));
                if (result == null) {
                    callback.onRequestCode(requestCode);
                } else {
                    callback.onRequestResult(requestCode, result);
                }
                break;
            }
            case 5:
                // The result is a flat list of signed tooth numbers, as built by
                // getToothIdsWithDates.
                sendResult(requestCode, getToothIdsWithDates(Integer.parseInt((String) data.get("cID"))));
                break;
            case 8:
                // Cases 8 and 11 page through lost and erupted teeth. A numrows of 0 or less
                // returns every row and ignores start, which is still echoed as startPos.
                sendResult(requestCode, getLostTeethJson(Integer.parseInt((String) data.get("cID")), Integer.parseInt((String) data.get("start")), Integer.parseInt((String) data.get("numrows"))));
                break;
            case 9:
                sendResult(requestCode, getLossMoneySum(Integer.parseInt((String) data.get("childID"))));
                break;
            case 10:
                // Only soft-deletes the child; the reply is the remaining children list.
                sendResult(requestCode, deleteChild(Integer.parseInt((String) data.get("childID"))));
                break;
            case 11:
                sendResult(requestCode, getEruptedTeethJson(Integer.parseInt((String) data.get("cID")), Integer.parseInt((String) data.get("start")), Integer.parseInt((String) data.get("numrows"))));
                break;
            case 13:
                // remoteupd is read with Boolean.parseBoolean, so anything other than "true" in
                // any letter case, a missing key included, reads as false and server data is not
                // applied.
                sendResult(requestCode, syncChildIn(Integer.parseInt((String) data.get("childID")), (String) data.get("uniqueid"), (String) data.get("name"), Integer.parseInt((String) data.get("gender")), (String) data.get("birthdate"), Integer.parseInt((String) data.get("status")), Integer.parseInt((String) data.get("showerupted")), (String) data.get("datemod"), Boolean.parseBoolean((String) data.get("remoteupd"))));
                break;
            case 15:
                sendResult(requestCode, syncToothIn(Integer.parseInt((String) data.get("id")), (String) data.get("erupted"), (String) data.get("lost"), (String) data.get("eruptedtxt"), (String) data.get("losttxt"), (String) data.get("money"), Integer.parseInt((String) data.get("status")), (String) data.get("datemod"), Boolean.parseBoolean((String) data.get("remoteupd"))));
                break;
            case 16:
                // The uniqueid here is the child's server id, not its local _id.
                sendResult(requestCode, getChildFollowers((String) data.get("uniqueid"), Integer.parseInt((String) data.get("start")), Integer.parseInt((String) data.get("numrows"))));
                break;
            case 17:
                sendResult(requestCode, addFollower((String) data.get("uniqueid"), (String) data.get("email"), (String) data.get("deeplink")));
                break;
            case 18:
                sendResult(requestCode, markFollowerRemoved((String) data.get("uniqueid"), (String) data.get("email")));
                break;
            case 20:
                // Empty strings for uniqueid or email remove that filter in getPendingFollowers.
                // Sending both empty lists every pending link.
                sendResult(requestCode, getPendingFollowers((String) data.get("uniqueid"), (String) data.get("email")));
                break;
            case 21:
                sendResult(requestCode, resolveFollowerStatus(Integer.parseInt((String) data.get("id")), Integer.parseInt((String) data.get("status"))));
                break;
            case 23:
                // Case 23 returns the same all-children JSON as case 2.
                sendResult(requestCode, getChildrenJson(0));
                break;
            case 27:
                // Case 27 parses to long; "0" for either id removes that filter, so "0" and "0"
                // upload every pending tooth record.
                sendResult(requestCode, getTeethSyncOut(Long.parseLong((String) data.get("childID")), Long.parseLong((String) data.get("toothID"))));
                break;
            case 28:
                sendResult(requestCode, getChildrenSyncOut());
                break;
            case 29:
                sendResult(requestCode, getChildrenForSync());
                break;
            case 31:
                sendResult(requestCode, getAllFollowers());
                break;
            case 39:
                // profile is read with Boolean.parseBoolean; "true" makes the new picture the only
                // Main one in its child, tooth and type set.
                sendResult(requestCode, addPicture(Long.parseLong((String) data.get("childid")), Long.parseLong((String) data.get("toothid")), Integer.parseInt((String) data.get("type")), (String) data.get("name"), (String) data.get("date"), (String) data.get("path"), Boolean.parseBoolean((String) data.get("profile"))));
                break;
            case 40:
                sendResult(requestCode, markPictureDeleted(Long.parseLong((String) data.get("picid"))));
                break;
            case 41:
                sendResult(requestCode, getPicturesJson(Long.parseLong((String) data.get("childid")), Long.parseLong((String) data.get("toothid")), Integer.parseInt((String) data.get("type"))));
                break;
            case 42:
                sendResult(requestCode, setPictureMain(Long.parseLong((String) data.get("picid"))));
                break;
            case 63:
                // clearAllData always returns "", so case 63 always ends in onRequestResult, even
                // when one of its deletes failed.
                sendResult(requestCode, clearAllData());
                break;
            default:
                break;
        }
    }

    /**
     * null, which the methods here return after a logged SQLiteException, goes to onRequestCode
     * with the code alone. Any string, "" included, goes to onRequestResult.
     */
    private void sendResult(int requestCode, String result) {
        if (result == null) {
            callback.onRequestCode(requestCode);
        } else {
            callback.onRequestResult(requestCode, result);
        }
    }

    /**
     * The "URL" entry carries the request code and is removed before dispatch, so only real
     * parameters reach dispatchRequest. The same Hashtable object is handed to the task, so it
     * belongs to the task from here on. THREAD_POOL_EXECUTOR lets several requests run at once
     * instead of one after another, and their callbacks arrive on worker threads. A missing or
     * non-numeric "URL" throws NumberFormatException on the caller's thread before any task is
     * started.
     */
    public void executeRequest(Hashtable data) {
        int requestCode = Integer.valueOf((String)data.get("URL"));
        data.remove("URL");
        new RequestTask(requestCode, data).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Doubles each single quote so a value can sit inside '...' in SQL built by concatenation, and
     * turns null into "". It is also applied to values stored through ContentValues, so those
     * columns hold the doubled form and readers pass them through unescapeText. For example, it's
     * is stored as it''s.
     */
    private static String escapeText(String value) {
        return value != null ? value.replace("'", "''") : "";
    }

    /**
     * Reverses escapeText and also turns the two-character sequences backslash-r and backslash-n
     * into real carriage return and line feed characters. null becomes "", so fields read through
     * it are never null; a child with no UniqueID comes back with uniqueID "". Example: it''s\nok
     * becomes it's, a line break, then ok.
     */
    private static String unescapeText(String value) {
        if(value == null) value = "";
        value = value.replace("\\r", "\r");
        value = value.replace("\\n", "\n");
        value = value.replace("''", "'");
        return value;
    }

    /**
     * A childID of 0 lists every child that is not soft-deleted; any other value gives a list with
     * at most that child. null only when getChildren hit an SQLiteException; an empty table still
     * encodes an empty list.
     */
    private String getChildrenJson(int childID) {
        List children = getChildren(childID);
        if (children != null) {
            return new JsonEncoder().encode(children);
        }
        return null;
    }

    private String getAllChildrenJson() {
        return getChildrenJson(0);
    }

    /**
     * Children soft-deleted by deleteChild (PendingStatus -1) are left out. The count is 0 both
     * for an empty table and after a logged query failure.
     */
    public int countChildren() {
        AppLog.debug(TAG, "DB.countChildren");
        int count = 0;
        String cString = "SELECT COUNT(*)";
        cString += " FROM childrens";
        cString += " WHERE PendingStatus!=-1";
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            Cursor cur = db.rawQuery(cString, null);
            if (cur.moveToFirst()) {
                count = cur.getInt(0);
            }
            cur.close();
        } catch (SQLiteException ex) {
            AppLog.errorWithThrowable(TAG, "exception on query", ex);
        }
        return count;
    }

    /**
     * Counts events of Type 7 that are not soft-deleted and whose child has ChildType 2. Because
     * the WHERE tests c.ChildType, events without a matching child row drop out, so the LEFT JOIN
     * acts as an inner join.
     */
    public int countVoiceNotes() {
        AppLog.debug(TAG, "DB.countVoiceNotes");
        int count = 0;
        String query = "SELECT COUNT(*)";
        query += " FROM events AS e ";
        query += " LEFT JOIN childrens AS c ON e.IDChild=c._id ";
        query += " WHERE e.Type = 7 AND e.PendingStatus != -1 AND c.ChildType = 2";
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            Cursor cur = db.rawQuery(query, null);
            if (cur.moveToFirst()) {
                count = cur.getInt(0);
            }
            cur.close();
        } catch (SQLiteException ex) {
            AppLog.errorWithThrowable(TAG, "exception on query", ex);
        }
        return count;
    }

    /**
     * Lists purchases that are not soft-deleted, in table order, with each text column unescaped.
     * Returns null after a query error and an empty list when there are none.
     */
    public List getPurchases() {
        AppLog.debug(TAG, "DB.vkGetPurchases");
        List purchases = new ArrayList();
        String cString = "SELECT OrderID, ProductID, Token";
        cString += " FROM purchases ";
        cString += "WHERE PendingStatus != -1";
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            Cursor cur = db.rawQuery(cString, null);
            if (cur.moveToFirst()) {
                do {
                    cur.getInt(1);
                    PurchaseItem item = new PurchaseItem();
                    item.orderID = unescapeText(cur.getString(0));
                    item.skuID = unescapeText(cur.getString(1));
                    item.purchaseToken = unescapeText(cur.getString(2));
                    purchases.add(item);
                } while (cur.moveToNext());
            }
            cur.close();
            return purchases;
        } catch (SQLiteException ex) {
            AppLog.errorWithThrowable(TAG, "exception on query", ex);
            return null;
        }
    }

    /**
     * A single timestamp is taken for the whole batch, so every row inserted by one call shares
     * its DateIns. After inserting, all purchases are read again and encoded as a PurchaseList, so
     * the result also holds rows stored earlier. No transaction is used, so rows inserted before a
     * failure stay even though null is returned.
     */
    public String savePurchases(List purchases) {
        AppLog.debug(TAG, "DB.vkSavePurchaseItems (n.items = " + purchases.size() + ")");
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            String dateIns = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
            for (PurchaseItem item : (List<PurchaseItem>) purchases) {
                String skuID = item.skuID;
                // products already stored are skipped, the rewarded audio note is always added
                if (skuID != null && !skuID.equals("RewardedAudioNote")
                        && db.rawQuery("SELECT _id FROM purchases WHERE ProductID=?", new String[]{item.skuID}).moveToFirst()) {
                    AppLog.debug(TAG, "DB.vkSavePurchaseItems prodotto " + item.skuID + " presente");
                    continue;
                }
                // Reached for new products, for RewardedAudioNote on every call, and for a null
                // skuID, which skips the lookup. New rows keep PendingStatus 0 and a NULL
                // UniqueID, which is how getPurchasesPendingSync finds them.
                AppLog.debug(TAG, "DB.vkSavePurchaseItems INSERISCO prodotto " + item.skuID);
                ContentValues values = new ContentValues();
                values.put("OrderID", escapeText(item.orderID));
                values.put("ProductID", escapeText(item.skuID));
                values.put("Token", escapeText(item.purchaseToken));
                values.put("DateIns", dateIns);
                db.insert("purchases", null, values);
            }
            // Reread through getPurchases so the JSON reflects the table and not just the list
            // passed in; a failed reread makes the whole call return null.
            List objects = getPurchases();
            if (objects == null) {
                return null;
            }
            PurchaseList list = new PurchaseList();
            list.purchases = (PurchaseItem[]) objects.toArray(new PurchaseItem[objects.size()]);
            return new JsonEncoder().encode(list);
        } catch (SQLiteException ex) {
            AppLog.errorWithThrowable(TAG, "exception on query", ex);
            return null;
        }
    }

    /**
     * An id of 0 returns every event of the child. A non-zero id narrows to that one event, and
     * only if it belongs to the child, so a wrong child gives an empty list. Type goes into the
     * Event constructor; uniqueId is read as stored while the text columns are unescaped.
     */
    public List getChildEvents(long child, long id) {
        AppLog.debug(TAG, "DB.vkGetChildEvents (childID = " + child + ")");
        List eventList = new ArrayList();
        String cString = "SELECT _id, EventUniqueId, Type, Date, Description, DescriEx1, Path";
        cString += " FROM events ";
        cString += " WHERE IDChild = " + child + " AND PendingStatus != -1";
        if (id != 0L) {
            cString += " AND _id = " + id;
        }
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            Cursor cur = db.rawQuery(cString, null);
            if (cur.moveToFirst()) {
                do {
                    int eventType = cur.getInt(2);
                    Event event = new Event(eventType);
                    event.id = cur.getLong(0);
                    event.uniqueId = cur.getString(1);
                    event.date = unescapeText(cur.getString(3));
                    event.text = unescapeText(cur.getString(4));
                    event.extra1 = unescapeText(cur.getString(5));
                    event.path = unescapeText(cur.getString(6));
                    eventList.add(event);
                } while (cur.moveToNext());
            }
            cur.close();
            return eventList;
        } catch (SQLiteException ex) {
            AppLog.errorWithThrowable(TAG, "exception on query", ex);
            return null;
        }
    }

    /**
     * An event id of 0 inserts a new row with PendingStatus 0 and a NULL EventUniqueID;
     * getEventsPendingSync picks that up through its EventUniqueID IS NULL test. Any other id
     * updates the date and texts and adds one to PendingStatus; an update never changes Type or
     * Path. The result is an EventsList holding only this event, read back through getChildEvents.
     */
    public String saveChildEvent(long child, Event event) {
        AppLog.debug(TAG, "DB.vkUpdateChildEvent (child = " + child + ")" + "(id = " + event.id + ") ");
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
            if (event.id == 0L) {
                ContentValues values = new ContentValues();
                values.put("IDChild", child);
                values.put("Type", event.type);
                values.put("Date", escapeText(event.date));
                values.put("Description", escapeText(event.text));
                values.put("DescriEx1", escapeText(event.extra1));
                values.put("Path", escapeText(event.path));
                values.put("DateMod", date);
                values.put("DateIns", date);
                long id = db.insert("events", null, values);
                // insert reports failure with -1 instead of throwing, so the failure has to be
                // turned into a null result here.
                if (id == -1L) {
                    return null;
                }
                // The new row id is written back into the caller's Event, so saving the same
                // object again updates the row instead of inserting a second one.
                event.id = id;
            } else {
                String cString = "UPDATE events SET ";
                cString += " Date='" + escapeText(event.date) + "',";
                cString += " Description='" + escapeText(event.text) + "',";
                cString += " DescriEx1='" + escapeText(event.extra1) + "',";
                cString += " DateMod='" + date + "',";
                // The counter is incremented rather than set to 1 because syncEventIn clears it
                // only where PendingStatus still equals the value sent out. Example: an event
                // uploaded with 1 is edited during the upload and becomes 2; the acknowledgement
                // then matches no row, and the event stays pending for the next round.
                cString += " PendingStatus=PendingStatus+1";
                cString += " WHERE _id=" + event.id;
                db.execSQL(cString);
            }
            List objects = getChildEvents(child, event.id);
            if (objects == null) {
                return null;
            }
            EventsList list = new EventsList();
            list.events = (Event[]) objects.toArray(new Event[objects.size()]);
            return new JsonEncoder().encode(list);
        } catch (SQLiteException ex) {
            AppLog.errorWithThrowable(TAG, "exception on query", ex);
            return null;
        }
    }

    /**
     * Soft delete: PendingStatus -1 hides the event from getChildEvents and countVoiceNotes but
     * keeps it in getEventsPendingSync, and syncEventIn removes the row once the server echoes -1.
     * Returns true only if exactly one row changed, so an unknown id gives false.
     */
    public boolean deleteChildEvent(long child, Event event) {
        AppLog.debug(TAG, "DB.vkDeleteChildEvent (child = " + child + ")" + "(id = " + event.id + ") ");
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            ContentValues cv = new ContentValues();
            cv.put("PendingStatus", String.valueOf(-1));
            return db.update("events", cv, "_id=?", new String[]{String.valueOf(event.id)}) == 1;
        } catch (SQLiteException ex) {
            AppLog.errorWithThrowable(TAG, "exception on query", ex);
            return false;
        }
    }

    /**
     * Reads every child that is not soft-deleted, or only childID when it is non-zero. Name and
     * UniqueID are unescaped; Email, BirthDate and BirthTime come back as stored. The result lists
     * Child objects in table order, or null after an error.
     */
    private List getChildren(int childID) {
        AppLog.debug(TAG, "DB.vkGetChildList (childID = " + childID + ")");
        List childrens = new ArrayList();
        String cString = "SELECT _id, UniqueID, Name, Email, Gender, BirthDate, BirthTime, Weight, Height, ChildType, ShowErupted";
        cString += " FROM childrens AS c ";
        cString += " WHERE PendingStatus!=-1";
        if (childID != 0) {
            cString += " AND _id=" + childID;
        }
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            Cursor cur = db.rawQuery(cString, null);
            if (cur.moveToFirst()) {
                do {
                    Child child = new Child();
                    child.id = cur.getInt(0);
                    child.uniqueID = unescapeText(cur.getString(1));
                    child.name = unescapeText(cur.getString(2));
                    child.email = cur.getString(3);
                    child.gender = cur.getInt(4);
                    child.birthDate = cur.getString(5);
                    child.birthTime = cur.getString(6);
                    child.weight = cur.getInt(7);
                    child.height = cur.getInt(8);
                    child.type = cur.getInt(9);
                    child.showErupted = cur.getInt(10);
                    childrens.add(child);
                } while (cur.moveToNext());
            }
            cur.close();
            return childrens;
        } catch (SQLiteException ex) {
            AppLog.errorWithThrowable(TAG, "exception on query", ex);
            return null;
        }
    }

    /**
     * The LEFT JOIN keeps the reference row even when the child has no record for that tooth, so
     * the result still carries the tooth's range texts with empty dates; IFNULL gives "" instead
     * of null for both dates. If several teeth_childrens rows exist for the same child and tooth,
     * the loop overwrites the fields and the last row read wins. An id outside 1-20 matches
     * nothing, and the encoded Tooth carries only its id.
     */
    public String getToothDetail(int childID, int toothID) {
        Tooth tooth = new Tooth();
        tooth.id = (long) toothID;
        String cString = "SELECT t.Eruption, t.Loss, ";
        cString += " IFNULL(tc.EruptionDate, ''), IFNULL(tc.LossDate, ''), ";
        cString += " tc.EruptionComment, tc.LossComment, tc.Money";
        cString += " FROM teeth AS t ";
        cString += " LEFT JOIN teeth_childrens AS tc ON t._id=tc.IDTooth ";
        cString += "\tAND tc.IDChildren=" + childID + " WHERE t._id=" + toothID;
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            Cursor cur = db.rawQuery(cString, null);
            if (cur.moveToFirst()) {
                do {
                    // Eruption and Loss here are the display texts built by buildToothValues, such
                    // as "8-12" plus the months label, not the numeric range columns.
                    tooth.eruptionTime = unescapeText(cur.getString(0));
                    tooth.lossTime = unescapeText(cur.getString(1));
                    tooth.eruptedDate = cur.getString(2);
                    tooth.lostDate = cur.getString(3);
                    tooth.eruptedComment = unescapeText(cur.getString(4));
                    tooth.lostComment = unescapeText(cur.getString(5));
                    tooth.money = unescapeText(cur.getString(6));
                    // The name and position come from the current string resources, not from the
                    // Name and Description columns written at install time, so they follow the
                    // current language.
                    tooth.name = getToothName(toothID);
                    tooth.description = getToothPosition(toothID);
                } while (cur.moveToNext());
            }
            cur.close();
            return new JsonEncoder().encode(tooth);
        } catch (SQLiteException ex) {
            AppLog.errorWithThrowable(TAG, "exception on query", ex);
            return null;
        }
    }

    /**
     * Applies the server's answer for one child that was uploaded. UniqueID is written first and
     * unconditionally, so a child sent without one is linked to its server id even if the status
     * check below leaves it pending. A status of -1 deletes the child and its tooth records for
     * good. Otherwise the server fields overwrite the local ones only when dateMod is non-empty,
     * status is non-zero and remoteUpd is true. A null dateMod throws NullPointerException, which
     * the SQLiteException handler does not catch.
     */
    private String syncChildIn(int childID, String uniqueID, String name, int gender, String birthDate, int status, int showErupted, String dateMod, boolean remoteUpd) {
        AppLog.debug(TAG, "DB.childSyncIn (childID = " + childID + ") (uniqueID = " + uniqueID + ") (status = " + status + ") (showErupted = " + showErupted + ") (name = " + name + ") (gender = " + gender + ") (birthdate = " + birthDate + ") (datemod = " + dateMod + ") (remoteUpd = " + remoteUpd + ")");
        ContentValues values = new ContentValues();
        values.put("UniqueID", uniqueID);

        Child child = new Child();
        child.id = childID;
        child.uniqueID = uniqueID;
        // The returned Child echoes the local id, the server id and the sent status. Its name,
        // birth date, gender and ShowErupted are filled only when the server data was applied.
        child.pendingStatus = status;

        SQLiteDatabase db = this.getWritableDatabase();
        try {
            if (status == -1) {
                // Only teeth_childrens and childrens rows are removed here; events and gallery
                // rows of the child stay.
                db.execSQL("DELETE FROM teeth_childrens WHERE IDChildren=" + childID);
                db.execSQL("DELETE FROM childrens WHERE _id=" + childID);
                return new JsonEncoder().encode(child);
            }
            // This first update matches on _id alone, so the server id sticks even when the
            // conditional update below changes nothing.
            db.update("childrens", values, "_id=?", new String[]{String.valueOf(childID)});
            values.clear();
            values.put("PendingStatus", "0");
            if (!dateMod.equals("")) {
                values.put("DateModRemote", dateMod);
                if (status != 0 && remoteUpd) {
                    AppLog.debug(TAG, "PRENDO BUONI I DATI SUL SERVER");
                    values.put("Name", escapeText(name));
                    values.put("BirthDate", escapeText(birthDate));
                    values.put("Gender", gender);
                    values.put("ShowErupted", showErupted);

                    child.name = name;
                    child.birthDate = birthDate;
                    child.gender = gender;
                    child.showErupted = showErupted;
                    child._remoteUpd = remoteUpd;
                }
            }
            // Example: a child sent with status 2 and not edited since still has 2, so it drops to
            // 0. Had it been edited in the meantime, it would hold 3, stay pending, and be sent
            // again with the new data.
            db.update("childrens", values, "_id=? AND PendingStatus=?", new String[]{String.valueOf(childID), String.valueOf(status)});
            return new JsonEncoder().encode(child);
        } catch (SQLiteException ex) {
            AppLog.errorWithThrowable(TAG, "exception on query", ex);
            return null;
        }
    }

    /**
     * Merges the server's list of children, matching rows by UniqueID instead of local id. No
     * transaction is used, so each statement commits on its own. An SQLiteException on one child
     * sends onRequestCode(32) and the loop moves on; onRequestResult(32, "") is sent at the end in
     * every case, so after an error the callback receives both. totalRows must not exceed the
     * length of children.
     */
    public void syncChildrenIn(ChildrenList list) {
        long startTime = System.currentTimeMillis();

        // A null list ends the call with only onRequestCode(32); nothing is written.
        if (list == null) {
            callback.onRequestCode(32);
            return;
        }

        SQLiteDatabase db = this.getWritableDatabase();
        for (int i = 0; i < list.totalRows; i++) {
            Child child = list.children[i];
            try {
                // The delete uses the incoming child.id as the local _id, together with all of
                // that child's tooth records.
                if (child.pendingStatus == Child.STATUS_DELETED) {
                    db.execSQL("DELETE FROM teeth_childrens WHERE IDChildren=" + child.id);
                    db.execSQL("DELETE FROM childrens WHERE _id=" + child.id);
                } else {
                    ContentValues values = new ContentValues();
                    values.put("Name", child.name);
                    // Both null and the all-zero date are stored as "", the form the date filters
                    // elsewhere treat as no date.
                    if (child.birthDate == null || child.birthDate.equals("0000-00-00 00:00:00")) {
                        child.birthDate = "";
                    }
                    values.put("BirthDate", child.birthDate);
                    values.put("BirthTime", child.birthTime);
                    values.put("Weight", child.weight);
                    values.put("Height", child.height);
                    values.put("Gender", child.gender);
                    values.put("ChildType", String.valueOf(child.type));
                    values.put("ShowErupted", String.valueOf(child.showErupted));
                    values.put("DateModRemote", child.dateMod);

                    // The lookup by server id decides between update and insert. An existing row's
                    // DateModRemote is read here for the newer-wins test below.
                    Cursor cur = db.rawQuery("SELECT _id, DateModRemote FROM childrens WHERE UniqueID=?", new String[]{String.valueOf(child.uniqueID)});
                    if (cur.moveToFirst()) {
                        if (child.type == Child.CHILD_TYPE_R) {
                            db.update("childrens", values, "UniqueID=?", new String[]{child.uniqueID});
                        } else {
                            // the server copy wins only when it is newer
                            String itemDateRemote = cur.getString(1);
                            // Both dates are parsed with the same yyyy-MM-dd HH:mm:ss pattern. A
                            // local row that never received a remote date has NULL there, parse
                            // throws, and the server copy is not applied to it.
                            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                            try {
                                Date itemDate = df.parse(itemDateRemote);
                                Date fromOnline = df.parse(child.dateMod);
                                if (fromOnline.after(itemDate)) {
                                    AppLog.debug(TAG, "MODIFIHCE SERVER + RECENTI");
                                    db.update("childrens", values, "UniqueID=?", new String[]{child.uniqueID});
                                }
                            } catch (ParseException | NullPointerException e) {
                                // unparsable dates keep the local copy
                            }
                        }
                    } else {
                        // Rows new to this device take the server id and keep the default
                        // PendingStatus 0, so they are not uploaded back as pending.
                        values.put("UniqueID", child.uniqueID);
                        values.put("DateIns", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()));
                        values.put("DateMod", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()));
                        db.insert("childrens", null, values);
                    }
                    cur.close();
                }
            } catch (SQLiteException ex) {
                AppLog.errorWithThrowable(TAG, "exception on query", ex);
                callback.onRequestCode(32);
            }
        }

        AppLog.info(TAG, "doUpdateChildrenList " + (System.currentTimeMillis() - startTime) + " ms");

        callback.onRequestResult(32, "");
    }

    /**
     * Public form of applyChildUpdate for a Child object. Null strings become "" before they reach
     * escapeText, and the id is narrowed to int, so 0 still means insert.
     */
    public String updateChildRecord(Child child) {
        return applyChildUpdate(((int) child.id), nullToEmpty(child.name), nullToEmpty(child.email), child.gender, nullToEmpty(child.birthDate), nullToEmpty(child.birthTime), child.weight, child.height, child.showErupted);
    }

    private String nullToEmpty(String value) {
        if (value == null) return "";
        return value;
    }

    /**
     * A childId of 0 inserts a new child with ChildType 2 and a NULL UniqueID, which
     * getChildrenSyncOut selects through its UniqueID IS NULL test. Any other id updates every
     * editable field and adds one to PendingStatus so the change is uploaded later. The result is
     * always the whole children list from getChildrenJson(0), not just the edited child. An update
     * of a missing id changes nothing and still returns the list.
     */
    private String applyChildUpdate(int childId, String name, String email, int gender, String birthDate, String birthTime, int weight, int height, int showErupted) {
        AppLog.debug(TAG, "DB.vkChildUpdate (id = " + childId + ") (name = " + name + ") (email = " + email + ") (gender = " + gender + ") (birthdate = " + birthDate + ") (birthtime = " + birthTime + ") (weight = " + weight + ") (height = " + height + ") (showErupted = " + showErupted + ")");
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            String cString;
            if (childId == 0) {
                ContentValues values = new ContentValues();
                values.put("Name", escapeText(name));
                values.put("Email", escapeText(email));
                values.put("BirthDate", escapeText(birthDate));
                values.put("BirthTime", escapeText(birthTime));
                values.put("Weight", weight);
                values.put("Height", height);
                values.put("Gender", gender);
                // ChildType is NOT NULL without a default in createChildrenTable, so an insert
                // must always set it.
                values.put("ChildType", String.valueOf(2));
                values.put("ShowErupted", showErupted);
                values.put("DateMod", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()));
                values.put("DateIns", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()));
                db.insert("childrens", null, values);
            } else {
                cString = "UPDATE childrens SET";
                cString += " Name='" + escapeText(name) + "',";
                cString += " Email='" + escapeText(email) + "',";
                cString += " BirthDate='" + escapeText(birthDate) + "', ";
                cString += " BirthTime='" + escapeText(birthTime) + "', ";
                cString += " Weight=" + weight + ",";
                cString += " Height=" + height + ",";
                cString += " Gender=" + gender + ",";
                cString += " ShowErupted=" + showErupted + ",";
                cString += " DateMod='" + (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date()) + "',";
                // Incrementing instead of setting 1 lets syncChildIn keep the child pending when
                // it was edited again after being uploaded.
                cString += " PendingStatus=PendingStatus+1";
                cString += " WHERE _id=" + childId;
                db.execSQL(cString);
            }
            return getChildrenJson(0);
        } catch (SQLiteException ex) {
            AppLog.errorWithThrowable(TAG, "exception on query", ex);
            return null;
        }
    }

    /**
     * Soft delete: -1 hides the child from getChildren and countChildren. Because -1 is non-zero,
     * getChildrenSyncOut still sends the child, and syncChildIn erases the row and its tooth
     * records once the server answers with -1. The result is the remaining children list.
     */
    private String deleteChild(int childID) {
        AppLog.debug(TAG, "DB.vkChildDelete " + childID);
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("PendingStatus", String.valueOf(-1));
            db.update("childrens", values, "_id=?", new String[]{String.valueOf(childID)});
            return getChildrenJson(0);
        } catch (SQLiteException ex) {
            AppLog.errorWithThrowable(TAG, "exception on query", ex);
            return null;
        }
    }

    /**
     * Builds one teeth row. Example: eruption 8 and 12 become "8-12 " plus the months label, and
     * loss 72 and 84 become 72/12 = 6 and 84/12 = 7, so "6-7 " plus the years label. The division
     * is integer, so a loss bound that is not a whole number of years would be cut down. Name and
     * Description are stored in the language active at creation time.
     */
    private ContentValues buildToothValues(int toothId, int nameRes, int eruptionMin, int eruptionMax, int lossMin, int lossMax, String description) {

        String eruption = "" + eruptionMin + "-" + eruptionMax + " " + getResourceString(R.string.mos);
        String loss = "" + lossMin/12 + "-" + lossMax/12 + " " + getResourceString(R.string.yrs);

        ContentValues values = new ContentValues();
        values.put("_id", toothId);
        values.put("Name", context.getString(nameRes));
        values.put("Eruption", eruption);
        values.put("EruptionMin", eruptionMin);
        values.put("EruptionMax", eruptionMax);
        values.put("Loss", loss);
        values.put("LossMin", lossMin);
        values.put("LossMax", lossMax);
        values.put("Description", description);
        return values;
    }

    /**
     * Takes the julianday difference in days and divides it by 30.42, roughly 365/12, then
     * truncates through the cast. Example: 100 days gives 3.29, so 3. A date in the future gives a
     * negative count, and 0 is returned after a query error. The date is bound as a parameter
     * rather than pasted into the SQL.
     */
    public int getMonthsSince(String date) {
        int months = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        String cString;
        cString = "SELECT cast(((julianday('now') - julianday(?)) / 30.42) as int) as Months";
        AppLog.debug(TAG, cString);
        try {
            Cursor cur = db.rawQuery(cString, new String[]{String.valueOf(date)});
            if (cur.moveToFirst()) {
                months = cur.getInt(0);
            }
            cur.close();
        } catch (SQLiteException ex) {
            AppLog.errorWithThrowable(TAG, "exception on query", ex);
        }
        return months;
    }

    /**
     * Same age formula applied to the child's BirthDate and returned as JSON; a missing child
     * gives 0.
     */
    public String getChildMonths(long childID) {
        SQLiteDatabase db = this.getReadableDatabase();
        String cString = "SELECT cast(((julianday('now') - julianday(BirthDate)) / 30.42) as int) as Months";
        cString += " FROM childrens where _id=" + childID;
        AppLog.debug(TAG, cString);
        try {
            Cursor cur = db.rawQuery(cString, null);
            int months = cur.moveToFirst() ? cur.getInt(0) : 0;
            cur.close();
            return new JsonEncoder().encode(months);
        } catch (SQLiteException ex) {
            AppLog.errorWithThrowable(TAG, "exception on query", ex);
            return null;
        }
    }

    /**
     * First computes the child's age in months. It then lists reference teeth whose range has
     * begun (EruptionMin or LossMin below the age), or with pastMax whose range has already ended,
     * leaving out teeth that already have a valid date for that event. Example for eruption at 14
     * months: EruptionMin < 14 gives teeth 1, 2, 4, 6, 7, 9, 11, 12, 16 and 17; with pastMax,
     * EruptionMax < 14 gives 1, 2, 6, 7, 11 and 16. An unknown child gives an empty array.
     */
    public String getAvailableTeeth(long childID, boolean eruption, boolean pastMax) {
        List list = new ArrayList();
        SQLiteDatabase db = this.getReadableDatabase();
        String cString;
        cString = "SELECT cast(((julianday('now') - julianday(BirthDate)) / 30.42) as int) as Months";
        cString += " FROM childrens where _id=" + childID;
        AppLog.debug(TAG, cString);
        try {
            Cursor cur = db.rawQuery(cString, null);
            if (cur.moveToFirst()) {
                int months = cur.getInt(0);
                if (eruption) {
                    cString = "SELECT _id, EruptionMin, EruptionMax FROM teeth AS t WHERE ";
                    cString += pastMax ? " EruptionMax < " + months : " EruptionMin < " + months;
                    cString += " AND _id NOT IN (";
                    cString += "\tSELECT IDTooth FROM teeth_childrens AS tc WHERE ";
                    cString += "\tIDChildren=" + childID;
                    // A tooth counts as recorded only with a date that is not NULL, not empty and
                    // not the all-zero date. The same three tests are used by getNextTeeth and by
                    // the erupted and lost readers.
                    cString += " AND (tc.EruptionDate IS NOT NULL AND tc.EruptionDate != '' AND tc.EruptionDate != '0000-00-00 00:00:00')) ";
                    cString += "\tORDER BY EruptionMin";
                } else {
                    cString = "SELECT _id, LossMin, LossMax FROM teeth AS t WHERE ";
                    cString += pastMax ? " LossMax < " + months : " LossMin < " + months;
                    cString += " AND _id NOT IN (";
                    cString += "\tSELECT IDTooth FROM teeth_childrens AS tc WHERE ";
                    cString += "\tIDChildren=" + childID;
                    cString += " AND (tc.LossDate IS NOT NULL AND tc.LossDate != '' AND tc.LossDate != '0000-00-00 00:00:00')) ";
                    cString += "\tORDER BY LossMin, LossMax";
                }
                AppLog.debug(TAG, cString);
                Cursor curTooth = db.rawQuery(cString, null);
                if (curTooth.moveToFirst()) {
                    do {
                        Tooth tooth = new Tooth();
                        // Only the two range fields the query selected are filled; the other pair
                        // keeps the Tooth defaults.
                        tooth.id = curTooth.getInt(0);
                        if (eruption) {
                            tooth.eruptionMin = curTooth.getInt(1);
                            tooth.eruptionMax = curTooth.getInt(2);
                        } else {
                            tooth.lossMin = curTooth.getInt(1);
                            tooth.lossMax = curTooth.getInt(2);
                        }
                        tooth.name = getToothName((int) tooth.id);
                        tooth.description = getToothPosition((int) tooth.id);
                        list.add(tooth);
                    } while (curTooth.moveToNext());
                }
                curTooth.close();
            }
            cur.close();
            Tooth[] teeth = (Tooth[]) list.toArray(new Tooth[list.size()]);
            return new JsonEncoder().encode(teeth);
        } catch (SQLiteException ex) {
            AppLog.errorWithThrowable(TAG, "exception on query", ex);
            return null;
        }
    }

    /**
     * Lists teeth whose range has not begun yet (Min at or above the age) and that have no
     * recorded date, earliest first. Example at 30 months for eruption: no tooth has EruptionMin
     * 30 or more, since the largest is 25, so the fallback runs and returns the unrecorded teeth
     * among 15 and 20 (23-31) and then 5 and 10 (25-33).
     */
    public String getNextTeeth(long childID, boolean eruption) {
        List list = new ArrayList();
        SQLiteDatabase db = this.getReadableDatabase();
        String cString;
        cString = "SELECT cast(((julianday('now') - julianday(BirthDate)) / 30.42) as int) as Months";
        cString += " FROM childrens where _id=" + childID;
        AppLog.debug(TAG, cString);
        try {
            Cursor cur = db.rawQuery(cString, null);
            if (cur.moveToFirst()) {
                int months = cur.getInt(0);
                AppLog.debug(TAG, "child (id = " + childID + ") (months = " + months + ")");
                if (eruption) {
                    cString = "SELECT _id, EruptionMin FROM teeth AS t WHERE ";
                    // The comparison is >=, so a tooth whose range starts exactly at the current
                    // age still counts as upcoming.
                    cString += " EruptionMin>= " + months;
                    cString += " AND _id NOT IN (";
                    cString += "\tSELECT IDTooth FROM teeth_childrens AS tc WHERE ";
                    cString += "\tIDChildren=" + childID;
                    cString += " AND (tc.EruptionDate IS NOT NULL AND tc.EruptionDate != '' AND tc.EruptionDate != '0000-00-00 00:00:00')) ";
                    cString += "\tORDER BY EruptionMin";
                } else {
                    cString = "SELECT _id, LossMin FROM teeth AS t WHERE ";
                    cString += " LossMin>= " + months;
                    cString += " AND _id NOT IN (";
                    cString += "\tSELECT IDTooth FROM teeth_childrens AS tc WHERE ";
                    cString += "\tIDChildren=" + childID;
                    cString += " AND (tc.LossDate IS NOT NULL AND tc.LossDate != '' AND tc.LossDate != '0000-00-00 00:00:00')) ";
                    cString += "\tORDER BY LossMin, LossMax";
                }
                AppLog.debug(TAG, cString);
                Cursor curTooth = db.rawQuery(cString, null);

                if (curTooth.moveToFirst()) {
                    do {
                        Tooth tooth = new Tooth();
                        tooth.id = curTooth.getInt(0);
                        if (eruption) {
                            tooth.eruptionMin = curTooth.getInt(1);
                        } else {
                            tooth.lossMin = curTooth.getInt(1);
                        }
                        tooth.name = getToothName((int) tooth.id);
                        tooth.description = getToothPosition((int) tooth.id);
                        list.add(tooth);
                    } while (curTooth.moveToNext());
                } else {
                    // no upcoming tooth: for eruption fall back to the teeth whose range covers the current age
                    String cStringEx = cString;
                    // For loss no fallback query is built, so cStringEx equals the first query,
                    // and the list stays empty. For example, at 150 months no tooth has LossMin at
                    // or above 150.
                    if (eruption) {
                        cStringEx = "SELECT _id, EruptionMin, EruptionMax FROM teeth AS t WHERE ";
                        cStringEx += " EruptionMin<= " + months;
                        cStringEx += " AND EruptionMax>=" + months;
                        cStringEx += " AND _id NOT IN (";
                        cStringEx += "\tSELECT IDTooth FROM teeth_childrens AS tc WHERE ";
                        cStringEx += "\tIDChildren=" + childID;
                        cStringEx += " AND (tc.EruptionDate IS NOT NULL AND tc.EruptionDate != '' AND tc.EruptionDate != '0000-00-00 00:00:00')) ";
                        cStringEx += "\tORDER BY EruptionMin";
                    }
                    Cursor curToothEx = db.rawQuery(cStringEx, null);
                    if (curToothEx.moveToFirst()) {
                        do {
                            Tooth tooth = new Tooth();
                            tooth.id = curToothEx.getInt(0);
                            if (eruption) {
                                tooth.eruptionMin = curToothEx.getInt(1);
                            } else {
                                tooth.lossMin = curToothEx.getInt(1);
                            }
                            tooth.name = getToothName((int) tooth.id);
                            tooth.description = getToothPosition((int) tooth.id);
                            list.add(tooth);
                        } while (curToothEx.moveToNext());
                    }
                    curToothEx.close();
                }
                curTooth.close();
            }
            cur.close();

            Tooth[] teeth = (Tooth[]) list.toArray(new Tooth[list.size()]);
            return new JsonEncoder().encode(teeth);
        } catch (SQLiteException ex) {
            AppLog.errorWithThrowable(TAG, "exception on query", ex);
            return null;
        }
    }

    /**
     * Singular name, a space, then the position. For example, tooth 13 gives the canine string
     * followed by the lower-left string; the timeline uses this as event text.
     */
    private String getToothFullName(int toothID) {
        return getToothName(toothID) + " " + getToothPosition(toothID);
    }

    /**
     * Public wrapper; the child id is narrowed to int.
     */
    public String getEruptedTeethPage(long childID, int start, int numRows) {
        return getEruptedTeethJson((int) childID, start, numRows);
    }

    /**
     * Sorting is on the text of EruptionDate, which matches time order for yyyy-MM-dd HH:mm:ss
     * values, newest first. LIMIT start, numRows skips start rows and returns at most numRows;
     * numRows of 0 or less returns every row. Each Tooth id is the tooth number from IDTooth, not
     * the teeth_childrens row id, so the name lookups can work on it.
     */
    private List getEruptedTeeth(int childID, int start, int numRows) {
        List list = new ArrayList();
        String cString = "SELECT tc.IDTooth, tc.EruptionDate";
        cString += " FROM teeth_childrens AS tc ";
        cString += " LEFT JOIN teeth AS t ON tc.IDTooth=t._id ";
        cString += " WHERE tc.IDChildren=" + childID;
        cString += " AND (tc.EruptionDate IS NOT NULL AND tc.EruptionDate != '' AND tc.EruptionDate != '0000-00-00 00:00:00')";
        cString += " ORDER BY tc.EruptionDate DESC ";
        if (numRows > 0) {
            cString += " LIMIT " + start + ", " + numRows;
        }
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            Cursor cur = db.rawQuery(cString, null);
            if (cur.moveToFirst()) {
                do {
                    Tooth tooth = new Tooth();
                    tooth.id = cur.getInt(0);
                    tooth.eruptedDate = unescapeText(cur.getString(1));
                    tooth.name = getToothName((int) tooth.id);
                    tooth.description = getToothPosition((int) tooth.id);
                    list.add(tooth);
                } while (cur.moveToNext());
            }
            cur.close();
            return list;
        } catch (SQLiteException ex) {
            AppLog.errorWithThrowable(TAG, "exception on query", ex);
            return null;
        }
    }

    /**
     * totalRows is the size of this page, not of the whole set, and startPos echoes the requested
     * offset. null only when the query failed.
     */
    private String getEruptedTeethJson(int childID, int start, int numRows) {
        List list = getEruptedTeeth(childID, start, numRows);
        if (list == null) {
            return null;
        }
        TeethList eList = new TeethList();
        eList.teeth = (Tooth[]) list.toArray(new Tooth[list.size()]);
        eList.startPos = start;
        eList.totalRows = list.size();
        return new JsonEncoder().encode(eList);
    }

    /**
     * Same paging, ordering and date rules as getEruptedTeeth, applied to LossDate. Money and the
     * eruption date are also returned for each lost tooth.
     */
    private List getLostTeeth(int childID, int start, int numRows) {
        List list = new ArrayList();
        String cString = "SELECT tc.IDTooth, tc.LossDate, tc.Money, tc.EruptionDate";
        cString += " FROM teeth_childrens AS tc ";
        cString += " LEFT JOIN teeth AS t ON tc.IDTooth=t._id ";
        cString += " WHERE tc.IDChildren=" + childID;
        cString += " AND (tc.LossDate IS NOT NULL AND tc.LossDate != '' AND tc.LossDate != '0000-00-00 00:00:00')";
        cString += " ORDER BY tc.LossDate DESC ";
        if (numRows > 0) {
            cString += " LIMIT " + start + ", " + numRows;
        }
        AppLog.debug(TAG, cString);
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            Cursor cur = db.rawQuery(cString, null);
            if (cur.moveToFirst()) {
                do {
                    Tooth tooth = new Tooth();
                    tooth.id = cur.getInt(0);
                    tooth.lostDate = unescapeText(cur.getString(1));
                    tooth.money = unescapeText(cur.getString(2));
                    tooth.eruptedDate = unescapeText(cur.getString(3));
                    tooth.name = getToothName((int) tooth.id);
                    tooth.description = getToothPosition((int) tooth.id);
                    list.add(tooth);
                } while (cur.moveToNext());
            }
            cur.close();
            return list;
        } catch (SQLiteException ex) {
            AppLog.errorWithThrowable(TAG, "exception on query", ex);
            return null;
        }
    }

    private String getLostTeethJson(int childID, int start, int numRows) {
        List list = getLostTeeth(childID, start, numRows);
        if (list == null) {
            return null;
        }
        TeethList eList = new TeethList();
        eList.teeth = (Tooth[]) list.toArray(new Tooth[list.size()]);
        eList.startPos = start;
        eList.totalRows = list.size();
        return new JsonEncoder().encode(eList);
    }

    /**
     * Public wrapper; the child id is narrowed to int.
     */
    public String getLostTeethPage(long childID, int start, int numRows) {
        return getLostTeethJson((int) childID, start, numRows);
    }

    /**
     * Collects tooth records with a non-zero PendingStatus whose child already has a UniqueID;
     * records of a child not yet on the server wait until it gets one. Here id is the
     * teeth_childrens row id and toothID the tooth number, unlike the page readers where id holds
     * the tooth number; syncToothIn relies on that row id. A 0 for either argument removes that
     * filter. Rows come grouped by child UniqueID.
     */
    private String getTeethSyncOut(long childID, long teethID) {
        AppLog.debug(TAG, "DB.teethSyncOut (childID = " + childID + ") (toothID = " + teethID + ")");
        List list = new ArrayList();
        String cString = "SELECT tc._id, tc.IDtooth, tc.EruptionDate, tc.LossDate, tc.EruptionComment, tc.LossComment, ";
        cString += " tc.Money, tc.PendingStatus, tc.DateModRemote, c.UniqueID";
        cString += " FROM teeth_childrens AS tc ";
        cString += " LEFT JOIN childrens AS c ON tc.IDChildren=c._id";
        cString += " WHERE c.UniqueID IS NOT NULL ";
        cString += " AND tc.PendingStatus!=0 ";
        if (teethID != 0L) {
            cString += " AND tc.IDTooth=" + teethID;
        }
        if (childID != 0L) {
            cString += " AND tc.IDChildren=" + childID;
        }
        cString += " ORDER BY UniqueID";
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            Cursor cur = db.rawQuery(cString, null);
            if (cur.moveToFirst()) {
                do {
                    Tooth tooth = new Tooth();
                    tooth.id = cur.getLong(0);
                    tooth.toothID = cur.getLong(1);
                    tooth.eruptedDate = cur.getString(2);
                    tooth.lostDate = cur.getString(3);
                    tooth.eruptedComment = unescapeText(cur.getString(4));
                    tooth.lostComment = unescapeText(cur.getString(5));
                    tooth.money = unescapeText(cur.getString(6));
                    tooth.pendingStatus = cur.getInt(7);
                    tooth.dateMod = cur.getString(8);
                    tooth._childUniqueID = unescapeText(cur.getString(9));
                    list.add(tooth);
                } while (cur.moveToNext());
            }
            cur.close();
            return new JsonEncoder().encode(list);
        } catch (SQLiteException ex) {
            AppLog.errorWithThrowable(TAG, "exception on query", ex);
            return null;
        }
    }

    /**
     * Acknowledgement for one tooth record sent by getTeethSyncOut, identified by its row id.
     * PendingStatus returns to 0 only if it still equals status. DateModRemote is stored when
     * dateMod is non-empty, and server values overwrite local ones only with a non-zero status and
     * remoteUpd. There is no -1 branch here, and the returned Tooth carries only the remote-update
     * flag.
     */
    private String syncToothIn(int id, String eruptedDate, String lostDate, String eruptedComment, String lostComment, String money, int status, String dateMod, boolean remoteUpd) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            Tooth tooth = new Tooth();
            ContentValues values = new ContentValues();
            values.put("PendingStatus", "0");
            if (!dateMod.equals("")) {
                values.put("DateModRemote", dateMod);
                if (status != 0 && remoteUpd) {
                    AppLog.debug(TAG, "PRENDO BUONI I DATI SUL SERVER");
                    values.put("EruptionDate", eruptedDate);
                    values.put("LossDate", lostDate);
                    values.put("EruptionComment", escapeText(eruptedComment));
                    values.put("LossComment", escapeText(lostComment));
                    values.put("Money", escapeText(money));

                    tooth._remoteUpd = remoteUpd;
                }
            }
            // Example: a record sent with status 1 and not edited since goes back to 0. A record
            // edited during the upload holds 2, matches nothing, and is sent again.
            db.update("teeth_childrens", values, "_id=? AND PendingStatus=?", new String[]{String.valueOf(id), String.valueOf(status)});
            return new JsonEncoder().encode(tooth);
        } catch (SQLiteException ex) {
            AppLog.errorWithThrowable(TAG, "exception on query", ex);
            return null;
        }
    }

    /**
     * Merges server tooth records inside one transaction, so an SQLiteException rolls back every
     * change made by the call. Each record is tied to a local child through its child UniqueID,
     * and records of unknown children are skipped with a log. The callback gets onRequestCode(33)
     * on error and onRequestResult(33, "") at the end in every case, so after an error both
     * arrive.
     */
    public void syncTeethIn(TeethList list) {
        long startTime = System.currentTimeMillis();
        // A null list sends only onRequestCode(33) and writes nothing.
        if (list == null) {
            callback.onRequestCode(33);
            return;
        }

        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            AppLog.info(TAG, "Total teeth " + list.totalRows);
            for (int i = 0; i < list.totalRows; i++) {
                Tooth tooth = list.teeth[i];
                Cursor cur = db.rawQuery("SELECT _id, ChildType FROM childrens WHERE UniqueID=?", new String[]{String.valueOf(tooth._childUniqueID)});
                if (!cur.moveToFirst()) {
                    AppLog.error(TAG, "user do not exist! (unique ID = " + tooth._childUniqueID + ")");
                    cur.close();
                    continue;
                }
                long childId = cur.getLong(0);
                int childType = cur.getInt(1);
                cur.close();
                ContentValues values = new ContentValues();
                // Local rows are found by child and tooth number. The table has no unique
                // constraint on that pair, so several rows can match, and the loop below deals
                // with the extras.
                cur = db.rawQuery("SELECT _id, DateModRemote FROM teeth_childrens WHERE IDChildren=" + childId + " AND IDTooth=" + tooth.toothID, null);
                if (cur.moveToFirst()) {
                    int itemId = cur.getInt(0);
                    String itemDateRemote = cur.getString(1);
                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // Any missing or unparsable date on either side counts as not newer. A local
                    // row whose DateModRemote is still NULL therefore never gets a server update
                    // in place.
                    boolean serverNewer;
                    try {
                        Date itemDate = df.parse(itemDateRemote);
                        if (df.parse(tooth.dateMod).after(itemDate)) {
                            AppLog.debug(TAG, "MODIFICHE SERVER + RECENTI");
                            serverNewer = true;
                        } else {
                            serverNewer = false;
                        }
                    } catch (ParseException | NullPointerException ex) {
                        serverNewer = false;
                    }
                    // For ChildType 2 the local row is kept unless the server copy is newer; a
                    // newer one updates it in place. That keeps its _id and its PendingStatus.
                    if (childType == Child.CHILD_TYPE_RW) {
                        // The update is by row id, so the local row keeps its _id, DateIns and
                        // PendingStatus; only the date and text fields and DateModRemote change.
                        if (serverNewer) {
                            AppLog.debug(TAG, "Updating tooth: " + tooth.toothID);
                            values.put("EruptionDate", tooth.eruptedDate);
                            values.put("LossDate", tooth.lostDate);
                            values.put("EruptionComment", escapeText(tooth.eruptedComment));
                            values.put("LossComment", escapeText(tooth.lostComment));
                            values.put("Money", escapeText(tooth.money));
                            values.put("DateModRemote", tooth.dateMod);
                            db.update("teeth_childrens", values, "_id=?", new String[]{String.valueOf(itemId)});
                        }
                        cur.close();
                        continue;
                    }
                    // replace the local rows (duplicates included) with the server copy
                    db.execSQL("DELETE FROM teeth_childrens WHERE _id=" + itemId);
                    // The cursor sits on the first matching row, already deleted above; every
                    // further row for the same child and tooth is deleted too, so none are left
                    // before the insert.
                    while (cur.moveToNext()) {
                        itemId = cur.getInt(0);
                        AppLog.debug(TAG, "BUGFIX: deleting duplicated tooth: " + tooth.toothID + " _id = " + itemId);
                        String cString = "DELETE FROM teeth_childrens WHERE _id=" + itemId;
                        AppLog.debug(TAG, cString);
                        db.execSQL(cString);
                    }
                }
                cur.close();
                // Reached for records new to this device and after the deletes. Inserted rows keep
                // the default PendingStatus 0, so the server copy is not sent back, and
                // DateModRemote stores the server time that the next merge compares against.
                values.put("IDChildren", childId);
                values.put("IDTooth", tooth.toothID);
                values.put("EruptionDate", tooth.eruptedDate);
                values.put("LossDate", tooth.lostDate);
                values.put("EruptionComment", escapeText(tooth.eruptedComment));
                values.put("LossComment", escapeText(tooth.lostComment));
                values.put("Money", escapeText(tooth.money));
                values.put("DateIns", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                values.put("DateMod", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                values.put("DateModRemote", tooth.dateMod);
                db.insert("teeth_childrens", null, values);
            }
            db.setTransactionSuccessful();
        } catch (SQLiteException ex) {
            AppLog.errorWithThrowable(TAG, "exception on query", ex);
            callback.onRequestCode(33);
        } finally {
            db.endTransaction();
        }
        AppLog.info(TAG, "doUpdateTeethList " + (System.currentTimeMillis() - startTime) + " ms");
        callback.onRequestResult(33, "");
    }

    /**
     * Groups the twenty reference teeth into display rows, ordered by the start of their range.
     * For eruption, the EruptionMin values in order are
     * 6,6,8,8,9,9,10,10,13,13,14,14,16,16,17,17,23,23,25,25, giving ten pairs: 11/16, 1/6, 2/7,
     * 12/17 and so on. For loss with teethType 1, teeth group on equal min and max: 72-84 holds 1,
     * 6, 11, 16; 84-96 holds 2, 7, 12, 17; 108-132 holds 4, 9, 14, 19; 108-144 holds 13, 18;
     * 120-144 holds 3, 5, 8, 10, 15, 20.
     */
    public String getTeethList(Child child, boolean forEruption, int teethType) {
        // Loss with teethType 2 returns the fixed layout of getDefaultTeethLayout instead of
        // grouping from the table.
        if (!forEruption && teethType == 2) {
            return getDefaultTeethLayout(child, forEruption, teethType);
        }
        List teethListsArray = new ArrayList();
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            String cString;
            if (forEruption) {
                cString = "SELECT _id, EruptionMin, EruptionMax, Eruption FROM teeth ORDER BY EruptionMin, Name";
            } else {
                cString = "SELECT _id, LossMin, LossMax, Loss FROM teeth ORDER BY LossMin, LossMax, Name";
            }
            AppLog.debug(TAG, cString);
            Cursor cur = db.rawQuery(cString, null);
            String toothName = "";
            if (cur.moveToFirst()) {
                List teethArray = new ArrayList();
                TeethList teethList = null;
                // minMonths starts at 0, and every EruptionMin and LossMin is above 0, so the
                // first row always opens a group.
                int minMonths = 0;
                int maxMonths = 0;
                do {
                    long itemId = cur.getInt(0);
                    int itemMin = cur.getInt(1);
                    int itemMax = cur.getInt(2);
                    String itemTxt = cur.getString(3);
                    // Plural forms for quantity 2 are used because each display row stands for
                    // several teeth.
                    String itemTooth = getToothNameQuantity((int) itemId, 2);
                    String toothPosition = getToothPositionQuantity((int) itemId, 2);
                    // teeth sharing the same age range go in the same group
                    boolean newGroup;
                    if (forEruption) {
                        newGroup = minMonths != itemMin;
                    } else if (teethType == 1) {
                        newGroup = !(minMonths == itemMin && maxMonths == itemMax);
                    } else {
                        // Example for loss with a teethType other than 1 or 2: the 120-144 range
                        // splits by name into canines 3 and 8 as one pair and the four second
                        // molars as two pairs. ORDER BY Name keeps equal names next to each other.
                        boolean sameGroup = minMonths == itemMin && maxMonths == itemMax && toothName.equals(itemTooth);
                        // a group holds at most two teeth
                        newGroup = !sameGroup || teethArray.size() == 2;
                    }
                    // Closing a group turns the collected teeth into an array on the previous
                    // TeethList before the buffer is cleared for the next one.
                    if (newGroup) {
                        if (teethList != null) {
                            teethList.teeth = (Tooth[]) teethArray.toArray(new Tooth[teethArray.size()]);
                            teethListsArray.add(teethList);
                            teethArray.clear();
                        }
                        teethList = new TeethList();
                        toothName = itemTooth;
                        maxMonths = itemMax;
                        minMonths = itemMin;
                    }
                    Tooth tooth = new Tooth();
                    // toothID holds the negated tooth number here, the same form getToothInfo
                    // produces, while id stays unset.
                    tooth.toothID = -itemId;
                    tooth.name = itemTooth;
                    if (forEruption) {
                        tooth.eruptionTime = itemTxt;
                    } else {
                        tooth.lossTime = itemTxt;
                    }
                    tooth.description = toothPosition;
                    teethArray.add(tooth);
                } while (cur.moveToNext());
                // The last group is flushed after the loop. If the teeth table returns no rows, an
                // empty array is encoded.
                if (teethList != null) {
                    teethList.teeth = (Tooth[]) teethArray.toArray(new Tooth[teethArray.size()]);
                    teethListsArray.add(teethList);
                }
            }
            cur.close();
            return new JsonEncoder().encode(teethListsArray.toArray(new TeethList[teethListsArray.size()]));
        } catch (SQLiteException ex) {
            AppLog.errorWithThrowable(TAG, "exception on query", ex);
            return null;
        }
    }

    /**
     * Fixed layout of loss rows. Each row pairs a tooth with its counterpart on the other side,
     * ids n and n+5: lower central incisors, upper central, upper lateral and lower lateral come
     * first. First molars and canines follow in an order that depends on child.isMale(), and lower
     * then upper second molars come last. child must not be null. A tooth missing from the teeth
     * table makes getToothInfo return null, which then sits inside its pair.
     */
    public String getDefaultTeethLayout(Child child, boolean forEruption, int teethType) {
        List teethListsArray = new ArrayList();
        TeethList teethList = new TeethList();
        List teethArray = new ArrayList();
        teethArray.add(getToothInfo(11));
        teethArray.add(getToothInfo(16));
        teethList.teeth = (Tooth[]) teethArray.toArray(new Tooth[teethArray.size()]);
        teethListsArray.add(teethList);
        teethArray.clear();
        TeethList teethList2 = new TeethList();
        teethArray.add(getToothInfo(1));
        teethArray.add(getToothInfo(6));
        teethList2.teeth = (Tooth[]) teethArray.toArray(new Tooth[teethArray.size()]);
        teethListsArray.add(teethList2);
        teethArray.clear();
        TeethList teethList3 = new TeethList();
        teethArray.add(getToothInfo(2));
        teethArray.add(getToothInfo(7));
        teethList3.teeth = (Tooth[]) teethArray.toArray(new Tooth[teethArray.size()]);
        teethListsArray.add(teethList3);
        teethArray.clear();
        TeethList teethList4 = new TeethList();
        teethArray.add(getToothInfo(12));
        teethArray.add(getToothInfo(17));
        teethList4.teeth = (Tooth[]) teethArray.toArray(new Tooth[teethArray.size()]);
        teethListsArray.add(teethList4);
        teethArray.clear();
        TeethList teethList5 = new TeethList();
        // The two branches differ only in whether the lower or the upper first molars come first;
        // both then list lower canines and then upper canines.
        if (child.isMale()) {
            teethArray.add(getToothInfo(14));
            teethArray.add(getToothInfo(19));
            teethList5.teeth = (Tooth[]) teethArray.toArray(new Tooth[teethArray.size()]);
            teethListsArray.add(teethList5);
            teethArray.clear();
            TeethList teethList6 = new TeethList();
            teethArray.add(getToothInfo(4));
            teethArray.add(getToothInfo(9));
            teethList6.teeth = (Tooth[]) teethArray.toArray(new Tooth[teethArray.size()]);
            teethListsArray.add(teethList6);
            teethArray.clear();
            TeethList teethList7 = new TeethList();
            teethArray.add(getToothInfo(13));
            teethArray.add(getToothInfo(18));
            teethList7.teeth = (Tooth[]) teethArray.toArray(new Tooth[teethArray.size()]);
            teethListsArray.add(teethList7);
            teethArray.clear();
            TeethList teethList8 = new TeethList();
            teethArray.add(getToothInfo(3));
            teethArray.add(getToothInfo(8));
            teethList8.teeth = (Tooth[]) teethArray.toArray(new Tooth[teethArray.size()]);
            teethListsArray.add(teethList8);
            teethArray.clear();
        } else {
            teethArray.add(getToothInfo(4));
            teethArray.add(getToothInfo(9));
            teethList5.teeth = (Tooth[]) teethArray.toArray(new Tooth[teethArray.size()]);
            teethListsArray.add(teethList5);
            teethArray.clear();
            TeethList teethList9 = new TeethList();
            teethArray.add(getToothInfo(14));
            teethArray.add(getToothInfo(19));
            teethList9.teeth = (Tooth[]) teethArray.toArray(new Tooth[teethArray.size()]);
            teethListsArray.add(teethList9);
            teethArray.clear();
            TeethList teethList10 = new TeethList();
            teethArray.add(getToothInfo(13));
            teethArray.add(getToothInfo(18));
            teethList10.teeth = (Tooth[]) teethArray.toArray(new Tooth[teethArray.size()]);
            teethListsArray.add(teethList10);
            teethArray.clear();
            TeethList teethList11 = new TeethList();
            teethArray.add(getToothInfo(3));
            teethArray.add(getToothInfo(8));
            teethList11.teeth = (Tooth[]) teethArray.toArray(new Tooth[teethArray.size()]);
            teethListsArray.add(teethList11);
            teethArray.clear();
        }
        TeethList teethList12 = new TeethList();
        teethArray.add(getToothInfo(15));
        teethArray.add(getToothInfo(20));
        teethList12.teeth = (Tooth[]) teethArray.toArray(new Tooth[teethArray.size()]);
        teethListsArray.add(teethList12);
        teethArray.clear();
        TeethList teethList13 = new TeethList();
        teethArray.add(getToothInfo(5));
        teethArray.add(getToothInfo(10));
        teethList13.teeth = (Tooth[]) teethArray.toArray(new Tooth[teethArray.size()]);
        teethListsArray.add(teethList13);
        teethArray.clear();
        new TeethList();
        return new JsonEncoder().encode(teethListsArray.toArray(new TeethList[teethListsArray.size()]));
    }

    /**
     * Builds one display Tooth with both eruption and loss texts, a negated toothID and plural
     * names for quantity 2. Returns null when the id is not in the teeth table or the query fails.
     */
    private Tooth getToothInfo(int toothID) {
        Tooth tooth = null;
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            String cString = "SELECT Eruption, Loss FROM teeth WHERE _id=" + toothID;
            AppLog.debug(TAG, cString);
            Cursor cur = db.rawQuery(cString, null);
            if (cur.moveToFirst()) {
                String eruptionTime = cur.getString(0);
                String lossTime = cur.getString(1);
                tooth = new Tooth();
                tooth.toothID = -toothID;
                tooth.name = getToothNameQuantity(toothID, 2);
                tooth.eruptionTime = eruptionTime;
                tooth.lossTime = lossTime;
                tooth.description = getToothPositionQuantity(toothID, 2);
            }
            cur.close();
            return tooth;
        } catch (SQLiteException ex) {
            AppLog.errorWithThrowable(TAG, "exception on query", ex);
            return null;
        }
    }

    /**
     * Upsert keyed on child and tooth number. The update touches every matching row, and only when
     * none matched is a row inserted, with DateIns. The following statement raises PendingStatus
     * and sets DateMod on every matching row, so a new record ends at 1 and an edited one at one
     * more than before. Dates are stored as passed; comments and money are escaped.
     */
    public String saveToothRecord(int childId, int toothId, String tErupt, String tLoss, String eruptionComment, String lossComment, String money) {

        ContentValues values = new ContentValues();
        values.put("IDChildren", childId);
        values.put("IDTooth", toothId);
        values.put("EruptionDate", tErupt);
        values.put("LossDate", tLoss);
        values.put("EruptionComment", escapeText(eruptionComment));
        values.put("LossComment", escapeText(lossComment));
        values.put("Money", escapeText(money));

        SQLiteDatabase db = this.getWritableDatabase();
        try {
            String cString;
            // update returns the number of rows changed, so 0 means no record exists yet for this
            // child and tooth.
            int res = db.update("teeth_childrens", values, "IDChildren=? AND IDTooth=?", new String[]{String.valueOf(childId), String.valueOf(toothId)});
            if (res == 0) {
                values.put("DateIns", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                db.insert("teeth_childrens", null, values);
            }
            // Runs for both branches, so a freshly inserted row with its default PendingStatus 0
            // leaves here at 1 and is picked up by getTeethSyncOut.
            cString = "UPDATE teeth_childrens SET";
            cString += " PendingStatus=PendingStatus+1,";
            cString += " DateMod='" + (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date()) + "'";
            cString += " WHERE IDChildren=" + childId + " AND IDTooth=" + toothId;
            db.execSQL(cString);

            // The result carries the tooth number as id and the child id; null after an
            // SQLiteException.
            Tooth tooth = new Tooth();
            tooth.id = toothId;
            tooth._childID = childId;

            String result = new JsonEncoder().encode(tooth);
            return result;
        } catch (SQLiteException ex) {
            AppLog.errorWithThrowable(TAG, "exception on query", ex);
            return null;
        }
    }

    /**
     * Context.getString with id 0 throws Resources.NotFoundException. Tooth ids outside 1-20,
     * which leave resId at 0 in the lookups below, therefore fail here instead of returning text.
     */
    private String getResourceString(int resId) {
        return context.getString(resId);
    }

    /**
     * The place within a quadrant is (id - 1) % 5: 0 central incisor, 1 lateral incisor, 2 canine,
     * 3 first molar, 4 second molar. Example: 13 gives 12 % 5 = 2, a canine. This has to match the
     * seed order in onCreate.
     */
    private String getToothName(int toothID) {
        int resId = 0;
        switch (toothID) {
            case 1:
            case 6:
            case 11:
            case 16:
                resId = R.string.central_incisor;
                break;
            case 2:
            case 7:
            case 12:
            case 17:
                resId = R.string.lateral_incisor;
                break;
            case 3:
            case 8:
            case 13:
            case 18:
                resId = R.string.canine;
                break;
            case 4:
            case 9:
            case 14:
            case 19:
                resId = R.string.first_molar;
                break;
            case 5:
            case 10:
            case 15:
            case 20:
                resId = R.string.second_molar;
                break;
        }
        return getResourceString(resId);
    }

    /**
     * The quadrant is (id - 1) / 5: 0 upper left, 1 upper right, 2 lower left, 3 lower right.
     * Example: 13 gives 12 / 5 = 2, lower left.
     */
    private String getToothPosition(int toothID) {
        int resId = 0;
        switch (toothID) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                resId = R.string.upper_left;
                break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                resId = R.string.upper_right;
                break;
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                resId = R.string.lower_left;
                break;
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
                resId = R.string.lower_right;
                break;
        }
        return getResourceString(resId);
    }

    /**
     * Only the jaw is told apart: 1-10 upper, 11-20 lower. Anything else returns 0, which
     * getQuantityString rejects with Resources.NotFoundException.
     */
    private int getPluralResourceId(int toothID) {
        int resId = 0;
        if ((toothID >= 1) && (toothID <= 10)) {
            resId = R.plurals.upper;
        } else if ((toothID >= 11) && (toothID <= 20)) {
            resId = R.plurals.lower;
        }
        return resId;
    }

    /**
     * getQuantityString picks the plural form that the current locale's rules give for quantity;
     * every caller here passes 2.
     */
    private String getPluralString(int resId, int quantity) {
        return context.getResources().getQuantityString(resId, quantity);
    }

    private String getToothPositionQuantity(int toothID, int quantity) {
        return getPluralString(getPluralResourceId(toothID), quantity);
    }

    /**
     * Same id-to-name mapping as getToothName, but using plural resources.
     */
    private String getToothNameQuantity(int toothID, int quantity) {
        int resId = 0;
        switch (toothID) {
            case 1:
            case 6:
            case 11:
            case 16:
                resId = R.plurals.central_incisor;
                break;
            case 2:
            case 7:
            case 12:
            case 17:
                resId = R.plurals.lateral_incisor;
                break;
            case 3:
            case 8:
            case 13:
            case 18:
                resId = R.plurals.canine;
                break;
            case 4:
            case 9:
            case 14:
            case 19:
                resId = R.plurals.first_molar;
                break;
            case 5:
            case 10:
            case 15:
            case 20:
                resId = R.plurals.second_molar;
                break;
        }
        return getPluralString(resId, quantity);
    }

    /**
     * Returns a flat list of signed tooth numbers for one child. A tooth with both dates appears
     * twice; for example, tooth 4 with both gives 4 and -4. The SQL already requires at least one
     * valid date, and each date is then checked again with Tooth.isValidDate, so a row with only
     * one valid date adds one entry.
     */
    private String getToothIdsWithDates(int childID) {
        List list = new ArrayList();
        String cString = "SELECT tc.IDTooth, tc.LossDate, tc.EruptionDate";
        cString += " FROM teeth_childrens AS tc ";
        cString += " WHERE tc.IDChildren=" + childID;
        cString += " AND (";
        cString += "\t(tc.LossDate IS NOT NULL AND tc.LossDate != '' AND tc.LossDate != '0000-00-00 00:00:00')";
        cString += "\t\tOR ";
        cString += "\t\t(tc.EruptionDate IS NOT NULL AND tc.EruptionDate != '' AND tc.EruptionDate != '0000-00-00 00:00:00'))";
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            Cursor cur = db.rawQuery(cString, null);
            if (cur.moveToFirst()) {
                do {
                    int itemId = cur.getInt(0);
                    String lossDate = cur.getString(1);
                    String eruptionDate = cur.getString(2);
                    // lost teeth are reported by id, erupted teeth by negative id
                    if (Tooth.isValidDate(lossDate)) {
                        list.add(itemId);
                    }
                    if (Tooth.isValidDate(eruptionDate)) {
                        list.add(-itemId);
                    }
                } while (cur.moveToNext());
            }
            cur.close();
            return new JsonEncoder().encode(list);
        } catch (SQLiteException ex) {
            AppLog.errorWithThrowable(TAG, "exception on query", ex);
            return null;
        }
    }

    /**
     * SQLite's SUM reads the stored Money text as numbers. With no lost tooth, SUM gives NULL,
     * which unescapeText turns into "", so the encoded result is an empty string rather than 0.
     */
    private String getLossMoneySum(int childID) {
        String result = "";
        String cString = "SELECT SUM(tc.Money)";
        cString += " FROM teeth_childrens AS tc ";
        cString += " LEFT JOIN teeth AS t ON tc.IDTooth=t._id ";
        cString += " WHERE tc.IDChildren=" + childID;
        cString += " AND (tc.LossDate IS NOT NULL AND tc.LossDate != '' AND tc.LossDate != '0000-00-00 00:00:00')";
        AppLog.debug(TAG, cString);
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            Cursor cur = db.rawQuery(cString, null);
            if (cur.moveToFirst()) {
                result = unescapeText(cur.getString(0));
                AppLog.debug(TAG, "SOMMA " + result);
            }
            cur.close();
            return new JsonEncoder().encode(result);
        } catch (SQLiteException ex) {
            AppLog.errorWithThrowable(TAG, "exception on query", ex);
            return null;
        }
    }

    /**
     * Acknowledgement for one event sent by getEventsPendingSync, following the same scheme as
     * syncChildIn. EventUniqueID is written first, -1 deletes the row, and PendingStatus is
     * cleared only if it still equals the sent value. Server fields are applied when the status
     * was non-zero and _remoteUpd is set. event.dateMod must not be null.
     */
    public String syncEventIn(Event event) {
        AppLog.debug(TAG, "DB.eventSyncIn (uid = " + event._childUniqueID + ") (eventuid = " + event.uniqueId + ") (dateMod = " + event.dateMod + ") (remoteUpd = " + event._remoteUpd + ")");
        ContentValues values = new ContentValues();
        values.put("EventUniqueID", event.uniqueId);

        Event remoteEvent = new Event();
        remoteEvent.id = event.id;
        remoteEvent.uniqueId = event.uniqueId;
        remoteEvent.pendingStatus = event.pendingStatus;

        SQLiteDatabase db = this.getWritableDatabase();
        try {
            if (event.pendingStatus == -1) {
                db.execSQL("DELETE FROM events WHERE _id=" + event.id);
                return new JsonEncoder().encode(remoteEvent);
            }
            db.update("events", values, "_id=?", new String[]{String.valueOf(event.id)});
            values.clear();
            values.put("PendingStatus", "0");

            if (!event.dateMod.equals("")) {
                values.put("DateModRemote", event.dateMod);
                if (event.pendingStatus != 0 && event._remoteUpd) {
                    AppLog.debug(TAG, "PRENDO BUONI I DATI SUL SERVER");
                    values.put("Type", event.type);
                    values.put("Date", escapeText(event.date));
                    values.put("Description", escapeText(event.text));
                    values.put("DescriEx1", escapeText(event.extra1));
                    values.put("Path", escapeText(event.path));

                    remoteEvent.type = event.type;
                    remoteEvent.date = event.date;
                    remoteEvent.text = event.text;
                    remoteEvent.extra1 = event.extra1;
                    remoteEvent._remoteUpd = event._remoteUpd;
                }
                // Voice events with _remoteUpd take the server path even when pendingStatus is 0.
                // When both blocks run, this Path replaces the one put above, since ContentValues
                // keeps the last value for a key. The returned event keeps the local path in path
                // and the server one in _remotePath.
                if (event.type == Event.TYPE_VOICE && event._remoteUpd) {
                    AppLog.debug(TAG, "PRENDO BUONI I DATI SUL SERVER 2");
                    values.put("Type", event.type);
                    values.put("Path", escapeText(event._remotePath));

                    remoteEvent.type = event.type;
                    remoteEvent.path = event.path;
                    remoteEvent._remotePath = event._remotePath;
                    remoteEvent._remoteUpd = event._remoteUpd;
                }
            }
            // Cleared only if the row still holds the sent pendingStatus, so an event edited
            // during the upload stays pending.
            db.update("events", values, "_id=? AND PendingStatus=?", new String[]{String.valueOf(event.id), String.valueOf(event.pendingStatus)});
            return new JsonEncoder().encode(remoteEvent);
        } catch (SQLiteException ex) {
            AppLog.errorWithThrowable(TAG, "exception on query", ex);
            return null;
        }
    }

    /**
     * Links a follower user to a child through the child's UniqueID text, not childrens._id.
     * PendingStatus is 1 for a link added on the device (addFollower), -1 for one removed on the
     * device (markFollowerRemoved), and 0 for one in step with the server.
     */
    private void createUsersChildrenTable(SQLiteDatabase db) {
        String cString;
        cString = "CREATE TABLE users_children ";
        cString += " ( ";
        cString += "  _id INTEGER PRIMARY KEY AUTOINCREMENT, ";
        cString += "  IDUser INTEGER NOT NULL,";
        cString += " ChildUniqueID TEXT(16) NOT NULL, ";
        cString += "  PendingStatus INTEGER(1) NOT NULL DEFAULT 0, ";
        cString += "  DateIns TEXT, ";
        cString += "  DateModRemote TEXT";
        cString += ")";
        db.execSQL(cString);
    }

    /**
     * users rows are found by Email. Nothing in the schema makes Email unique, so addFollower and
     * syncFollowersIn look a user up before inserting one.
     */
    private void createUsersTable(SQLiteDatabase db) {
        String cString;
        cString = "CREATE TABLE users ";
        cString += " ( ";
        cString += "  _id INTEGER PRIMARY KEY AUTOINCREMENT, ";
        cString += "  Email TEXT(64), ";
        cString += "  DeepLink TEXT(256), ";
        cString += "  DateIns TEXT, ";
        cString += "  DateMod TEXT, ";
        cString += "  DateModRemote TEXT";
        cString += ")";
        db.execSQL(cString);
    }

    /**
     * UniqueID stays NULL until syncPurchaseIn stores the server id; getPurchasesPendingSync
     * selects rows on that.
     */
    private void createPurchasesTable(SQLiteDatabase db) {
        String cString;
        cString = "CREATE TABLE purchases ";
        cString += " ( ";
        cString += "  _id INTEGER PRIMARY KEY AUTOINCREMENT, ";
        cString += "  UniqueID TEXT(16) DEFAULT NULL, ";
        cString += "  OrderID TEXT, ";
        cString += "  ProductID TEXT, ";
        cString += "  Token TEXT, ";
        cString += "  PendingStatus INTEGER(1) NOT NULL DEFAULT 0, ";
        cString += "  DateIns TEXT, ";
        cString += "  DateModRemote TEXT ";
        cString += ")";
        db.execSQL(cString);
    }

    /**
     * Type is NOT NULL without a default, so every insert must set it. EventUniqueID stays NULL
     * until syncEventIn stores the server id.
     */
    private void createEventsTable(SQLiteDatabase db) {
        String cString;
        cString = "CREATE TABLE events ";
        cString += " ( ";
        cString += "  _id INTEGER PRIMARY KEY AUTOINCREMENT, ";
        cString += "  IDChild INTEGER NOT NULL, ";
        cString += "  EventUniqueID TEXT(16) DEFAULT NULL, ";
        cString += "  Type INTEGER(1) NOT NULL, ";
        cString += "  Date TEXT, ";
        cString += "  Description TEXT, ";
        cString += "  DescriEx1 TEXT, ";
        cString += "  Path TEXT, ";
        cString += "  PendingStatus INTEGER(1) NOT NULL DEFAULT 0, ";
        cString += "  DateIns TEXT, ";
        cString += "  DateMod TEXT, ";
        cString += "  DateModRemote TEXT ";
        cString += ")";
        db.execSQL(cString);
    }

    /**
     * Main marks the profile picture within one child, tooth and type set; addPicture and
     * setPictureMain clear it on the whole set before setting one. Synced pictures and the
     * timeline's picture query use IDTooth 0.
     */
    private void createGalleriesTable(SQLiteDatabase db) {
        String cString;
        cString = "CREATE TABLE galleries ";
        cString += " ( ";
        cString += "  _id INTEGER PRIMARY KEY AUTOINCREMENT, ";
        cString += "  IDChild INTEGER NOT NULL, ";
        cString += "  IDTooth INTEGER NOT NULL, ";
        cString += "  PictureUniqueID TEXT(16) DEFAULT NULL, ";
        cString += "  Type INTEGER(1) NOT NULL, ";
        cString += "  Main INTEGER(1) NOT NULL DEFAULT 0, ";
        cString += "  Name TEXT(32) NOT NULL, ";
        cString += "  Path TEXT NOT NULL, ";
        cString += "  PendingStatus INTEGER(1) NOT NULL DEFAULT 0, ";
        cString += "  DateIns TEXT, ";
        cString += "  DateMod TEXT, ";
        cString += "  DateModRemote TEXT ";
        cString += ")";
        db.execSQL(cString);
    }

    /**
     * _id is a plain INTEGER PRIMARY KEY without AUTOINCREMENT because onCreate supplies the ids
     * 1-20 itself. The Eruption and Loss text columns hold the display ranges built by
     * buildToothValues.
     */
    private void createTeethTable(SQLiteDatabase db) {
        String cString;
        cString = "CREATE TABLE teeth ";
        cString += " ( ";
        cString += "  _id INTEGER PRIMARY KEY, ";
        cString += "  Name TEXT(32) NOT NULL, ";
        cString += "  Eruption TEXT(32) NOT NULL, ";
        cString += "  EruptionMin INTEGER(1) NOT NULL, ";   // MIN MESI
        cString += "  EruptionMax INTEGER(1) NOT NULL, ";
        cString += "  Loss TEXT(32) NOT NULL, ";
        cString += "  LossMin INTEGER(1) NOT NULL, ";  // MIN MESI
        cString += "  LossMax INTEGER(1) NOT NULL, ";
        cString += "  Description TEXT";
        cString += ")";
        db.execSQL(cString);
    }

    /**
     * The column types match createChildrenTable. All three columns are nullable, so existing
     * children get NULL in them.
     */
    private void addChildMeasureColumns(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE childrens ADD COLUMN BirthTime TEXT");
        db.execSQL("ALTER TABLE childrens ADD COLUMN Weight INTEGER(2)");
        db.execSQL("ALTER TABLE childrens ADD COLUMN Height INTEGER(1)");
    }

    /**
     * Only for events tables created before version 7; DescriEx1 is nullable, so existing events
     * get NULL.
     */
    private void addEventExtraColumn(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE events ADD COLUMN DescriEx1 TEXT");
    }

    /**
     * NOT NULL DEFAULT 1 gives every existing child ShowErupted 1, the same default a freshly
     * created table uses.
     */
    private void addShowEruptedAndDeepLinkColumns(SQLiteDatabase db, int oldVersion) {
        db.execSQL("ALTER TABLE childrens ADD ShowErupted INTEGER(1) NOT NULL DEFAULT 1");
        if (oldVersion >= 4) {
            db.execSQL("ALTER TABLE users ADD DeepLink TEXT(256)");
        }
    }

    /**
     * Both columns are nullable. Existing pictures start without a server id, which puts them in
     * getPicturesPending's PictureUniqueID IS NULL selection.
     */
    private void addPictureSyncColumns(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE galleries ADD PictureUniqueID TEXT(16) DEFAULT NULL");
        db.execSQL("ALTER TABLE galleries ADD DateModRemote TEXT");
    }

    /**
     * SQLite needs a non-NULL default to add a NOT NULL column to an existing table, hence DEFAULT
     * 0; the UPDATEs below then overwrite it for ids 1-20. The values must stay equal to those
     * passed to buildToothValues in onCreate, or upgraded and new databases would group and filter
     * teeth differently. The Eruption and Loss text columns are left as they were.
     */
    private void addToothRangeColumns(SQLiteDatabase db) {
        String cString = "";
        cString = "ALTER TABLE teeth ADD EruptionMin INTEGER(1) NOT NULL DEFAULT 0";
        db.execSQL(cString);
        cString = "ALTER TABLE teeth ADD EruptionMax INTEGER(1) NOT NULL DEFAULT 0";
        db.execSQL(cString);
        cString = "ALTER TABLE teeth ADD LossMin INTEGER(1) NOT NULL DEFAULT 0";
        db.execSQL(cString);
        cString = "ALTER TABLE teeth ADD LossMax INTEGER(1) NOT NULL DEFAULT 0";
        db.execSQL(cString);


        // Each statement sets one tooth. Loss bounds are written as year counts times 12 so they
        // are in months, like the eruption bounds.
        cString = "UPDATE teeth SET ";
        cString += " EruptionMin=8, ";
        cString += " EruptionMax=12,";
        cString += " LossMin=6*12, ";
        cString += " LossMax=7*12 ";
        cString += " WHERE _id=1";
        db.execSQL(cString);

        cString = "UPDATE teeth SET ";
        cString += " EruptionMin=9, ";
        cString += " EruptionMax=13,";
        cString += " LossMin=7*12, ";
        cString += " LossMax=8*12 ";
        cString += " WHERE _id=2";
        db.execSQL(cString);

        cString = "UPDATE teeth SET ";
        cString += " EruptionMin=16, ";
        cString += " EruptionMax=22,";
        cString += " LossMin=10*12, ";
        cString += " LossMax=12*12 ";
        cString += " WHERE _id=3";
        db.execSQL(cString);

        cString = "UPDATE teeth SET ";
        cString += " EruptionMin=13, ";
        cString += " EruptionMax=19,";
        cString += " LossMin=9*12, ";
        cString += " LossMax=11*12 ";
        cString += " WHERE _id=4";
        db.execSQL(cString);

        cString = "UPDATE teeth SET ";
        cString += " EruptionMin=25, ";
        cString += " EruptionMax=33,";
        cString += " LossMin=10*12, ";
        cString += " LossMax=12*12 ";
        cString += " WHERE _id=5";
        db.execSQL(cString);

        cString = "UPDATE teeth SET ";
        cString += " EruptionMin=8, ";
        cString += " EruptionMax=12,";
        cString += " LossMin=6*12, ";
        cString += " LossMax=7*12 ";
        cString += " WHERE _id=6";
        db.execSQL(cString);

        cString = "UPDATE teeth SET ";
        cString += " EruptionMin=9, ";
        cString += " EruptionMax=13,";
        cString += " LossMin=7*12, ";
        cString += " LossMax=8*12 ";
        cString += " WHERE _id=7";
        db.execSQL(cString);

        cString = "UPDATE teeth SET ";
        cString += " EruptionMin=16, ";
        cString += " EruptionMax=22,";
        cString += " LossMin=10*12, ";
        cString += " LossMax=12*12 ";
        cString += " WHERE _id=8";
        db.execSQL(cString);

        cString = "UPDATE teeth SET ";
        cString += " EruptionMin=13, ";
        cString += " EruptionMax=19,";
        cString += " LossMin=9*12, ";
        cString += " LossMax=11*12 ";
        cString += " WHERE _id=9";
        db.execSQL(cString);

        cString = "UPDATE teeth SET ";
        cString += " EruptionMin=25, ";
        cString += " EruptionMax=33,";
        cString += " LossMin=10*12, ";
        cString += " LossMax=12*12 ";
        cString += " WHERE _id=10";
        db.execSQL(cString);

        cString = "UPDATE teeth SET ";
        cString += " EruptionMin=6, ";
        cString += " EruptionMax=10,";
        cString += " LossMin=6*12, ";
        cString += " LossMax=7*12 ";
        cString += " WHERE _id=11";
        db.execSQL(cString);

        cString = "UPDATE teeth SET ";
        cString += " EruptionMin=10, ";
        cString += " EruptionMax=16,";
        cString += " LossMin=7*12, ";
        cString += " LossMax=8*12 ";
        cString += " WHERE _id=12";
        db.execSQL(cString);

        cString = "UPDATE teeth SET ";
        cString += " EruptionMin=17, ";
        cString += " EruptionMax=23,";
        cString += " LossMin=9*12, ";
        cString += " LossMax=12*12 ";
        cString += " WHERE _id=13";
        db.execSQL(cString);

        cString = "UPDATE teeth SET ";
        cString += " EruptionMin=14, ";
        cString += " EruptionMax=18,";
        cString += " LossMin=9*12, ";
        cString += " LossMax=11*12 ";
        cString += " WHERE _id=14";
        db.execSQL(cString);

        cString = "UPDATE teeth SET ";
        cString += " EruptionMin=23, ";
        cString += " EruptionMax=31,";
        cString += " LossMin=10*12, ";
        cString += " LossMax=12*12 ";
        cString += " WHERE _id=15";
        db.execSQL(cString);


        cString = "UPDATE teeth SET ";
        cString += " EruptionMin=6, ";
        cString += " EruptionMax=10,";
        cString += " LossMin=6*12, ";
        cString += " LossMax=7*12 ";
        cString += " WHERE _id=16";
        db.execSQL(cString);

        cString = "UPDATE teeth SET ";
        cString += " EruptionMin=10, ";
        cString += " EruptionMax=16,";
        cString += " LossMin=7*12, ";
        cString += " LossMax=8*12 ";
        cString += " WHERE _id=17";
        db.execSQL(cString);

        cString = "UPDATE teeth SET ";
        cString += " EruptionMin=17, ";
        cString += " EruptionMax=23,";
        cString += " LossMin=9*12, ";
        cString += " LossMax=12*12 ";
        cString += " WHERE _id=18";
        db.execSQL(cString);

        cString = "UPDATE teeth SET ";
        cString += " EruptionMin=14, ";
        cString += " EruptionMax=18,";
        cString += " LossMin=9*12, ";
        cString += " LossMax=11*12 ";
        cString += " WHERE _id=19";
        db.execSQL(cString);

        cString = "UPDATE teeth SET ";
        cString += " EruptionMin=23, ";
        cString += " EruptionMax=31,";
        cString += " LossMin=10*12, ";
        cString += " LossMax=12*12 ";
        cString += " WHERE _id=20";
        db.execSQL(cString);
    }

    /**
     * There is no UNIQUE constraint on (IDChildren, IDTooth), so one tooth can have several
     * records. syncTeethIn deletes the extras, and getToothDetail keeps the last one it reads.
     */
    private void createTeethChildrenTable(SQLiteDatabase db) {
        String cString;
        cString = "CREATE TABLE teeth_childrens ";
        cString += " ( ";
        cString += "  _id INTEGER PRIMARY KEY AUTOINCREMENT, ";
        cString += "  IDChildren INTEGER NOT NULL, ";
        cString += "  IDTooth INTEGER NOT NULL, ";
        cString += "  EruptionDate TEXT, ";
        cString += "  LossDate TEXT, ";
        cString += "  EruptionComment TEXT, ";
        cString += "  LossComment TEXT, ";
        cString += "  Money TEXT, ";
        cString += "  PendingStatus INTEGER(1) NOT NULL DEFAULT 0, ";
        cString += "  DateIns TEXT, ";
        cString += "  DateMod TEXT, ";
        cString += "  DateModRemote TEXT";
        cString += ")";
        db.execSQL(cString);
    }

    /**
     * ChildType is NOT NULL without a default, so each insert must set it: applyChildUpdate uses 2
     * and syncChildrenIn uses the server's type. A NULL UniqueID marks a child that is not on the
     * server yet.
     */
    private void createChildrenTable(SQLiteDatabase db) {
        String cString;
        cString = "CREATE TABLE childrens ";
        cString += " ( ";
        cString += "  _id INTEGER PRIMARY KEY AUTOINCREMENT, ";
        cString += "  UniqueID TEXT(16) DEFAULT NULL, ";
        cString += "  Name TEXT(64), ";
        cString += "  Email TEXT(64), ";
        cString += "  Gender INTEGER(1) NOT NULL, ";
        cString += "  BirthDate TEXT, ";
        cString += "  BirthTime TEXT, ";
        cString += "  Weight INTEGER(2), ";
        cString += "  Height INTEGER(1), ";
        cString += "  ChildType INTEGER(1) NOT NULL, ";
        cString += "  ShowErupted INTEGER(1) NOT NULL DEFAULT 1, ";
        cString += "  PendingStatus INTEGER(1) NOT NULL DEFAULT 0, ";
        cString += "  DateIns TEXT, ";
        cString += "  DateMod TEXT, ";
        cString += "  DateModRemote TEXT";
        cString += ")";
        db.execSQL(cString);
    }

    /**
     * Builds a child's timeline from four sources: type-1 pictures not tied to a tooth, the 20
     * most recent eruptions, the 20 most recent losses and all events that are not soft-deleted.
     * These are sorted with Event.EventComparator. A TYPE_TIMELINE header then goes before each
     * event whose age in months, from ChartUtils.monthsBetween on the birth date, differs from the
     * previous one. A header plus a TYPE_BORN event with the birth date are appended last. The
     * child must exist, since an empty list from getChildren fails at get(0).
     */
    public String getChildTimeline(long child, int start, int maxnum) {
        List timeline = new ArrayList();

        int childID = ((int) child);
        List children = this.getChildren(childID);

        Child childObj = null;

        if (children != null) {
            childObj = (Child) children.get(0);
        }

        List pictures = getPictures(childID, 0L, 1);
        if (pictures != null) {
            for (int i = 0; i < pictures.size(); i++) {
                Picture picture = (Picture) pictures.get(i);
                Event event = new Event(Event.TYPE_PICTURE);
                event.id = picture.id;
                event.date = picture.date;
                event.path = picture.path;
                timeline.add(event);
            }
        }

        List eruptedTeeth = getEruptedTeeth(childID, 0, 20);
        if (eruptedTeeth != null) {
            for (int i = 0; i < eruptedTeeth.size(); i++) {
                Tooth tooth = (Tooth) eruptedTeeth.get(i);
                Event event = new Event(Event.TYPE_COME_IN);
                event.id = tooth.id;
                event.date = tooth.eruptedDate;
                // event.id holds the tooth number here, so getToothFullName can resolve it.
                event.text = getToothFullName((int) event.id);
                timeline.add(event);
            }
        }

        List lostTeeth = getLostTeeth(childID, 0, 20);
        if (lostTeeth != null) {
            for (int i = 0; i < lostTeeth.size(); i++) {
                Tooth tooth = (Tooth) lostTeeth.get(i);
                Event event = new Event(Event.TYPE_FALL_OUT);
                event.id = tooth.id;
                event.date = tooth.lostDate;
                event.text = getToothFullName((int) event.id);
                // Loss events carry the money value in extra1, the field that user events use for
                // DescriEx1.
                event.extra1 = tooth.money;
                timeline.add(event);
            }
        }

        List events = getChildEvents(child, 0L);
        if (events != null) {
            for (int i = 0; i < events.size(); i++) {
                Event event = (Event) events.get(i);
                timeline.add(event);
            }
        }

        Collections.sort(timeline, Event.EventComparator);

        // a header event opens every month of age
        List timelineReal = new ArrayList();
        // Starting at -1 guarantees a header before the first event. Example: events at ages 3, 3
        // and 5 months give header, event, event, header, event.
        int currMonthAge = -1;
        for (int i = 0; i < timeline.size(); i++) {
            Event event = (Event) timeline.get(i);
            int age = ChartUtils.monthsBetween(childObj.birthDate, event.date);
            if (age != currMonthAge) {
                Event eventHeader = new Event(Event.TYPE_TIMELINE);
                eventHeader.date = event.date;
                timelineReal.add(eventHeader);
                currMonthAge = age;
            }
            timelineReal.add(event);
        }

        if (childObj != null) {
            Event headerFirst = new Event(Event.TYPE_TIMELINE);
            headerFirst.date = childObj.birthDate;
            timelineReal.add(headerFirst);

            Event eventFirst = new Event(Event.TYPE_BORN);
            eventFirst.date = childObj.birthDate;
            timelineReal.add(eventFirst);
        }

        EventsList timelineList = new EventsList();
        timelineList.events = (Event[]) timelineReal.toArray(new Event[timelineReal.size()]);
        // start is only echoed in startPos; the list is not cut to a page, and totalRows counts
        // the headers as well as the events.
        timelineList.startPos = start;
        timelineList.totalRows = timelineReal.size();

        return new JsonEncoder().encode(timelineList);
    }

    /**
     * Merges server events in one transaction that an SQLiteException rolls back, keyed on the
     * local child and EventUniqueID. Events of unknown children are skipped. For CHILD_TYPE_RW
     * children an existing row is updated in place only by a newer server copy; for other children
     * it is deleted and inserted again from the server data. No callback is made either way, and
     * list must not be null.
     */
    public void syncEventsIn(EventsList list) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            AppLog.info(TAG, "Total events: " + list.totalRows);
            for (int i = 0; i < list.totalRows; i++) {
                Event event = list.events[i];
                Cursor cur = db.rawQuery("SELECT _id, ChildType FROM childrens WHERE UniqueID=?", new String[]{String.valueOf(event._childUniqueID)});
                if (!cur.moveToFirst()) {
                    AppLog.error(TAG, "user do not exist! (unique ID = " + event._childUniqueID + ")");
                    cur.close();
                    continue;
                }
                long childId = cur.getLong(0);
                int childType = cur.getInt(1);
                cur.close();
                ContentValues values = new ContentValues();
                String cString = "SELECT _id, DateModRemote FROM events WHERE IDChild=" + childId + " AND EventUniqueID=?";
                AppLog.debug(TAG, "SQL = " + cString);
                cur = db.rawQuery(cString, new String[]{String.valueOf(event.uniqueId)});
                if (cur.moveToFirst()) {
                    int itemId = cur.getInt(0);
                    String itemDateRemote = cur.getString(1);
                    AppLog.debug(TAG, "(local date remote = " + itemDateRemote + ") (date remote = " + event.dateMod + ")");
                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    boolean serverNewer;
                    try {
                        Date itemDate = df.parse(itemDateRemote);
                        if (df.parse(event.dateMod).after(itemDate)) {
                            AppLog.debug(TAG, "MODIFICHE SERVER + RECENTI");
                            serverNewer = true;
                        } else {
                            serverNewer = false;
                        }
                    } catch (ParseException | NullPointerException e) {
                        serverNewer = false;
                    }
                    if (childType == Child.CHILD_TYPE_RW) {
                        // own children keep local changes unless the server copy is newer
                        if (serverNewer) {
                            AppLog.debug(TAG, "Updating event: " + event.uniqueId + " --> child (id = " + childId + ") (type = " + childType + ")");
                            values.put("Type", event.type);
                            values.put("Date", event.date);
                            values.put("Description", escapeText(event.text));
                            values.put("DescriEx1", escapeText(event.extra1));
                            values.put("Path", escapeText(event.path));
                            values.put("DateModRemote", event.dateMod);
                            db.update("events", values, "_id=?", new String[]{String.valueOf(itemId)});
                        }
                        cur.close();
                        continue;
                    }
                    // Only the first matching row is deleted, unlike syncTeethIn, which also
                    // removes further rows for the same key.
                    db.execSQL("DELETE FROM events WHERE _id=" + itemId);
                }
                cur.close();
                // Reached for events new to this device and after the delete; inserted rows keep
                // PendingStatus 0, so they are not uploaded back.
                AppLog.debug(TAG, "Adding event: " + event.uniqueId + " --> child (id = " + childId + ") (type = " + childType + ")");
                values.put("IDChild", childId);
                values.put("EventUniqueID", event.uniqueId);
                values.put("Type", event.type);
                values.put("Date", event.date);
                values.put("Description", escapeText(event.text));
                values.put("DescriEx1", escapeText(event.extra1));
                values.put("Path", escapeText(event.path));
                values.put("DateIns", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()));
                values.put("DateMod", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()));
                values.put("DateModRemote", event.dateMod);
                db.insert("events", null, values);
            }
            db.setTransactionSuccessful();
        } catch (SQLiteException ex) {
            AppLog.errorWithThrowable(TAG, "exception on query", ex);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Selects events never sent (EventUniqueID NULL) or changed since (a non-zero PendingStatus,
     * -1 deletions included), but only for children that have a UniqueID. A child of 0 means all
     * children. Each Event carries its local id and pendingStatus, which syncEventIn needs for the
     * acknowledgement.
     */
    public String getEventsPendingSync(long child) {
        List eventsArray = new ArrayList();
        String cString = "SELECT e._id, e.EventUniqueID, e.Type, e.Date, e.Description, e.DescriEx1, e.Path, e.PendingStatus, e.DateModRemote, c.UniqueID";
        cString += " FROM events AS e ";
        cString += " LEFT JOIN childrens AS c ON e.IDChild = c._id ";
        cString += " WHERE c.UniqueID IS NOT NULL AND (e.EventUniqueID IS NULL OR e.PendingStatus != 0)";
        if (child != 0) {
            cString += " AND IDChild=" + child;
        }
        AppLog.debug(TAG, cString);
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            Cursor cur = db.rawQuery(cString, null);
            if (cur.moveToFirst()) {
                do {
                    Event event = new Event();
                    event.id = cur.getLong(0);
                    event.uniqueId = unescapeText(cur.getString(1));
                    event.type = cur.getInt(2);
                    event.date = unescapeText(cur.getString(3));
                    event.text = unescapeText(cur.getString(4));
                    event.extra1 = unescapeText(cur.getString(5));
                    event.path = unescapeText(cur.getString(6));
                    event.pendingStatus = cur.getInt(7);
                    event.dateMod = cur.getString(8);
                    event._childUniqueID = unescapeText(cur.getString(9));
                    eventsArray.add(event);
                } while (cur.moveToNext());
            }
            cur.close();
            return new JsonEncoder().encode(eventsArray);
        } catch (SQLiteException ex) {
            AppLog.errorWithThrowable(TAG, "exception on query", ex);
            return null;
        }
    }

    /**
     * Same selection for gallery pictures. picture.date takes the local DateMod column, and
     * picture.dateMod takes DateModRemote.
     */
    public String getPicturesPending(long child) {
        List picturesArray = new ArrayList();
        String cString = "SELECT g._id, g.PictureUniqueID, g.Type, g.Main, g.Name, g.Path, g.PendingStatus, g.DateMod, g.DateModRemote, c.UniqueID";
        cString += " FROM galleries AS g ";
        cString += " LEFT JOIN childrens AS c ON g.IDChild = c._id ";
        cString += " WHERE c.UniqueID IS NOT NULL AND (g.PictureUniqueID IS NULL OR g.PendingStatus != 0)";
        if (child != 0) {
            cString += " AND IDChild=" + child;
        }
        AppLog.debug(TAG, cString);
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            Cursor cur = db.rawQuery(cString, null);
            if (cur.moveToFirst()) {
                do {
                    Picture picture = new Picture();
                    picture.id = cur.getLong(0);
                    picture.uniqueId = unescapeText(cur.getString(1));
                    picture.type = cur.getInt(2);
                    picture.main = cur.getInt(3) == 1;
                    picture.name = unescapeText(cur.getString(4));
                    picture.path = unescapeText(cur.getString(5));
                    picture.pendingStatus = cur.getInt(6);
                    picture.date = cur.getString(7);
                    picture.dateMod = cur.getString(8);
                    picture._childUniqueID = unescapeText(cur.getString(9));
                    picturesArray.add(picture);
                } while (cur.moveToNext());
            }
            cur.close();
            return new JsonEncoder().encode(picturesArray);
        } catch (SQLiteException ex) {
            AppLog.errorWithThrowable(TAG, "exception on query", ex);
            return null;
        }
    }

    /**
     * Acknowledgement for one picture, following the scheme of syncEventIn. The difference is that
     * server data is applied whenever _remoteUpd is set and dateMod is non-empty, without
     * requiring a non-zero status. Path is taken from _remotePath, and -1 deletes the row.
     */
    public String syncPictureIn(Picture picture) {
        AppLog.debug(TAG, "DB.pictureSyncIn (uid = " + picture._childUniqueID + ") (type = " + picture.type + ") (main = " + picture.main + ") (picuid = " + picture.uniqueId + ") (dateMod = " + picture.dateMod + ") (remoteUpd = " + picture._remoteUpd + ")");
        ContentValues values = new ContentValues();
        values.put("PictureUniqueID", picture.uniqueId);

        Picture remotePicture = new Picture();
        remotePicture.id = picture.id;
        remotePicture.uniqueId = picture.uniqueId;
        remotePicture.pendingStatus = picture.pendingStatus;

        SQLiteDatabase db = this.getWritableDatabase();
        try {
            if (picture.pendingStatus == -1) {
                db.execSQL("DELETE FROM galleries WHERE _id=" + picture.id);
                return new JsonEncoder().encode(remotePicture);
            }
            db.update("galleries", values, "_id=?", new String[]{String.valueOf(picture.id)});
            values.clear();
            values.put("PendingStatus", "0");

            if (!picture.dateMod.equals("")) {
                values.put("DateModRemote", picture.dateMod);
                if (picture._remoteUpd) {
                    AppLog.debug(TAG, "PRENDO BUONI I DATI SUL SERVER");
                    values.put("Type", picture.type);
                    values.put("Main", picture.main);
                    values.put("Path", escapeText(picture._remotePath));

                    remotePicture.type = picture.type;
                    remotePicture.main = picture.main;
                    remotePicture._remotePath = picture._remotePath;
                    remotePicture._remoteUpd = picture._remoteUpd;
                }
            }
            db.update("galleries", values, "_id=? AND PendingStatus=?", new String[]{String.valueOf(picture.id), String.valueOf(picture.pendingStatus)});
            return new JsonEncoder().encode(remotePicture);
        } catch (SQLiteException ex) {
            AppLog.errorWithThrowable(TAG, "exception on query", ex);
            return null;
        }
    }

    /**
     * Same merge as syncEventsIn, keyed on the local child and PictureUniqueID. Path comes from
     * _remotePath, DateMod from the picture's date, and IDTooth is set to 0, so synced pictures
     * are never attached to a tooth.
     */
    public void syncPicturesIn(PicturesList list) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            AppLog.info(TAG, "Total pictures: " + list.totalRows);
            for (int i = 0; i < list.totalRows; i++) {
                Picture picture = list.pictures[i];
                Cursor cur = db.rawQuery("SELECT _id, ChildType FROM childrens WHERE UniqueID=?", new String[]{String.valueOf(picture._childUniqueID)});
                if (!cur.moveToFirst()) {
                    AppLog.error(TAG, "user do not exist! (unique ID = " + picture._childUniqueID + ")");
                    cur.close();
                    continue;
                }
                long childId = cur.getLong(0);
                int childType = cur.getInt(1);
                cur.close();
                ContentValues values = new ContentValues();
                String cString = "SELECT _id, DateModRemote FROM galleries WHERE IDChild=" + childId + " AND PictureUniqueID=?";
                AppLog.debug(TAG, "SQL = " + cString);
                cur = db.rawQuery(cString, new String[]{String.valueOf(picture.uniqueId)});
                if (cur.moveToFirst()) {
                    int itemId = cur.getInt(0);
                    String itemDateRemote = cur.getString(1);
                    AppLog.debug(TAG, "(local date remote = " + itemDateRemote + ") (date remote = " + picture.dateMod + ")");
                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    boolean serverNewer;
                    try {
                        Date itemDate = df.parse(itemDateRemote);
                        if (df.parse(picture.dateMod).after(itemDate)) {
                            AppLog.debug(TAG, "MODIFICHE SERVER + RECENTI");
                            serverNewer = true;
                        } else {
                            serverNewer = false;
                        }
                    } catch (ParseException | NullPointerException e) {
                        serverNewer = false;
                    }
                    if (childType == Child.CHILD_TYPE_RW) {
                        // own children keep local changes unless the server copy is newer
                        if (serverNewer) {
                            AppLog.info(TAG, "Updating picture: " + picture.uniqueId + " --> child (id = " + childId + ") (type = " + childType + ")");
                            values.put("Type", picture.type);
                            values.put("Main", picture.main);
                            values.put("Path", escapeText(picture._remotePath));
                            values.put("DateMod", escapeText(picture.date));
                            values.put("DateModRemote", escapeText(picture.dateMod));
                            db.update("galleries", values, "_id=?", new String[]{String.valueOf(itemId)});
                        }
                        cur.close();
                        continue;
                    }
                    db.execSQL("DELETE FROM galleries WHERE _id=" + itemId);
                }
                cur.close();
                AppLog.info(TAG, "Adding picture: " + picture.uniqueId + " --> child (id = " + childId + ") (type = " + childType + ") (path = " + picture._remotePath + ") (main = " + picture.main + ")");
                values.put("IDChild", childId);
                values.put("IDTooth", 0);
                values.put("PictureUniqueID", picture.uniqueId);
                values.put("Type", picture.type);
                values.put("Main", picture.main);
                values.put("Name", escapeText(picture.name));
                values.put("Path", escapeText(picture._remotePath));
                values.put("DateIns", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()));
                values.put("DateMod", escapeText(picture.date));
                values.put("DateModRemote", escapeText(picture.dateMod));
                db.insert("galleries", null, values);
            }
            db.setTransactionSuccessful();
        } catch (SQLiteException ex) {
            AppLog.errorWithThrowable(TAG, "exception on query", ex);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Pictures of one child, tooth and type that are not soft-deleted, newest first by the text of
     * DateMod. Returns null after an error.
     */
    private List getPictures(long childID, long toothID, int type) {
        List list = new ArrayList();

        String cString = "SELECT _id, Type, Main, Name, Path, DateMod, PictureUniqueID";
        cString += " FROM galleries ";
        cString += " WHERE IDChild=" + childID;
        cString += " AND IDTooth=" + toothID;
        cString += " AND Type=" + type;
        cString += " AND PendingStatus != -1";

        cString += " ORDER BY DateMod DESC ";

        AppLog.debug(TAG, cString);
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            Cursor cur = db.rawQuery(cString, null);
            if (cur.moveToFirst()) {
                do {
                    Picture picture = new Picture();
                    picture.id = cur.getInt(0);
                    picture.type = cur.getInt(1);
                    picture.main = cur.getInt(2) == 1;
                    picture.name = unescapeText(cur.getString(3));
                    picture.path = unescapeText(cur.getString(4));
                    picture.date = cur.getString(5);
                    picture.uniqueId = cur.getString(6);
                    list.add(picture);
                } while (cur.moveToNext());
            }
            cur.close();
            return list;
        } catch (SQLiteException ex) {
            AppLog.errorWithThrowable(TAG, "exception on query", ex);
            return null;
        }
    }

    /**
     * Wraps the list as a PicturesList; null passes straight through from a failed query.
     */
    private String getPicturesJson(long childID, long toothID, int type) {
        List list = getPictures(childID, toothID, type);
        if (list == null) {
            return null;
        }

        PicturesList pictures = new PicturesList();
        pictures.pictures = (Picture[]) list.toArray(new Picture[list.size()]);

        return new JsonEncoder().encode(pictures);
    }

    /**
     * With setProfile, Main is first cleared on every picture of the same child, tooth and type,
     * so the new one is the only Main picture in that set. The new row gets PendingStatus 1 and no
     * PictureUniqueID, so getPicturesPending uploads it; date serves as both DateIns and DateMod.
     * The result holds only the child id and comes back even when insert reported -1.
     */
    private String addPicture(long childID, long toothID, int type, String name, String date, String path, boolean setProfile) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        try {
            if (setProfile) {
                values.put("Main", "0");
                db.update("galleries", values, "IDChild=? AND IDTooth=? AND Type=?", new String[]{String.valueOf(childID), String.valueOf(toothID), String.valueOf(type)});
            }

            values = new ContentValues();
            values.put("IDChild", childID);
            values.put("IDTooth", toothID);
            values.put("Type", type);
            values.put("Main", setProfile ? 1 : 0);
            values.put("Name", escapeText(name));
            values.put("Path", escapeText(path));
            values.put("PendingStatus", 1);
            values.put("DateIns", date);
            values.put("DateMod", date);
            db.insert("galleries", null, values);

            Child child = new Child();
            child.id = childID;

            String result = new JsonEncoder().encode(child);
            return result;
        } catch (SQLiteException ex) {
            AppLog.errorWithThrowable(TAG, "exception on query", ex);
            return null;
        }
    }

    /**
     * Looks the picture up first to learn its child, tooth and type set. It then clears Main on
     * that whole set, and sets Main and raises PendingStatus on the chosen row only; rows whose
     * flag was cleared keep their PendingStatus. An unknown picture id encodes 0.
     */
    private String setPictureMain(long picID) {
        SQLiteDatabase db = this.getWritableDatabase();
        String cString = "SELECT IDChild, IDTooth, Type, Name";
        cString += " FROM galleries WHERE _id=" + picID;
        AppLog.debug(TAG, cString);
        try {
            Cursor cur = db.rawQuery(cString, null);
            if (cur.moveToFirst()) {
                Picture picture = new Picture();
                picture._childID = cur.getLong(0);
                picture._toothID = cur.getLong(1);
                picture.type = cur.getInt(2);
                picture.name = unescapeText(cur.getString(3));
                cur.close();
                ContentValues values = new ContentValues();
                values.put("Main", "0");
                db.update("galleries", values, "IDChild=? AND IDTooth=? AND Type=?", new String[]{String.valueOf(picture._childID), String.valueOf(picture._toothID), String.valueOf(picture.type)});
                db.execSQL("UPDATE galleries SET  Main=1, PendingStatus=PendingStatus+1 WHERE _id=" + picID);
                return new JsonEncoder().encode(picture);
            }
            return new JsonEncoder().encode(0);
        } catch (SQLiteException ex) {
            AppLog.errorWithThrowable(TAG, "exception on query", ex);
            return null;
        }
    }

    /**
     * Sets the picture's DateMod, which getPictures sorts on, and marks the row pending. Returns
     * the owning child id, or 0 for an unknown picture.
     */
    public String touchPicture(long picID, String date) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.execSQL("UPDATE galleries SET  DateMod='" + escapeText(date) + "', PendingStatus=PendingStatus+1 WHERE _id=" + picID);
            String cString = "SELECT IDChild FROM galleries WHERE _id=" + picID;
            Cursor cur = db.rawQuery(cString, null);
            if (cur.moveToFirst()) {
                Child child = new Child();
                child.id = cur.getLong(0);
                cur.close();
                return new JsonEncoder().encode(child);
            }
            return new JsonEncoder().encode(0);
        } catch (SQLiteException ex) {
            AppLog.errorWithThrowable(TAG, "exception on query", ex);
            return null;
        }
    }

    /**
     * Soft delete with -1: getPictures hides the picture, but getPicturesPending still uploads it.
     * Returns the picture's child, tooth, type, Main flag and name as they were before, or 0 for
     * an unknown id.
     */
    private String markPictureDeleted(long picId) {
        SQLiteDatabase db = this.getWritableDatabase();
        String cString = "SELECT IDChild, IDTooth, Type, Main, Name";
        cString += " FROM galleries WHERE _id=" + picId;
        AppLog.debug(TAG, cString);
        try {
            Cursor cur = db.rawQuery(cString, null);
            if (cur.moveToFirst()) {
                Picture picture = new Picture();
                picture._childID = cur.getLong(0);
                picture._toothID = cur.getLong(1);
                picture.type = cur.getInt(2);
                picture.main = cur.getInt(3) == 1;
                picture.name = unescapeText(cur.getString(4));
                cur.close();
                ContentValues values = new ContentValues();
                values.put("PendingStatus", String.valueOf(-1));
                db.update("galleries", values, "_id=?", new String[]{String.valueOf(picId)});
                return new JsonEncoder().encode(picture);
            }
            return new JsonEncoder().encode(0);
        } catch (SQLiteException ex) {
            AppLog.errorWithThrowable(TAG, "exception on query", ex);
            return null;
        }
    }

    /**
     * Every child known to the server, soft-deleted ones included, with only the fields needed to
     * compare against the server: ids, status, remote date, type and ShowErupted.
     */
    private String getChildrenForSync() {
        List children = new ArrayList();
        String cString = "SELECT c._id, c.UniqueID, c.PendingStatus, c.DateModRemote, c.ChildType, c.ShowErupted";
        cString += " FROM childrens AS c ";
        cString += " WHERE c.UniqueID IS NOT NULL";
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            Cursor cur = db.rawQuery(cString, null);
            if (cur.moveToFirst()) {
                do {
                    Child child = new Child();
                    child.id = cur.getInt(0);
                    child.uniqueID = unescapeText(cur.getString(1));
                    child.pendingStatus = cur.getInt(2);
                    child.dateMod = cur.getString(3);
                    child.type = cur.getInt(4);
                    child.showErupted = cur.getInt(5);
                    children.add(child);
                } while (cur.moveToNext());
            }
            cur.close();
            return new JsonEncoder().encode(children);
        } catch (SQLiteException ex) {
            AppLog.errorWithThrowable(TAG, "exception on query", ex);
            return null;
        }
    }

    /**
     * Children to upload: never sent (UniqueID NULL) or changed (a non-zero PendingStatus, -1
     * included). uniqueID comes back "" for children never sent, because unescapeText turns NULL
     * into "".
     */
    private String getChildrenSyncOut() {
        List children = new ArrayList();
        String cString = "SELECT c._id, c.Name, c.Email, c.Gender, c.BirthDate, c.BirthTime, c.Weight, c.Height, c.UniqueID, ";
        cString += " c.PendingStatus, c.DateModRemote, c.ChildType, c.ShowErupted";
        cString += " FROM childrens AS c ";
        cString += " WHERE c.UniqueID IS NULL OR c.PendingStatus!=0";
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            Cursor cur = db.rawQuery(cString, null);
            if (cur.moveToFirst()) {
                do {
                    Child child = new Child();
                    child.id = cur.getInt(0);
                    child.name = unescapeText(cur.getString(1));
                    child.email = cur.getString(2);
                    child.gender = cur.getInt(3);
                    child.birthDate = cur.getString(4);
                    child.birthTime = cur.getString(5);
                    child.weight = cur.getInt(6);
                    child.height = cur.getInt(7);
                    child.uniqueID = unescapeText(cur.getString(8));
                    child.pendingStatus = cur.getInt(9);
                    child.dateMod = cur.getString(10);
                    child.type = cur.getInt(11);
                    child.showErupted = cur.getInt(12);
                    children.add(child);
                } while (cur.moveToNext());
            }
            cur.close();
            return new JsonEncoder().encode(children);
        } catch (SQLiteException ex) {
            AppLog.errorWithThrowable(TAG, "exception on query", ex);
            return null;
        }
    }

    /**
     * Acknowledgement for one purchase, following the same scheme as syncChildIn. UniqueID is
     * stored first, -1 deletes the row, and the status is cleared only if it has not changed since
     * sending.
     */
    public String syncPurchaseIn(PurchaseItem item) {
        AppLog.debug(TAG, "DB.purchaseSyncIn (purchaseuid = " + item.uniqueId + ") (dateMod = " + item.dateMod + ") (remoteUpd = " + item._remoteUpd + ")");
        ContentValues values = new ContentValues();
        values.put("UniqueID", item.uniqueId);

        PurchaseItem remoteItem = new PurchaseItem();
        remoteItem.id = item.id;
        remoteItem.uniqueId = item.uniqueId;
        remoteItem.pendingStatus = item.pendingStatus;

        SQLiteDatabase db = this.getWritableDatabase();
        try {
            if (item.pendingStatus == -1) {
                db.execSQL("DELETE FROM purchases WHERE _id=" + item.id);
                return new JsonEncoder().encode(remoteItem);
            }
            db.update("purchases", values, "_id=?", new String[]{String.valueOf(item.id)});
            values.clear();
            values.put("PendingStatus", "0");
            if (!item.dateMod.equals("")) {
                values.put("DateModRemote", item.dateMod);
                if (item.pendingStatus != 0 && item._remoteUpd) {
                    AppLog.debug(TAG, "PRENDO BUONI I DATI SUL SERVER");
                    values.put("OrderID", escapeText(item.orderID));
                    values.put("ProductID", escapeText(item.skuID));
                    values.put("Token", escapeText(item.purchaseToken));

                    remoteItem.orderID = item.orderID;
                    remoteItem.skuID = item.skuID;
                    remoteItem.purchaseToken = item.purchaseToken;
                    remoteItem._remoteUpd = item._remoteUpd;
                }
            }
            db.update("purchases", values, "_id=? AND PendingStatus=?", new String[]{String.valueOf(item.id), String.valueOf(item.pendingStatus)});
            return new JsonEncoder().encode(remoteItem);
        } catch (SQLiteException ex) {
            AppLog.errorWithThrowable(TAG, "exception on query", ex);
            return null;
        }
    }

    /**
     * Purchases with no UniqueID yet or a non-zero status. Rows from savePurchases start with
     * PendingStatus 0 and are found here through the UniqueID IS NULL test.
     */
    public String getPurchasesPendingSync() {
        AppLog.debug(TAG, "DB.purchasesSyncOut");
        List purchases = new ArrayList();
        SQLiteDatabase db = this.getReadableDatabase();
        String cString = "SELECT _id, UniqueID, OrderID, ProductID, Token, PendingStatus, DateModRemote ";
        cString += " FROM purchases WHERE UniqueID IS NULL OR PendingStatus != 0";
        AppLog.debug(TAG, cString);
        try {
            Cursor cur = db.rawQuery(cString, null);
            if (cur.moveToFirst()) {
                do {
                    PurchaseItem item = new PurchaseItem();
                    item.id = cur.getLong(0);
                    item.uniqueId = unescapeText(cur.getString(1));
                    item.orderID = unescapeText(cur.getString(2));
                    item.skuID = unescapeText(cur.getString(3));
                    item.purchaseToken = unescapeText(cur.getString(4));
                    item.pendingStatus = cur.getInt(5);
                    item.dateMod = cur.getString(6);
                    purchases.add(item);
                } while (cur.moveToNext());
            }
            cur.close();
            return new JsonEncoder().encode(purchases);
        } catch (SQLiteException ex) {
            AppLog.errorWithThrowable(TAG, "exception on query", ex);
            return null;
        }
    }

    /**
     * Emails following one child, newest link first, with the same optional paging as
     * getEruptedTeeth. The unqualified PendingStatus resolves to uc.PendingStatus because users
     * has no such column, so links marked -1 are hidden. The WHERE on uc makes the LEFT JOIN act
     * as an inner join. totalRows is the size of this page.
     */
    private String getChildFollowers(String childUniqueID, int start, int numRows) {
        List users = new ArrayList();
        String cString = "SELECT u.Email ";
        cString += " FROM users AS u ";
        cString += " LEFT JOIN users_children AS uc ON u._id=uc.IDUser ";
        cString += " WHERE uc.ChildUniqueID=?";
        cString += " \tAND PendingStatus!=-1";
        cString += " ORDER BY uc.DateIns DESC ";
        if (numRows > 0) {
            cString += " LIMIT " + start + ", " + numRows;
        }
        AppLog.debug(TAG, cString);
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            Cursor cur = db.rawQuery(cString, new String[]{String.valueOf(childUniqueID)});
            if (cur.moveToFirst()) {
                do {
                    User user = new User();
                    user.email = unescapeText(cur.getString(0));
                    users.add(user);
                } while (cur.moveToNext());
            }
            cur.close();
            UsersList usersList = new UsersList();
            usersList.users = (User[]) users.toArray(new User[users.size()]);
            usersList.startPos = start;
            usersList.totalRows = users.size();

            return new JsonEncoder().encode(usersList);
        } catch (SQLiteException ex) {
            AppLog.errorWithThrowable(TAG, "exception on query", ex);
            return null;
        }
    }

    /**
     * Links whose PendingStatus is non-zero: 1 when added on the device, -1 when removed on the
     * device. An empty childUID or email drops that filter, and args grows in step with each
     * placeholder so the bind order matches. item.id holds the users_children row id, which
     * resolveFollowerStatus expects.
     */
    private String getPendingFollowers(String childUID, String email) {
        List users = new ArrayList();
        List args = new ArrayList();
        String cString = "SELECT u.email, u.DeepLink, u.DateMod, uc.ChildUniqueID, uc.PendingStatus, uc._id ";
        cString += " FROM users_children AS uc ";
        cString += " LEFT JOIN users AS u ON uc.IDUser=u._id";
        cString += " WHERE uc.PendingStatus!=0";
        if (!childUID.equals("")) {
            cString += " AND uc.ChildUniqueID=?";
            args.add(childUID);
        }
        if (!email.equals("")) {
            cString += " AND u.Email=?";
            args.add(email);
        }
        cString += " ORDER BY uc.ChildUniqueID";
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            Cursor cur = db.rawQuery(cString, (String[]) args.toArray(new String[args.size()]));
            if (cur.moveToFirst()) {
                do {
                    User item = new User();
                    item.email = unescapeText(cur.getString(0));
                    item._deepLink = unescapeText(cur.getString(1));
                    item.dateMod = cur.getString(2);
                    item._childUniqueID = unescapeText(cur.getString(3));
                    item.pendingStatus = cur.getInt(4);
                    item.id = cur.getInt(5);
                    users.add(item);
                } while (cur.moveToNext());
            }
            cur.close();
            return new JsonEncoder().encode(users);
        } catch (SQLiteException ex) {
            AppLog.errorWithThrowable(TAG, "exception on query", ex);
            return null;
        }
    }

    /**
     * Every link whatever its status, with the link id, child UniqueID and email.
     */
    private String getAllFollowers() {
        List users = new ArrayList();
        String cString = "SELECT uc._id, uc.ChildUniqueID, u.email ";
        cString += " FROM users AS u ";
        cString += " JOIN users_children AS uc ON u._id=uc.IDUser";
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            Cursor cur = db.rawQuery(cString, null);
            if (cur.moveToFirst()) {
                do {
                    User user = new User();
                    user.id = cur.getInt(0);
                    user._childUniqueID = unescapeText(cur.getString(1));
                    user.email = unescapeText(cur.getString(2));
                    users.add(user);
                } while (cur.moveToNext());
            }
            cur.close();
            return new JsonEncoder().encode(users);
        } catch (SQLiteException ex) {
            AppLog.errorWithThrowable(TAG, "exception on query", ex);
            return null;
        }
    }

    /**
     * Applies the server's follower list without a transaction. A status of -1 deletes the link
     * whose local _id equals the incoming id. Otherwise the user is found by email or inserted,
     * and a link with PendingStatus 0 is added unless one already exists. Errors and callbacks
     * follow syncChildrenIn with code 34: onRequestCode(34) for each failure and
     * onRequestResult(34, "") at the end.
     */
    public void syncFollowersIn(UsersList list) {
        long startTime = System.currentTimeMillis();
        // A null list sends only onRequestCode(34) and writes nothing.
        if (list == null) {
            callback.onRequestCode(34);
            return;
        }
        SQLiteDatabase db = this.getWritableDatabase();
        for (int i = 0; i < list.totalRows; i++) {
            User user = list.users[i];
            try {
                if (user.pendingStatus == -1) {
                    AppLog.debug(TAG, "follower (" + user.email + ") removed on server from follower of (uniqueid = " + user._childUniqueID + ")");
                    db.execSQL("DELETE FROM users_children WHERE _id=" + user.id);
                } else {
                    String cString = "SELECT _id FROM users WHERE Email=?";
                    ContentValues values = new ContentValues();
                    Cursor cur = db.rawQuery(cString, new String[]{String.valueOf(user.email)});
                    long IDUser;
                    if (!cur.moveToFirst()) {
                        AppLog.debug(TAG, "Adding: " + user.email);
                        values.put("Email", user.email);
                        values.put("DateIns", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                        values.put("DateMod", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                        IDUser = db.insert("users", null, values);
                    } else {
                        IDUser = cur.getLong(0);
                    }
                    cur.close();

                    // users_children
                    cur = db.rawQuery("SELECT _id FROM users_children WHERE IDUser=" + IDUser + " AND ChildUniqueID=?", new String[]{String.valueOf(user._childUniqueID)});
                    // A link that already exists is left as it is, including its PendingStatus, so
                    // a local -1 survives the merge.
                    if (!cur.moveToFirst()) {
                        values.clear();
                        values.put("IDUser", IDUser);
                        values.put("ChildUniqueID", user._childUniqueID);
                        values.put("PendingStatus", String.valueOf(0));
                        values.put("DateIns", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                        AppLog.debug(TAG, "ADD follower _id = " + db.insert("users_children", null, values) + " TYPE = R");
                    }
                    cur.close();
                }
            } catch (SQLiteException ex) {
                AppLog.errorWithThrowable(TAG, "exception on query", ex);
                callback.onRequestCode(34);
            }
        }
        AppLog.info(TAG, "doUpdateFollowersList " + (System.currentTimeMillis() - startTime) + " ms");
        callback.onRequestResult(34, "");
    }

    /**
     * Finds the user by email or inserts it with the deep link; an existing user gets the new
     * DeepLink and a fresh DateMod. A link to the child UniqueID is added with PendingStatus 1
     * unless one exists, in which case the link keeps its state, including a -1 left by
     * markFollowerRemoved. On the update path String.valueOf turns a null deepLink into the text
     * "null". The result holds the email and child UniqueID.
     */
    private String addFollower(String serverId, String email, String deepLink) {
        AppLog.debug(TAG, "DB.followerAdd (child = " + serverId + ") (follower = " + email + ") (deepLink = " + deepLink + ")");
        boolean existingUser = false;
        long IDUser = 0;
        SQLiteDatabase db = this.getWritableDatabase();
        String cString = "SELECT _id FROM users WHERE Email=?";
        AppLog.debug(TAG, cString);
        try {
            ContentValues values = new ContentValues();
            Cursor cur = db.rawQuery(cString, new String[]{String.valueOf(email)});
            if (cur.moveToFirst()) {
                IDUser = cur.getLong(0);
                existingUser = true;
            } else {
                AppLog.debug(TAG, "Adding: " + email);
                values.put("Email", email);
                values.put("DeepLink", deepLink);
                values.put("DateIns", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()));
                values.put("DateMod", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()));
                IDUser = db.insert("users", null, values);
            }
            cur.close();

            if (existingUser) {
                cString = "UPDATE users SET ";
                cString += " DeepLink=?,";
                cString += " DateMod='" + (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())).format(new Date()) + "'";
                cString += " WHERE _id=" + IDUser;
                db.execSQL(cString, new Object[]{String.valueOf(deepLink)});
            }

            // users_children
            cString = "SELECT _id FROM users_children WHERE IDUser=" + IDUser + " AND ChildUniqueID=?";
            // The link is matched on both the user row and the child's server id, so one user can
            // follow several children with one users row.
            cur = db.rawQuery(cString, new String[]{String.valueOf(serverId)});
            if (!cur.moveToFirst()) {
                values.clear();
                values.put("IDUser", IDUser);
                values.put("ChildUniqueID", serverId);
                values.put("PendingStatus", String.valueOf(1));
                values.put("DateIns", (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date()));
                long idInserted = db.insert("users_children", null, values);
                AppLog.debug(TAG, "ADD users_children _id = " + idInserted + " TYPE = " + "R");
            } else {
                AppLog.debug(TAG, "duplicated follower");
            }
            cur.close();

            User user = new User();
            user.email = email;
            user._childUniqueID = serverId;

            return new JsonEncoder().encode(user);
        } catch (SQLiteException ex) {
            AppLog.errorWithThrowable(TAG, "exception on query", ex);
            return null;
        }
    }

    /**
     * true when no user has this email or that user has no link to the child. A link with any
     * status, -1 included, counts as existing. false after an SQLiteException, since result starts
     * as false.
     */
    public boolean isNewFollower(String childUniqueID, String email) {
        AppLog.debug(TAG, "DB.followerCheck (child = " + childUniqueID + ") (follower = " + email + ")");
        SQLiteDatabase db = this.getReadableDatabase();
        String cString = "SELECT _id FROM users WHERE Email=?";
        AppLog.debug(TAG, cString);
        boolean result = false;
        try {
            new ContentValues();
            Cursor cur = db.rawQuery(cString, new String[]{String.valueOf(email)});
            long IDUser;
            if (cur.moveToFirst()) {
                IDUser = cur.getLong(0);
            } else {
                IDUser = 0L;
            }
            cur.close();
            if (IDUser == 0L) {
                return true;
            }
            cur = db.rawQuery("SELECT _id FROM users_children WHERE IDUser=" + IDUser + " AND ChildUniqueID=?", new String[]{String.valueOf(childUniqueID)});
            result = !cur.moveToFirst();
            cur.close();
        } catch (SQLiteException ex) {
            AppLog.errorWithThrowable(TAG, "exception on query", ex);
        }
        return result;
    }

    /**
     * Soft removal: -1 on the link, which getPendingFollowers uploads and resolveFollowerStatus
     * finishes. An unknown email changes nothing, but the same JSON is returned.
     */
    private String markFollowerRemoved(String childUniqueID, String email) {
        SQLiteDatabase db = this.getWritableDatabase();
        String cString = "SELECT _id FROM users WHERE Email=?";
        try {
            Cursor cur = db.rawQuery(cString, new String[]{String.valueOf(email)});
            if (cur.moveToFirst()) {
                long IDUser = cur.getLong(0);
                ContentValues cv = new ContentValues();
                cv.put("PendingStatus", String.valueOf(-1));
                db.update("users_children", cv, "IDUser=? AND ChildUniqueID=?", new String[]{String.valueOf(IDUser), childUniqueID});
            }
            cur.close();

            User user = new User();
            user.email = email;
            user._childUniqueID = childUniqueID;

            return new JsonEncoder().encode(user);
        } catch (SQLiteException ex) {
            AppLog.errorWithThrowable(TAG, "exception on query", ex);
            return null;
        }
    }

    /**
     * Acknowledges one link by row id. A status of -1 deletes the link and, if it was the user's
     * only link, the user row too; the count of 1 is taken before the link is deleted. Any other
     * status is cleared only if the row still holds the sent value. Successful calls always encode
     * 0.
     */
    private String resolveFollowerStatus(int ID, int status) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            if (status == -1) {
                Cursor cur = db.rawQuery("SELECT IDUser FROM users_children WHERE _id=" + ID, null);
                if (cur.moveToFirst()) {
                    int IDUser = cur.getInt(0);

                    Cursor curCount = db.rawQuery("SELECT COUNT(*) AS max FROM users_children WHERE IDUser=" + IDUser, null);
                    // the user goes away together with its last link
                    if (curCount.moveToFirst() && curCount.getInt(0) == 1) {
                        // The user row goes first while the link still exists; both deletes run
                        // even if the link id is unknown.
                        String cString = "DELETE FROM users WHERE _id=" + IDUser;
                        AppLog.debug(TAG, cString);
                        db.execSQL(cString);
                    }
                    curCount.close();
                }
                cur.close();

                String cString = "DELETE FROM users_children WHERE _id=" + ID;
                AppLog.debug(TAG, cString);
                db.execSQL(cString);

                return new JsonEncoder().encode(0);
            }

            ContentValues cv = new ContentValues();
            cv.put("PendingStatus", "0");
            db.update("users_children", cv, "_id=? AND PendingStatus=?", new String[]{String.valueOf(ID), String.valueOf(status)});

            return new JsonEncoder().encode(0);
        } catch (SQLiteException ex) {
            AppLog.errorWithThrowable(TAG, "exception on query", ex);
            return null;
        }
    }

    /**
     * Deletes every row of every table except teeth, which keeps the reference data seeded by
     * onCreate. The statements run one by one outside a transaction, so a failure leaves the
     * earlier tables emptied, and "" is returned either way.
     */
    public String clearAllData() {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.execSQL("DELETE FROM events");
            db.execSQL("DELETE FROM galleries");
            db.execSQL("DELETE FROM purchases");
            db.execSQL("DELETE FROM teeth_childrens");
            db.execSQL("DELETE FROM users_children");
            db.execSQL("DELETE FROM users");
            db.execSQL("DELETE FROM childrens");
        } catch (SQLiteException ex) {
            AppLog.errorWithThrowable(TAG, "exception on query", ex);
        }
        return "";
    }

    /**
     * getReadableDatabase opens the file if it is not open, so this may open the database only to
     * close it. A later call to any reader opens it again through the helper.
     */
    public void closeDatabase() {
        SQLiteDatabase db = this.getReadableDatabase();
        if(db != null) {
            db.close();
        }
    }

    /**
     * Raw AsyncTask that runs one dispatch on a pool thread. It has no onPostExecute, so results
     * reach the app only through the callback, called from the worker thread. As an inner class it
     * holds a reference to its FairyDatabase instance while it runs.
     */
    private class RequestTask extends AsyncTask {
        private int requestCode;
        private Hashtable data;

        public RequestTask(int requestCode, Hashtable data) {
            this.requestCode = requestCode;
            this.data = data;
        }

        /**
         * Typed body of doInBackground; all work and every callback happen inside dispatchRequest.
         */
        protected Void runInBackground(Void... params) {
            FairyDatabase.runRequest(FairyDatabase.this, requestCode, data);
            return null;
        }

        /**
         * executeRequest passes an empty Void array, so the cast to Void[] holds; the returned
         * null is not used, since no onPostExecute exists.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return runInBackground((Void[]) params);
        }
    }
}
