package app.fairy.db;

/**
 * A fresh instance reads as a failed, uncached result with an empty body.
 */
public class ApiResult {
    public String errorMessage = null;
    public boolean success = false;
    public boolean cached = false;
    public String body = "";
    public String url = null;
}
