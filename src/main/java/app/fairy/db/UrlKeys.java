/*
 * Names the server actions as string keys and maps numeric request ids to them. Each constant
 * holds its own field name as its value, and urlKey turns an id into one of these keys through a
 * fixed switch. The class also builds the signing salt from a character array when it is first
 * loaded. Being abstract with only static members, it works as a holder and cannot be instantiated
 * directly.
 */
package app.fairy.db;

public abstract class UrlKeys {
    /**
     * Each key's text equals its constant's name, e.g. URL_GET_CHILDREN holds "URL_GET_CHILDREN";
     * urlKey returns each of the 47 keys for exactly one id.
     */
    public static final String URL_DELETE_CHILD = "URL_DELETE_CHILD";
    public static final String URL_GET_TOOTH = "URL_GET_TOOTH";
    public static final String URL_GET_LOSS_TEETH = "URL_GET_LOSS_TEETH";
    public static final String URL_GET_ERUPT_TEETH = "URL_GET_ERUPT_TEETH";
    public static final String URL_TOOTH_UPDATE = "URL_TOOTH_UPDATE";
    public static final String URL_GET_TOTAL_MONEY = "URL_GET_TOTAL_MONEY";
    public static final String URL_GET_CHILDREN = "URL_GET_CHILDREN";
    public static final String URL_CHILD_UPDATE = "URL_CHILD_UPDATE";
    public static final String URL_GET_MARKERS = "URL_GET_MARKERS";
    public static final String URL_GET_TEETH_IDS = "URL_GET_TEETH_IDS";
    public static final String URL_CHILDREN_SYNC_OUT = "URL_CHILDREN_SYNC_OUT";
    public static final String URL_TEETH_SYNC_OUT = "URL_TEETH_SYNC_OUT";
    public static final String URL_CHILDREN_GET_SERVER_SYNC = "URL_CHILDREN_GET_SERVER_SYNC";
    public static final String URL_TEETH_GET_SERVER_SYNC = "URL_TEETH_GET_SERVER_SYNC";
    public static final String URL_CHILDREN_GET_SERVER_SYNC_IN = "URL_CHILDREN_GET_SERVER_SYNC_IN";
    public static final String URL_TEETH_GET_SERVER_SYNC_IN = "URL_TEETH_GET_SERVER_SYNC_IN";
    public static final String URL_CHILD_SYNC_IN = "URL_CHILD_SYNC_IN";
    public static final String URL_TOOTH_SYNC_IN = "URL_TOOTH_SYNC_IN";
    public static final String URL_VERIFICATION_GETCODE = "URL_VERIFICATION_GETCODE";
    public static final String URL_RESET_PASSWORD = "URL_RESET_PASSWORD";
    public static final String URL_ACCOUNT_VALIDATECODE = "URL_ACCOUNT_VALIDATECODE";
    public static final String URL_ACCOUNT_VALIDATECRED = "URL_ACCOUNT_VALIDATECRED";
    public static final String URL_ACCOUNT_UPDATENAME = "URL_ACCOUNT_UPDATENAME";
    public static final String URL_ACCOUNT_UPDATE = "URL_ACCOUNT_UPDATE";
    public static final String URL_TOKENPUSH_UPDATE = "URL_TOKENPUSH_UPDATE";
    public static final String URL_FOLLOWERS_GET_L = "URL_FOLLOWERS_GET_L";
    public static final String URL_FOLLOWER_ADD = "URL_FOLLOWER_ADD";
    public static final String URL_FOLLOWER_DELETE = "URL_FOLLOWER_DELETE";
    public static final String URL_FOLLOWERS_SYNC_OUT = "URL_FOLLOWERS_SYNC_OUT";
    public static final String URL_FOLLOWERS_GET_SERVER_SYNC = "URL_FOLLOWERS_GET_SERVER_SYNC";
    public static final String URL_FOLLOWERS_GET_SERVER_SYNC_IN = "URL_FOLLOWERS_GET_SERVER_SYNC_IN";
    public static final String URL_FOLLOWER_SYNC_IN = "URL_FOLLOWER_SYNC_IN";
    public static final String URL_DENTIST_ADD = "URL_DENTIST_ADD";
    public static final String URL_DENTIST_LIKE = "URL_DENTIST_LIKE";
    public static final String URL_PICTURES_GET_L = "URL_PICTURES_GET_L";
    public static final String URL_PICTURE_ADD = "URL_PICTURE_ADD";
    public static final String URL_PICTURE_DEL = "URL_PICTURE_DEL";
    public static final String URL_PICTURES_SYNC_OUT = "URL_PICTURES_SYNC_OUT";
    public static final String URL_PICTURES_SYNC_IN = "URL_PICTURES_SYNC_IN";
    public static final String URL_PICTURES_GET_SERVER_SYNC = "URL_PICTURES_GET_SERVER_SYNC";
    public static final String URL_PICTURES_GET_SERVER_SYNC_IN = "URL_PICTURES_GET_SERVER_SYNC_IN";
    public static final String URL_EVENTS_SYNC_OUT = "URL_EVENTS_SYNC_OUT";
    public static final String URL_EVENTS_SYNC_IN = "URL_EVENTS_SYNC_IN";
    public static final String URL_EVENTS_GET_SERVER_SYNC = "URL_EVENTS_GET_SERVER_SYNC";
    public static final String URL_EVENTS_GET_SERVER_SYNC_IN = "URL_EVENTS_GET_SERVER_SYNC_IN";
    public static final String URL_HOLA = "URL_HOLA";
    public static final String URL_PURCHASES_SYNC_OUT = "URL_PURCHASES_SYNC_OUT";


    /**
     * This array is public and mutable, but SIGN_SALT copies it once when the class loads, so
     * later edits to these characters do not change the salt.
     */
    public static char[] encodedKey = new char[] {
           'q', 'e', 'l', '4', 'a', 'a', 'c', 'c', 's', 's', 'd', 'p', 'u', 'p',
            'd', 'r', 'd', 'm', '2', '5', '.', '.', 'c', 't', 'd', 'p', 'f', '&', 'l', 'x'
    };
    // appended to the text signed in each request
    public static final String SIGN_SALT = new String(encodedKey);
    /**
     * Maps a numeric request id to its key name; the ids run from 1 to 62 with gaps, and 47 of
     * them have a case.
     */
    public static String urlKey(int id) {
        // Any id without a case gets this value back: 0, negatives, anything above 62, and the
        // gaps 6, 7, 12, 14, 19, 22, 25, 26, 36 to 38, 42, 46, 47 and 53.
        String url = "";
        // Each case only assigns and breaks, with no fall-through; for example, urlKey(23) gives
        // "URL_GET_CHILDREN" and urlKey(6) keeps the initial value.
        switch (id) {
            case 1:
                url = URL_CHILD_UPDATE;
                break;
            case 2:
                url = URL_HOLA;
                break;
            case 3:
                url = URL_GET_TOOTH;
                break;
            case 4:
                url = URL_TOOTH_UPDATE;
                break;
            case 5:
                url = URL_GET_TEETH_IDS;
                break;
            // Ids 6 and 7 have no case, so the sequence jumps from 5 to 8 here.
            case 8:
                url = URL_GET_LOSS_TEETH;
                break;
            case 9:
                url = URL_GET_TOTAL_MONEY;
                break;
            case 10:
                url = URL_DELETE_CHILD;
                break;
            case 11:
                url = URL_GET_ERUPT_TEETH;
                break;
            case 13:
                url = URL_CHILD_SYNC_IN;
                break;
            case 15:
                url = URL_TOOTH_SYNC_IN;
                break;
            case 16:
                url = URL_FOLLOWERS_GET_L;
                break;
            case 17:
                url = URL_FOLLOWER_ADD;
                break;
            case 18:
                url = URL_FOLLOWER_DELETE;
                break;
            case 20:
                url = URL_FOLLOWERS_SYNC_OUT;
                break;
            case 21:
                url = URL_FOLLOWER_SYNC_IN;
                break;
            case 23:
                url = URL_GET_CHILDREN;
                break;
            case 24:
                url = URL_ACCOUNT_UPDATE;
                break;
            // Ids 27 to 35 run without gaps: teeth and children sync-out, then the server-sync and
            // server-sync-in keys for children, teeth and followers, then password reset.
            case 27:
                url = URL_TEETH_SYNC_OUT;
                break;
            case 28:
                url = URL_CHILDREN_SYNC_OUT;
                break;
            case 29:
                url = URL_CHILDREN_GET_SERVER_SYNC;
                break;
            case 30:
                url = URL_TEETH_GET_SERVER_SYNC;
                break;
            case 31:
                url = URL_FOLLOWERS_GET_SERVER_SYNC;
                break;
            case 32:
                url = URL_CHILDREN_GET_SERVER_SYNC_IN;
                break;
            case 33:
                url = URL_TEETH_GET_SERVER_SYNC_IN;
                break;
            case 34:
                url = URL_FOLLOWERS_GET_SERVER_SYNC_IN;
                break;
            case 35:
                url = URL_RESET_PASSWORD;
                break;
            case 39:
                url = URL_PICTURE_ADD;
                break;
            case 40:
                url = URL_PICTURE_DEL;
                break;
            case 41:
                url = URL_PICTURES_GET_L;
                break;
            case 43:
                url = URL_GET_MARKERS;
                break;
            case 44:
                url = URL_DENTIST_ADD;
                break;
            case 45:
                url = URL_TOKENPUSH_UPDATE;
                break;
            // Ids 48 to 51 cover the event keys in the order sync-out, server sync, server
            // sync-in, then sync-in.
            case 48:
                url = URL_EVENTS_SYNC_OUT;
                break;
            case 49:
                url = URL_EVENTS_GET_SERVER_SYNC;
                break;
            case 50:
                url = URL_EVENTS_GET_SERVER_SYNC_IN;
                break;
            case 51:
                url = URL_EVENTS_SYNC_IN;
                break;
            case 52:
                url = URL_PURCHASES_SYNC_OUT;
                break;
            case 54:
                url = URL_VERIFICATION_GETCODE;
                break;
            case 55:
                url = URL_ACCOUNT_VALIDATECODE;
                break;
            case 56:
                url = URL_ACCOUNT_VALIDATECRED;
                break;
            case 57:
                url = URL_ACCOUNT_UPDATENAME;
                break;
            // Ids 58 to 61 cover the picture sync keys, from sync-out first to server sync-in
            // last.
            case 58:
                url = URL_PICTURES_SYNC_OUT;
                break;
            case 59:
                url = URL_PICTURES_SYNC_IN;
                break;
            case 60:
                url = URL_PICTURES_GET_SERVER_SYNC;
                break;
            case 61:
                url = URL_PICTURES_GET_SERVER_SYNC_IN;
                break;
            // 62 is the highest id with a case, so any larger id returns no key.
            case 62:
                url = URL_DENTIST_LIKE;
                break;
        }
        // Never null: callers get either a key name or the initial value.
        return url;
    }


}
