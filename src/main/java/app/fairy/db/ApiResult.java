package app.fairy.db;

/**
 * The settings SyncManager starts with. A fresh instance reads as offline, without cloud, with
 * an empty email.
 */
public class ApiResult {
    public String uniqueId = null;
    public boolean internetAvailable = false;
    public boolean cloudAvailable = false;
    public String userEmail = "";
    public String version = null;
}
