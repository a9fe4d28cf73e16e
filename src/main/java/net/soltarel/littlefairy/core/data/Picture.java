/*
 * Holds one picture's record as read from JSON, including its remote path and its child's unique
 * id. _childID, _toothID and _label carry no JsonKey, so they are not filled from JSON by key.
 */
package net.soltarel.littlefairy.core.data;

import json.JsonKey;

public class Picture {
    public static final String PICTURE_EXTENSION = ".jpg";
    public static final int PICTURE_PROFILE = 1;
    @JsonKey("id")
    public long id;
    @JsonKey("picuid")
    public String uniqueId;
    @JsonKey("name")
    public String name;
    @JsonKey("date")
    public String date;
    @JsonKey("path")
    public String path;
    @JsonKey("type")
    public int type;
    @JsonKey("main")
    public boolean main;
    @JsonKey("datemod")
    public String dateMod;
    @JsonKey("status")
    public int pendingStatus;
    @JsonKey("remotepath")
    public String _remotePath;
    @JsonKey("remoteupd")
    public boolean _remoteUpd;
    @JsonKey("uniqueid")
    public String _childUniqueID;
    public long _childID;
    public long _toothID;
    public String _label;
}
