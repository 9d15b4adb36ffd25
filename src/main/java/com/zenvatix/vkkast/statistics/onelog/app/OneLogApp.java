/*
 * Counts started activities to log app_start when the count rises from 0 to 1. It logs app_exit,
 * with the seconds since that start, each time the count falls to 0.
 */
package com.zenvatix.vkkast.statistics.onelog.app;

import android.os.SystemClock;

import com.zenvatix.vkkast.statistics.onelog.OneLogUtils;

/**
 * Events of app
 */
public final class OneLogApp {

    /**
     * Singleton
     */
    private static volatile OneLogApp instance;

    /**
     * Count of started activities
     */
    private int counter = 0;


    /**
     * Set on each app_start and read by onAppExit.
     */
    private long appStartTime;


    public static OneLogApp getInstance() {
        if (instance == null) {
            synchronized (OneLogApp.class) {
                if (instance == null) {
                    instance = new OneLogApp();
                }
            }
        }
        return instance;
    }

    public void startActivity() {
        counter++;
        onCounterChange(counter, counter - 1);
    }

    public void stopActivity() {
        counter--;
        onCounterChange(counter, counter + 1);
    }

    /**
     * Only the step from 0 to 1 counts as a start, while any arrival at 0 counts as an exit.
     */
    private void onCounterChange(int counter, int prevCount) {
        if (counter == 1 && prevCount == 0) {
            onAppStart();
        }
        if (counter == 0) {
            onAppExit();
        }
    }

    private void onAppStart() {
        OneLogUtils.createBuilder(OneLogUtils.Collectors.COLLECTOR, "app_start")
                .setCustom("param", "unknown")
                .build().log();
        appStartTime = SystemClock.elapsedRealtime();
    }

    private void onAppExit() {
        // elapsedRealtime is in milliseconds, and integer division by 1000 truncates, so 125900 ms
        // gives "125".
        long time = (SystemClock.elapsedRealtime() - appStartTime) / 1000;
        OneLogUtils.logEvent(OneLogUtils.Collectors.COLLECTOR, "app_exit", "param", String.valueOf(time));
    }

}
