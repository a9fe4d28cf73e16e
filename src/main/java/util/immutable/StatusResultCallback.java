/*
 * Binder status callback that completes a task when the remote side reports a Status: success sets
 * the result given at construction, and any other status fails the task with an ApiException.
 */
package util.immutable;

import com.google.android.gms.common.api.Status;

import com.google.android.gms.common.api.internal.IStatusCallback;
import com.google.android.gms.common.api.internal.TaskUtil;
import com.google.android.gms.tasks.TaskCompletionSource;

final class StatusResultCallback extends IStatusCallback.Stub {

    final Object result;
    final TaskCompletionSource completion;

    StatusResultCallback(Object result, TaskCompletionSource completion) {
        this.result = result;
        this.completion = completion;
    }

    @Override
    public final void onResult(Status status) {
        TaskUtil.setResultOrApiException(status, result, completion);
    }
}
