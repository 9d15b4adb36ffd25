/*
 * Stores the signed-in YouTube account's token, name, channel id and thumbnail URL as strings in a
 * single private SharedPreferences file, and each getter returns null when its key is absent.
 * saveToken, saveName and saveThumbnail write with commit, which blocks until the write finishes.
 * saveId and clearData use apply, which updates memory at once and writes to disk later. clearData
 * removes every key in the file at once, the token included.
 */
package com.zenvatix.vkkast.youtube;

import android.content.Context;
import android.content.SharedPreferences;

public class YTPrefs {
    public static final String TOKEN_YT = "TOKEN_YT";
    public static final String PREFS_YT = "PREFS_YT";
    public static final String KEY_ACC_NAME = "KEY_ACC_NAME";
    public static final String KEY_THUMBNAIL = "KEY_THUMBNAIL";
    public static final String KEY_ID = "KEY_ID";

    public static void saveToken(Context context, String token) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_YT, Context.MODE_PRIVATE);
        prefs.edit()
                .putString(TOKEN_YT, token).commit();
    }

    public static String getToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_YT, Context.MODE_PRIVATE);
        return prefs.getString(TOKEN_YT, null);
    }

    public static void saveName(Context context, String name) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_YT, Context.MODE_PRIVATE);
        prefs.edit()
                .putString(KEY_ACC_NAME, name).commit();
    }

    public static String getName(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_YT, Context.MODE_PRIVATE);
        return prefs.getString(KEY_ACC_NAME, null);
    }

    /**
     * Keeps the text before the first "@", so "a@b" becomes "a". A null name or a name without "@"
     * comes back unchanged.
     */
    public static String getShortName(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_YT, Context.MODE_PRIVATE);
        String name = prefs.getString(KEY_ACC_NAME, null);
        if(name != null && name.contains("@"))
            name = name.split("@")[0];
        return name;
    }

    public static void saveThumbnail(Context context, String thumbnail) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_YT, Context.MODE_PRIVATE);
        prefs.edit()
                .putString(KEY_THUMBNAIL, thumbnail).commit();
    }

    public static String getThumbnail(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_YT, Context.MODE_PRIVATE);
        return prefs.getString(KEY_THUMBNAIL, null);
    }

    public static void saveId(Context context, String id) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_YT, Context.MODE_PRIVATE);
        prefs.edit()
                .putString(KEY_ID, id).apply();
    }

    public static String getId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_YT, Context.MODE_PRIVATE);
        return prefs.getString(KEY_ID, null);
    }

    public static void clearData(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_YT, Context.MODE_PRIVATE);
        prefs.edit().clear().apply();
    }
}
