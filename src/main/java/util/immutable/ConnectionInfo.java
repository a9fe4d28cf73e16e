/*
 * Immutable value that writes itself with SafeParcelWriter. writeToParcel opens an object header,
 * writes each field under its numeric id, then closes the header, which records the object's total
 * length. CREATOR hands reading to ConnectionInfoCreator, and nested lets one ConnectionInfo
 * contain another.
 */
package util.immutable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.ArrayList;

/**
 * Parcelable in the SafeParcel layout that ConnectionInfoCreator reads: field 1 an int, 3, 4 and 6
 * strings, 7 a nested ConnectionInfo and 8 a list of Items.
 */
public final class ConnectionInfo implements Parcelable {
    public static final Parcelable.Creator CREATOR = new ConnectionInfoCreator();

    public final int versionCode;
    public final String first;
    public final String second;
    public final String third;
    /**
     * Written with writeTypedList, so its elements must be Parcelable.
     */
    public final ArrayList items;
    public final ConnectionInfo nested;

    public ConnectionInfo(int versionCode, String first, String second, String third, ArrayList items, ConnectionInfo nested) {
        this.versionCode = versionCode;
        this.first = first;
        this.second = second;
        this.third = third;
        this.items = items;
        this.nested = nested;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // start marks the header position; finishObjectHeader uses it to fill in the length once
        // every field is written.
        int start = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeInt(dest, 1, versionCode);
        // With false as the last argument, a null string writes no field at all instead of a null
        // marker.
        SafeParcelWriter.writeString(dest, 3, first, false);
        SafeParcelWriter.writeString(dest, 4, second, false);
        SafeParcelWriter.writeString(dest, 6, third, false);
        SafeParcelWriter.writeParcelable(dest, 7, nested, flags, false);
        SafeParcelWriter.writeTypedList(dest, 8, items, false);
        SafeParcelWriter.finishObjectHeader(dest, start);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
