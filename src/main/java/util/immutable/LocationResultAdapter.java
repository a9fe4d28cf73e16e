/*
 * Completes a task from a location callback: on a successful status the Location becomes the
 * task's result, and on any other status the task fails with an ApiException.
 */
package util.immutable;

import android.location.Location;

import com.google.android.gms.common.api.Status;

import com.google.android.gms.common.api.internal.TaskUtil;
import com.google.android.gms.tasks.TaskCompletionSource;

final class LocationResultAdapter extends LocationStatusCallback {
    final TaskCompletionSource completion;

    LocationResultAdapter(TaskCompletionSource completion) {
        this.completion = completion;
    }

    @Override
    public final void onLocationResult(Status status, Location result) {
        TaskUtil.setResultOrApiException(status, result, completion);
    }
}
