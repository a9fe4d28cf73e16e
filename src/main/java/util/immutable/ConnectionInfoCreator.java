/*
 * Rebuilds a ConnectionInfo from a Parcel in the SafeParcel layout. It reads the object header to
 * learn where the object ends, then reads one field at a time until that point, choosing what to
 * read by field id. Fields absent from the parcel keep their defaults of 0 or null.
 */
package util.immutable;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import model.Item;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ConnectionInfoCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // The returned end position bounds the loop below, so reading never runs into data that
        // belongs to whatever follows this object.
        int end = SafeParcelReader.validateObjectHeader(parcel);

        int versionCode = 0;
        String first = null;
        String second = null;
        String third = null;
        ArrayList items = null;
        ConnectionInfo nested = null;

        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);

            switch (SafeParcelReader.getFieldId(header)) {

                case 1:
                    versionCode = SafeParcelReader.readInt(parcel, header);
                    break;

                case 3:
                    first = SafeParcelReader.createString(parcel, header);
                    break;

                case 4:
                    second = SafeParcelReader.createString(parcel, header);
                    break;

                case 6:
                    third = SafeParcelReader.createString(parcel, header);
                    break;

                case 7:
                    nested = (ConnectionInfo) SafeParcelReader.createParcelable(parcel, header,
                                                                        ConnectionInfo.CREATOR);
                    break;

                case 8:
                    items = SafeParcelReader.createTypedList(parcel, header, Item.CREATOR);
                    break;

                default:
                    // Ids not handled above, such as 2 and 5, are skipped by their recorded size,
                    // so parcels carrying extra fields still parse.
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Fails unless reading stopped exactly at the object's end.
        SafeParcelReader.ensureAtEnd(parcel, end);

        return new ConnectionInfo(versionCode, first, second, third, items, nested);
    }

    @Override
    public final Object[] newArray(int size) {
        // Lets Parcel build typed ConnectionInfo arrays.
        return new ConnectionInfo[size];
    }
}
