/*
 * Wraps a page of users from JSON with its offset and total count.
 */
package net.soltarel.littlefairy.core.data;

import json.JsonKey;

public class UsersList {
    @JsonKey("offset")
    public int startPos;
    @JsonKey("count")
    public int totalRows;
    @JsonKey("rows")
    public User[] users;
}
