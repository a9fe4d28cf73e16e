/*
 * Holds a dentist or other practitioner record read from JSON and passes it between Android
 * components as a Parcelable. writeToParcel and the private Parcel constructor must handle the
 * same fields in the same order, because a parcel carries no field names. emailPersonal is not
 * written, so it is null after a round trip.
 */
package net.soltarel.littlefairy.core.data;

import android.os.Parcel;
import android.os.Parcelable;

import json.JsonKey;

public class Dentist implements Parcelable {
    /**
     * These are powers of two, so functions can hold several at once as a bit mask; for example, 1
     * | 4 = 5 means call and map.
     */
    public static final int FUNCTION_CALL = 1;
    public static final int FUNCTION_SENDEMAIL = 2;
    public static final int FUNCTION_MAP = 4;
    public static final int FUNCTION_LIKE = 8;

    /**
     * Codes for the type field.
     */
    public static final int TYPE_DENTIST = 0;
    public static final int TYPE_HYGIENIST = 1;
    public static final int TYPE_ODONTO = 2;
    public static final int TYPE_SPEECH = 3;
    public static final int TYPE_NUTRITIONIST = 4;
    public static final int TYPE_PEDIATRICIAN = 5;
    @JsonKey("id")
    public long id;
    @JsonKey("type")
    public int type;
    @JsonKey("name")
    public String name;
    @JsonKey("studio")
    public String studio;
    @JsonKey("address")
    public String address;
    @JsonKey("phone")
    public String phone;
    @JsonKey("email")
    public String email;
    @JsonKey("emailpers")
    public String emailPersonal;
    @JsonKey("latitude")
    public float latitude;
    @JsonKey("longitude")
    public float longitude;
    @JsonKey("distance")
    public String distance;
    @JsonKey("functions")
    public int functions;
    @JsonKey("like")
    public int like;

    public static Dentist newInstance() {
        return new Dentist();
    }

    /**
     * Falls back to studio when name is null or empty; for example, name "" and studio "S" give
     * "S".
     */
    public String getNameForMap() {
        if (name == null) return studio;
        if (name.isEmpty()) return studio;
        return name;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeInt(type);
        out.writeString(name);
        out.writeString(studio);
        out.writeString(address);
        out.writeString(phone);
        out.writeString(email);
        out.writeFloat(latitude);
        out.writeFloat(longitude);
        out.writeString(distance);
        out.writeInt(functions);
        out.writeInt(like);
    }

    /**
     * Parcelable requires this static CREATOR field to rebuild objects and arrays.
     */
    public static final Parcelable.Creator<Dentist> CREATOR = new Parcelable.Creator<Dentist>() {
        public Dentist createFromParcel(Parcel in) {
            return new Dentist(in);
        }

        public Dentist[] newArray(int size) {
            return new Dentist[size];
        }
    };

    private Dentist(Parcel in) {
        id = in.readLong();
        type = in.readInt();
        name = in.readString();
        studio = in.readString();
        address = in.readString();
        phone = in.readString();
        email = in.readString();
        latitude = in.readFloat();
        longitude = in.readFloat();
        distance = in.readString();
        functions = in.readInt();
        like = in.readInt();
    }

    public Dentist() {
    }
}
