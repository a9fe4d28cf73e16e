/*
 * Holds one tooth's eruption and loss record for a child as read from JSON. The min and max
 * ranges, name, description and time texts have no JSON key. A tooth counts as erupted or lost
 * only when the matching date string passes isValidDate.
 */
package net.soltarel.littlefairy.core.data;

import java.io.Serializable;

import json.JsonKey;

public class Tooth implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized objects readable across builds as long as the
     * fields stay compatible.
     */
    private static final long serialVersionUID = 1L;
    @JsonKey("remoteupd")
    public boolean _remoteUpd;
    @JsonKey("childid")
    public long _childID;
    @JsonKey("uniqueid")
    public String _childUniqueID;
    @JsonKey("id")
    public long id;
    @JsonKey("datemod")
    public String dateMod;
    @JsonKey("status")
    public int pendingStatus;
    @JsonKey("toothid")
    public long toothID;
    @JsonKey("erupted")
    public String eruptedDate;
    @JsonKey("eruptedtxt")
    public String eruptedComment;
    public int eruptionMin;
    public int eruptionMax;
    @JsonKey("money")
    public String money;
    @JsonKey("lost")
    public String lostDate;
    @JsonKey("losttxt")
    public String lostComment;
    public int lossMin;
    public int lossMax;
    public String name;
    public String description;
    public String eruptionTime;
    public String lossTime;

    /**
     * Null, empty and "0000-00-00 00:00:00" are invalid. Any other string is valid without a
     * format check; for example, "abc" returns true.
     */
    public static boolean isValidDate(String date) {
        if (date == null) return false;
        if( date.equals("") ) return false;
        return !date.equals("0000-00-00 00:00:00");
    }

    public boolean isErupted() {
        return isValidDate(eruptedDate);
    }

    public boolean isLost() {
        return isValidDate(lostDate);
    }
}
