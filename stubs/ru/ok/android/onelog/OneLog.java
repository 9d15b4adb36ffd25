// Stand-in for the OK OneLog analytics library (ru.ok.android.onelog.OneLog), which no registry
// serves. Each collector keeps the items logged to it until flush empties its queue.
package ru.ok.android.onelog;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ok.android.api.core.ApiConfig;

public final class OneLog {

    private static final String TAG = "OneLog";

    private static final Map<String, OneLog> collectors = new HashMap<>();
    private static volatile ApiConfig apiConfig;
    private static volatile Context context;

    private final String collector;
    private final List<OneLogItem> queue = new ArrayList<>();

    private OneLog(String collector) {
        this.collector = collector;
    }

    public static synchronized OneLog getInstance(String collector) {
        OneLog log = collectors.get(collector);
        if (log == null) {
            log = new OneLog(collector);
            collectors.put(collector, log);
        }
        return log;
    }

    public static void setApiConfig(ApiConfig config) {
        apiConfig = config;
    }

    public static void attachBaseContext(Context baseContext) {
        context = baseContext.getApplicationContext() != null ? baseContext.getApplicationContext() : baseContext;
    }

    static void log(OneLogItem item) {
        getInstance(item.getCollector()).add(item);
    }

    private synchronized void add(OneLogItem item) {
        queue.add(item);
    }

    /** Empties this collector's queue; the items count as sent with the current session. */
    public void flush() {
        List<OneLogItem> sent;
        synchronized (this) {
            sent = new ArrayList<>(queue);
            queue.clear();
        }
        // Nothing leaves the process: the copied items are only counted in one debug log line and
        // then dropped, where the library uploads them.
        ApiConfig config = apiConfig;
        Log.d(TAG, "flush " + collector + ": " + sent.size() + " items, session "
                + (config == null ? null : config.getSessionKey()));
    }

    /** The items logged to this collector since the last flush, oldest first. */
    public synchronized List<OneLogItem> getQueuedItems() {
        return new ArrayList<>(queue);
    }
}
