/*
 * Builds, but does not log, OneLog items for stream lifecycle events on the app collector, so the
 * caller must call log() on the returned item. Each item carries one custom field. That field is
 * "user" for stream_loaded and stream_end, "video" for stream_inited, stream_begin and
 * stream_continue, and "error" for stream_error.
 */
package com.zenvatix.vkkast.statistics.onelog.stream;

import com.zenvatix.vkkast.statistics.onelog.OneLogUtils;

import ru.ok.android.onelog.OneLogItem;

public class OneLogStreamItemFactory {

    /**
     * Used by getLoadedItem; getEndItem repeats the same steps inline with the event stream_end.
     */
    private static OneLogItem getUserItem(String eventName, String user) {
        OneLogItem.Builder builder = OneLogUtils.createBuilder(OneLogUtils.Collectors.COLLECTOR, eventName);
        builder.setCustom("user", user);
        return builder.build();
    }

    /**
     * Shared by the inited, begin and continue items, which differ only in event name.
     */
    private static OneLogItem getVideoItem(String eventName, String targetVideo) {
        OneLogItem.Builder builder = OneLogUtils.createBuilder(OneLogUtils.Collectors.COLLECTOR, eventName);
        builder.setCustom("video", targetVideo);
        return builder.build();
    }

    public static OneLogItem getLoadedItem(String user) {
        return getUserItem("stream_loaded", user);
    }

    public static OneLogItem getInitedItem(String target_video) {
        return getVideoItem("stream_inited", target_video);

    }

    public static OneLogItem getBeginItem(String target_video) {
        return getVideoItem("stream_begin", target_video);
    }

    public static OneLogItem getContinueItem(String target_video) {
        return getVideoItem("stream_continue", target_video);

    }

    public static OneLogItem getErrorItem(String error) {
        OneLogItem.Builder builder = OneLogUtils.createBuilder(OneLogUtils.Collectors.COLLECTOR, "stream_error");
        builder.setCustom("error", error);
        return builder.build();
    }

    public static OneLogItem getEndItem(String user) {
        OneLogItem.Builder builder = OneLogUtils.createBuilder(OneLogUtils.Collectors.COLLECTOR, "stream_end");
        builder.setCustom("user", user);
        return builder.build();
    }
}
