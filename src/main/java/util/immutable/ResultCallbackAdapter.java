/*
 * Completes a task with a result fixed at construction once a delivered Result2 reports its
 * status; a failed status fails the task instead, and onDone does nothing.
 */
package util.immutable;

import com.google.android.gms.common.api.internal.TaskUtil;
import com.google.android.gms.tasks.TaskCompletionSource;

final class ResultCallbackAdapter extends ResultCallbackBase {
    final Object result;
    final TaskCompletionSource completion;

    ResultCallbackAdapter(Object result, TaskCompletionSource completion) {
        this.result = result;
        this.completion = completion;
    }

    @Override
    public final void onDone() {}

    @Override
    public final void onDeliver(Result2 r) {
        TaskUtil.setResultOrApiException(r.getStatus(), result, completion);
    }
}
