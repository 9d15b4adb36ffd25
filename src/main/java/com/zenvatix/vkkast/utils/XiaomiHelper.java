/*
 * Remembers, in its own private preferences file, whether an alert has been shown;
 * wasXiaomiAlertShown reads false until setXiaomiAlertShown has stored a value, and that write is
 * applied asynchronously.
 */
package com.zenvatix.vkkast.utils;

import android.content.Context;

public class XiaomiHelper {

    private static final String PREF_XIAOMI = "PREF_XIAOMI";
    private static final String PREF_XIAOMI_ALERT_KEY = "PREF_XIAOMI_ALERT_KEY";


    public static boolean wasXiaomiAlertShown(final Context appContext) {
        return appContext.getSharedPreferences(PREF_XIAOMI, Context.MODE_PRIVATE).getBoolean(PREF_XIAOMI_ALERT_KEY, false);
    }

    public static void setXiaomiAlertShown(final Context appContext, boolean shown) {
        appContext.getSharedPreferences(PREF_XIAOMI, Context.MODE_PRIVATE).edit().putBoolean(PREF_XIAOMI_ALERT_KEY, shown).apply();
    }
}
