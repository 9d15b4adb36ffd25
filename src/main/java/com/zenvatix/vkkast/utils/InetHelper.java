/*
 * Classifies the active network so callers can decide whether to stream and at what quality. Every
 * check reads the active NetworkInfo from ConnectivityManager. No network, a disconnected network
 * or a missing service counts as offline. Only mobile networks are ever slow or restricted, so
 * Wi-Fi and other types always pass.
 */
package com.zenvatix.vkkast.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class InetHelper {

    public static boolean isInternetOn(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * A 2G mobile network: too slow to stream at all.
     */
    public static boolean isUsingRestrictedNetwork(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // Non-mobile types return false here whatever their real speed.
        if (info == null || !info.isConnected() || info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return false;
        }
        // Every subtype that is2G accepts also makes isUsingSlowNetwork true, so a restricted
        // network is always a slow one.
        return is2G(info.getSubtype());
    }

    /**
     * A 2G or early 3G mobile network (no HSPA, LTE or NR): streams go out in SD.
     */
    public static boolean isUsingSlowNetwork(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info == null || !info.isConnected() || info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return false;
        }
        int subtype = info.getSubtype();
        // For example, UMTS is slow but not restricted, while HSPA or LTE subtypes give false in
        // both checks.
        return is2G(subtype)
                || subtype == TelephonyManager.NETWORK_TYPE_UMTS
                || subtype == TelephonyManager.NETWORK_TYPE_EVDO_0
                || subtype == TelephonyManager.NETWORK_TYPE_EVDO_A;
    }

    private static boolean is2G(int subtype) {
        // Unknown or newer subtypes fall to default and count as fast.
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return true;
            default:
                return false;
        }
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null service gives null info, which callers read as offline.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
