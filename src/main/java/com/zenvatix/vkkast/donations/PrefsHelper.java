/*
 * Keeps donation settings as strings in the private "pref_donat" preferences file: a token, a
 * donation URL, a streamer URL, a goal URL, a group id and an id. Every getter returns "" when its
 * key is unset. Every setter uses apply, so the change is visible in memory at once and written to
 * disk later.
 */
package com.zenvatix.vkkast.donations;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {
    private static final String PREF_DONAT = "pref_donat";
    private static final String PREF_DONAT_TOKEN_KEY = "pref_donat_token_key";
    private static final String PREF_DONAT_GOAL_KEY = "pref_donat_goal_key";
    /**
     * This value equals the file name, but it is a key inside that file, so it does not clash with
     * PREF_DONAT.
     */
    private static final String PREF_DONAT_URL_KEY = "pref_donat";
    private static final String PREF_DONAT_STREAMER_URL_KEY = "PREF_DONAT_STREAMER_URL_KEY";
    private static final String PREF_DONAT_GROUP_ID_KEY = "PREF_DONAT_GROUP_ID_KEY";
    private static final String PREF_DONAT_ID_KEY = "PREF_DONAT_ID_KEY";


    public static String getDonationsToken(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_DONAT, Context.MODE_PRIVATE);
        // "" means either never set or cleared, and callers cannot tell the two apart.
        return preferences.getString(PREF_DONAT_TOKEN_KEY, "");
    }

    public static void setDonationsToken(Context context, String token) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_DONAT, Context.MODE_PRIVATE);
        preferences.edit().putString(PREF_DONAT_TOKEN_KEY, token).apply();
    }

    public static String getDonationsUrl(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_DONAT, Context.MODE_PRIVATE);
        return preferences.getString(PREF_DONAT_URL_KEY, "");
    }

    public static void setDonationsUrl(Context context, String url) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_DONAT, Context.MODE_PRIVATE);
        preferences.edit().putString(PREF_DONAT_URL_KEY, url).apply();
    }

    public static void setDonationsStreamerUrl(Context context, String url) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_DONAT, Context.MODE_PRIVATE);
        preferences.edit().putString(PREF_DONAT_STREAMER_URL_KEY, url).apply();
    }

    public static String getDonationsStreamerUrl(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_DONAT, Context.MODE_PRIVATE);
        return preferences.getString(PREF_DONAT_STREAMER_URL_KEY, "");
    }


    /**
     * URL and token go in one edit, so both are stored together rather than one at a time.
     */
    public static void setDonationsData(Context context, String url, String token) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_DONAT, Context.MODE_PRIVATE);
        preferences.edit().putString(PREF_DONAT_URL_KEY, url).putString(PREF_DONAT_TOKEN_KEY, token).apply();
    }

    /**
     * Clears only the URL and leaves the token; it writes "" instead of removing the key, which
     * getDonationsUrl reads the same as unset.
     */
    public static void resetDonationsData(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_DONAT, Context.MODE_PRIVATE);
        preferences.edit().putString(PREF_DONAT_URL_KEY, "").apply();
    }
    /**
     * Like resetDonationsData, this stores "" for the goal URL rather than removing the key.
     */
    public static void resetDonationsGoalData(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_DONAT, Context.MODE_PRIVATE);
        preferences.edit().putString(PREF_DONAT_GOAL_KEY, "").apply();
    }
    public static String getDonationsGoalUrl(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_DONAT, Context.MODE_PRIVATE);
        return preferences.getString(PREF_DONAT_GOAL_KEY, "");
    }
    public static void setDonationsGoalUrl(Context context, String url) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_DONAT, Context.MODE_PRIVATE);
        preferences.edit().putString(PREF_DONAT_GOAL_KEY, url).apply();
    }


    /**
     * The group id is kept as a string; callers convert it if they need a number.
     */
    public static String getDonationsGroupId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_DONAT, Context.MODE_PRIVATE);
        return preferences.getString(PREF_DONAT_GROUP_ID_KEY, "");
    }

    public static void setDonationsGroupId(Context context, String groupId) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_DONAT, Context.MODE_PRIVATE);
        preferences.edit().putString(PREF_DONAT_GROUP_ID_KEY, groupId).apply();
    }
    public static String getDonationsId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_DONAT, Context.MODE_PRIVATE);
        return preferences.getString(PREF_DONAT_ID_KEY, "");
    }

    /**
     * Stored under its own key, separate from the group id.
     */
    public static void setDonationsId(Context context, String id) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_DONAT, Context.MODE_PRIVATE);
        preferences.edit().putString(PREF_DONAT_ID_KEY, id).apply();
    }
}
