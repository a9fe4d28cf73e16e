/*
 * Holds settings read from JSON: marker distance as a string, picture size, website, deep links
 * and a tester flag. User reads the distance, size and tester values from it.
 */
package net.soltarel.littlefairy.core.data;

import json.JsonKey;

public class Settings {
    @JsonKey("distance")
    public String markersMaxDistance;
    @JsonKey("picturesize")
    public int pictureSize;
    @JsonKey("website")
    public String website;
    @JsonKey("deeplink")
    public String shareDeepLink;
    @JsonKey("invdeeplink")
    public String invitationDeepLink;
    @JsonKey("followerdeeplink")
    public String followerDeepLink;
    @JsonKey("tester")
    public boolean tester;
}
