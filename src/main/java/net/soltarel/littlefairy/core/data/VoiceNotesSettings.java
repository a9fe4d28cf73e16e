/*
 * Holds free, purchased, rewarded and duration values from JSON, plus a MAX_DURATION constant of
 * 10.
 */
package net.soltarel.littlefairy.core.data;

import json.JsonKey;

public class VoiceNotesSettings {
    public static final int MAX_DURATION = 10;
    @JsonKey("free")
    public int free;
    @JsonKey("purchased")
    public int purchased;
    @JsonKey("rewarded")
    public int rewarded;
    @JsonKey("duration")
    public int duration;
}
