/*
 * Stores and reads the VK user's session in one private SharedPreferences file: the access token,
 * the profile fields (user id, first and last name, photo URL) and a flag that posting was
 * allowed. Each getter returns null, or false for the flag, until the matching save has run.
 * Writers differ in durability: saveToken, saveVKInfo and saveUserId call commit(), which writes
 * to disk before returning, while the single-field name and photo setters and the permission
 * setter call apply(), which writes in the background.
 */
package com.zenvatix.vkkast.user;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

public class VKHelper {
    /**
     * Name of the preferences file; every method opens it with MODE_PRIVATE, so other apps can't
     * read it.
     */
    private static final String PREF_VK = "SavedVkData";

    /**
     * Key names inside that file; renaming any of them leaves values saved under the old name
     * unreachable.
     */
    private static final String VK_ID_KEY = "user_id";
    private static final String VK_FIRST_NAME_KEY = "first_name";
    private static final String VK_LAST_NAME_KEY = "last_name";
    private static final String VK_PHOTO_URL_KEY = "photoUrl";
    private static final String VK_TOKEN_KEY = "access_token";
    private static final String VK_PERM_GRANTED = "permission_granted";

    @Nullable
    public static String getToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_VK, Context.MODE_PRIVATE);
        return prefs.getString(VK_TOKEN_KEY, null);
    }

    @Nullable
    public static String getUserId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_VK, Context.MODE_PRIVATE);
        return prefs.getString(VK_ID_KEY, null);
    }

    @Nullable
    public static String getFirstName(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_VK, Context.MODE_PRIVATE);
        return prefs.getString(VK_FIRST_NAME_KEY, null);
    }

    @Nullable
    public static String getLastName(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_VK, Context.MODE_PRIVATE);
        return prefs.getString(VK_LAST_NAME_KEY, null);
    }

    /**
     * Joins the two stored names with a space; Java string concatenation turns a missing name into
     * the text "null", so with only a last name stored the result starts with "null ".
     */
    public static String getFullName(Context context) {
        return getFirstName(context) + " " + getLastName(context);
    }

    @Nullable
    public static String getPhotoUrl(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_VK, Context.MODE_PRIVATE);
        return prefs.getString(VK_PHOTO_URL_KEY, null);
    }

    /**
     * commit() writes the token to disk before returning and reports success as a boolean, which
     * this method does not use.
     */
    public static void saveToken(final Context context, final String accessToken) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_VK, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(VK_TOKEN_KEY, accessToken);
        editor.commit();
    }

    /**
     * All four profile fields are written in a single editor, so they land together in one commit;
     * a null argument removes that key, as putString with null does.
     */
    public static void saveVKInfo(final Context context, String userId, String firstName, String lastName, String photoUrl) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_VK, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(VK_ID_KEY, userId);
        editor.putString(VK_FIRST_NAME_KEY, firstName);
        editor.putString(VK_LAST_NAME_KEY, lastName);
        editor.putString(VK_PHOTO_URL_KEY, photoUrl);
        editor.commit();
    }

    public static void saveUserId(final Context context, String userId) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_VK, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(VK_ID_KEY, userId);
        editor.commit();
    }

    /**
     * apply() updates memory at once and writes to disk later, so getFirstName sees the new value
     * right away, before the write finishes.
     */
    public static void saveFirstName(final Context context, String firstName) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_VK, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(VK_FIRST_NAME_KEY, firstName);
        editor.apply();
    }

    public static void saveLastName(final Context context, String lastName) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_VK, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(VK_LAST_NAME_KEY, lastName);
        editor.apply();
    }

    public static void savePhotoUrl(final Context context, String photoUrl) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_VK, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(VK_PHOTO_URL_KEY, photoUrl);
        editor.apply();
    }

    /**
     * This only ever sets the flag to true; getVkPermissionToPost returns false until this has run
     * once.
     */
    public static void saveVkPermissionToPost(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_VK, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(VK_PERM_GRANTED, true);
        editor.apply();
    }

    public static boolean getVkPermissionToPost(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_VK, Context.MODE_PRIVATE);
        return prefs.getBoolean(VK_PERM_GRANTED, false);
    }
}
