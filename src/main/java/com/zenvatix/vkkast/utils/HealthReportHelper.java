/*
 * Collects numbers about one stream through setters and sends them as a health event. The reported
 * duration comes from the start and stop times, not from the stored stream length.
 */
package com.zenvatix.vkkast.utils;

import com.zenvatix.vkkast.tracker.TrackerEventHelper;

public class HealthReportHelper {
    private long startStreamTime = 0;
    private long stopStreamTime = 0;
    private int failures = 0;
    private long streamLength = 0;

    public void setFailuresCount(int count) {
        failures = count;
    }

    public void setStreamLength(long length) {
        streamLength = length;
    }

    public void setStartStreamTime(long start) {
        startStreamTime = start;
    }

    public void setStopStreamTime(long stop) {
        stopStreamTime = stop;
    }

    private long getDurationInSeconds() {
        // Divides by 1000 with integer division, so a start of 10000 and a stop of 75500 give
        // 65500 and then 65.
        return (stopStreamTime - startStreamTime) / 1000;
    }

    public void sendHealthReport(boolean useMediaCodec) {
        TrackerEventHelper.sendHealthTrackerEvent(getDurationInSeconds(), failures, useMediaCodec);
    }
}
