/*
 * Converts dp sizes to pixels.
 */
package com.zenvatix.vkkast.utils;

import android.content.Context;

public class UiUtils {

    /**
     * dp to whole pixels by the display's logical density.
     */
    public static int dp2Pxi(Context context, int dp) {
        // Rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, which gives 5 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
