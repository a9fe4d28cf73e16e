/*
 * Same as PostCallable: one blocking postForResult call with the SyncManager's client, sending its
 * getParams map as the request headers.
 */
package app.fairy.db;

import java.util.Hashtable;
import java.util.concurrent.Callable;

class PostCallableB implements Callable<String> {
    final SyncManager syncManager;
    final Hashtable params;

    PostCallableB(SyncManager manager, Hashtable params) {
        this.syncManager = manager;
        this.params = params;
    }

    @Override
    public String call() {
        return SyncManager.getHttpClient(syncManager)
                .postForResult(params, SyncManager.getParams(syncManager));
    }
}
