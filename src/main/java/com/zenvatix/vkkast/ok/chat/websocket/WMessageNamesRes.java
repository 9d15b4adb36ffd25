/*
 * Parses the reply to a NAMES request: the total, anonymous and unique counts, plus a list of
 * WUser built from the userInfos array.
 */
package com.zenvatix.vkkast.ok.chat.websocket;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WMessageNamesRes extends WMessageSystem {

    public final int totalCount;
    public final int anonymousCount;
    public final List<WUser> users;
    public final int uniqueCount;

    public WMessageNamesRes(int seq, int totalCount, int anonymousCount, List<WUser> users, int uniqueCount) {
        super("NAMES", seq);
        this.totalCount = totalCount;
        this.anonymousCount = anonymousCount;
        this.users = users;
        this.uniqueCount = uniqueCount;
    }

    public static WMessageNamesRes fromJson(JSONObject jsonObject) {
        int seq = jsonObject.optInt(Keys.SEQUENCE);
        int totalCount = jsonObject.optInt(Keys.TOTAL_COUNT);
        int anonymousCount = jsonObject.optInt(Keys.ANONYMOUS_COUNT);
        // Read with a literal key, not a Keys constant. It is 0 when absent.
        int uniqueCount = jsonObject.optInt("uniqueCount");
        // Never null. Empty when userInfos is absent.
        List<WUser> users = new ArrayList<>();
        JSONArray jsonUsers = jsonObject.optJSONArray(Keys.USERS);

        if (jsonUsers != null) {
            for (int i = 0; i < jsonUsers.length(); i++) {
                JSONObject userInfo = jsonUsers.optJSONObject(i);
                // Each user's id comes from "id" inside its own object. Elements that are not
                // objects, and those for which WUser.fromJson returns null, are skipped.
                WUser user = userInfo == null ? null : WUser.fromJson(userInfo.optString(Keys.ID), userInfo);
                if (user != null) {
                    users.add(user);
                }
            }
        }
        return new WMessageNamesRes(seq, totalCount, anonymousCount, users, uniqueCount);
    }

}
