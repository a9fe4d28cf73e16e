/*
 * Holds a user's account as read from JSON, with nested Settings, StoreSettings and
 * VoiceNotesSettings objects that may be null. The helpers read those settings with fallbacks, so
 * a missing Settings object gives the default picture size and false for both location and tester.
 */
package net.soltarel.littlefairy.core.data;

import json.JsonKey;

public class User {
    /**
     * Default returned when settings is null or its pictureSize is 0.
     */
    private static int PICTURE_SIZE = 192;

    @JsonKey("id")
    public int id;
    @JsonKey("firstname")
    public String firstname;
    @JsonKey("email")
    public String email;
    @JsonKey("emailConfirmed")
    public boolean emailConfirmed;
    @JsonKey("unsubscribed")
    public boolean unsubscribed;
    @JsonKey("datemod")
    public String dateMod;
    @JsonKey("status")
    public int pendingStatus;
    @JsonKey("uniqueid")
    public String _childUniqueID;
    @JsonKey("password")
    public String password;
    @JsonKey("settings")
    public Settings settings;
    @JsonKey("store")
    public StoreSettings storeSettings;
    @JsonKey("voiceNotes")
    public VoiceNotesSettings voiceNotesSettings;

    /**
     * Has no JsonKey, so it is not filled from JSON by key.
     */
    public String _deepLink;

    public static User getInstance(String firstName) {
        User user = new User();
        user.firstname = firstName;
        return user;
    }

    public int getPictureSize() {
        if (settings == null) return PICTURE_SIZE;
        if (settings.pictureSize == 0) return PICTURE_SIZE;
        return settings.pictureSize;
    }

    public boolean isEmailEmpty() {
        return email == null || email.isEmpty();
    }

    /**
     * True only when the distance string is non-null, non-empty and not "0"; for example, "0"
     * gives false and "10" gives true.
     */
    public boolean isLocationAvailable() {
        if (settings == null) return false;
        String markersMaxDistance = settings.markersMaxDistance;
        if (markersMaxDistance == null) return false;
        return !markersMaxDistance.equals("") && !settings.markersMaxDistance.equals("0");
    }

    public boolean isTester() {
        if (settings == null) return false;
        return settings.tester;
    }
}
