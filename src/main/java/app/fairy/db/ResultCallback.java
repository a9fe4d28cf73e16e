/*
 * Receives a request code alone, or a request code with its result text.
 */
package app.fairy.db;

public interface ResultCallback {
    void onRequestCode(int requestCode);
    void onRequestResult(int requestCode, String result);
}
