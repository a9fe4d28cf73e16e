package api;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Stand-in for Play services' TaskUtil (play-services-base, not served here): settles a task from
 * a call's status.
 */
public final class TaskUtil {

    private TaskUtil() {}

    /** A successful status sets result on the task; any other fails it with an ApiException. */
    public static void setResultOrApiException(Status status, Object result, TaskCompletionSource completion) {
        if (status.isSuccess()) {
            completion.setResult(result);
        } else {
            completion.setException(new ApiException(status));
        }
    }
}
