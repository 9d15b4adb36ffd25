/*
 * Runs GetAccountInfoTask for a channel that the PlatformServer marks as forbidden for live
 * streaming, then checks the error handed to the callback. A shared AtomicReference receives
 * whatever the callback gets. await polls that reference while idling the main looper.
 */
package com.zenvatix.vkkast.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.gson.Gson;
import com.zenvatix.replacement.PlatformServer;
import com.zenvatix.vkkast.youtube.api.GetAccountInfoTask;
import com.zenvatix.vkkast.youtube.api.YouTubeApi;
import com.zenvatix.vkkast.youtube.api.errors.YTForbiddenError;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** GetAccountInfoTask's live-permission probe against the replacement at www.googleapis.com. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class YouTubeReplacementTest {
    /**
     * Holds either the success value or the exception; null means no answer has come yet.
     */
    private final AtomicReference<Object> result = new AtomicReference<>();

    @Test
    public void aChannelWithoutLiveStreamingGetsA403WithItsReason() throws Exception {
        PlatformServer server = PlatformServer.start();
        String token = server.youtube.signIn("blocked");
        server.youtube.forbidLive("blocked", "liveStreamingNotEnabled");

        new GetAccountInfoTask().getAccountInfo(token, callback());
        Exception e = (Exception) await();

        // the form YTAuthActivity reads: "403 Forbidden", then the error JSON
        assertTrue(e.getMessage(), e.getMessage().startsWith("403 Forbidden"));
        // "403 Forbidden" is 13 characters, so substring(13) starts right after it, where the JSON
        // that Gson reads begins.
        assertEquals("liveStreamingNotEnabled",
                new Gson().fromJson(e.getMessage().substring(13), YTForbiddenError.class).getReason());
    }

    private <T> YouTubeApi.YTCallback<T> callback() {
        // Cleared so that an answer left from an earlier call cannot satisfy the next await.
        result.set(null);
        return new YouTubeApi.YTCallback<T>() {
            @Override
            public void onSuccess(T value) {
                result.set(value);
            }

            @Override
            public void onError(Exception e, String msg) {
                result.set(e);
            }
        };
    }

    private Object await() throws InterruptedException {
        // At most 1000 polls 10 ms apart, about ten seconds; if nothing arrives, null is returned
        // to the caller.
        for (int i = 0; i < 1000 && result.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result.get();
    }
}
