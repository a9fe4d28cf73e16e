/*
 * FairyServer: a stand-in for the app's own backend server, for tests and local runs, on 127.0.0.1.
 *
 * It speaks the protocol the client code defines (see SyncManager / HttpPoster): one POST endpoint,
 * /api.php, that dispatches on the form field "cmd" (the "URL" field may be absent), form-encoded
 * requests, JSON replies named by the @JsonKey values of the data classes. All data (users,
 * children, teeth, followers, events with voice files, pictures with image files, purchases,
 * dentists, push tokens) is kept in memory. Uploaded files are served back by GET /files/<name>.
 * Signatures ("c") are not checked.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FairyServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** Product id the client uses for voice notes earned by watching an ad (VoiceNoteViewModel). */
    private static final String REWARDED = "RewardedAudioNote";

    // ---- stored data (all access under the FairyServer monitor) ----
    private static final class User {
        int id; String email; String firstname = ""; String password; boolean confirmed;
        boolean unsubscribed; String datemod; int resetRequests;
    }
    private static final class Child {
        String uid; int owner; boolean deleted; String name = "", email = "", birthdate = "", birthtime = "";
        int gender, weight, height, showerupted; String datemod;
    }
    private static final class Tooth {
        String childUid; long toothid; String erupted = "", lost = "", eruptedtxt = "", losttxt = "", money = "";
        String datemod;
    }
    private static final class Follower {
        long id; String childUid, email, deeplink = "", lang = ""; int invitedBy; boolean deleted; String datemod;
    }
    /** A child's event or picture, with the file uploaded for it. */
    private static class ChildFile {
        String uid, childUid; int type; String name = "", date = "", file; boolean deleted; String datemod;
    }
    private static final class Event extends ChildFile {
        String text = "", extra1 = "";
    }
    private static final class Picture extends ChildFile {
        boolean main;
    }
    private static final class Purchase {
        String uid, device = ""; int user; String orderid = "", productid = "", token = ""; boolean deleted;
        String datemod;
    }
    private static final class Dentist {
        long id; int type; String name = "", studio = "", address = "", phone = "", email = "", emailpers = "";
        double lat, lng; final Set<Integer> likes = new HashSet<>();
    }

    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, User> usersByEmail = new HashMap<>();
    private final Map<String, List<String>> validCodes = new HashMap<>();
    private final Map<String, String> lastCodes = new HashMap<>();
    private final Map<String, Child> children = new LinkedHashMap<>();
    private final Map<String, Tooth> teeth = new LinkedHashMap<>();          // childUid + "/" + toothid
    private final Map<String, Follower> followers = new LinkedHashMap<>();  // childUid + "/" + email key
    private final Map<String, Event> events = new LinkedHashMap<>();
    private final Map<String, Picture> pictures = new LinkedHashMap<>();
    private final Map<String, Purchase> purchases = new LinkedHashMap<>();
    private final Map<Long, Dentist> dentists = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> pushTokens = new HashMap<>();         // device id -> token
    private final SecureRandom random = new SecureRandom();
    private int nextUserId = 1;
    private long nextFollowerId = 1, nextDentistId = 1;
    private double lastSearchLat, lastSearchLng;

    // ---- settings sent with every User ----
    private List<String> products = Arrays.asList("android.test.purchased", "android.test.canceled");
    private String distance = "50";
    private int freeVoiceNotes = 3;
    private static final int PICTURE_SIZE = 192;
    private static final int VOICE_NOTE_DURATION = 10;   // VoiceNotesSettings.MAX_DURATION

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();

    private FairyServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    // =====================================================================================
    // Public API
    // =====================================================================================

    /** Starts a server on 127.0.0.1; port 0 picks any free port. */
    public static FairyServer start(int port) {
        try {
            FairyServer server = new FairyServer(port);
            server.http.start();
            System.out.println("[FairyServer] listening on " + server.getBaseUrl() + "/api.php");
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private int getPort() {
        return http.getAddress().getPort();
    }

    /** e.g. "http://127.0.0.1:8080"; the client posts to getBaseUrl() + "/api.php". */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The last sign-in code generated (cmd 54) for that e-mail, or null if none was ever sent. */
    public synchronized String lastCode(String email) {
        return lastCodes.get(key(email));
    }

    /** Creates (or updates) a confirmed account that can sign in with e-mail and password (cmd 56). */
    public synchronized int addUser(String email, String password, String firstname) {
        User u = usersByEmail.get(key(email));
        if (u == null) {
            u = newUser(email.trim());
        }
        u.password = password;
        u.firstname = firstname == null ? "" : firstname;
        u.confirmed = true;
        u.unsubscribed = false;
        return u.id;
    }

    /** Seeds a dentist at a given place (cmd 44 from the client carries no coordinates). */
    public synchronized long addDentist(String name, double lat, double lng, String phone, String email, String address) {
        Dentist d = newDentist(name, phone, email, address);
        d.lat = lat;
        d.lng = lng;
        return d.id;
    }

    /** Product ids sent in User.store.products (fed by the client to Play Billing). */
    public synchronized void setProducts(String... ids) {
        products = Arrays.asList(ids.clone());
    }

    /** How many password resets (cmd 35) were requested for the e-mail. */
    public synchronized int resetRequests(String email) {
        User u = usersByEmail.get(key(email));
        return u == null ? 0 : u.resetRequests;
    }

    /** Marks an account's e-mail (un)confirmed: signing in with the password then asks for a code. */
    public synchronized void setConfirmed(String email, boolean confirmed) {
        usersByEmail.get(key(email)).confirmed = confirmed;
    }

    /** A child of the account, as another device of it would have sent it (cmd 28). */
    public synchronized void addChild(String email, String name, String birthdate, int gender) {
        Child c = new Child();
        c.uid = newUid();
        c.owner = usersByEmail.get(key(email)).id;
        c.name = name;
        c.birthdate = birthdate;
        c.gender = gender;
        c.datemod = now();
        children.put(c.uid, c);
    }

    /** "name|birthdate|gender" of each child the account owns on the server. */
    public synchronized List<String> children(String email) {
        List<String> rows = new ArrayList<>();
        for (Child c : children.values()) {
            if (!c.deleted && c.owner == usersByEmail.get(key(email)).id) {
                rows.add(c.name + "|" + c.birthdate + "|" + c.gender);
            }
        }
        return rows;
    }

    /** The push token last sent (cmd 45) from that device id, or null. */
    public synchronized String pushToken(String device) {
        return pushTokens.get(device);
    }

    public static void main(String[] args) throws InterruptedException {
        FairyServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        Thread.currentThread().join();
    }

    // =====================================================================================
    // HTTP plumbing
    // =====================================================================================

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            if ("GET".equals(method) && path.startsWith("/files/")) {
                byte[] data;
                synchronized (this) {
                    data = files.get(path.substring("/files/".length()));
                }
                if (data == null) {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, path.endsWith(".jpg") ? "image/jpeg" : path.endsWith(".3gp") ? "audio/3gpp"
                            : "application/octet-stream", data);
                }
                return;
            }
            if (!"POST".equals(method)) {
                send(ex, 405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String cmdText = form.containsKey("cmd") ? form.get("cmd") : form.get("URL");
            int cmd;
            try {
                cmd = Integer.parseInt(cmdText.trim());
            } catch (RuntimeException e) {
                send(ex, 400, "application/json", json(result(false, -1)).getBytes(StandardCharsets.UTF_8));
                return;
            }
            String reply = dispatch(cmd, form);
            System.out.println("[FairyServer] cmd " + cmd + (reply == null ? " unknown" : ""));
            if (reply == null) {
                send(ex, 404, "application/json", json(result(false, -1)).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return form;
    }

    private synchronized String dispatch(int cmd, Map<String, String> f) {
        switch (cmd) {
            case 2:  return json(hola(f));
            case 20: return json(followersSyncOut(f));
            case 27: return json(teethSyncOut(f));
            case 28: return json(childrenSyncOut(f));
            case 29: return json(childrenServerSync(f));
            case 30: return json(teethServerSync(f));
            case 31: return json(followersServerSync(f));
            case 35: return json(resetPassword(f));
            case 43: return json(dentistsList(f));
            case 44: return json(dentistAdd(f));
            case 45: return json(pushToken(f));
            case 48: return json(eventsSyncOut(f));
            case 49: return json(eventsServerSync(f));
            case 52: return json(purchasesSyncOut(f));
            case 54: return json(sendCode(f));
            case 55: return json(validateCode(f));
            case 56: return json(validateCredentials(f));
            case 57: return json(updateName(f));
            case 58: return json(picturesSyncOut(f));
            case 60: return json(picturesServerSync(f));
            case 62: return json(dentistLike(f));
            case 63: return json(unsubscribe(f));
            default: return null;
        }
    }

    // =====================================================================================
    // Account: 2, 35, 45, 54, 55, 56, 57, 63
    // =====================================================================================

    /** cmd 2. Unknown e-mail: a user with id 0 (local data kept); unsubscribed account: id 0 + unsubscribed. */
    private Map<String, Object> hola(Map<String, String> f) {
        User u = usersByEmail.get(key(email(f, "email")));
        String device = str(f, "uniqueid");
        if (u != null && u.unsubscribed) {
            Map<String, Object> m = userJson(null, device);
            m.put("unsubscribed", true);   // the client wipes its local data (local request 63)
            return m;
        }
        return userJson(u, device);
    }

    /** cmd 54: a new 6-digit code per send; earlier unused codes for the address stay valid. */
    private Map<String, Object> sendCode(Map<String, String> f) {
        String email = email(f, "email");
        if (!email.contains("@")) {
            return result(false, 1);
        }
        String code = String.valueOf(100000 + random.nextInt(900000));
        validCodes.computeIfAbsent(key(email), k -> new ArrayList<>()).add(code);
        lastCodes.put(key(email), code);
        System.out.println("[FairyServer] code for " + email + ": " + code);
        return result(true, 0);
    }

    /** cmd 55: right code -> the (possibly new) confirmed account; wrong code -> user with id 0. */
    private Map<String, Object> validateCode(Map<String, String> f) {
        String email = email(f, "email");
        List<String> codes = validCodes.get(key(email));
        if (codes == null || !codes.contains(str(f, "code").trim())) {
            return userJson(null, str(f, "uniqueid"));
        }
        validCodes.remove(key(email));   // one-time
        User u = usersByEmail.get(key(email));
        if (u == null) {
            u = newUser(email);
        }
        u.confirmed = true;
        u.unsubscribed = false;
        return userJson(u, str(f, "uniqueid"));
    }

    /** cmd 56: e-mail + password must match an active account that has a password; else id 0. */
    private Map<String, Object> validateCredentials(Map<String, String> f) {
        User u = usersByEmail.get(key(email(f, "email")));
        if (u == null || u.unsubscribed || u.password == null || !u.password.equals(str(f, "password"))) {
            return userJson(null, str(f, "uniqueid"));
        }
        return userJson(u, str(f, "uniqueid"));
    }

    /** cmd 57. */
    private Map<String, Object> updateName(Map<String, String> f) {
        User u = usersByEmail.get(key(email(f, "email")));
        if (u == null || u.unsubscribed) {
            return result(false, 1);
        }
        u.firstname = str(f, "name");
        u.datemod = now();
        return result(true, 0);
    }

    /** cmd 63: closes the account and drops its children (and so their teeth, events, pictures, followers). */
    private Map<String, Object> unsubscribe(Map<String, String> f) {
        User u = activeUser(f);
        if (u == null) {
            u = usersByEmail.get(key(email(f, "email")));
        }
        if (u == null || u.unsubscribed) {
            return result(false, 1);
        }
        u.unsubscribed = true;
        u.datemod = now();
        validCodes.remove(key(u.email));
        for (Child c : children.values()) {
            if (c.owner == u.id && !c.deleted) {
                deleteChild(c);
            }
        }
        for (Follower fl : followers.values()) {   // stop following others' children
            if (key(fl.email).equals(key(u.email))) {
                fl.deleted = true;
                fl.datemod = now();
            }
        }
        System.out.println("[FairyServer] unsubscribed " + u.email);
        return result(true, 0);
    }

    /** cmd 35: only recorded (the client ignores the reply). */
    private Map<String, Object> resetPassword(Map<String, String> f) {
        String email = email(f, "email");
        User u = usersByEmail.get(key(email));
        System.out.println("[FairyServer] password reset requested for " + email);
        if (u == null) {
            return result(false, 1);
        }
        u.resetRequests++;
        return result(true, 0);
    }

    /** cmd 45. */
    private Map<String, Object> pushToken(Map<String, String> f) {
        pushTokens.put(str(f, "uniqueid"), str(f, "token"));
        return result(true, 0);
    }

    private User newUser(String email) {
        User u = new User();
        u.id = nextUserId++;
        u.email = email;
        u.datemod = now();
        users.put(u.id, u);
        usersByEmail.put(key(email), u);
        return u;
    }

    /** The User JSON; u == null gives the "no account" user (id 0) that still carries the settings. */
    private Map<String, Object> userJson(User u, String device) {
        int rewarded = 0, purchased = 0;
        Set<String> bought = new LinkedHashSet<>();
        for (Purchase p : purchases.values()) {
            boolean mine = u != null ? p.user == u.id || (p.user == 0 && !device.isEmpty() && p.device.equals(device))
                    : p.user == 0 && !device.isEmpty() && p.device.equals(device);
            if (p.deleted || !mine) {
                continue;
            }
            if (REWARDED.equals(p.productid)) {
                rewarded++;
            } else {
                purchased++;   // the client adds 1 note per saved purchase item (onRewardsGiven)
                bought.add(p.productid);
            }
        }
        String base = getBaseUrl();
        return obj("id", u == null ? 0 : u.id,
                "firstname", u == null ? null : u.firstname,
                "email", u == null ? null : u.email,
                "emailConfirmed", u != null && u.confirmed,
                "unsubscribed", false,
                "datemod", u == null ? "" : u.datemod,
                "status", 0,
                "settings", obj("distance", distance, "picturesize", PICTURE_SIZE, "website", base + "/",
                        "deeplink", base + "/share", "invdeeplink", base + "/invite",
                        "followerdeeplink", base + "/follow?email=%EMAIL%", "tester", false),
                "store", obj("advertise", false, "products", products, "purchases", bought),
                "voiceNotes", obj("free", freeVoiceNotes, "purchased", purchased, "rewarded", rewarded,
                        "duration", VOICE_NOTE_DURATION));
    }

    // =====================================================================================
    // Children: 28 (up), 29 (down)
    // =====================================================================================

    private Map<String, Object> childrenSyncOut(Map<String, String> f) {
        User u = activeUser(f);
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < count(f); i++) {
            long localId = lnum(f, "id[" + i + "]");
            String uid = clean(str(f, "uniqueid[" + i + "]"));
            int status = num(f, "status[" + i + "]");
            Child c = uid.isEmpty() ? null : children.get(uid);
            if (status == -1) {
                if (u != null && c != null && !c.deleted) {
                    if (c.owner == u.id) {
                        deleteChild(c);
                    } else {
                        unfollow(c.uid, u.email);   // a shared child removed from a follower's device
                    }
                }
                if (u != null || uid.isEmpty()) {
                    rows.add(deletedRow(localId, "uniqueid", uid));
                }
                continue;
            }
            if (u == null) {
                continue;   // no account: nothing stored, rows stay pending on the device
            }
            if (c != null && c.deleted) {
                rows.add(deletedRow(localId, "uniqueid", uid));
                continue;
            }
            if (c != null && c.owner != u.id) {   // read-only (shared) child: the server copy wins
                rows.add(childRow(c, localId, status, access(u, c), true));
                continue;
            }
            if (c == null) {
                c = new Child();
                c.uid = uid.isEmpty() ? newUid() : uid;   // unknown uid (e.g. server restarted): adopt it
                c.owner = u.id;
                children.put(c.uid, c);
            }
            c.name = str(f, "name[" + i + "]");
            c.email = str(f, "email[" + i + "]");
            c.gender = num(f, "gender[" + i + "]");
            c.birthdate = str(f, "birthdate[" + i + "]");
            c.birthtime = str(f, "birthtime[" + i + "]");
            c.weight = num(f, "weight[" + i + "]");
            c.height = num(f, "height[" + i + "]");
            c.showerupted = num(f, "showerupted[" + i + "]");
            c.datemod = now();
            rows.add(childRow(c, localId, status, 2, false));
        }
        return list(rows, false);
    }

    private Map<String, Object> childrenServerSync(Map<String, String> f) {
        User u = activeUser(f);
        List<Object> rows = new ArrayList<>();
        if (u != null) {
            Map<String, Long> manifest = new HashMap<>();
            for (int i = 0; i < count(f); i++) {
                manifest.put(clean(str(f, "uniqueid[" + i + "]")), lnum(f, "id[" + i + "]"));
            }
            for (Child c : children.values()) {
                int type = c.deleted ? 0 : access(u, c);
                if (type > 0) {
                    rows.add(childRow(c, manifest.getOrDefault(c.uid, 0L), 0, type, false));
                }
            }
            // local rows the server knows to be gone (deleted, or no longer shared): deleted by local id
            for (Map.Entry<String, Long> e : manifest.entrySet()) {
                Child c = children.get(e.getKey());
                if (c != null && (c.deleted || access(u, c) == 0)) {
                    rows.add(deletedRow(e.getValue(), "uniqueid", c.uid));
                }
            }
        }
        return list(rows, false);
    }

    private Map<String, Object> childRow(Child c, long localId, int status, int type, boolean remoteUpd) {
        return obj("id", localId, "uniqueid", c.uid, "status", status, "datemod", c.datemod, "remoteupd", remoteUpd,
                "type", type, "name", c.name, "email", c.email, "birthdate", c.birthdate, "birthtime", c.birthtime,
                "gender", c.gender, "weight", c.weight, "height", c.height, "showerupted", c.showerupted);
    }

    private void deleteChild(Child c) {
        c.deleted = true;
        c.datemod = now();
    }

    private void unfollow(String childUid, String email) {
        Follower fl = followers.get(childUid + "/" + key(email));
        if (fl != null) {
            fl.deleted = true;
            fl.datemod = now();
        }
    }

    /** 2 = own child, 1 = shared with the user (the user's e-mail follows it), 0 = not visible. */
    private int access(User u, Child c) {
        if (u == null || c == null || c.deleted) {
            return 0;
        }
        if (c.owner == u.id) {
            return 2;
        }
        Follower fl = followers.get(c.uid + "/" + key(u.email));
        return fl != null && !fl.deleted ? 1 : 0;
    }

    private List<Child> visibleChildren(User u) {
        List<Child> list = new ArrayList<>();
        for (Child c : children.values()) {
            if (access(u, c) > 0) {
                list.add(c);
            }
        }
        return list;
    }

    private Child liveChild(String uid) {
        Child c = children.get(uid);
        return c == null || c.deleted ? null : c;
    }

    // =====================================================================================
    // Teeth: 27 (up), 30 (down)
    // =====================================================================================

    private Map<String, Object> teethSyncOut(Map<String, String> f) {
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < count(f); i++) {
            String childUid = str(f, "uniqueid[" + i + "]");
            if (liveChild(childUid) == null) {
                continue;   // unknown or deleted child: not stored, the row stays pending
            }
            long toothId = lnum(f, "toothid[" + i + "]");
            Tooth t = teeth.get(childUid + "/" + toothId);
            if (t == null) {
                t = new Tooth();
                t.childUid = childUid;
                t.toothid = toothId;
                teeth.put(childUid + "/" + toothId, t);
            }
            t.erupted = str(f, "erupted[" + i + "]");
            t.lost = str(f, "lost[" + i + "]");
            t.eruptedtxt = str(f, "eruptedtxt[" + i + "]");
            t.losttxt = str(f, "losttxt[" + i + "]");
            t.money = clean(str(f, "money[" + i + "]"));
            t.datemod = now();
            rows.add(toothRow(t, lnum(f, "id[" + i + "]"), num(f, "status[" + i + "]")));
        }
        return list(rows, true);
    }

    private Map<String, Object> teethServerSync(Map<String, String> f) {
        List<Object> rows = new ArrayList<>();
        Set<String> visible = uids(visibleChildren(activeUser(f)));
        for (Tooth t : teeth.values()) {
            if (visible.contains(t.childUid)) {
                rows.add(toothRow(t, 0, 0));
            }
        }
        return list(rows, true);
    }

    private Map<String, Object> toothRow(Tooth t, long localId, int status) {
        return obj("id", localId, "toothid", t.toothid, "uniqueid", t.childUid, "status", status, "datemod", t.datemod,
                "remoteupd", false, "erupted", t.erupted, "lost", t.lost, "eruptedtxt", t.eruptedtxt,
                "losttxt", t.losttxt, "money", t.money);
    }

    // =====================================================================================
    // Followers (an e-mail linked to a child uid): 20 (up), 31 (down)
    // =====================================================================================

    private Map<String, Object> followersSyncOut(Map<String, String> f) {
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < count(f); i++) {
            long localId = lnum(f, "id[" + i + "]");
            String childUid = str(f, "uniqueid[" + i + "]");
            String email = email(f, "email[" + i + "]");
            int status = num(f, "status[" + i + "]");
            String k = childUid + "/" + key(email);
            Follower fl = followers.get(k);
            if (status == -1) {
                unfollow(childUid, email);
                rows.add(obj("id", localId, "email", email, "uniqueid", childUid, "status", -1, "datemod", now()));
                continue;
            }
            if (!childUid.isEmpty() && !email.isEmpty()) {
                if (fl == null) {
                    fl = new Follower();
                    fl.id = nextFollowerId++;
                    fl.childUid = childUid;
                    fl.email = email;
                    followers.put(k, fl);
                    System.out.println("[FairyServer] follower " + email + " added to child " + childUid);
                }
                fl.deleted = false;
                fl.deeplink = str(f, "deeplink[" + i + "]");
                fl.lang = str(f, "lang[" + i + "]");
                fl.invitedBy = num(f, "userid[" + i + "]");
                fl.datemod = now();
            }
            rows.add(obj("id", localId, "email", email, "uniqueid", childUid, "status", status,
                    "datemod", fl == null ? "" : fl.datemod));
        }
        return list(rows, true);
    }

    /** The followers of the user's own children; links the server knows to be gone come back as status -1. */
    private Map<String, Object> followersServerSync(Map<String, String> f) {
        User u = activeUser(f);
        List<Object> rows = new ArrayList<>();
        if (u != null) {
            Map<String, Long> manifest = new LinkedHashMap<>();
            for (int i = 0; i < count(f); i++) {
                manifest.put(str(f, "uniqueid[" + i + "]") + "/" + key(clean(str(f, "email[" + i + "]"))),
                        lnum(f, "id[" + i + "]"));
            }
            for (Map.Entry<String, Follower> e : followers.entrySet()) {
                Follower fl = e.getValue();
                Child c = liveChild(fl.childUid);
                if (!fl.deleted && c != null && c.owner == u.id) {
                    rows.add(obj("id", manifest.getOrDefault(e.getKey(), 0L), "email", fl.email,
                            "uniqueid", fl.childUid, "status", 0, "datemod", fl.datemod));
                }
            }
            for (Map.Entry<String, Long> e : manifest.entrySet()) {
                Follower fl = followers.get(e.getKey());
                Child c = children.get(e.getKey().substring(0, e.getKey().indexOf('/')));
                if ((fl != null && fl.deleted) || (c != null && c.deleted)) {
                    rows.add(obj("id", e.getValue(), "email", fl == null ? "" : fl.email,
                            "uniqueid", c == null ? fl.childUid : c.uid, "status", -1, "datemod", now()));
                }
            }
        }
        return list(rows, true);
    }

    // =====================================================================================
    // Events (timeline, voice notes): 48 (up), 49 (down)
    // =====================================================================================

    private Map<String, Object> eventsSyncOut(Map<String, String> f) {
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < count(f); i++) {
            long localId = lnum(f, "id[" + i + "]");
            int status = num(f, "status[" + i + "]");
            Event e = upsert(events, Event::new, "eventuid", f, i, rows);
            if (e == null) {
                continue;
            }
            e.text = str(f, "descri[" + i + "]");   // uploaded as descri, returned as text
            e.extra1 = str(f, "extra1[" + i + "]");
            String b64 = str(f, "base64[" + i + "]");
            if (!b64.isBlank()) {
                e.file = e.uid + extension(e.name, e.type == 7 ? ".3gp" : ".bin");
                files.put(e.file, Base64.getMimeDecoder().decode(b64));
            }
            e.datemod = now();
            // type 7 with remoteupd: the client stores remotepath as the note's path and downloads it
            rows.add(eventRow(e, localId, status, e.type == 7 && e.file != null, e.name));
        }
        return list(rows, true);
    }

    /**
     * The stored event or picture that row i of an upload names (by its uid field), made for a live
     * child when new, with the row's type, date and name (path) set. null when the row deletes it or
     * it was deleted (its deleted row is added to rows), or when its child is gone.
     */
    private <T extends ChildFile> T upsert(Map<String, T> store, java.util.function.Supplier<T> make, String uidKey,
                                           Map<String, String> f, int i, List<Object> rows) {
        String uid = clean(str(f, uidKey + "[" + i + "]"));
        T r = uid.isEmpty() ? null : store.get(uid);
        if (num(f, "status[" + i + "]") == -1 || (r != null && r.deleted)) {
            if (r != null && !r.deleted) {
                r.deleted = true;
                r.datemod = now();
                files.remove(r.file);
            }
            rows.add(deletedRow(lnum(f, "id[" + i + "]"), uidKey, uid));
            return null;
        }
        String childUid = str(f, "uniqueid[" + i + "]");
        if (r == null && liveChild(childUid) == null) {
            return null;
        }
        if (r == null) {
            r = make.get();
            r.uid = uid.isEmpty() ? newUid() : uid;
            r.childUid = childUid;
            store.put(r.uid, r);
        }
        r.type = num(f, "type[" + i + "]");
        r.date = str(f, "date[" + i + "]");
        String name = str(f, "path[" + i + "]");   // carries the name
        if (!name.isEmpty()) {
            r.name = name;
        }
        return r;
    }

    private Map<String, Object> eventsServerSync(Map<String, String> f) {
        List<Object> rows = new ArrayList<>();
        Set<String> visible = uids(visibleChildren(activeUser(f)));
        for (Event e : events.values()) {
            if (!e.deleted && visible.contains(e.childUid)) {
                // a device without the file gets the URL as path (played by streaming)
                rows.add(eventRow(e, 0, 0, false, e.file != null ? fileUrl(e.file) : e.name));
            }
        }
        return list(rows, true);
    }

    private Map<String, Object> eventRow(Event e, long localId, int status, boolean remoteUpd, String path) {
        return obj("id", localId, "eventuid", e.uid, "uniqueid", e.childUid, "status", status, "datemod", e.datemod,
                "remoteupd", remoteUpd, "type", e.type, "date", e.date, "text", e.text, "extra1", e.extra1,
                "path", path, "remotepath", e.file == null ? null : fileUrl(e.file));
    }

    // =====================================================================================
    // Pictures: 58 (up), 60 (down)
    // =====================================================================================

    private Map<String, Object> picturesSyncOut(Map<String, String> f) {
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < count(f); i++) {
            long localId = lnum(f, "id[" + i + "]");
            int status = num(f, "status[" + i + "]");
            Picture p = upsert(pictures, Picture::new, "picuid", f, i, rows);
            if (p == null) {
                continue;
            }
            p.main = "1".equals(str(f, "main[" + i + "]"));
            String b64 = str(f, "base64[" + i + "]");
            if (!b64.isBlank()) {
                p.file = p.uid + ".jpg";
                files.put(p.file, Base64.getMimeDecoder().decode(b64));
            }
            p.datemod = now();
            if (p.main) {   // one profile picture per child and type, as on the device
                for (Picture o : pictures.values()) {
                    if (o != p && o.main && !o.deleted && o.childUid.equals(p.childUid) && o.type == p.type) {
                        o.main = false;
                        o.datemod = p.datemod;
                    }
                }
            }
            // remoteupd makes the client take type/main/remotepath and cache the image from remotepath
            rows.add(pictureRow(p, localId, status, p.file != null));
        }
        return list(rows, false);
    }

    private Map<String, Object> picturesServerSync(Map<String, String> f) {
        List<Object> rows = new ArrayList<>();
        Set<String> visible = uids(visibleChildren(activeUser(f)));
        for (Picture p : pictures.values()) {
            if (!p.deleted && visible.contains(p.childUid)) {
                rows.add(pictureRow(p, 0, 0, false));
            }
        }
        return list(rows, false);
    }

    private Map<String, Object> pictureRow(Picture p, long localId, int status, boolean remoteUpd) {
        return obj("id", localId, "picuid", p.uid, "uniqueid", p.childUid, "status", status, "datemod", p.datemod,
                "remoteupd", remoteUpd, "type", p.type, "main", p.main, "name", p.name, "date", p.date,
                "remotepath", p.file == null ? null : fileUrl(p.file));
    }

    // =====================================================================================
    // Purchases: 52
    // =====================================================================================

    private Map<String, Object> purchasesSyncOut(Map<String, String> f) {
        User u = activeUser(f);
        if (u == null && !email(f, "email").isEmpty()) {
            u = usersByEmail.get(key(email(f, "email")));
        }
        int userId = u == null || u.unsubscribed ? 0 : u.id;
        String device = clean(str(f, "uniqueid"));
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < count(f); i++) {
            long localId = lnum(f, "id[" + i + "]");
            String uid = clean(str(f, "purchaseuid[" + i + "]"));
            int status = num(f, "status[" + i + "]");
            Purchase p = uid.isEmpty() ? null : purchases.get(uid);
            if (status == -1 || (p != null && p.deleted)) {
                if (p != null) {
                    p.deleted = true;
                    p.datemod = now();
                }
                rows.add(deletedRow(localId, "purchaseuid", uid));
                continue;
            }
            if (p == null) {
                p = new Purchase();
                p.uid = uid.isEmpty() ? newUid() : uid;
                p.device = device;
                purchases.put(p.uid, p);
            }
            if (p.user == 0) {
                p.user = userId;
            }
            p.orderid = clean(str(f, "orderid[" + i + "]"));
            p.productid = str(f, "productid[" + i + "]");
            p.token = str(f, "token[" + i + "]");
            p.datemod = now();
            rows.add(obj("id", localId, "purchaseuid", p.uid, "status", status, "datemod", p.datemod,
                    "remoteupd", false, "orderid", p.orderid, "productid", p.productid, "token", p.token));
        }
        return list(rows, true);
    }

    // =====================================================================================
    // Dentists: 43 (list), 44 (add), 62 (like)
    // =====================================================================================

    /** cmd 43: within distance km, nearest first, one page; count = rows on this page (see DentistsListFragment). */
    private Map<String, Object> dentistsList(Map<String, String> f) {
        double lat = dnum(f, "latitude"), lng = dnum(f, "longitude");
        int km = (int) dnum(f, "distance");
        int offset = Math.max(0, num(f, "offset"));
        int numRows = num(f, "numRows") > 0 ? num(f, "numRows") : 40;
        lastSearchLat = lat;
        lastSearchLng = lng;
        User u = activeUser(f);
        List<Dentist> near = new ArrayList<>();
        for (Dentist d : dentists.values()) {
            if (km <= 0 || kmBetween(lat, lng, d.lat, d.lng) <= km) {
                near.add(d);
            }
        }
        near.sort(Comparator.comparingDouble(d -> kmBetween(lat, lng, d.lat, d.lng)));
        List<Object> rows = new ArrayList<>();
        for (int i = offset; i < near.size() && i < offset + numRows; i++) {
            Dentist d = near.get(i);
            int functions = 4 | 8 | (d.phone.isEmpty() ? 0 : 1) | (d.email.isEmpty() ? 0 : 2);
            rows.add(obj("id", d.id, "type", d.type, "name", d.name, "studio", d.studio, "address", d.address,
                    "phone", d.phone, "email", d.email, "emailpers", d.emailpers,
                    "latitude", (float) d.lat, "longitude", (float) d.lng,
                    "distance", String.format(Locale.ROOT, "%.1f", kmBetween(lat, lng, d.lat, d.lng)),
                    "functions", functions, "like", u != null && d.likes.contains(u.id) ? 1 : 0));
        }
        return obj("distance", km, "offset", offset, "count", rows.size(), "rows", rows);
    }

    /** cmd 44: the client sends no coordinates, so the dentist is placed at the latest search location (0,0 before any). */
    private Map<String, Object> dentistAdd(Map<String, String> f) {
        Dentist d = newDentist(str(f, "name"), str(f, "phone"), email(f, "email"), str(f, "address"));
        d.lat = lastSearchLat;
        d.lng = lastSearchLng;
        System.out.println("[FairyServer] dentist " + d.id + " added: " + d.name);
        return result(true, 0);
    }

    /** cmd 62: like = 1 adds, anything else removes, the user's like. */
    private Map<String, Object> dentistLike(Map<String, String> f) {
        User u = activeUser(f);
        Dentist d = dentists.get(lnum(f, "id"));
        if (u == null) {
            return result(false, 2);
        }
        if (d == null) {
            return result(false, 1);
        }
        if ("1".equals(str(f, "like"))) {
            d.likes.add(u.id);
        } else {
            d.likes.remove(u.id);
        }
        return result(true, 0);
    }

    private Dentist newDentist(String name, String phone, String email, String address) {
        Dentist d = new Dentist();
        d.id = nextDentistId++;
        d.name = name == null ? "" : name;
        d.phone = phone == null ? "" : phone;
        d.email = email == null ? "" : email;
        d.address = address == null ? "" : address;
        dentists.put(d.id, d);
        return d;
    }

    private static double kmBetween(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // =====================================================================================
    // Helpers
    // =====================================================================================

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static Map<String, Object> result(boolean success, int err) {
        return obj("success", success, "err", err);
    }

    /** count always equals rows.length (the client loops i < count over rows). */
    private static Map<String, Object> list(List<Object> rows, boolean withOffset) {
        return withOffset ? obj("offset", 0, "count", rows.size(), "rows", rows) : obj("count", rows.size(), "rows", rows);
    }

    private Map<String, Object> deletedRow(long localId, String uidKey, String uid) {
        return obj("id", localId, uidKey, uid, "status", -1, "datemod", now(), "remoteupd", false);
    }

    private static String json(Object o) {
        return GSON.toJson(o);
    }

    private User activeUser(Map<String, String> f) {
        User u = users.get((int) lnum(f, "userid"));
        return u == null || u.unsubscribed ? null : u;
    }

    private static Set<String> uids(List<Child> list) {
        Set<String> s = new HashSet<>();
        for (Child c : list) {
            s.add(c.uid);
        }
        return s;
    }

    private String fileUrl(String name) {
        return getBaseUrl() + "/files/" + name;
    }

    private static String extension(String name, String fallback) {
        int dot = name == null ? -1 : name.lastIndexOf('.');
        return dot >= 0 && dot < name.length() - 1 && name.length() - dot <= 6 ? name.substring(dot) : fallback;
    }

    private static String now() {
        return LocalDateTime.now().format(DATE);
    }

    private static String newUid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String key(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }

    private static String str(Map<String, String> f, String k) {
        String v = f.get(k);
        return v == null ? "" : v;
    }

    /** The client sends String.valueOf(null) as "null" for some fields. */
    private static String clean(String v) {
        return "null".equals(v) ? "" : v;
    }

    /** E-mails the client URL-encodes before the form encoding: decode a second time. */
    private static String email(Map<String, String> f, String k) {
        String v = str(f, k);
        try {
            v = URLDecoder.decode(v, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // not encoded after all
        }
        return v.trim();
    }

    private static int count(Map<String, String> f) {
        return num(f, "count");
    }

    private static int num(Map<String, String> f, String k) {
        return (int) lnum(f, k);
    }

    private static long lnum(Map<String, String> f, String k) {
        try {
            return Long.parseLong(str(f, k).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double dnum(Map<String, String> f, String k) {
        try {
            return Double.parseDouble(str(f, k).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
