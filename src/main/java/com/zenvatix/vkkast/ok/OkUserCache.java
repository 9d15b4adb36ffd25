/*
 * Keeps one signed-in user's uid, name and avatar URL in a private SharedPreferences file and
 * rebuilds an OkUser from them; the uid alone decides whether a cached user exists.
 */
package com.zenvatix.vkkast.ok;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.zenvatix.vkkast.ok.models.OkUser;

public class OkUserCache {

    private static final String PREF_OK = "OK_PREF";
    private static final String AVATAR_KEY = "AVATAR_KEY";
    private static final String NAME_KEY = "NAME_KEY";
    private static final String UID_KEY = "UID_KEY";

    public static void saveOkUser(Context context, String name, String avatarUrl, String uid) {
        // apply writes to disk in the background, so readers in this process see the values at
        // once, but they may not be persisted yet.
        context.getSharedPreferences(PREF_OK, Context.MODE_PRIVATE)
                .edit()
                .putString(NAME_KEY, name)
                .putString(AVATAR_KEY, avatarUrl)
                .putString(UID_KEY, uid)
                .apply();
    }

    public static void saveOkUser(Context context, OkUser user) {
        // Only the avatar190 size is kept, so getCachedUser returns that URL as the avatar.
        saveOkUser(context, user.name, user.avatar190, user.uid);
    }

    public static boolean isCacheExists(Context context) {
        SharedPreferences okPref = context.getSharedPreferences(PREF_OK, Context.MODE_PRIVATE);
        String uid = okPref.getString(UID_KEY, null);
        return uid != null;
    }

    @Nullable
    public static OkUser getCachedUser(Context context) {
        SharedPreferences okPref = context.getSharedPreferences(PREF_OK, Context.MODE_PRIVATE);
        String uid = okPref.getString(UID_KEY, null);
        if (uid == null) {
            return null;
        }

        // Name and avatar may still be null if they were saved as null.
        String avatar = okPref.getString(AVATAR_KEY, null);
        String name = okPref.getString(NAME_KEY, null);

        return new OkUser(uid, name, avatar);
    }
}
