// Stand-in for the MyTracker analytics SDK (com.my.tracker.MyTracker), which no registry serves.
// It keeps the events it is given, in order, once the tracker is created and initialised.
package com.my.tracker;

import android.app.Application;
import android.util.Log;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MyTracker {

    private static final String TAG = "MyTracker";

    private static boolean debugMode;
    private static String sdkKey;
    private static boolean initialized;
    private static final List<Map.Entry<String, Map<String, String>>> events = new ArrayList<>();

    private MyTracker() {
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static synchronized void createTracker(String key, Application application) {
        sdkKey = key;
        initialized = false;
    }

    public static synchronized void initTracker() {
        if (sdkKey == null) {
            throw new IllegalStateException("createTracker must be called first");
        }
        initialized = true;
    }

    public static synchronized void trackEvent(String name, Map<String, String> params) {
        if (!initialized) {
            Log.w(TAG, "tracker not initialised, event dropped: " + name);
            return;
        }
        Map<String, String> copy = params == null ? new HashMap<>() : new HashMap<>(params);
        // Events are only kept in this list and logged, never sent anywhere, unlike MyTracker,
        // which delivers them to its servers.
        events.add(new AbstractMap.SimpleImmutableEntry<>(name, Collections.unmodifiableMap(copy)));
        if (debugMode) {
            Log.d(TAG, "event " + name + " " + copy);
        }
    }

    /** The events kept so far (name and parameters), oldest first. */
    public static synchronized List<Map.Entry<String, Map<String, String>>> getTrackedEvents() {
        return new ArrayList<>(events);
    }
}
