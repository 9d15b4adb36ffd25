/*
 * Sends stream events to MyTracker under the name start_stream. One event has no parameters. The
 * other is a health report with the device model, stream length, failure count and MediaCodec
 * flag, all as strings.
 */
package com.zenvatix.vkkast.tracker;

import android.os.Build;

import com.my.tracker.MyTracker;
import com.orhanobut.logger.Logger;

import java.util.HashMap;
import java.util.Map;

public class TrackerEventHelper {
    public static final String EVENT_START_STREAM = "start_stream";

    public static void sendStartStreamTrackerEvent() {
        Map<String, String> map = new HashMap<>();
        MyTracker.trackEvent(EVENT_START_STREAM, map);
    }

    public static void sendHealthTrackerEvent(long streamLength, int failures, boolean useMediaCodec) {
        // Length, failures and model are also written to Logger before sending.
        Logger.d("REPORT streamLength:" + streamLength + ", failures:" + failures + "model: " + Build.MANUFACTURER + " " + Build.MODEL);
        Map<String, String> map = new HashMap<>();
        map.put("model", Build.MANUFACTURER + " " + Build.MODEL);
        map.put("length", String.valueOf(streamLength));
        map.put("failures", String.valueOf(failures));
        // useMediaCodec is stored under the key "mediaCodec".
        map.put("mediaCodec", String.valueOf(useMediaCodec));
        // Shares its event name with sendStartStreamTrackerEvent, so the two events are told apart
        // only by their parameters.
        MyTracker.trackEvent(EVENT_START_STREAM, map);
    }
}
