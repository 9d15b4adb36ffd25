/*
 * Stores the rating-prompt state in a private SharedPreferences file: the time of the last prompt
 * in epoch milliseconds, and a flag set once the app is rated. Writes use apply, which saves
 * asynchronously. Reads fall back to 0 and false when nothing has been stored yet.
 */
package com.zenvatix.vkkast.rate;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.Date;

final class PreferenceHelper {

    private static final String PREF_FILE_NAME = "android_rate_pref_file";

    private static final String PREF_KEY_LAST_RATE_SHOW_DATE = "android_last_rate_show_date";

    private static final String PREF_KEY_APP_WAS_RATED = "android_app_was_rated";

    private PreferenceHelper() {}

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
    }

    private static Editor getPreferencesEditor(Context context) {
        return getPreferences(context).edit();
    }

    static void setLastRateShowDate(Context context) {
        Editor editor = getPreferencesEditor(context);
        long now = new Date().getTime();
        editor.putLong(PREF_KEY_LAST_RATE_SHOW_DATE, now);
        // apply updates the in-memory preferences immediately, so a later read in the same process
        // sees the new time before the disk write finishes.
        editor.apply();
    }

    static long getLastRateShowDate(Context context) {
        return getPreferences(context).getLong(PREF_KEY_LAST_RATE_SHOW_DATE, 0L);
    }

    static void setAppWasRated(Context context) {
        Editor editor = getPreferencesEditor(context);
        // No method here clears this flag, so once it is set the rating prompt stays suppressed.
        editor.putBoolean(PREF_KEY_APP_WAS_RATED, true);
        editor.apply();
    }

    static boolean isRated(Context context) {
        return getPreferences(context).getBoolean(PREF_KEY_APP_WAS_RATED, false);
    }
}
