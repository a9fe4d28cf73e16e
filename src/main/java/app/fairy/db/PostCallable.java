/*
 * Wraps one blocking postForResult call as a Callable, using the SyncManager's client and its
 * getParams map as request headers; call returns the response text or null.
 */
package app.fairy.db;

import java.util.Hashtable;
import java.util.concurrent.Callable;

class PostCallable implements Callable<String> {
    final SyncManager syncManager;
    final Hashtable params;

    PostCallable(SyncManager manager, Hashtable params) {
        this.syncManager = manager;
        this.params = params;
    }

    @Override
    public String call() {
        return SyncManager.getHttpClient(syncManager)
                .postForResult(params, SyncManager.getParams(syncManager));
    }
}
