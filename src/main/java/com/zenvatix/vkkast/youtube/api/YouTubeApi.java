/*
 * Holds YTCallback, through which GetAccountInfoTask reports its result or an exception.
 */
package com.zenvatix.vkkast.youtube.api;

public class YouTubeApi {
    public static final String TAG = "YouTubeLog";
    public interface YTCallback<T> {
        void onSuccess(T result);
        void onError(Exception e, String msg);
    }
}
