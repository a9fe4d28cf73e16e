package util.immutable;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import model.Item;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ConnectionInfoCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // The returned value is the end position of this object in the parcel. Fields are read
        // until it is reached.
        int validateObjectHeader = SafeParcelReader.validateObjectHeader(parcel);

        int i = 0;
        String str = null;
        String str2 = null;
        String str3 = null;
        ArrayList arrayList = null;
        ConnectionInfo authAccountResult = null;

        // Fields may come in any order. Each header carries the field id and its size.
        while (parcel.dataPosition() < validateObjectHeader) {
            int iPart = SafeParcelReader.readHeader(parcel);

            switch (SafeParcelReader.getFieldId(iPart)) {

                case 1:
                    i = SafeParcelReader.readInt(parcel, iPart);
                    break;

                case 3:
                    str = SafeParcelReader.createString(parcel, iPart);
                    break;

                case 4:
                    str2 = SafeParcelReader.createString(parcel, iPart);
                    break;

                case 6:
                    str3 = SafeParcelReader.createString(parcel, iPart);
                    break;

                case 7:
                    // Field 7 is itself a ConnectionInfo, read with the same CREATOR.
                    authAccountResult = (ConnectionInfo) SafeParcelReader.createParcelable(parcel, iPart,
                                                                        ConnectionInfo.CREATOR);
                    break;

                case 8:
                    arrayList = SafeParcelReader.createTypedList(parcel, iPart, Item.CREATOR);
                    break;

                // Unknown ids are skipped, so parcels with extra fields still load.
                default:
                    SafeParcelReader.skipUnknownField(parcel, iPart);
                    break;
            }
        }
        // Fails if reading did not stop exactly at the end position.
        SafeParcelReader.ensureAtEnd(parcel, validateObjectHeader);

        // Fields absent from the parcel keep their defaults: 0 for field 1 and null for the rest.
        return new ConnectionInfo(i, str, str2, str3, arrayList, authAccountResult);
    }

    @Override
    public final Object[] newArray(int i) {
        return new ConnectionInfo[i];
    }
}
