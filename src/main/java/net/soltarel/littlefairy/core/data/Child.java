/*
 * Holds one child's record as read from JSON, with each public field mapped to a key by JsonKey.
 * The one local flag, _tipShown, has no key. The factories build a child with id 0, the gender's
 * integer code and showErupted set to 1. The query methods read the integer codes back as booleans
 * or as a GenderType. The validity checks treat null and empty strings alike as absent.
 */
package net.soltarel.littlefairy.core.data;

import json.JsonKey;

public class Child {
    public static final int STATUS_NEWORUPD = 1;
    public static final int STATUS_DELETED = -1;
    /**
     * Value of type; isMine is true only for CHILD_TYPE_RW (2).
     */
    public static final int CHILD_TYPE_R = 1;
    public static final int CHILD_TYPE_RW = 2;
    @JsonKey("remoteupd")
    public boolean _remoteUpd;
    @JsonKey("id")
    public long id;
    @JsonKey("uniqueid")
    public String uniqueID;
    @JsonKey("datemod")
    public String dateMod;
    @JsonKey("status")
    public int pendingStatus;
    @JsonKey("type")
    public int type;
    @JsonKey("name")
    public String name;
    @JsonKey("email")
    public String email;
    @JsonKey("birthdate")
    public String birthDate;
    @JsonKey("birthtime")
    public String birthTime;
    @JsonKey("gender")
    public int gender;
    @JsonKey("height")
    public int height;
    @JsonKey("weight")
    public int weight;
    @JsonKey("showerupted")
    public int showErupted;
    /**
     * Has no JsonKey, so it starts false on every new or parsed object.
     */
    private boolean _tipShown = false;

    public static Child getInstance(String name, GenderType gender) {
        Child child = new Child();
        child.id = 0;
        child.name = name;
        child.gender = gender.getValue();
        // 1 makes isTeethEruptedToShow true and 0 makes showLostTeethOnly true; any other value
        // makes both false.
        child.showErupted = 1;
        return child;
    }

    public static Child getInstance(String name, String birthdate, GenderType gender) {
        Child child = new Child();
        child.id = 0;
        child.name = name;
        child.birthDate = birthdate;
        child.gender = gender.getValue();
        child.showErupted = 1;
        return child;
    }

    public boolean isMine() {
        return type == CHILD_TYPE_RW;
    }

    public boolean isTeethEruptedToShow() {
        return showErupted == 1;
    }

    public boolean showLostTeethOnly() {
        return showErupted == 0;
    }

    public boolean isTipShown() {
        return _tipShown;
    }

    public void setTipShown(boolean _tipShown) {
        this._tipShown = _tipShown;
    }

    public boolean isFemale() {
        return gender == GenderType.FEMALE.getValue();
    }

    public boolean isMale() {
        return gender == GenderType.MALE.getValue();
    }

    public GenderType getGenderType() {
        if (isFemale()) {
            return GenderType.FEMALE;
        }
        if (isMale()) {
            return GenderType.MALE;
        }
        // Any code other than 1 or 2 maps here; for example, gender 0 or 3 both give UNDEFINDED.
        return GenderType.UNDEFINDED;
    }

    public boolean isValidBirthDate() {
        return birthDate != null && !birthDate.equals("");
    }

    public boolean isValidBirthTime() {
        return birthTime != null && !birthTime.equals("");
    }

    public boolean isValidUniqueID() {
        return uniqueID != null && !uniqueID.isEmpty();
    }

    public enum GenderType {
        /**
         * These values are what the gender field stores and compares.
         */
        UNDEFINDED(0), MALE(1), FEMALE(2);

        private int value;

        GenderType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
