/*
 * HttpPoster calls it when a post starts, when it succeeds with the body text, or when it fails.
 */
package app.fairy.db;

public interface HttpCallback {
    void onStart(int urlKey);
    void onSuccess(int urlKey, String body);
    void onFailure(int urlKey);
}
