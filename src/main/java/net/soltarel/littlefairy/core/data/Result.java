/*
 * Carries a success flag and an error code from JSON, which default to false and 0.
 */
package net.soltarel.littlefairy.core.data;

import json.JsonKey;

public class Result {
    @JsonKey("success")
    public boolean success = false;
    @JsonKey("err")
    public int error = 0;

    public static Result getInstance() {
        return new Result();
    }
}
