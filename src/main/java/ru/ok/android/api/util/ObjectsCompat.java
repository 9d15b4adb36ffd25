/*
 * a == b covers two nulls and the same instance; otherwise a non-null a's equals decides, so
 * equals(x, null) is false for non-null x.
 */
package ru.ok.android.api.util;

/**
 * Null-safe object helpers.
 */
public final class ObjectsCompat {

    private ObjectsCompat() {
    }

    /**
     * True when both are null or a.equals(b).
     */
    public static boolean equals(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }

}
