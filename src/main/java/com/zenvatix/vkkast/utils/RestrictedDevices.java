/*
 * True only when the manufacturer string matches the fixed name, ignoring case, and the API level
 * is below 23 (M).
 */
package com.zenvatix.vkkast.utils;

import android.os.Build;

public class RestrictedDevices {
    public static boolean isXiaomiLollipop() {
        return Build.MANUFACTURER.equalsIgnoreCase("xiaomi") &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }
}
