/*
 * Keeps a local database of children, teeth, followers, events, pictures and purchases in step
 * with a remote server, and reports results to one DataListener. Public methods build a parameter
 * table, add a type number and signature through addCommonParams, and then take one of two routes.
 * They pass it to FairyDatabase.executeRequest, whose replies come back by type to onRequestResult
 * or onRequestCode, or they post it through HttpPoster: asynchronously into onSuccess and
 * onFailure, or blocking with postForResult on a single-thread executor. With internet, hola
 * starts a chain of steps (user load, children upload and download, teeth, followers, events,
 * pictures) in which replies trigger the following requests; failures and the last picture step
 * end in onRemoteSyncEnd, which loads local children and starts the GUI once. The started flag
 * separates that startup chain from later sync runs, and init and hola must run first because most
 * local requests are dropped until hola sets useDatabase.
 */
package app.fairy.db;

import android.content.Context;
import android.net.Uri;
import android.util.Base64OutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import crypto.DigestBuilder;
import app.manager.PictureCache;
import app.manager.VoiceNoteManager;
import net.soltarel.littlefairy.core.data.Child;
import net.soltarel.littlefairy.core.data.ChildrenList;
import net.soltarel.littlefairy.core.data.Dentist;
import net.soltarel.littlefairy.core.data.DentistsList;
import net.soltarel.littlefairy.core.data.Event;
import net.soltarel.littlefairy.core.data.EventsList;
import net.soltarel.littlefairy.core.data.Picture;
import net.soltarel.littlefairy.core.data.PicturesList;
import net.soltarel.littlefairy.core.data.PurchaseItem;
import net.soltarel.littlefairy.core.data.PurchaseList;
import net.soltarel.littlefairy.core.data.Result;
import net.soltarel.littlefairy.core.data.StoreItem;
import net.soltarel.littlefairy.core.data.StoreSettings;
import net.soltarel.littlefairy.core.data.TeethList;
import net.soltarel.littlefairy.core.data.Tooth;
import net.soltarel.littlefairy.core.data.User;
import net.soltarel.littlefairy.core.data.UsersList;
import net.soltarel.littlefairy.core.data.VoiceNotesSettings;
import app.chart.helpers.AppLog;
import app.chart.helpers.ChartUtils;
import com.google.gson.JsonSyntaxException;
import json.JsonEncoder;

/**
 * Normally reached through getInstance. Callers run init (or the three setters) and then hola;
 * localDatabase is null and useDatabase false until hola. The fields below are read and written
 * from the many threads the public methods start.
 */
public class SyncManager implements ServerApi, ResultCallback, HttpCallback {
    private static final String TAG = "LittleFairy";
    /**
     * Created on the first getInstance call.
     */
    private static SyncManager instance = null;
    /**
     * Last ApiResult given to setConfig. Its version goes into every request signature, and
     * isReady requires this to be non-null.
     */
    private ApiResult config = null;
    private Context context = null;
    /**
     * Receives this object as its callback, so replies to post(...) arrive by type number in
     * onStart, onSuccess and onFailure; postForResult instead returns the response body directly
     * to the calling thread.
     */
    private HttpPoster httpClient = new HttpPoster(this);
    /**
     * This class never puts anything in this table itself. It is passed as the second argument of
     * every post and postForResult, so all requests share the same instance.
     */
    private Hashtable params = new Hashtable();
    private DataListener listener = null;
    /**
     * Replaced by each hola with a new wrapper that gets this object as callback. The log lines
     * label its replies as DB query results: onRequestResult for data and onRequestCode for
     * errors.
     */
    private FairyDatabase localDatabase = null;
    /**
     * Set to true only in hola. Most executeRequest calls check it, so local requests made before
     * hola are skipped without any reply or callback.
     */
    private boolean useDatabase = false;
    /**
     * Device id from config, put into the hola, push token, verification, account and purchase
     * requests. Hashtable rejects null values, so requests that put it directly need setConfig to
     * have supplied one.
     */
    private String uniqueId = null;
    /**
     * Read by hola to choose between starting the server chain and loading local data at once, and
     * by sendPushToken and onChildDeleteCompleted.
     */
    private boolean internetAvailable = false;
    /**
     * When false, the upload steps skip posting and go straight to their download or loading step.
     * Picture, event and purchase uploads then throw into their catch blocks instead.
     */
    private boolean cloudAvailable = false;
    /**
     * Used only by the hola and push token requests, URL-encoded through encodeEmail.
     */
    private String userEmail = "";
    /**
     * Replaced by the hola reply, the account update reply and the credential and code validation
     * replies. The store, voice note, reward, download, marker and dentist paths read it, and
     * several of them dereference it without a null check.
     */
    private User user = null;
    /**
     * Raw list set by sendChildren and handed out by fetchEvents. The purchase upload removes
     * entries from it for every product the server returns as bought.
     */
    private List storeItems;
    /**
     * Set by startGui and reset by hola and by the account update reply. While it is false, each
     * completed sync step goes on to the next startup step; once it is true, a sync run ends after
     * its own step.
     */
    private boolean started = false;
    /**
     * Set by childDelete. While it is set, an empty children upload refreshes through local type
     * 23, and onChildrenFetched reports onChildrenLoaded and clears it instead of reporting
     * onChildrenSynced.
     */
    private boolean childDeletePending = false;

    // hashes the given text for the request signature
    private String signPayload(String data) {
        DigestBuilder db = new DigestBuilder();
        // A fresh builder per call keeps signatures computed at the same time on different threads
        // from sharing digest state; init must precede update.
        db.init();
        db.update(data);
        return db.digest();
    }

    /**
     * Turns null into an empty string and percent-encodes the rest in UTF-8, so a '+' is sent as
     * %2B and '@' as %40.
     */
    private String encodeEmail(String email) {
        try {
            return URLEncoder.encode(nullToEmpty(email), StandardCharsets.UTF_8.toString());
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a standard charset on every Java platform, so this fallback is not expected
            // to run; if it does, the address is sent unencoded.
            return nullToEmpty(email);
        }
    }

    /**
     * Hashtable.put throws NullPointerException for a null value, so every optional string field
     * passes through here before it becomes a request parameter.
     */
    private String nullToEmpty(String str) {
        if (str == null) {
            return "";
        }
        return str;
    }

    /**
     * Gives the blocking sync paths the same log format as the callback logs: the step name, the
     * numeric type with its url key, and the raw data.
     */
    private void logHttpResult(String method, int type, String data) {
        AppLog.info(TAG, method + " (type = " + type + ") (" + UrlKeys.urlKey(type) + ") (data = " + data + ")");
    }

    /**
     * Failures in the server chain and its last picture step all come here. That way the local
     * children are loaded and the GUI can start even when the server part fails partway.
     */
    private void onRemoteSyncEnd(String message) {
        AppLog.debug(TAG, "onRemoteSyncEnd " + message);
        sendInitialState();
    }

    /**
     * Synchronized because sync steps finish on several threads. started flips to true at most
     * once per hola(), so listener.onStartGui fires once. With no listener it returns without
     * setting started, so a later call can still start the GUI.
     */
    private synchronized void startGui() {
        AppLog.debug(TAG, "startGUI");
        if (this.listener == null) {
            return;
        }
        if (this.started) {
            return;
        }
        this.started = true;
        this.listener.onStartGui();
    }

    /**
     * Runs the database count on the calling thread; requestMonthsSince puts it on a new thread.
     */
    private void countMonthsSince(String date, ApiCallback callback) {
        int count = this.localDatabase.getMonthsSince(date);
        if (callback != null) {
            callback.onResult(count);
        }
    }

    /**
     * Runs on the thread that dataCount starts. It reads the number of local children and hands it
     * to the callback when one is given.
     */
    private void notifyChildrenCount(CountCallback callback) {
        int count = this.localDatabase.countChildren();
        if (callback != null) {
            callback.onCount(count);
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setListener(DataListener listener) {
        this.listener = listener;
    }

    /**
     * result must not be null. The flags, device id and email are copied once and not read again
     * from the config, so a change in connectivity takes effect only after another setConfig.
     */
    public void setConfig(ApiResult result) {
        this.internetAvailable = result.internetAvailable;
        this.uniqueId = result.uniqueId;
        this.cloudAvailable = result.cloudAvailable;
        this.userEmail = result.userEmail;
        this.config = result;
    }

    /**
     * Handles three cases. After the GUI has started it only logs. With the database it asks for
     * local type 2, whose reply goes through onChildrenLoadedAndStart. Before hola it reports
     * result 1 to the listener. Repeated calls before startGui has run each issue another type 2
     * request.
     */
    private void sendInitialState() {
        if (this.started) {
            AppLog.debug(TAG, "holaDB INIT SENT  GIA INVIATO");
        } else if (this.useDatabase) {
            Hashtable params = new Hashtable();
            addCommonParams(2, params);
            this.localDatabase.executeRequest(params);
        } else if (this.listener != null) {
            this.listener.onResult(1, null);
        }
    }

    /**
     * Begins a session: started is cleared so startGui can fire again, a new database wrapper is
     * opened, and then either the server chain starts with HTTP type 2 or, without internet, local
     * data is loaded directly.
     */
    public void hola() {
        AppLog.debug(TAG, "LF.vkHola");
        this.started = false;
        // Has to happen before sendHola, because every reply in the chain writes through
        // localDatabase.
        this.localDatabase = new FairyDatabase(this.context, this);
        this.useDatabase = true;
        AppLog.debug(TAG, "use DB = " + this.useDatabase);
        if (this.internetAvailable) {
            sendHola();
        } else {
            sendInitialState();
        }
    }

    /**
     * Maps local request errors to listener result codes; for example, an error on type 16 becomes
     * onResult(15) and one on type 41 becomes onResult(18). The listener has to be set for these
     * mapped cases.
     */
    @Override
    public void onRequestCode(int type) {
        AppLog.debug(TAG, "onDBQueryError (type = " + type + ") (" + UrlKeys.urlKey(type) + ")");
        switch (type) {
            case 1:
                this.listener.onResult(4, null);
                return;
            case 2:
                this.listener.onResult(2, "");
                return;
            case 3:
                this.listener.onResult(5, null);
                return;
            case 5:
                this.listener.onResult(3, null);
                return;
            case 8:
                this.listener.onResult(8, null);
                return;
            case 9:
                this.listener.onResult(9, null);
                return;
            case 10:
                this.listener.onResult(10, null);
                return;
            case 11:
                this.listener.onResult(11, null);
                return;
            case 16:
                this.listener.onResult(15, null);
                return;
            case 17:
                this.listener.onResult(16, null);
                return;
            case 18:
                this.listener.onResult(17, null);
                return;
            case 41:
                this.listener.onResult(18, null);
                return;
            // Errors in sync chain steps end the server sync so the initial load still happens.
            // Codes not listed here are ignored.
            case 13:
            case 15:
            case 20:
            case 21:
            case 27:
            case 28:
            case 29:
            case 31:
            case 32:
            case 33:
            case 34:
                AppLog.warn(TAG, "unable to complete db request " + UrlKeys.urlKey(type));
                onRemoteSyncEnd(UrlKeys.urlKey(type));
                return;
            default:
                return;
        }
    }

    /**
     * Handles the HTTP type 2 reply. A null user or bad JSON ends the sync. Otherwise the chain
     * continues with the local children upload (type 28), unless the account counts as
     * unsubscribed.
     */
    private void onHttpUserLoaded(String data) {
        try {
            this.user = JsonEncoder.GSON.fromJson(data, User.class);
            if (this.user == null) {
                onRemoteSyncEnd("on http HOLA null user");
                return;
            }
            // A positive id overrides the unsubscribed flag. With unsubscribed true and id 7, the
            // user is treated as subscribed. With id 0 the flag stays set, and local type 63 wipes
            // the device data.
            if (this.user.unsubscribed && this.user.id > 0) {
                this.user.unsubscribed = false;
            }
            if (this.user.unsubscribed) {
                Hashtable params = new Hashtable();
                addCommonParams(63, params);
                this.localDatabase.executeRequest(params);
            } else if (this.listener != null) {
                this.listener.onUserLoaded(this.user);
                requestChildrenSyncOut();
            }
        } catch (JsonSyntaxException e) {
            onRemoteSyncEnd("on http HOLA bad responce");
        }
    }

    /**
     * Reply to the HTTP type 27 teeth upload. Each returned tooth is written back locally as type
     * 15; during startup, the teeth download (HTTP 30) follows.
     */
    private void onHttpTeethSyncOutCompleted(String data) {
        try {
            TeethList list = JsonEncoder.GSON.fromJson(data, TeethList.class);
            if (list == null) {
                onRemoteSyncEnd("something fail on onHttpTeethSyncOutCompleted");
                return;
            }
            for (Tooth tooth : list.teeth) {
                sendToothUpdate(tooth);
            }
            if (!this.started) {
                requestTeethSyncIn();
            }
        } catch (JsonSyntaxException e) {
            onRemoteSyncEnd("onHttpTeethSyncOutCompleted exception");
        }
    }

    /**
     * Reply to HTTP type 30. The listener's onTeethSyncStep runs before the teeth are stored. With no
     * listener nothing is stored.
     */
    private void onHttpTeethServerSyncIn(String data) {
        try {
            TeethList list = JsonEncoder.GSON.fromJson(data, TeethList.class);
            if (this.listener == null) {
                return;
            }
            this.listener.onTeethSyncStep();
            this.localDatabase.syncTeethIn(list);
        } catch (JsonSyntaxException e) {
            onRemoteSyncEnd("onHttpTeethGetServerSyncCompleted exception");
        }
    }

    /**
     * Reply to HTTP type 31. As with the teeth download, onFollowersSyncStep is reported before
     * the followers are merged, and nothing is merged without a listener.
     */
    private void onHttpFollowersGetServerSyncCompleted(String data) {
        try {
            UsersList list = JsonEncoder.GSON.fromJson(data, UsersList.class);
            if (this.listener == null) {
                return;
            }
            this.listener.onFollowersSyncStep();
            this.localDatabase.syncFollowersIn(list);
        } catch (JsonSyntaxException e) {
            onRemoteSyncEnd("onHttpFollowersGetServerSyncCompleted exception");
        }
    }

    /**
     * Reply to the HTTP type 20 followers upload. Each returned follower gets its status written
     * locally as type 21; during startup, the follower download step (local 31) follows.
     */
    private void onHttpFollowerSyncOutCompleted(String data) {
        try {
            UsersList list = JsonEncoder.GSON.fromJson(data, UsersList.class);
            if (list == null) {
                onRemoteSyncEnd("something fail on onHttpFollowerSyncOutCompleted");
                return;
            }
            for (User follower : list.users) {
                sendFollowerUpdate(follower);
            }
            if (!this.started) {
                requestFollowersSync();
            }
        } catch (JsonSyntaxException e) {
            onRemoteSyncEnd("onHttpFollowerSyncOutCompleted exception");
        }
    }

    /**
     * Reply to HTTP type 29. It reports onChildrenSyncStep and then merges the server children
     * into the database; without a listener nothing is merged.
     */
    private void onHttpChildrenGetServerSyncCompleted(String data) {
        try {
            ChildrenList list = JsonEncoder.GSON.fromJson(data, ChildrenList.class);
            if (this.listener == null) {
                return;
            }
            this.listener.onChildrenSyncStep();
            this.localDatabase.syncChildrenIn(list);
        } catch (JsonSyntaxException e) {
            onRemoteSyncEnd("onHttpChildrenGetServerSyncCompleted exception");
        }
    }

    /**
     * Reply to the HTTP type 28 children upload. Each returned child is written back as local type
     * 13, and local type 23 then refreshes the listener's list. During startup, with the cloud
     * available, the download step (local 29) follows.
     */
    private void onHttpChildrenSyncOutCompleted(String data) {
        try {
            ChildrenList list = JsonEncoder.GSON.fromJson(data, ChildrenList.class);
            if (list == null) {
                onRemoteSyncEnd("something fail on onHttpChildrenSyncOutCompleted");
                return;
            }
            for (Child child : list.children) {
                sendChildUpdate(child);
            }
            if (this.useDatabase) {
                Hashtable params = new Hashtable();
                addCommonParams(23, params);
                this.localDatabase.executeRequest(params);
            }
            if (!this.started && this.cloudAvailable) {
                sendChildrenRequest();
            }
        } catch (JsonSyntaxException e) {
            onRemoteSyncEnd("onHttpChildSyncOutCompleted exception");
        }
    }

    /**
     * Reply to HTTP type 24. It replaces this.user and reports onUserUpdated. For a user with a
     * non-zero id and a non-empty email, it then restarts the children download.
     */
    private void onHttpAccountUpdateCompleted(String data) {
        try {
            this.user = JsonEncoder.GSON.fromJson(data, User.class);
            if (this.user == null) {
                this.listener.onResult(14, "user null");
                return;
            }
            if (this.listener == null) {
                return;
            }
            this.listener.onUserUpdated(this.user);
            if (this.user != null && this.user.id != 0) {
                String str = this.user.email;
                if (str != null && !str.equals("")) {
                    // Clearing started reopens the startup-only branches, so the chain runs to its
                    // end again and startGui can fire onStartGui once more.
                    this.started = false;
                    sendChildrenRequest();
                }
            }
        } catch (JsonSyntaxException e) {
            AppLog.error(TAG, "onHttpAccountUpdateCompleted exception (responce = " + data + ")");
            this.listener.onResult(14, "");
        }
    }

    /**
     * Dispatches asynchronous HTTP replies by request type, and each handler continues the sync
     * chain. Type 45 needs no handling; unknown types are only logged.
     */
    @Override
    public void onSuccess(int type, String data) {
        AppLog.info(TAG, "onHttpCompleted (type = " + type + ") (" + UrlKeys.urlKey(type) + ")");
        AppLog.info(TAG, "onHttpCompleted (data = " + data + ")");
        switch (type) {
            case 2:
                onHttpUserLoaded(data);
                break;
            case 20:
                onHttpFollowerSyncOutCompleted(data);
                break;
            case 24:
                onHttpAccountUpdateCompleted(data);
                break;
            case 27:
                onHttpTeethSyncOutCompleted(data);
                break;
            case 28:
                onHttpChildrenSyncOutCompleted(data);
                break;
            case 29:
                onHttpChildrenGetServerSyncCompleted(data);
                break;
            case 30:
                onHttpTeethServerSyncIn(data);
                break;
            case 31:
                onHttpFollowersGetServerSyncCompleted(data);
                break;
            case 43:
                onDentistsListCompleted(data);
                break;
            case 45:
                break;
            default:
                AppLog.error(TAG, "unknown url (type = " + type + ")");
                break;
        }
    }

    /**
     * A failed sync chain request ends the server sync so local data still loads. Separately, with
     * a listener, failures of type 24 and type 43 report result codes 14 and 19.
     */
    @Override
    public void onFailure(int type) {
        AppLog.error(TAG, "onHttpError (type = " + type + ")");
        switch (type) {
            case 2:
            case 20:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
                AppLog.warn(TAG, "unable to complete http request " + UrlKeys.urlKey(type));
                onRemoteSyncEnd(UrlKeys.urlKey(type));
                break;
        }
        DataListener dataListener = this.listener;
        if (dataListener != null) {
            switch (type) {
                case 24:
                    dataListener.onResult(14, null);
                    return;
                case 43:
                    dataListener.onResult(19, null);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Only logs that a request is in progress.
     */
    @Override
    public void onStart(int type) {
        AppLog.debug(TAG, "onHttpInProgress (type = " + type + ") (" + UrlKeys.urlKey(type) + ")");
    }

    /**
     * Posts HTTP type 45 with the device id, encoded email and token. A null or empty token, or no
     * internet, skips it. uniqueId must be non-null because Hashtable rejects null values.
     */
    @Override
    public void sendPushToken(String token) {
        if (token != null && !token.equals("")) {
            if (!this.internetAvailable) {
                AppLog.info(TAG, "no internet connection available, token push not updated");
                return;
            }
            Hashtable params = new Hashtable();
            addCommonParams(45, params);
            params.put("device", "a");
            params.put("uniqueid", this.uniqueId);
            params.put("email", encodeEmail(this.userEmail));
            params.put("token", token);
            this.httpClient.post(params, this.params, true);
        }
    }

    /**
     * Same as calling the three setters in this order; hola still has to follow.
     */
    public void init(Context context, DataListener listener, ApiResult config) {
        setContext(context);
        setListener(listener);
        setConfig(config);
    }

    /**
     * True once listener, context and config are all set. It does not check whether hola has
     * opened the database.
     */
    public boolean isReady() {
        return this.listener != null && this.context != null && this.config != null;
    }

    /**
     * On a new thread, gives the callback the products from the user's store settings, or null
     * when there are none; this.user must be loaded.
     */
    @Override
    public void fetchChildren(final ListCallback callback) {
        new Thread(() -> {
            notifyStoreSettings(callback);
        }).start();
    }

    /**
     * On a new thread, reports the remaining voice note allowance computed by notifyVoiceNotes.
     */
    @Override
    public void fetchDentists(final CountCallback callback) {
        new Thread(() -> {
            notifyVoiceNotes(callback);
        }).start();
    }

    /**
     * On a new thread, saves the list as purchases, credits rewarded voice notes and runs the
     * purchase upload; see onRewardsGiven.
     */
    @Override
    public void sendPictures(List childList, final CoinsCallback callback) {
        new Thread(() -> {
            onRewardsGiven(childList, callback);
        }).start();
    }

    /**
     * On a new thread, replaces storeItems with the given list and signals completion.
     */
    @Override
    public void sendChildren(List childList, final ChildListCallback callback) {
        new Thread(() -> {
            setStoreItems(childList, callback);
        }).start();
    }

    /**
     * On a new thread, gives the callback the current storeItems, which may be null.
     */
    @Override
    public void fetchEvents(final ListLoadCallback callback) {
        new Thread(() -> {
            notifyStoreItems(callback);
        }).start();
    }

    /**
     * Runs the picture upload for one child, or for all with 0, on a new thread.
     */
    private void startPictureSync(long childID) {
        new Thread(() -> {
            runPictureSync(childID);
        }).start();
    }

    /**
     * Runs the event upload for one child, or for all with 0.
     */
    private void startEventsSyncOut(long childID) {
        // Because run() is used here, the lambda executes directly on the calling thread and no
        // new thread starts. The call returns only after the upload and any startup steps it
        // chains into have finished.
        new Thread(() -> {
            runEventsSyncOut(childID);
        }).run();
    }

    private void runEventsSyncOut(long childID) {
        syncEventsOut(childID);
    }

    private void runPictureSync(long childID) {
        syncPicturesOut(childID);
    }

    private void syncPicturesOut(long childID) {
        ExecutorService executor = null;
        try {
            executor = Executors.newSingleThreadExecutor();
            Callable<String> queryCallable = () -> {
                return this.localDatabase.getPicturesPending(childID);
            };
            // The database returns the pending pictures as JSON text; get() waits for the query on
            // the executor.
            String data = executor.submit(queryCallable).get();
            logHttpResult("onDBQueryCompleted", 58, data);
            Picture[] array = JsonEncoder.GSON.fromJson(data, Picture[].class);
            // Throwing here skips the upload but still reaches finally, so an empty list or an
            // unavailable cloud still leads to the picture download during startup.
            if (array == null || array.length == 0 || !this.cloudAvailable) {
                throw new Exception("no local pictures to update or not cloud avail");
            }
            AppLog.debug(TAG, "onPicturesSyncOutCompleted (size = " + array.length + ")");
            final Hashtable params = new Hashtable();
            addCommonParams(58, params);
            // Items are flattened into indexed keys: two pictures give count 2 plus id[0], id[1],
            // picuid[0], picuid[1] and so on for each field.
            params.put("count", String.valueOf(array.length));
            int i = 0;
            for (Picture pic : array) {
                params.put("id[" + i + "]", String.valueOf(pic.id));
                params.put("picuid[" + i + "]", String.valueOf(pic.uniqueId));
                params.put("type[" + i + "]", String.valueOf(pic.type));
                params.put("main[" + i + "]", pic.main ? "1" : "0");
                params.put("path[" + i + "]", nullToEmpty(pic.name));
                params.put("status[" + i + "]", String.valueOf(pic.pendingStatus));
                params.put("date[" + i + "]", nullToEmpty(pic.date));
                params.put("datemod[" + i + "]", nullToEmpty(pic.dateMod));
                params.put("uniqueid[" + i + "]", nullToEmpty(pic._childUniqueID));
                // File content is sent only for a picture with status 1 and no server id yet;
                // every other picture gets an empty base64 field. When the file does not exist, no
                // base64 key is added for that index.
                if (pic.pendingStatus != 1 || !pic.uniqueId.isEmpty()) {
                    params.put("base64[" + i + "]", "");
                } else {
                    String picturePath = PictureCache.getPicturesDir() + File.separator + pic.name;
                    AppLog.debug(TAG, "IMG = " + picturePath);
                    File pictureFile = new File(picturePath);
                    if (pictureFile.exists()) {
                        // An IOException while reading propagates to the general catch, so one
                        // unreadable file aborts the upload of the whole batch.
                        try (FileInputStream fileInput = new FileInputStream(pictureFile)) {
                            byte[] bytes = new byte[1024];
                            ByteArrayOutputStream os = new ByteArrayOutputStream();
                            // Flag 0 is Base64.DEFAULT, so the encoded text is broken into lines.
                            Base64OutputStream base64Stream = new Base64OutputStream(os, 0);
                            while (true) {
                                int len = fileInput.read(bytes);
                                if (len == -1) {
                                    break;
                                }
                                base64Stream.write(bytes, 0, len);
                            }
                            // Closing writes the last partial group and its padding into os;
                            // reading os before this would lose the tail of the encoding.
                            base64Stream.close();
                            params.put("base64[" + i + "]", os.toString());
                        }
                    }
                }
                i++;
            }
            // Blocks this thread until postForResult returns the server's response body.
            String response = executor.submit(new Callable<String>() {
                @Override
                public String call() {
                    return SyncManager.this.httpClient.postForResult(params, SyncManager.this.params);
                }
            }).get();
            logHttpResult("onHttpCompleted", 58, response);
            if (response == null || response.equals("")) {
                throw new Exception("bad http data");
            }
            PicturesList list = JsonEncoder.GSON.fromJson(response, PicturesList.class);
            if (list == null) {
                throw new Exception("bad json data");
            }
            // Each picture the server returns is merged locally, and syncPictureIn answers with
            // the stored record as JSON.
            for (Picture picture : list.pictures) {
                String json = this.localDatabase.syncPictureIn(picture);
                AppLog.debug(TAG, "pictureSyncInCompleted (response = " + json + ")");
                Picture stored = JsonEncoder.GSON.fromJson(json, Picture.class);
                if (stored != null) {
                    // When a remote path is known, the cache maps the picture's unique id to both
                    // its local path and its remote path.
                    if (stored._remotePath != null) {
                        PictureCache.getInstance().addPicture(stored.uniqueId, stored.path, stored._remotePath);
                    }
                    // Status -1 marks a deleted picture, so its cached file, named after the
                    // unique id plus .jpg, is removed.
                    if (stored.pendingStatus == -1) {
                        PictureCache.getInstance().deletePicture(stored.uniqueId + ".jpg");
                    }
                }
            }
            logHttpResult("onDBQueryCompleted", 59, "");
        } catch (ExecutionException | InterruptedException | JsonSyntaxException e) {
            AppLog.warn(TAG, "picturesSyncOut fail (1): " + e.getMessage());
        } catch (Exception e2) {
            AppLog.warn(TAG, "picturesSyncOut fail (2): " + e2.getMessage());
        } finally {
            executor.shutdown();
            // The server picture download runs only during startup; later upload runs end here.
            if (!this.started) {
                syncPicturesFromServer();
            }
        }
    }

    /**
     * Reply to local type 40. It reports the deleted picture and then uploads the pending pictures
     * of that picture's child.
     */
    private void onPictureDeleteCompleted(String data) {
        if (this.listener == null) {
            AppLog.error(TAG, "no listener attached");
            return;
        }
        try {
            Picture pic = JsonEncoder.GSON.fromJson(data, Picture.class);
            this.listener.onPictureDeleted(pic);
            startPictureSync(pic._childID);
        } catch (JsonSyntaxException e) {
            AppLog.errorWithThrowable(TAG, "onPictureDeleteCompleted (responce = " + data + ")", e);
        }
    }

    /**
     * Reply to local type 42. It reports the new profile picture and then uploads the pending
     * pictures of its child.
     */
    private void onPictureProfileChanged(String data) {
        if (this.listener == null) {
            AppLog.error(TAG, "no listener attached");
            return;
        }
        try {
            Picture pic = JsonEncoder.GSON.fromJson(data, Picture.class);
            this.listener.onProfilePictureChanged(pic);
            startPictureSync(pic._childID);
        } catch (JsonSyntaxException e) {
            AppLog.errorWithThrowable(TAG, "vkOnPictureProfileChanged (responce = " + data + ")", e);
        }
    }

    /**
     * Reply to local type 41. It passes the picture array to the listener; bad JSON is reported as
     * result 18.
     */
    private void onPicturesGetListCompleted(String data) {
        if (this.listener == null) {
            AppLog.error(TAG, "no listener attached");
            return;
        }
        try {
            PicturesList list = JsonEncoder.GSON.fromJson(data, PicturesList.class);
            this.listener.onPicturesLoaded(list.pictures);
        } catch (JsonSyntaxException e) {
            AppLog.errorWithThrowable(TAG, "onPicturesGetListCompleted (responce = " + data + ")", e);
            this.listener.onResult(18, "");
        }
    }

    /**
     * Reply to local type 39. The listener is told before the reply is parsed; the reply holds the
     * child whose pending pictures are then uploaded.
     */
    private void onPicturesAddCompleted(String data) {
        try {
            if (this.listener != null) {
                this.listener.onPictureAdded();
            }
            Child child = JsonEncoder.GSON.fromJson(data, Child.class);
            if (child != null) {
                startPictureSync(child.id);
            }
        } catch (JsonSyntaxException e) {
            AppLog.error(TAG, "onPicturesAddCompleted (responce = " + data + ")");
        }
    }

    /**
     * Last stage of the startup chain, and it needs this.user. With a listener it always reports
     * onPicturesSyncStep and calls onRemoteSyncEnd, which makes the initial load. Without a listener the
     * GUI is not started from here.
     */
    private void syncPicturesFromServer() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        final Hashtable params = new Hashtable();
        params.put("userid", String.valueOf(this.user.id));
        addCommonParams(60, params);
        // Submitting starts the post at once on the executor; the get() below waits for the body.
        Future<String> poster = executor.submit(new Callable<String>() {
            @Override
            public String call() {
                return SyncManager.this.httpClient.postForResult(params, SyncManager.this.params);
            }
        });
        try {
            String data = poster.get();
            logHttpResult("onHttpCompleted", 60, data);
            if (data == null || data.equals("")) {
                throw new Exception("bad http data");
            }
            final PicturesList picturesList = JsonEncoder.GSON.fromJson(data, PicturesList.class);
            if (picturesList == null) {
                throw new Exception("bad json data");
            }
            // The merge runs on the same executor and get() waits for it, so onPicturesSyncStep is
            // reported only after the pictures are stored.
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    SyncManager.this.localDatabase.syncPicturesIn(picturesList);
                }
            }).get();
            logHttpResult("onDBQueryCompleted", 61, "");
        } catch (ExecutionException | InterruptedException | JsonSyntaxException e) {
            AppLog.debug(TAG, "eventsGetServerSync fail: " + e.getMessage());
        } catch (Exception e2) {
            AppLog.debug(TAG, "eventsGetServerSync fail: " + e2.getMessage());
        } finally {
            executor.shutdown();
            if (this.listener != null) {
                this.listener.onPicturesSyncStep();
                onRemoteSyncEnd("onPicturesGetServerSyncInCompleted");
            }
        }
    }

    private void startEventSync() {
        // Because run() is used, the purchase upload executes on the calling thread, so
        // onRewardsGiven's thread waits for it.
        new Thread(() -> {
            runPurchaseSync();
        }).run();
    }

    private void runPurchaseSync() {
        syncPurchasesOut();
    }

    /**
     * Uploads pending purchases as HTTP type 52 with user and device ids, merges the server's
     * reply and removes bought products from storeItems. Unlike the event and picture uploads, its
     * finally does not start any further step.
     */
    private void syncPurchasesOut() {
        ExecutorService executor = null;
        try {
            executor = Executors.newSingleThreadExecutor();
            Callable<String> queryCallable = new Callable<String>() {
                @Override
                public String call() {
                    return SyncManager.this.localDatabase.getPurchasesPendingSync();
                }
            };
            String data = executor.submit(queryCallable).get();
            logHttpResult("onDBQueryCompleted", 52, data);
            PurchaseItem[] array = JsonEncoder.GSON.fromJson(data, PurchaseItem[].class);
            if (array == null || array.length == 0 || !this.cloudAvailable) {
                throw new Exception("no local purchases to update or not cloud avail");
            }
            AppLog.debug(TAG, "onPurchasesSyncOutCompleted (size = " + array.length + ")");
            final Hashtable params = new Hashtable();
            addCommonParams(52, params);
            params.put("count", String.valueOf(array.length));
            // Without a loaded user, the userid and email fields are left out of the request.
            if (this.user != null) {
                params.put("userid", String.valueOf(this.user.id));
                params.put("email", encodeEmail(this.user.email));
            }
            // String.valueOf turns a null uniqueId into the text "null", so this put does not
            // fail.
            params.put("uniqueid", String.valueOf(this.uniqueId));
            int i = 0;
            for (PurchaseItem item : array) {
                params.put("id[" + i + "]", String.valueOf(item.id));
                params.put("purchaseuid[" + i + "]", String.valueOf(item.uniqueId));
                params.put("orderid[" + i + "]", String.valueOf(item.orderID));
                params.put("productid[" + i + "]", nullToEmpty(item.skuID));
                params.put("token[" + i + "]", nullToEmpty(item.purchaseToken));
                params.put("status[" + i + "]", String.valueOf(item.pendingStatus));
                params.put("datemod[" + i + "]", nullToEmpty(item.dateMod));
                i++;
            }
            Callable<String> poster = new Callable<String>() {
                @Override
                public String call() {
                    return SyncManager.this.httpClient.postForResult(params, SyncManager.this.params);
                }
            };
            String data3 = executor.submit(poster).get();
            logHttpResult("onHttpCompleted", 52, data3);
            if (data3 == null || data3.equals("")) {
                throw new Exception("bad http data");
            }
            PurchaseList list = JsonEncoder.GSON.fromJson(data3, PurchaseList.class);
            if (list == null) {
                throw new Exception("bad json data");
            }
            // For each purchase the server returns, the store item with the same product id is
            // removed: items a, b and c with a returned sku of b leave a and c.
            for (PurchaseItem item2 : list.purchases) {
                this.localDatabase.syncPurchaseIn(item2);
                AppLog.debug(TAG, "REMOTE ID = " + item2.skuID);
                if (this.storeItems != null) {
                    // An explicit iterator is used because removing from the list inside a
                    // for-each loop would throw ConcurrentModificationException.
                    Iterator<StoreItem> itr = this.storeItems.iterator();
                    while (itr.hasNext()) {
                        StoreItem item22 = itr.next();
                        AppLog.debug(TAG, "LOCAL ID = " + item22.id);
                        if (item22.id.equals(item2.skuID)) {
                            AppLog.debug(TAG, "REMOVE LOCAL ID = " + item22.id);
                            itr.remove();
                        }
                    }
                }
            }
            logHttpResult("onDBQueryCompleted", 53, "");
        } catch (ExecutionException | InterruptedException | JsonSyntaxException e) {
            AppLog.debug(TAG, "purchasesSyncOut fail: " + e.getMessage());
        } catch (Exception e2) {
            AppLog.debug(TAG, "purchasesSyncOut fail: " + e2.getMessage());
        } finally {
            executor.shutdown();
        }
    }

    /**
     * Downloads all events for this.user.id, so a user must be loaded. Whatever happens, with a
     * listener it reports onEventsSyncStep and goes on to the picture upload for all children. Without a
     * listener the chain stops here.
     */
    private void syncEventsFromServer() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        final Hashtable params = new Hashtable();
        params.put("userid", String.valueOf(this.user.id));
        addCommonParams(49, params);
        Future<String> poster = executor.submit(new Callable<String>() {
            @Override
            public String call() {
                return SyncManager.this.httpClient.postForResult(params, SyncManager.this.params);
            }
        });
        try {
            String data = poster.get();
            logHttpResult("onHttpCompleted", 49, data);
            if (data == null || data.equals("")) {
                throw new Exception("bad http data");
            }
            final EventsList eventsList = JsonEncoder.GSON.fromJson(data, EventsList.class);
            if (eventsList == null) {
                throw new Exception("bad json data");
            }
            // The merge runs on the executor and get() waits for it, so onEventsSyncStep is
            // reported only after the events are stored.
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    SyncManager.this.localDatabase.syncEventsIn(eventsList);
                }
            }).get();
            logHttpResult("onDBQueryCompleted", 50, "");
        } catch (ExecutionException | InterruptedException | JsonSyntaxException e) {
            AppLog.debug(TAG, "eventsGetServerSync fail: " + e.getMessage());
        } catch (Exception e2) {
            AppLog.debug(TAG, "eventsGetServerSync fail: " + e2.getMessage());
        } finally {
            executor.shutdown();
            if (this.listener != null) {
                this.listener.onEventsSyncStep();
                startPictureSync(0L);
            }
        }
    }

    /**
     * Uploads pending events for childID as HTTP type 48, merges the server's reply and registers
     * voice notes, with the same blocking executor pattern as the picture upload. Failures,
     * including an empty list or an unavailable cloud, are logged, and finally continues the
     * startup chain.
     */
    private void syncEventsOut(long childID) {
        ExecutorService executor = null;
        try {
            executor = Executors.newSingleThreadExecutor();
            Callable<String> queryCallable = new Callable<String>() {
                @Override
                public String call() {
                    return SyncManager.this.localDatabase.getEventsPendingSync(childID);
                }
            };
            String data = executor.submit(queryCallable).get();
            logHttpResult("onDBQueryCompleted", 48, data);
            Event[] array = JsonEncoder.GSON.fromJson(data, Event[].class);
            if (array == null || array.length == 0 || !this.cloudAvailable) {
                throw new Exception("no local events to update or not cloud avail");
            }
            AppLog.debug(TAG, "onEventsSyncOutCompleted (size = " + array.length + ")");
            final Hashtable params = new Hashtable();
            addCommonParams(48, params);
            params.put("count", String.valueOf(array.length));
            int i = 0;
            for (Event ev : array) {
                // Only the name of an attachment file that exists is sent; a missing file sends an
                // empty path.
                String fileName = "";
                if (ev.path != null) {
                    File fileSys = new File(ev.path);
                    if (fileSys.exists()) {
                        fileName = fileSys.getName();
                    }
                }
                params.put("id[" + i + "]", String.valueOf(ev.id));
                params.put("eventuid[" + i + "]", String.valueOf(ev.uniqueId));
                params.put("type[" + i + "]", String.valueOf(ev.type));
                params.put("date[" + i + "]", nullToEmpty(ev.date));
                params.put("descri[" + i + "]", nullToEmpty(ev.text));
                params.put("extra1[" + i + "]", nullToEmpty(ev.extra1));
                params.put("path[" + i + "]", fileName);
                params.put("status[" + i + "]", String.valueOf(ev.pendingStatus));
                params.put("datemod[" + i + "]", nullToEmpty(ev.dateMod));
                params.put("uniqueid[" + i + "]", nullToEmpty(ev._childUniqueID));
                // File content is sent only for status 0 events with no server id; pictures use
                // status 1 instead. With an empty path, no base64 key is added for that index.
                if (ev.pendingStatus == 0 && ev.uniqueId.isEmpty()) {
                    if (ev.path != null && !ev.path.isEmpty()) {
                        File eventFile = new File(ev.path);
                        // A missing or unreadable file throws into the general catch and aborts
                        // the upload of the whole batch.
                        try (FileInputStream fileInput = new FileInputStream(eventFile)) {
                            byte[] bytes = new byte[1024];
                            ByteArrayOutputStream os = new ByteArrayOutputStream();
                            Base64OutputStream base64Stream = new Base64OutputStream(os, 0);
                            while (true) {
                                int len = fileInput.read(bytes);
                                if (len == -1) {
                                    break;
                                }
                                base64Stream.write(bytes, 0, len);
                            }
                            // Closing flushes the trailing bytes and padding before os is read.
                            base64Stream.close();
                            params.put("base64[" + i + "]", os.toString());
                        }
                    }
                } else {
                    params.put("base64[" + i + "]", "");
                }
                i++;
            }
            Callable<String> poster = new Callable<String>() {
                @Override
                public String call() {
                    return SyncManager.this.httpClient.postForResult(params, SyncManager.this.params);
                }
            };
            String response = executor.submit(poster).get();
            logHttpResult("onHttpCompleted", 48, response);
            if (response == null || response.equals("")) {
                throw new Exception("bad http data");
            }
            EventsList list = JsonEncoder.GSON.fromJson(response, EventsList.class);
            if (list == null) {
                throw new Exception("bad json data");
            }
            for (Event event : list.events) {
                String json = this.localDatabase.syncEventIn(event);
                AppLog.debug(TAG, "eventSyncInCompleted (response = " + json + ")");
                Event stored = JsonEncoder.GSON.fromJson(json, Event.class);
                // Voice note events are registered with the note manager by unique id, local path
                // and remote path.
                if (stored != null && stored.type == Event.TYPE_VOICE) {
                    VoiceNoteManager.getInstance().addNote(stored.uniqueId, stored.path, stored._remotePath);
                }
            }
            logHttpResult("onDBQueryCompleted", 51, "");
            // onEventsSynced is reported only for a sync run after the GUI is up. During startup the
            // chain continues in finally instead.
            if (this.started && this.listener != null) {
                this.listener.onEventsSynced();
            }
        } catch (ExecutionException | InterruptedException | JsonSyntaxException e) {
            AppLog.warn(TAG, "eventsSyncOut fail (1): " + e.getMessage());
        } catch (Exception e2) {
            AppLog.warn(TAG, "eventsSyncOut fail (2): " + e2.getMessage());
        } finally {
            executor.shutdown();
            // During startup, the events download follows even when the upload failed or was
            // skipped.
            if (!this.started) {
                syncEventsFromServer();
            }
        }
    }

    /**
     * Runs on the thread started by sendPictures and needs a loaded user. Each list element
     * credits one rewarded voice note: rewarded 2 and a list of 3 gives 5. The callback fires
     * before the purchase upload, which then runs on this same thread.
     */
    private void onRewardsGiven(List events, CoinsCallback callback) {
        this.localDatabase.savePurchases(events);
        if (this.user.voiceNotesSettings != null) {
            this.user.voiceNotesSettings.rewarded += events.size();
        }
        if (callback != null) {
            callback.onComplete();
        }
        startEventSync();
    }

    /**
     * The list reference is stored, not a copy, so the purchase upload later removes entries from
     * the caller's own list object.
     */
    private void setStoreItems(List items, ChildListCallback callback) {
        this.storeItems = items;
        if (callback != null) {
            callback.onComplete();
        }
    }

    /**
     * Reads this.user, so a user must be loaded; with a null callback nothing is read.
     */
    private void notifyStoreSettings(ListCallback callback) {
        if (callback != null) {
            StoreSettings storeSettings = this.user.storeSettings;
            callback.onList(storeSettings != null ? Arrays.asList(storeSettings.products) : null);
        }
    }

    private void notifyStoreItems(ListLoadCallback callback) {
        if (callback != null) {
            callback.onListLoaded(this.storeItems);
        }
    }

    /**
     * The allowance is free + rewarded + purchased minus the stored notes: 3 + 2 + 5 with 4 stored
     * gives 6. Without settings the allowance is 0, so any stored note makes the reported count
     * negative.
     */
    private void notifyVoiceNotes(CountCallback callback) {
        if (callback != null) {
            int subscribed = 0;
            VoiceNotesSettings voiceNotesSettings = this.user.voiceNotesSettings;
            if (voiceNotesSettings != null) {
                subscribed = (voiceNotesSettings.free + voiceNotesSettings.rewarded) + voiceNotesSettings.purchased;
            }
            int reCount = subscribed - this.localDatabase.countVoiceNotes();
            callback.onCount(reCount);
        }
    }

    /**
     * Asks the server for the user's teeth as HTTP type 30; the reply goes to
     * onHttpTeethServerSyncIn. A user must be loaded.
     */
    private void requestTeethSyncIn() {
        Hashtable params = new Hashtable();
        addCommonParams(30, params);
        params.put("userid", String.valueOf(this.user.id));
        this.httpClient.post(params, this.params, true);
    }

    /**
     * Reply to local type 27 with the teeth pending upload. An empty list with a loaded user, or
     * no cloud, goes to the download (HTTP 30); a non-empty list with the cloud available is
     * posted as HTTP 27. An empty list with no user and the cloud available sends nothing.
     */
    private void onToothSyncOutCompleted(String data) {
        try {
            Tooth[] tooths = JsonEncoder.GSON.fromJson(data, Tooth[].class);
            AppLog.debug(TAG, "onToothSyncOutCompleted SIZE = " + tooths.length);
            if (tooths.length == 0 && this.user != null) {
                requestTeethSyncIn();
            } else if (!this.cloudAvailable) {
                requestTeethSyncIn();
            } else if (tooths.length != 0) {
                Hashtable params = new Hashtable();
                addCommonParams(27, params);
                params.put("count", String.valueOf(tooths.length));
                int i = 0;
                for (Tooth tooth : tooths) {
                    params.put("id[" + i + "]", String.valueOf(tooth.id));
                    params.put("toothid[" + i + "]", String.valueOf(tooth.toothID));
                    params.put("lost[" + i + "]", nullToEmpty(tooth.lostDate));
                    params.put("erupted[" + i + "]", nullToEmpty(tooth.eruptedDate));
                    params.put("losttxt[" + i + "]", nullToEmpty(tooth.lostComment));
                    params.put("eruptedtxt[" + i + "]", nullToEmpty(tooth.eruptedComment));
                    params.put("money[" + i + "]", String.valueOf(tooth.money));
                    params.put("uniqueid[" + i + "]", nullToEmpty(tooth._childUniqueID));
                    params.put("status[" + i + "]", String.valueOf(tooth.pendingStatus));
                    params.put("datemod[" + i + "]", nullToEmpty(tooth.dateMod));
                    i++;
                }
                this.httpClient.post(params, this.params, true);
            }
        } catch (JsonSyntaxException e) {
            AppLog.error(TAG, "onToothSyncOutCompleted (responce = " + data + ")");
        }
    }

    /**
     * Reply to local type 20 with the followers pending upload. An empty list or no cloud goes to
     * the download step (local 31); otherwise HTTP 20 is posted, and each entry carries the
     * device's default locale as lang.
     */
    private void onFollowerSyncOutCompleted(String data) {
        try {
            User[] followers = JsonEncoder.GSON.fromJson(data, User[].class);
            AppLog.debug(TAG, "onFollowerSyncOutCompleted SIZE = " + followers.length);
            if (followers.length == 0) {
                requestFollowersSync();
            } else if (!this.cloudAvailable) {
                requestFollowersSync();
            } else {
                Hashtable params = new Hashtable();
                addCommonParams(20, params);
                params.put("count", String.valueOf(followers.length));
                int i = 0;
                for (User follower : followers) {
                    params.put("id[" + i + "]", String.valueOf(follower.id));
                    params.put("userid[" + i + "]", this.user == null ? "" : String.valueOf(this.user.id));
                    params.put("uniqueid[" + i + "]", nullToEmpty(follower._childUniqueID));
                    params.put("email[" + i + "]", encodeEmail(follower.email));
                    params.put("deeplink[" + i + "]", nullToEmpty(follower._deepLink));
                    params.put("status[" + i + "]", String.valueOf(follower.pendingStatus));
                    params.put("datemod[" + i + "]", nullToEmpty(follower.dateMod));
                    params.put("lang[" + i + "]", Locale.getDefault().toString());
                    i++;
                }
                this.httpClient.post(params, this.params, true);
            }
        } catch (JsonSyntaxException e) {
            AppLog.error(TAG, "onFollowerSyncOutCompleted (responce = " + data + ")");
        }
    }

    /**
     * Reply to local type 13. The listener hears only about children the database marks as
     * remotely updated.
     */
    private void onChildSyncInCompleted(String data) {
        AppLog.debug(TAG, "onChildrenSyncInCompleted: " + data);
        try {
            Child result = JsonEncoder.GSON.fromJson(data, Child.class);
            if (this.listener != null && result._remoteUpd) {
                this.listener.onChildSaved(result);
            }
        } catch (JsonSyntaxException e) {
            AppLog.error(TAG, "onChildSyncInCompleted (responce = " + data + ")");
        }
    }

    /**
     * Reply to local type 15; it only logs.
     */
    private void onToothSyncInCompleted(String data) {
        AppLog.debug(TAG, "onToothSyncInCompleted: NB: il json è di un tooth obj .. ok");
    }

    /**
     * Reply to local type 2, the initial load. The children reach the listener before the GUI is
     * started.
     */
    private void onChildrenLoadedAndStart(String data) {
        onChildrenFetched(data);
        startGui();
    }

    /**
     * Reply to local type 28 with the children pending upload. If the list is empty, a pending
     * delete refreshes through local 23; otherwise the download step (local 29) runs. Without the
     * cloud it goes straight to the download step. Otherwise the children are posted as HTTP 28.
     */
    private void onChildrenSyncOutCompleted(String data) {
        try {
            Child[] children = JsonEncoder.GSON.fromJson(data, Child[].class);
            AppLog.debug(TAG, "onChildrenSyncOutCompleted SIZE = " + children.length);
            if (children.length == 0) {
                if (this.childDeletePending) {
                    Hashtable params = new Hashtable();
                    addCommonParams(23, params);
                    this.localDatabase.executeRequest(params);
                } else {
                    sendChildrenRequest();
                }
            } else if (!this.cloudAvailable) {
                sendChildrenRequest();
            } else {
                Hashtable params2 = new Hashtable();
                addCommonParams(28, params2);
                params2.put("userid", this.user == null ? "" : String.valueOf(this.user.id));
                params2.put("count", String.valueOf(children.length));
                int i = 0;
                for (Child child : children) {
                    params2.put("id[" + i + "]", String.valueOf(child.id));
                    params2.put("name[" + i + "]", nullToEmpty(child.name));
                    params2.put("email[" + i + "]", nullToEmpty(child.email));
                    params2.put("gender[" + i + "]", String.valueOf(child.gender));
                    params2.put("type[" + i + "]", String.valueOf(child.type));
                    params2.put("birthdate[" + i + "]", nullToEmpty(child.birthDate));
                    params2.put("birthtime[" + i + "]", nullToEmpty(child.birthTime));
                    params2.put("weight[" + i + "]", String.valueOf(child.weight));
                    params2.put("height[" + i + "]", String.valueOf(child.height));
                    params2.put("uniqueid[" + i + "]", nullToEmpty(child.uniqueID));
                    params2.put("status[" + i + "]", String.valueOf(child.pendingStatus));
                    params2.put("datemod[" + i + "]", nullToEmpty(child.dateMod));
                    params2.put("showerupted[" + i + "]", String.valueOf(child.showErupted));
                    i++;
                }
                this.httpClient.post(params2, this.params, true);
            }
        } catch (JsonSyntaxException e) {
            AppLog.error(TAG, "onChildrenSyncOutCompleted (responce = " + data + ")");
        }
    }

    /**
     * Reply to local type 29. The local children's ids, status, dates and types are posted as HTTP
     * 29. With no local children, count is left out and only userid and the common keys are sent.
     */
    private void onChildrenGetServerSyncCompleted(String data) {
        try {
            Child[] children = JsonEncoder.GSON.fromJson(data, Child[].class);
            Hashtable params = new Hashtable();
            addCommonParams(29, params);
            params.put("userid", this.user == null ? "" : String.valueOf(this.user.id));
            if (children != null && children.length > 0) {
                params.put("count", String.valueOf(children.length));
                int i = 0;
                for (Child child : children) {
                    params.put("id[" + i + "]", String.valueOf(child.id));
                    params.put("uniqueid[" + i + "]", nullToEmpty(child.uniqueID));
                    params.put("status[" + i + "]", String.valueOf(child.pendingStatus));
                    params.put("datemod[" + i + "]", nullToEmpty(child.dateMod));
                    params.put("type[" + i + "]", String.valueOf(child.type));
                    i++;
                }
            }
            this.httpClient.post(params, this.params, true);
        } catch (JsonSyntaxException e) {
            onRemoteSyncEnd("onChildrenGetServerSyncCompleted exception");
        }
    }

    /**
     * Reply to local type 10. When online with the cloud available, the children upload runs and
     * childDeletePending stays set, so the list reaches the listener later through
     * onChildrenFetched. Otherwise the flag is cleared and the remaining children are reported at
     * once.
     */
    private void onChildDeleteCompleted(String data) {
        AppLog.debug(TAG, "onChildDeleteCompleted (internetAvail = " + this.internetAvailable + ") (cloudAvail = " + this.cloudAvailable + ")");
        if (this.internetAvailable && this.cloudAvailable) {
            requestChildrenSyncOut();
            return;
        }
        try {
            Child[] children = JsonEncoder.GSON.fromJson(data, Child[].class);
            this.childDeletePending = false;
            // An empty array is reported as null, a null array stays null, and any other array is
            // passed on unchanged.
            this.listener.onChildrenLoaded((children == null || children.length != 0) ? children : null);
        } catch (JsonSyntaxException e) {
            AppLog.error(TAG, "onChildDeleteCompleted (responce = " + data + ")");
        }
    }

    /**
     * Reply to local type 1 from childUpdate. It reports the children and, when the cloud is
     * available, uploads them.
     */
    private void onChildUpdateCompleted(String data) {
        try {
            Child[] children = JsonEncoder.GSON.fromJson(data, Child[].class);
            if (this.listener == null) {
                return;
            }
            this.listener.onChildrenSynced(children);
            if (this.cloudAvailable) {
                requestChildrenSyncOut();
            }
        } catch (JsonSyntaxException e) {
            AppLog.error(TAG, "onChildUpdateCompleted (responce = " + data + ")");
        }
    }

    /**
     * Shared by local types 23 and 2. A pending delete turns the report into onChildrenLoaded and
     * clears the flag; otherwise the report is onChildrenSynced.
     */
    private void onChildrenFetched(String data) {
        try {
            Child[] children = JsonEncoder.GSON.fromJson(data, Child[].class);
            AppLog.debug(TAG, "onGetChildrenCompleted SIZE = " + children.length);
            if (this.listener == null) {
                return;
            }
            if (this.childDeletePending) {
                this.childDeletePending = false;
                this.listener.onChildrenLoaded(children);
            } else {
                this.listener.onChildrenSynced(children);
            }
        } catch (JsonSyntaxException e) {
            AppLog.error(TAG, "onGetChildrenCompleted (responce = " + data + ")");
        }
    }

    /**
     * Reply to local type 63, the device wipe that follows an unsubscribed account.
     */
    private void onUnsubscribeCompleted(String data) {
        if (this.listener == null) {
            return;
        }
        this.listener.onUnsubscribed();
    }

    /**
     * Local type 32 starts the teeth upload through local type 27 with child 0 and tooth 0.
     */
    private void onSyncTickCompleted(String data) {
        requestDefaultSync();
    }

    /**
     * Local type 33 starts the followers upload (local 20) with an empty child id and an empty
     * email.
     */
    private void onFollowersSyncTriggered(String data) {
        startFollowersSyncOut();
    }

    /**
     * Local type 34 starts the events upload for child 0. During startup this leads on to the
     * events download, the pictures and the initial load.
     */
    private void onRemoteSyncTriggered(String data) {
        startEventsSyncOut(0L);
    }

    /**
     * Reply to local type 16. It passes one page of followers with its start position and total
     * row count.
     */
    private void onFollowersGetListCompleted(String data) {
        try {
            UsersList result = JsonEncoder.GSON.fromJson(data, UsersList.class);
            if (this.listener == null) {
                return;
            }
            this.listener.onUsersLoaded(result.users, result.startPos, result.totalRows);
        } catch (JsonSyntaxException e) {
            AppLog.error(TAG, "onFollowersGetListCompleted (responce = " + data + ")");
        }
    }

    /**
     * Reply to local type 17. With the cloud available, the followers for that child and email are
     * then uploaded through local type 20.
     */
    private void onFollowerAddCompleted(String data) {
        try {
            User result = JsonEncoder.GSON.fromJson(data, User.class);
            if (this.listener == null) {
                return;
            }
            this.listener.onFollowersChanged();
            if (this.cloudAvailable) {
                sendFollowerRecord(result._childUniqueID, result.email);
            }
        } catch (JsonSyntaxException e) {
            AppLog.error(TAG, "onFollowerAddCompleted (responce = " + data + ")");
        }
    }

    /**
     * Reply to local type 18, with the same follow-up upload as an add.
     */
    private void onFollowerDeleteCompleted(String data) {
        AppLog.debug(TAG, data);
        try {
            User result = JsonEncoder.GSON.fromJson(data, User.class);
            if (this.listener == null) {
                return;
            }
            this.listener.onFollowersChanged();
            if (this.cloudAvailable) {
                sendFollowerRecord(result._childUniqueID, result.email);
            }
        } catch (JsonSyntaxException e) {
            AppLog.error(TAG, "onFollowerDeleteCompleted (responce = " + data + ")");
        }
    }

    /**
     * Reply to local type 9. The total is decoded as a JSON string and passed on as text.
     */
    private void onGetTotalMoneyCompleted(String data) {
        try {
            String totalMoney = JsonEncoder.GSON.fromJson(data, String.class);
            if (this.listener == null) {
                return;
            }
            this.listener.onTotalMoneyLoaded(totalMoney);
        } catch (JsonSyntaxException e) {
            AppLog.error(TAG, "onGetTotalMoneyCompleted (responce = " + data + ")");
        }
    }

    /**
     * Reply to local type 5. It unboxes the JSON integer array into an int[] for the listener.
     */
    private void onGetTeethIdsCompleted(String data) {
        try {
            Integer[] nums = JsonEncoder.GSON.fromJson(data, Integer[].class);
            int[] ids = new int[nums.length];
            for (int i = 0; i < nums.length; i++) {
                ids[i] = nums[i].intValue();
            }
            if (this.listener == null) {
                return;
            }
            this.listener.onIdsLoaded(ids);
        } catch (JsonSyntaxException e) {
            AppLog.error(TAG, "onGetTeethIDsCompleted (responce = " + data + ")");
        }
    }

    /**
     * Reply to local type 8: one page of lost teeth with its paging values.
     */
    private void onGetLossTeethCompleted(String data) {
        try {
            TeethList result = JsonEncoder.GSON.fromJson(data, TeethList.class);
            if (this.listener == null) {
                return;
            }
            this.listener.onLostTeethLoaded(result.teeth, result.startPos, result.totalRows);
        } catch (JsonSyntaxException e) {
            AppLog.error(TAG, "onGetLossTeethCompleted (responce = " + data + ")");
        }
    }

    /**
     * Reply to local type 11: one page of erupted teeth with its paging values.
     */
    private void onGetEruptTeethCompleted(String data) {
        try {
            TeethList result = JsonEncoder.GSON.fromJson(data, TeethList.class);
            if (this.listener == null) {
                return;
            }
            this.listener.onEruptedTeethLoaded(result.teeth, result.startPos, result.totalRows);
        } catch (JsonSyntaxException e) {
            AppLog.error(TAG, "onGetEruptTeethCompleted (responce = " + data + ")");
        }
    }

    /**
     * Reply to local type 3 from requestTooth.
     */
    private void onGetToothCompleted(String data) {
        try {
            Tooth result = JsonEncoder.GSON.fromJson(data, Tooth.class);
            if (this.listener == null) {
                return;
            }
            this.listener.onToothLoadedSingle(result);
        } catch (JsonSyntaxException e) {
            AppLog.error(TAG, "onGetToothCompleted (responce = " + data + ")");
        }
    }

    /**
     * Reply to HTTP type 43 from getMarkers. A null list or bad JSON reports result 19, the same
     * code onFailure uses for this request.
     */
    private void onDentistsListCompleted(String data) {
        if (this.listener == null) {
            AppLog.error(TAG, "no listener attached");
            return;
        }
        try {
            DentistsList list = JsonEncoder.GSON.fromJson(data, DentistsList.class);
            if (list == null) {
                this.listener.onResult(19, "");
            } else {
                this.listener.onDentistsLoaded(list.dentists, list.startPos, list.totalRows, list.distance);
            }
        } catch (JsonSyntaxException e) {
            AppLog.errorWithThrowable(TAG, "onPicturesGetListCompleted (responce = " + data + ")", e);
            this.listener.onResult(19, "");
        }
    }

    /**
     * Reply to local type 21, which needs no handling.
     */
    private void onEmptyResult(String data) {
    }

    /**
     * Dispatches local database replies by request type. A number can lead to a different handler
     * than in onSuccess: 28 here carries the children pending upload, while in onSuccess it
     * carries the server's answer to that upload.
     */
    @Override
    public void onRequestResult(int type, String data) {
        AppLog.debug(TAG, "onDBQueryCompleted (type = " + type + ") (" + UrlKeys.urlKey(type) + ") (data = " + data + ")");
        switch (type) {
            case 1:
                onChildUpdateCompleted(data);
                break;
            case 2:
                onChildrenLoadedAndStart(data);
                break;
            case 3:
                onGetToothCompleted(data);
                break;
            case 5:
                onGetTeethIdsCompleted(data);
                break;
            case 8:
                onGetLossTeethCompleted(data);
                break;
            case 9:
                onGetTotalMoneyCompleted(data);
                break;
            case 10:
                onChildDeleteCompleted(data);
                break;
            case 11:
                onGetEruptTeethCompleted(data);
                break;
            case 13:
                onChildSyncInCompleted(data);
                break;
            case 15:
                onToothSyncInCompleted(data);
                break;
            case 16:
                onFollowersGetListCompleted(data);
                break;
            case 17:
                onFollowerAddCompleted(data);
                break;
            case 18:
                onFollowerDeleteCompleted(data);
                break;
            case 20:
                onFollowerSyncOutCompleted(data);
                break;
            case 21:
                onEmptyResult(data);
                break;
            case 23:
                onChildrenFetched(data);
                break;
            case 27:
                onToothSyncOutCompleted(data);
                break;
            case 28:
                onChildrenSyncOutCompleted(data);
                break;
            case 29:
                onChildrenGetServerSyncCompleted(data);
                break;
            case 31:
                onFollowersGetServerSyncCompleted(data);
                break;
            case 32:
                onSyncTickCompleted(data);
                break;
            case 33:
                onFollowersSyncTriggered(data);
                break;
            case 34:
                onRemoteSyncTriggered(data);
                break;
            case 39:
                onPicturesAddCompleted(data);
                break;
            case 40:
                onPictureDeleteCompleted(data);
                break;
            case 41:
                onPicturesGetListCompleted(data);
                break;
            case 42:
                onPictureProfileChanged(data);
                break;
            case 63:
                onUnsubscribeCompleted(data);
                break;
            default:
                break;
        }
    }

    /**
     * Starts local type 20 with an empty child unique id.
     */
    private void startFollowersSyncOut() {
        followersSyncOutFor("");
    }

    private void followersSyncOutFor(String uniqueid) {
        sendFollowerRecord(uniqueid, "");
    }

    /**
     * Local type 20 for a child unique id and email; the reply goes to onFollowerSyncOutCompleted.
     * Neither argument may be null, because Hashtable rejects null values.
     */
    private void sendFollowerRecord(String uniqueid, String email) {
        Hashtable params = new Hashtable();
        addCommonParams(20, params);
        params.put("uniqueid", uniqueid);
        params.put("email", email);
        if (this.useDatabase) {
            this.localDatabase.executeRequest(params);
        }
    }

    /**
     * Asks the database for the children pending upload; the reply goes to
     * onChildrenSyncOutCompleted.
     */
    private void requestChildrenSyncOut() {
        AppLog.debug(TAG, "LF.childrenSyncOut");
        Hashtable params = new Hashtable();
        addCommonParams(28, params);
        if (this.useDatabase) {
            this.localDatabase.executeRequest(params);
        }
    }

    /**
     * Local type 31. Its reply, in onFollowersGetServerSyncCompleted, builds the followers
     * download request.
     */
    private void requestFollowersSync() {
        Hashtable params = new Hashtable();
        addCommonParams(31, params);
        if (this.useDatabase) {
            this.localDatabase.executeRequest(params);
        }
    }

    /**
     * Local type 27 for one child and tooth. The reply, in onToothSyncOutCompleted, decides
     * between uploading and downloading.
     */
    private void requestTeethSyncOut(long childID, long toothID) {
        Hashtable params = new Hashtable();
        addCommonParams(27, params);
        params.put("childID", String.valueOf(childID));
        params.put("toothID", String.valueOf(toothID));
        if (this.useDatabase) {
            this.localDatabase.executeRequest(params);
        }
    }

    /**
     * Called after a tooth is saved, always with tooth 0.
     */
    private void requestToothSync(long childID) {
        requestTeethSyncOut(childID, 0L);
    }

    private void requestDefaultSync() {
        requestToothSync(0L);
    }

    /**
     * Writes one child returned by the server back as local type 13. remoteupd decides whether
     * onChildSyncInCompleted tells the listener.
     */
    private void sendChildUpdate(Child child) {
        Hashtable params = new Hashtable();
        params.put("childID", String.valueOf(child.id));
        params.put("name", nullToEmpty(child.name));
        params.put("email", nullToEmpty(child.email));
        params.put("gender", String.valueOf(child.gender));
        params.put("birthdate", nullToEmpty(child.birthDate));
        params.put("uniqueid", nullToEmpty(child.uniqueID));
        params.put("status", String.valueOf(child.pendingStatus));
        params.put("showerupted", String.valueOf(child.showErupted));
        params.put("datemod", nullToEmpty(child.dateMod));
        params.put("remoteupd", String.valueOf(child._remoteUpd));
        addCommonParams(13, params);
        if (this.useDatabase) {
            this.localDatabase.executeRequest(params);
        }
    }

    /**
     * Local type 29. Its reply, in onChildrenGetServerSyncCompleted, posts the children download
     * request.
     */
    private void sendChildrenRequest() {
        Hashtable params = new Hashtable();
        addCommonParams(29, params);
        if (this.useDatabase) {
            this.localDatabase.executeRequest(params);
        }
    }

    /**
     * Writes one tooth returned by the server back as local type 15.
     */
    private void sendToothUpdate(Tooth tooth) {
        Hashtable params = new Hashtable();
        params.put("id", String.valueOf(tooth.id));
        params.put("lost", nullToEmpty(tooth.lostDate));
        params.put("erupted", nullToEmpty(tooth.eruptedDate));
        params.put("losttxt", nullToEmpty(tooth.lostComment));
        params.put("eruptedtxt", nullToEmpty(tooth.eruptedComment));
        params.put("money", String.valueOf(tooth.money));
        params.put("status", String.valueOf(tooth.pendingStatus));
        params.put("datemod", nullToEmpty(tooth.dateMod));
        params.put("remoteupd", String.valueOf(tooth._remoteUpd));
        addCommonParams(15, params);
        if (this.useDatabase) {
            this.localDatabase.executeRequest(params);
        }
    }

    /**
     * Stores one follower's status from the server as local type 21.
     */
    private void sendFollowerUpdate(User follower) {
        Hashtable params = new Hashtable();
        params.put("id", String.valueOf(follower.id));
        params.put("status", String.valueOf(follower.pendingStatus));
        addCommonParams(21, params);
        if (this.useDatabase) {
            this.localDatabase.executeRequest(params);
        }
    }

    public void getEvents(final Child child, final int start, final int numRows, final ListResultCallback callback) {
        Runnable queryRunnable = () -> {
            fetchEventsList(child, callback, start, numRows);
        };
        // Because run() is used, the query executes on the calling thread, so the callback fires
        // before getEvents returns.
        new Thread(queryRunnable).run();
    }

    /**
     * Loads one page of a child's timeline, starting at start with up to numRows events. A null
     * child reports failure; bad JSON reports failure and result 20.
     */
    private void fetchEventsList(Child child, ListResultCallback callback, int start, int numRows) {
        if (child == null) {
            if (callback != null) {
                callback.onListResult(false, null);
            }
            AppLog.warn(TAG, "null child in vkFetchEventsList");
            return;
        }
        String responce = null;
        try {
            responce = this.localDatabase.getChildTimeline(child.id, start, numRows);
            AppLog.debug(TAG, responce);
            EventsList eventsList = JsonEncoder.GSON.fromJson(responce, EventsList.class);
            if (callback != null) {
                callback.onListResult(true, Arrays.asList(eventsList.events));
            }
        } catch (JsonSyntaxException e) {
            AppLog.error(TAG, "vkFetchEventsList failed (responce = " + responce + ")");
            if (callback != null) {
                callback.onListResult(false, null);
            }
            if (this.listener != null) {
                this.listener.onResult(20, null);
            }
        }
    }

    public void fetchTeeth(final Child child, final boolean erupted, final int start, final int numRows, final ListsResultCallback callback) {
        Runnable queryRunnable = () -> {
            fetchTeethList(child, callback, erupted, start, numRows);
        };
        // Also executes on the calling thread, through run().
        new Thread(queryRunnable).run();
    }

    /**
     * erupted selects the erupted page or the lost page. Bad JSON reports failure and result 21.
     */
    private void fetchTeethList(Child child, ListsResultCallback callback, boolean erupted, int start, int numRows) {
        if (child == null) {
            if (callback != null) {
                callback.onListsResult(false, null);
            }
            AppLog.warn(TAG, "null child in vkFetchTeethList");
            return;
        }
        String responce = null;
        try {
            if (erupted) {
                responce = this.localDatabase.getEruptedTeethPage(child.id, start, numRows);
            } else {
                responce = this.localDatabase.getLostTeethPage(child.id, start, numRows);
            }
            AppLog.debug(TAG, responce);
            TeethList list = JsonEncoder.GSON.fromJson(responce, TeethList.class);
            if (callback != null) {
                callback.onListsResult(true, Arrays.asList(list.teeth));
            }
        } catch (JsonSyntaxException e) {
            AppLog.error(TAG, "vkFetchTeethList failed (responce = " + responce + ")");
            if (callback != null) {
                callback.onListsResult(false, null);
            }
            if (this.listener != null) {
                this.listener.onResult(21, null);
            }
        }
    }

    /**
     * Posts HTTP type 35 asynchronously and reports true at once, before any answer from the
     * server.
     */
    private void sendPasswordReset(String email, EmailCallback callback) {
        Hashtable params = new Hashtable();
        addCommonParams(35, params);
        params.put("email", encodeEmail(email));
        this.httpClient.post(params, this.params, true);
        if (callback != null) {
            callback.onResult(true);
        }
    }

    /**
     * Only closes the database. It neither reopens it nor resets useDatabase; the next hola
     * creates a new wrapper.
     */
    public void refreshDatabase() {
        if (this.useDatabase && this.localDatabase != null) {
            this.localDatabase.closeDatabase();
        }
    }

    /**
     * HTTP type 2 with the device id and encoded email; the reply starts the chain in
     * onHttpUserLoaded. uniqueId must be non-null.
     */
    private void sendHola() {
        Hashtable params = new Hashtable();
        addCommonParams(2, params);
        params.put("uniqueid", this.uniqueId);
        params.put("email", encodeEmail(this.userEmail));
        this.httpClient.post(params, this.params, true);
    }

    /**
     * Local type 17. childUniqueID and follower.email go in unencoded and must be non-null; the
     * deep link is optional.
     */
    public void addFollower(String childUniqueID, User follower, Uri deepLink) {
        AppLog.debug(TAG, "LF.vkFollowerAdd");
        Hashtable params = new Hashtable();
        addCommonParams(17, params);
        params.put("uniqueid", childUniqueID);
        params.put("email", follower.email);
        if (deepLink != null) {
            params.put("deeplink", deepLink.toString());
        }
        if (this.useDatabase) {
            this.localDatabase.executeRequest(params);
        }
    }

    /**
     * Local type 18; both arguments must be non-null.
     */
    public void deleteFollower(String childUniqueID, String email) {
        AppLog.debug(TAG, "LF.vkFollowerDelete");
        Hashtable params = new Hashtable();
        addCommonParams(18, params);
        params.put("uniqueid", childUniqueID);
        params.put("email", email);
        if (this.useDatabase) {
            this.localDatabase.executeRequest(params);
        }
    }

    /**
     * Local type 16 for one page of followers; the reply goes to onFollowersGetListCompleted.
     */
    public void getFollowersList(String childUniqueID, int start, int numRows) {
        AppLog.debug(TAG, "LF.vkFollowersGetList");
        Hashtable params = new Hashtable();
        addCommonParams(16, params);
        params.put("uniqueid", childUniqueID);
        params.put("start", String.valueOf(start));
        params.put("numrows", String.valueOf(numRows));
        if (this.useDatabase) {
            this.localDatabase.executeRequest(params);
        }
    }

    /**
     * Unsubscribes as HTTP type 63. userid and email are empty when no user is loaded. A closed
     * account is wiped from the device as local type 63, which ends in onUnsubscribed.
     */
    private void unsubscribeRequest(final BooleanCallback callback) {
        final Hashtable params = new Hashtable();
        addCommonParams(63, params);
        // With no user loaded, userid and email are sent as empty strings.
        params.put("userid", this.user == null ? "" : String.valueOf(this.user.id));
        params.put("email", this.user == null ? "" : encodeEmail(this.user.email));
        // This default is kept when the post or the parsing fails, so its success flag then
        // decides the outcome.
        Result result = Result.getInstance();
        ExecutorService executor = null;
        try {
            executor = Executors.newSingleThreadExecutor();
            Callable<String> poster = new Callable<String>() {
                @Override
                public String call() {
                    return SyncManager.this.sendFormDataById(params);
                }
            };
            String data = executor.submit(poster).get();
            logHttpResult("onHttpCompleted", 62, data);
            if (data == null || data.equals("")) {
                throw new Exception("bad http data");
            }
            result = JsonEncoder.GSON.fromJson(data, Result.class);
        } catch (Exception e) {
            AppLog.debug(TAG, "vkUnsubscribe fail: " + e.getMessage());
        } finally {
            if (executor != null) {
                executor.shutdown();
            }
        }
        // The device data is wiped, as local type 63, only when the server reports success.
        if (result.success) {
            Hashtable wipe = new Hashtable();
            addCommonParams(63, wipe);
            this.localDatabase.executeRequest(wipe);
        }
        if (callback != null) {
            callback.onBooleanResult(result.success);
        }
    }

    /**
     * Runs blocking on the thread dentistLike starts and reports the server's success flag and
     * error code, or the default Result when the post or parsing fails.
     */
    private void likeDentist(Dentist dentist, IntResultCallback callback) {
        final Hashtable params = new Hashtable();
        addCommonParams(62, params);
        params.put("userid", this.user == null ? "" : String.valueOf(this.user.id));
        params.put("id", String.valueOf(dentist.id));
        // Toggles the like: like 1 sends 0, and any other value sends 1.
        params.put("like", String.valueOf(dentist.like == 1 ? 0 : 1));
        Result result = Result.getInstance();
        ExecutorService executor = null;
        try {
            executor = Executors.newSingleThreadExecutor();
            Callable<String> poster = new Callable<String>() {
                @Override
                public String call() {
                    return SyncManager.this.sendFormData(params);
                }
            };
            String data = executor.submit(poster).get();
            logHttpResult("onHttpCompleted", 62, data);
            if (data == null || data.equals("")) {
                throw new Exception("bad http data");
            }
            result = JsonEncoder.GSON.fromJson(data, Result.class);
        } catch (Exception e) {
            AppLog.debug(TAG, "vkDentistLike fail: " + e.getMessage());
        } finally {
            if (executor != null) {
                executor.shutdown();
            }
        }
        if (callback != null) {
            callback.onIntResult(result.success, result.error);
        }
    }

    /**
     * The database stores the new date and answers with the child as JSON. The child's picture
     * list is then reloaded with tooth 0 and type 1, and its pending pictures are uploaded.
     */
    private void editPictureDate(long pictureID, String date) {
        String responce = "";
        try {
            responce = this.localDatabase.touchPicture(pictureID, date);
            Child child = JsonEncoder.GSON.fromJson(responce, Child.class);
            requestPicturesList(child.id, 0L, 1);
            startPictureSync(child.id);
        } catch (JsonSyntaxException e) {
            AppLog.error(TAG, "vkPictureEditDate (responce = " + responce + ")");
        }
    }

    /**
     * On a new thread, saves the event, reports success and then uploads that child's pending
     * events.
     */
    public void updateChildEvent(Child child, Event event, StatusCallback callback) {
        new Thread(() -> {
            runUpdateChildEvent(child, callback, event);
        }).start();
    }

    private void runUpdateChildEvent(Child child, StatusCallback callback, Event event) {
        if (child == null) {
            if (callback != null) {
                callback.onStatus(false);
            }
            AppLog.warn(TAG, "null child in vkUpdateChildEvent");
            return;
        }
        this.localDatabase.saveChildEvent(child.id, event);
        if (callback != null) {
            callback.onStatus(true);
        }
        // startEventsSyncOut runs on this same thread, so the upload happens after the callback.
        startEventsSyncOut(child.id);
    }

    /**
     * On a new thread, deletes the event, reports success and then uploads that child's pending
     * events.
     */
    public void deleteChildEvent(Child child, Event event, StatusCallback callback) {
        new Thread(() -> {
            runDeleteChildEvent(child, callback, event);
        }).start();
    }

    private void runDeleteChildEvent(Child child, StatusCallback callback, Event event) {
        if (child == null) {
            if (callback != null) {
                callback.onStatus(false);
            }
            AppLog.warn(TAG, "null child in vkDeleteChildEvent");
            return;
        }
        this.localDatabase.deleteChildEvent(child.id, event);
        if (callback != null) {
            callback.onStatus(true);
        }
        startEventsSyncOut(child.id);
    }

    /**
     * eventID 0 builds a new, unsaved event of eventType; any other id loads the stored event.
     */
    public void getChildEvent(Child child, long eventID, int eventType, EventResultCallback callback) {
        Runnable eventLoader;
        if (eventID == 0L) {
            eventLoader = () -> {
                createChildEvent(child, callback, eventType);
            };
        } else {
            eventLoader = () -> {
                getChildEventById(child, callback, eventID);
            };
        }
        new Thread(eventLoader).start();
    }

    private void createChildEvent(Child child, EventResultCallback callback, int eventType) {
        if (child == null) {
            if (callback != null) {
                callback.onEventResult(false, null);
            }
            AppLog.warn(TAG, "null child in vkGetChildEvent.1");
            return;
        }
        // The new event carries the current date and time. A voice note gets the user's allowed
        // duration, or 10 when the user or its settings are missing.
        Event event = new Event(eventType);
        event.date = ChartUtils.formatCurrentDateTime(null);
        if (eventType == Event.TYPE_VOICE) {
            event._duration = (this.user == null || this.user.voiceNotesSettings == null) ? 10 : this.user.voiceNotesSettings.duration;
        }
        if (callback != null) {
            callback.onEventResult(true, event);
        }
    }

    private void getChildEventById(Child child, EventResultCallback callback, long eventID) {
        if (child == null) {
            if (callback != null) {
                callback.onEventResult(false, null);
            }
            AppLog.warn(TAG, "null child in vkGetChildEvent.2");
            return;
        }
        // Only the first event in the result is used; an empty or null result reports failure.
        List events = this.localDatabase.getChildEvents(child.id, eventID);
        if (callback != null) {
            if (events != null && events.size() > 0) {
                callback.onEventResult(true, (Event) events.get(0));
            } else {
                callback.onEventResult(false, null);
            }
        }
    }

    public void childDelete(Child child) {
        if (child == null) {
            AppLog.warn(TAG, "null child in vkChildDelete");
            return;
        }
        AppLog.debug(TAG, "LF.vkChildDelete");
        // Set before the local type 10 request so the reply path reports the remaining children
        // through onChildrenLoaded.
        this.childDeletePending = true;
        Hashtable params = new Hashtable();
        addCommonParams(10, params);
        params.put("childID", String.valueOf(child.id));
        if (this.useDatabase) {
            this.localDatabase.executeRequest(params);
        }
    }

    /**
     * On a new thread, counts the months since date; see countMonthsSince.
     */
    @Override
    public void requestMonthsSince(String date, ApiCallback callback) {
        new Thread(() -> {
            countMonthsSince(date, callback);
        }).start();
    }

    /**
     * Local type 39; the reply goes to onPicturesAddCompleted. name and path must be non-null.
     */
    public void pictureAdd(long childID, long toothID, int pictureType, String name, Date date, String path, boolean main) {
        AppLog.debug(TAG, "LF.vkPictureAdd (name = " + name + ")");
        Hashtable params = new Hashtable();
        addCommonParams(39, params);
        params.put("childid", String.valueOf(childID));
        params.put("toothid", String.valueOf(toothID));
        params.put("type", String.valueOf(pictureType));
        params.put("name", name);
        // The date is formatted as yyyy-MM-dd HH:mm:ss in the default locale, and profile becomes
        // the text true or false.
        params.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(date));
        params.put("path", path);
        params.put("profile", String.valueOf(main));
        if (this.useDatabase) {
            this.localDatabase.executeRequest(params);
        }
    }

    /**
     * Local type 40; the reply goes to onPictureDeleteCompleted.
     */
    public void pictureDel(long pictureID) {
        AppLog.debug(TAG, "LF.vkPictureDel (id = " + pictureID + ")");
        Hashtable params = new Hashtable();
        addCommonParams(40, params);
        params.put("picid", String.valueOf(pictureID));
        if (this.useDatabase) {
            this.localDatabase.executeRequest(params);
        }
    }

    /**
     * Because run() is used, the edit executes on the calling thread.
     */
    public void pictureEditDate(final long pictureID, final String date) {
        new Thread(() -> {
            editPictureDate(pictureID, date);
        }).run();
    }

    /**
     * Local type 42; the reply goes to onPictureProfileChanged.
     */
    public void pictureProfile(long pictureID) {
        AppLog.debug(TAG, "LF.vkPictureProfile (id = " + pictureID + ")");
        Hashtable params = new Hashtable();
        addCommonParams(42, params);
        params.put("picid", String.valueOf(pictureID));
        if (this.useDatabase) {
            this.localDatabase.executeRequest(params);
        }
    }

    /**
     * Local type 41 for a child, tooth and picture type; the reply goes to
     * onPicturesGetListCompleted.
     */
    public void requestPicturesList(long childID, long toothID, int pictureType) {
        AppLog.debug(TAG, "LF.vkPicturesGetList");
        Hashtable params = new Hashtable();
        addCommonParams(41, params);
        params.put("childid", String.valueOf(childID));
        params.put("toothid", String.valueOf(toothID));
        params.put("type", String.valueOf(pictureType));
        if (this.useDatabase) {
            this.localDatabase.executeRequest(params);
        }
    }

    /**
     * Sends the reset request from a new thread.
     */
    public void requestPasswordReset(final String email, final EmailCallback callback) {
        new Thread(() -> {
            sendPasswordReset(email, callback);
        }).start();
    }

    /**
     * Counts the local children on a new thread.
     */
    public void dataCount(final CountCallback callback) {
        new Thread(() -> {
            notifyChildrenCount(callback);
        }).start();
    }

    /**
     * Because run() is used, the update executes on the calling thread, so the callback has fired
     * by the time this returns.
     */
    public void childUpdateLocal(final Child child, final ChildResultCallback callback) {
        new Thread(() -> {
            updateChildLocal(child, callback);
        }).run();
    }

    /**
     * The database answers with all children, and the callback gets the one whose id matches, or
     * the last match if there are several. If none matches, it reports false with null.
     */
    private void updateChildLocal(Child child, ChildResultCallback callback) {
        if (child == null) {
            if (callback != null) {
                callback.onChildResult(false, null);
            }
            AppLog.warn(TAG, "null child in vkChildUpdate");
            return;
        }
        String responce = null;
        try {
            responce = this.localDatabase.updateChildRecord(child);
            AppLog.debug(TAG, responce);
            Child[] children = JsonEncoder.GSON.fromJson(responce, Child[].class);
            if (callback != null) {
                Child result = null;
                for (Child t : children) {
                    if (t.id == child.id) {
                        result = t;
                    }
                }
                callback.onChildResult(result != null, result);
            }
        } catch (JsonSyntaxException e) {
            AppLog.error(TAG, "vkChildUpdate failed (responce = " + responce + ")");
            if (callback != null) {
                callback.onChildResult(false, null);
            }
        }
    }

    /**
     * Local type 1 with the editable fields. The reply, in onChildUpdateCompleted, notifies the
     * listener and uploads when the cloud is available.
     */
    public void childUpdate(Child child) {
        AppLog.debug(TAG, "LF.vkChildUpdate");
        Hashtable params = new Hashtable();
        addCommonParams(1, params);
        params.put("id", String.valueOf(child.id));
        params.put("name", nullToEmpty(child.name));
        params.put("email", nullToEmpty(child.email));
        params.put("gender", String.valueOf(child.gender));
        params.put("birthdate", nullToEmpty(child.birthDate));
        params.put("birthtime", nullToEmpty(child.birthTime));
        params.put("weight", String.valueOf(child.weight));
        params.put("height", String.valueOf(child.height));
        params.put("showerupted", String.valueOf(child.showErupted));
        if (this.useDatabase) {
            this.localDatabase.executeRequest(params);
        }
    }

    /**
     * Local type 5 with the child id under the key cID; the reply goes to onGetTeethIdsCompleted.
     */
    public void teethGetIds(long child) {
        AppLog.debug(TAG, "LF.vkGetTeethIDs (child = " + child + ")");
        Hashtable params = new Hashtable();
        addCommonParams(5, params);
        params.put("cID", String.valueOf(child));
        if (this.useDatabase) {
            this.localDatabase.executeRequest(params);
        }
    }

    /**
     * Local type 9; the reply goes to onGetTotalMoneyCompleted.
     */
    public void teethGetTotalMoney(Child child) {
        if (child == null) {
            AppLog.warn(TAG, "null child in vkGetTotalMoney");
            return;
        }
        AppLog.debug(TAG, "LF.vkGetTotalMoney");
        Hashtable params = new Hashtable();
        addCommonParams(9, params);
        params.put("childID", String.valueOf(child.id));
        if (this.useDatabase) {
            this.localDatabase.executeRequest(params);
        }
    }

    public void teethGetTip(final Child child) {
        AppLog.debug(TAG, "vkGetChildTeethTips (child = " + child.id + ")");
        if (this.listener == null) {
            return;
        }
        // Nothing is loaded without a listener. Because run() is used, the loading executes on the
        // calling thread.
        new Thread(() -> {
            loadChildTeethTips(child);
        }).run();
    }

    /**
     * Gathers the child's age in months and the tooth lists for the tips view, and sends them in
     * one listener call. The early lists stay empty unless the child shows erupted teeth and is
     * under 39 months: age 38 loads them, age 39 does not. noTeeth is always empty.
     */
    private void loadChildTeethTips(Child child) {
        String responce = "";
        try {
            responce = this.localDatabase.getChildMonths(child.id);
            // The database returns the age as a JSON number.
            int ageMonths = JsonEncoder.GSON.fromJson(responce, int.class);
            boolean early = child.isTeethEruptedToShow() && ageMonths < 39;
            Tooth[] nextEarly = new Tooth[0];
            Tooth[] noTeeth = new Tooth[0];
            Tooth[] availableEarly = new Tooth[0];
            if (early) {
                responce = this.localDatabase.getNextTeeth(child.id, true);
                nextEarly = JsonEncoder.GSON.fromJson(responce, Tooth[].class);
                responce = this.localDatabase.getAvailableTeeth(child.id, true, false);
                availableEarly = JsonEncoder.GSON.fromJson(responce, Tooth[].class);
            }
            responce = this.localDatabase.getNextTeeth(child.id, false);
            Tooth[] next = JsonEncoder.GSON.fromJson(responce, Tooth[].class);
            responce = this.localDatabase.getAvailableTeeth(child.id, false, false);
            Tooth[] available = JsonEncoder.GSON.fromJson(responce, Tooth[].class);
            responce = this.localDatabase.getAvailableTeeth(child.id, false, true);
            Tooth[] availableLost = JsonEncoder.GSON.fromJson(responce, Tooth[].class);
            // drop from the available teeth every tooth that is also in the lost list
            for (Tooth err : availableLost) {
                List<Tooth> valid = new ArrayList<>();
                for (Tooth tt : available) {
                    if (tt.id != err.id) {
                        valid.add(tt);
                    }
                }
                // Each lost tooth rebuilds the array once: available ids 1, 2, 3 with lost id 2
                // end as 1, 3.
                available = valid.toArray(new Tooth[0]);
            }
            if (this.listener == null) {
                return;
            }
            this.listener.onChildDetailLoaded(child, ageMonths, nextEarly, next, availableEarly, available, noTeeth, availableLost);
        } catch (JsonSyntaxException e) {
            AppLog.error(TAG, "vkGetChildTeethTips (responce = " + responce + ")");
        }
    }

    /**
     * On a new thread, saves the tooth, reports the stored record and then starts the teeth upload
     * for that child.
     */
    public void updateTooth(final Child child, final Tooth tooth, final ToothUpdateCallback callback) {
        new Thread(() -> {
            runUpdateTooth(child, callback, tooth);
        }).start();
    }

    private void runUpdateTooth(Child child, ToothUpdateCallback callback, Tooth _tooth) {
        if (child == null) {
            if (callback != null) {
                callback.onToothUpdated(false, null);
            }
            AppLog.warn(TAG, "null child in vkUpdateTooth");
            return;
        }
        String responce = null;
        try {
            // The ids are cast to int, so only values within int range keep their value.
            responce = this.localDatabase.saveToothRecord((int) child.id, (int) _tooth.id, _tooth.eruptedDate, _tooth.lostDate, _tooth.eruptedComment, _tooth.lostComment, _tooth.money);
            AppLog.debug(TAG, responce);
            Tooth tooth = JsonEncoder.GSON.fromJson(responce, Tooth.class);
            if (callback != null) {
                callback.onToothUpdated(true, tooth);
            }
            // Runs after the callback, so the caller has the local result before the upload
            // starts.
            requestToothSync(child.id);
        } catch (JsonSyntaxException e) {
            AppLog.error(TAG, "vkToothUpdate failed (responce = " + responce + ")");
            if (callback != null) {
                callback.onToothUpdated(false, null);
            }
            if (this.listener != null) {
                this.listener.onResult(6, null);
            }
        }
    }

    /**
     * On a new thread, loads one tooth's detail. Bad JSON reports failure and result 5.
     */
    public void getTooth(final Child child, final long _toothID, final ToothResultCallback callback) {
        new Thread(() -> {
            loadTooth(child, callback, _toothID);
        }).start();
    }

    private void loadTooth(Child child, ToothResultCallback callback, long _toothID) {
        if (child == null) {
            if (callback != null) {
                callback.onToothResult(false, null);
            }
            AppLog.warn(TAG, "null child in vkGetTooth");
            return;
        }
        String responce = null;
        try {
            responce = this.localDatabase.getToothDetail((int) child.id, (int) _toothID);
            AppLog.debug(TAG, responce);
            Tooth tooth = JsonEncoder.GSON.fromJson(responce, Tooth.class);
            if (callback != null) {
                callback.onToothResult(true, tooth);
            }
        } catch (JsonSyntaxException e) {
            AppLog.error(TAG, "vkGetTooth failed (responce = " + responce + ")");
            if (callback != null) {
                callback.onToothResult(false, null);
            }
            if (this.listener != null) {
                this.listener.onResult(5, null);
            }
        }
    }

    /**
     * Local type 3 with child and tooth ids. The reply goes to onGetToothCompleted and the
     * listener, not to a callback.
     */
    public void requestTooth(final Child child, final long _toothID) {
        if (child == null) {
            AppLog.warn(TAG, "null child in vkGetTooth");
            return;
        }
        AppLog.debug(TAG, "LF.vkGetTooth");
        Hashtable params = new Hashtable();
        addCommonParams(3, params);
        params.put("childID", String.valueOf(child.id));
        params.put("toothID", String.valueOf(_toothID));
        if (this.useDatabase) {
            this.localDatabase.executeRequest(params);
        }
    }

    /**
     * On a new thread, loads the grouped teeth lists for a child; forEruption and teethType go
     * straight to the database.
     */
    public void fetchTeethLists(final Child child, final boolean forEruption, final int teethType, final TeethListsCallback callback) {
        Runnable loader = () -> {
            loadTeethLists(child, forEruption, teethType, callback);
        };
        new Thread(loader).start();
    }

    private void loadTeethLists(Child child, boolean forEruption, int teethType, TeethListsCallback callback) {
        String responce = null;
        try {
            responce = this.localDatabase.getTeethList(child, forEruption, teethType);
            TeethList[] list = JsonEncoder.GSON.fromJson(responce, TeethList[].class);
            if (callback != null) {
                // A null decode, such as a JSON null, counts as failure.
                callback.onTeethListsResult(list != null, list);
            }
        } catch (JsonSyntaxException e) {
            AppLog.error(TAG, "vkToothUpdate failed (responce = " + responce + ")");
            if (callback != null) {
                callback.onTeethListsResult(false, null);
            }
        }
    }

    /**
     * HTTP type 44 with the dentist's name, phone, encoded email and address.
     */
    public void addDentist(Dentist dentist) {
        AppLog.debug(TAG, "LF.vkDentistAdd");
        Hashtable params = new Hashtable();
        addCommonParams(44, params);
        params.put("name", nullToEmpty(dentist.name));
        params.put("phone", nullToEmpty(dentist.phone));
        params.put("email", encodeEmail(dentist.email));
        params.put("address", nullToEmpty(dentist.address));
        this.httpClient.post(params, this.params, true);
    }

    /**
     * Runs likeDentist on a new thread.
     */
    public void dentistLike(Dentist dentist, IntResultCallback callback) {
        Runnable loader = () -> {
            likeDentist(dentist, callback);
        };
        new Thread(loader).start();
    }

    /**
     * Needs a user whose settings hold a non-empty markersMaxDistance; otherwise result 19 is
     * reported and the missing part is logged. The request is HTTP type 43 with position and
     * paging, and its reply goes to onDentistsListCompleted.
     */
    public void getMarkers(double lat, double lng, int offset, int numRows) {
        AppLog.debug(TAG, "LF.vkGetMarkers");
        if (this.user == null || this.user.settings == null || this.user.settings.markersMaxDistance == null || this.user.settings.markersMaxDistance.equals("")) {
            if (this.listener != null) {
                this.listener.onResult(19, null);
            }
            if (this.user == null) {
                AppLog.warn(TAG, "user null");
                return;
            } else if (this.user.settings == null) {
                AppLog.warn(TAG, "user.settings null");
                return;
            } else {
                AppLog.warn(TAG, "user.settings.markersMaxDistance = " + this.user.settings.markersMaxDistance);
                return;
            }
        }
        Hashtable params = new Hashtable();
        addCommonParams(43, params);
        params.put("userid", String.valueOf(this.user.id));
        params.put("email", encodeEmail(this.user.email));
        params.put("latitude", String.valueOf(lat));
        params.put("longitude", String.valueOf(lng));
        params.put("distance", this.user.settings.markersMaxDistance);
        params.put("offset", String.valueOf(offset));
        params.put("numRows", String.valueOf(numRows));
        params.put("rel", String.valueOf(1));
        this.httpClient.post(params, this.params, true);
    }

    /**
     * Runs the local follower check on a new thread.
     */
    public void checkEmail(String childUniqueID, String email, EmailCheckCallback callback) {
        new Thread(() -> {
            checkLocalEmail(childUniqueID, email, callback);
        }).start();
    }

    /**
     * Reports true when the email is not yet a follower of the child.
     */
    private void checkLocalEmail(String childUniqueID, String email, EmailCheckCallback callback) {
        boolean isNew = this.localDatabase.isNewFollower(childUniqueID, email);
        if (callback != null) {
            callback.onEmailChecked(isNew);
        }
    }

    /**
     * Reply to local type 31. The local followers are posted as HTTP 31, with count left out when
     * there are none. String.valueOf sends a null email as the text "null".
     */
    private void onFollowersGetServerSyncCompleted(String data) {
        try {
            User[] followers = JsonEncoder.GSON.fromJson(data, User[].class);
            Hashtable params = new Hashtable();
            addCommonParams(31, params);
            params.put("userid", this.user == null ? "" : String.valueOf(this.user.id));
            if (followers != null && followers.length > 0) {
                params.put("count", String.valueOf(followers.length));
                int i = 0;
                for (User follower : followers) {
                    params.put("id[" + i + "]", String.valueOf(follower.id));
                    params.put("email[" + i + "]", String.valueOf(follower.email));
                    params.put("uniqueid[" + i + "]", nullToEmpty(follower._childUniqueID));
                    i++;
                }
            }
            this.httpClient.post(params, this.params, true);
        } catch (JsonSyntaxException e) {
            onRemoteSyncEnd("onFollowersGetServerSyncCompleted exception");
        }
    }

    /**
     * Runs requestVerificationCode on a new thread.
     */
    public void generateVerificationCode(final String email, final IntResultCallback callback) {
        AppLog.debug(TAG, "LF.vkGenerateVerificationCode (email = " + email + ")");
        Runnable loader = () -> {
            requestVerificationCode(email, callback);
        };
        Thread thread = new Thread(loader);
        thread.start();
    }

    /**
     * HTTP type 54, posted and awaited on an executor. It reports the server's success flag and
     * error code, or the default Result when the post or parsing fails.
     */
    private void requestVerificationCode(String email, final IntResultCallback callback) {
        final Hashtable params = new Hashtable();
        addCommonParams(54, params);
        params.put("email", encodeEmail(email));
        params.put("uniqueid", this.uniqueId);
        Result result = Result.getInstance();
        ExecutorService executor = null;
        try {
            executor = Executors.newSingleThreadExecutor();
            Callable<String> poster = new Callable<String>() {
                @Override
                public String call() {
                    return SyncManager.this.sendFormDataByEmail(params);
                }
            };
            String data = executor.submit(poster).get();
            logHttpResult("onHttpCompleted", 54, data);
            if (data == null || data.equals("")) {
                throw new Exception("bad http data");
            }
            result = JsonEncoder.GSON.fromJson(data, Result.class);
        } catch (InterruptedException | ExecutionException | JsonSyntaxException e) {
            AppLog.debug(TAG, "vkGenerateVerificationCode fail: " + e.getMessage());
        } catch (Exception e2) {
            AppLog.debug(TAG, "vkGenerateVerificationCode fail: " + e2.getMessage());
        } finally {
            executor.shutdown();
        }
        if (callback != null) {
            callback.onIntResult(result.success, result.error);
        }
    }

    /**
     * HTTP type 57 with the new name, using the same blocking pattern and fallback as the
     * verification code request.
     */
    private void updateAccountName(String email, String name, final IntResultCallback callback) {
        final Hashtable params = new Hashtable();
        addCommonParams(57, params);
        params.put("email", encodeEmail(email));
        params.put("name", nullToEmpty(name));
        params.put("uniqueid", this.uniqueId);
        Result result = Result.getInstance();
        ExecutorService executor = null;
        try {
            executor = Executors.newSingleThreadExecutor();
            Callable<String> poster = new Callable<String>() {
                @Override
                public String call() {
                    return SyncManager.this.sendFormDataByName(params);
                }
            };
            String data = executor.submit(poster).get();
            logHttpResult("onHttpCompleted", 57, data);
            if (data == null || data.equals("")) {
                throw new Exception("bad http data");
            }
            result = JsonEncoder.GSON.fromJson(data, Result.class);
        } catch (Exception e) {
            AppLog.debug(TAG, "vkAccountUpdateName fail: " + e.getMessage());
        } finally {
            if (executor != null) {
                executor.shutdown();
            }
        }
        if (callback != null) {
            callback.onIntResult(result.success, result.error);
        }
    }

    /**
     * Runs updateAccountName on a new thread.
     */
    public void accountUpdateName(final String email, final String name, final IntResultCallback callback) {
        new Thread(() -> {
            updateAccountName(email, name, callback);
        }).start();
    }

    private String sendFormDataByName(Hashtable params) {
        return this.httpClient.postForResult(params, this.params);
    }

    public void accountValidateCredentials(String email, String password, UserResultCallback callback) {
        AppLog.debug(TAG, "LF.vkAccountValidateCredentials (email = " + email + ")");
        Thread loader = new Thread(() -> {
            validateCredentials(email, password, callback);
        });
        loader.start();
    }

    /**
     * HTTP type 56. On a parsed reply, this.user is replaced and success is true; on any failure,
     * the previous user is reported with false.
     */
    private void validateCredentials(String email, String password, UserResultCallback callback) {
        Hashtable params = new Hashtable();
        addCommonParams(56, params);
        params.put("uniqueid", this.uniqueId);
        params.put("email", encodeEmail(email));
        // The password goes in unencoded and must be non-null.
        params.put("password", password);
        ExecutorService executor = null;
        boolean success = false;
        try {
            executor = Executors.newSingleThreadExecutor();
            String data = executor.submit(new PostCallableB(this, params)).get();
            logHttpResult("onHttpCompleted", 56, data);
            if (data == null || data.equals("")) {
                throw new Exception("bad http data");
            }
            this.user = JsonEncoder.GSON.fromJson(data, User.class);
            success = true;
        } catch (InterruptedException | ExecutionException | JsonSyntaxException e) {
            AppLog.debug(TAG, "vkAccountValidateCredentials fail: " + e.getMessage());
        } catch (Exception e2) {
            AppLog.debug(TAG, "vkAccountValidateCredentials fail: " + e2.getMessage());
        } finally {
            executor.shutdown();
        }
        if (callback != null) {
            callback.onUserResult(success, this.user);
        }
    }

    public void accountValidateCode(final String email, final String code, final UserResultCallback callback) {
        AppLog.debug(TAG, "LF.vkAccountValidateCode (email = " + email + ")");
        new Thread(() -> {
            validateAccountCode(email, code, callback);
        }).start();
    }

    /**
     * HTTP type 55, handled like the credential check but with a code in place of the password.
     */
    private void validateAccountCode(String email, String code, UserResultCallback callback) {
        Hashtable params = new Hashtable();
        addCommonParams(55, params);
        params.put("uniqueid", this.uniqueId);
        params.put("email", encodeEmail(email));
        params.put("code", nullToEmpty(code));
        ExecutorService executor = null;
        boolean success = false;
        try {
            executor = Executors.newSingleThreadExecutor();
            Callable<String> poster = new PostCallable(this, params);
            String data = executor.submit(poster).get();
            logHttpResult("onHttpCompleted", 55, data);
            if (data == null || data.equals("")) {
                throw new Exception("bad http data");
            }
            this.user = JsonEncoder.GSON.fromJson(data, User.class);
            success = true;
        } catch (InterruptedException | ExecutionException | JsonSyntaxException e) {
            AppLog.debug(TAG, "vkAccountValidateCode fail: " + e.getMessage());
        } catch (Exception e2) {
            AppLog.debug(TAG, "vkAccountValidateCode fail: " + e2.getMessage());
        } finally {
            executor.shutdown();
        }
        if (callback != null) {
            callback.onUserResult(success, this.user);
        }
    }

    /**
     * Runs unsubscribeRequest on a new thread.
     */
    public void unsubscribe(final BooleanCallback callback) {
        new Thread(() -> {
            unsubscribeRequest(callback);
        }).start();
    }

    // common request fields, signed with a digest of version, timestamp, command and salt
    private void addCommonParams(int url, Hashtable params) {
        // The signature text joins the version, the current time in milliseconds, the type number
        // and the salt: version 3 and type 28 give 3, then the time digits, then 28, then the
        // salt. uk carries that same time and cmd that same type.
        StringBuilder time = new StringBuilder();
        StringBuilder signature = new StringBuilder();
        time.append(new Date().getTime());
        String version;
        // A missing config or version is signed and sent as an empty version.
        if (this.config == null || (version = this.config.version) == null) {
            version = "";
        }
        signature.append(version).append(time).append(url).append(UrlKeys.SIGN_SALT);
        params.put("version", version);
        params.put("uk", time.toString());
        params.put("cmd", String.valueOf(url));
        params.put("c", signPayload(signature.toString()));
        // URL repeats the type number that cmd already carries.
        params.put("URL", String.valueOf(url));
        Locale locale = Locale.getDefault();
        params.put("language", locale.getLanguage());
        params.put("country", locale.getCountry());
    }

    // posts the given parameters and returns the server response
    private static class PostCallableB implements Callable<String> {
        private final SyncManager manager;
        private final Hashtable params;

        PostCallableB(SyncManager manager, Hashtable params) {
            this.manager = manager;
            this.params = params;
        }

        @Override
        public String call() {
            // Blocks the executor thread until the response body is returned. As a static nested
            // class it can still read the manager's private fields.
            return this.manager.httpClient.postForResult(this.params, this.manager.params);
        }
    }

    // posts the given parameters and returns the server response
    private static class PostCallable implements Callable<String> {
        private final SyncManager manager;
        private final Hashtable params;

        PostCallable(SyncManager manager, Hashtable params) {
            this.manager = manager;
            this.params = params;
        }

        @Override
        public String call() {
            // Makes the same call as PostCallableB.
            return this.manager.httpClient.postForResult(this.params, this.manager.params);
        }
    }

    /**
     * sendFormData, sendFormDataById, sendFormDataByEmail and sendFormDataByName all make the same
     * blocking post of the given parameters with the shared table.
     */
    private String sendFormData(Hashtable params) {
        return this.httpClient.postForResult(params, this.params);
    }

    private String sendFormDataById(Hashtable params) {
        return this.httpClient.postForResult(params, this.params);
    }

    private String sendFormDataByEmail(Hashtable params) {
        return this.httpClient.postForResult(params, this.params);
    }

    /**
     * Give code in the same package access to a manager's client and its shared parameter table.
     */
    static HttpPoster getHttpClient(SyncManager manager) {
        return manager.httpClient;
    }

    static Hashtable getParams(SyncManager manager) {
        return manager.params;
    }

    /**
     * Creates the manager lazily on the first call; synchronized so that concurrent first calls
     * share one instance.
     */
    public static synchronized SyncManager getInstance() {
        if (instance == null) {
            instance = new SyncManager();
        }
        return instance;
    }
}
