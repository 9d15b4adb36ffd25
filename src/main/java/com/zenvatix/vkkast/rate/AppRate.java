/*
 * Decides whether to prompt the user to rate the app. The prompt is due when the app is not marked
 * rated and at least remindInterval days, ten by default, have passed since the last recorded
 * prompt. State is kept through PreferenceHelper, and callers record events with setShowed and
 * setRated.
 */
package com.zenvatix.vkkast.rate;

import android.content.Context;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public final class AppRate {
    private static AppRate singleton = null;

    private final Context context;

    private int remindInterval = 10;

    private AppRate(Context context) {
        // Keeps the application context so the static singleton does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    public static AppRate with(Context context) {
        if (singleton == null) {
            singleton = new AppRate(context);
        }
        return singleton;
    }

    public boolean isMeetsConditions(){
        return shouldShowRateDialog();
    }

    public void setShowed(){
        PreferenceHelper.setLastRateShowDate(context);
    }

    private boolean shouldShowRateDialog() {
        long lastRateShowDate = PreferenceHelper.getLastRateShowDate(context);
        // When no prompt has ever been recorded, the stored date is 0, so the interval has passed
        // and the first check is true.
        boolean canRate = new Date().getTime() - lastRateShowDate >= TimeUnit.DAYS.toMillis(remindInterval);
        return !PreferenceHelper.isRated(context) && canRate;
    }

    public void setRated(){
        PreferenceHelper.setAppWasRated(context);
    }
}
