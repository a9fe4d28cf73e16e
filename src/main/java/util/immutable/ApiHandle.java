/*
 * Handle with a readable and replaceable API result and a disconnect call.
 */
package util.immutable;

public interface ApiHandle {
    com.google.android.gms.common.api.internal.c_2 getApiResult();
    void disconnect();
    void setApiResult(com.google.android.gms.common.api.internal.c_2 result);
}
