/*
 * Completes a TaskCompletionSource when a Request arrives, passing the request's key as the status
 * and the request, wrapped in a RequestWrapper, as the result.
 */
package util.immutable;

import com.google.android.gms.common.api.internal.TaskUtil;
import request.Request;
import request.RequestWrapper;
import com.google.android.gms.tasks.TaskCompletionSource;

final class LocationRequestCallback extends RequestCallback {
    final TaskCompletionSource client;

    LocationRequestCallback(TaskCompletionSource client) {
        this.client = client;
    }

    @Override
    public final void onRequest(Request request) {
        TaskUtil.setResultOrApiException(request.getKey(), new RequestWrapper(request), client);
    }
}
