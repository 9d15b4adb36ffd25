/*
 * Holds a global mutable flag shared through a static field, defaulting to true.
 */
package com.zenvatix.vkkast.network;

public class WS {
    public static boolean isConnectedToInternet = true;
}
