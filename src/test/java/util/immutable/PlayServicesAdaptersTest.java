/*
 * Checks, under Robolectric, adapters that settle a TaskCompletionSource from one callback, and
 * the parcel round trip of ConnectionInfo. Each adapter's task is read straight after its
 * callback, and getResult throws on an unfinished Task, so every callback must settle its task
 * synchronously. ConnectionInfo is written and read back through CREATOR, then decoded from a
 * SafeParcel built by hand.
 */
package util.immutable;

import static org.junit.Assert.*;

import android.location.Location;
import android.os.Parcel;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Arrays;

import model.Item;
import request.Request;
import request.RequestWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayServicesAdaptersTest {

    @Test
    public void adaptersSettleTasksWithResultOrError() {
        TaskCompletionSource done = new TaskCompletionSource();
        new StatusResultCallback("done", done).onResult(Status.RESULT_SUCCESS);
        assertEquals("done", done.getTask().getResult());

        TaskCompletionSource failed = new TaskCompletionSource();
        ResultCallbackAdapter adapter = new ResultCallbackAdapter("unused", failed);
        adapter.onDone();
        adapter.onDeliver(() -> new Status(15));
        // Although onDone was called first, the later onDeliver status 15 must fail the task with
        // an ApiException; a task completed with "unused" would have no exception.
        assertEquals(15, ((ApiException) failed.getTask().getException()).getStatusCode());

        Location location = new Location("gps");
        TaskCompletionSource located = new TaskCompletionSource();
        new LocationResultAdapter(located).onLocationResult(Status.RESULT_SUCCESS, location);
        // assertSame: the task must hold the very Location passed in.
        assertSame(location, located.getTask().getResult());

        Request request = () -> Status.RESULT_SUCCESS;
        TaskCompletionSource requested = new TaskCompletionSource();
        new LocationRequestCallback(requested).onRequest(request);
        // The result must be a RequestWrapper around this same Request instance.
        assertSame(request, ((RequestWrapper) requested.getTask().getResult()).request);
    }

    @Test
    public void connectionInfoReadsBackWhatWasWritten() {
        ConnectionInfo nested = new ConnectionInfo(2, "inner", null, null, null, null);
        ConnectionInfo info = new ConnectionInfo(1, "a", "b", "c",
                new ArrayList<>(Arrays.asList(new Item("x"), new Item("y"))), nested);
        Parcel parcel = Parcel.obtain();
        info.writeToParcel(parcel, 0);
        // Rewinds the parcel; otherwise createFromParcel starts reading where writing ended.
        parcel.setDataPosition(0);
        ConnectionInfo read = (ConnectionInfo) ConnectionInfo.CREATOR.createFromParcel(parcel);
        assertEquals(1, read.versionCode);
        assertEquals(Arrays.asList("a", "b", "c"), Arrays.asList(read.first, read.second, read.third));
        assertEquals("y", ((Item) read.items.get(1)).name);
        assertEquals(2, read.items.size());
        assertEquals("inner", read.nested.first);
        // Null items and nested must read back as null, not as empty values.
        assertNull(read.nested.items);
        assertNull(read.nested.nested);

        // An unknown field is skipped; absent fields keep their defaults.
        Parcel extra = Parcel.obtain();
        int start = SafeParcelWriter.beginObjectHeader(extra);
        SafeParcelWriter.writeString(extra, 9, "unknown", false);
        // Field 4 must land in second, so fields are matched by id, not by order; first and
        // versionCode are never written.
        SafeParcelWriter.writeString(extra, 4, "b", false);
        SafeParcelWriter.finishObjectHeader(extra, start);
        extra.setDataPosition(0);
        read = (ConnectionInfo) ConnectionInfo.CREATOR.createFromParcel(extra);
        assertEquals(0, read.versionCode);
        assertEquals("b", read.second);
        assertNull(read.first);
    }
}
