package com.zenvatix.vkkast.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.gson.Gson;
import com.zenvatix.replacement.PlatformServer;
import com.zenvatix.vkkast.youtube.api.CreateEventTask;
import com.zenvatix.vkkast.youtube.api.GetAccountInfoTask;
import com.zenvatix.vkkast.youtube.api.SetActiveStatusTask;
import com.zenvatix.vkkast.youtube.api.StopLiveTask;
import com.zenvatix.vkkast.youtube.api.YouTubeApi;
import com.zenvatix.vkkast.youtube.api.errors.YTForbiddenError;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The app's YouTube tasks against the replacement at www.googleapis.com. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class YouTubeReplacementTest {
    private final AtomicReference<Object> result = new AtomicReference<>();

    @Test
    public void aCreatedEventGoesLiveWhenVideoArrivesAndStops() throws Exception {
        PlatformServer server = PlatformServer.start();
        String token = server.youtube.signIn("ytstreamer");

        CreateEventTask.Companion.createEventTask(token, "Title", "public",
                YTUtils.INSTANCE.dateConverter(System.currentTimeMillis()), "", callback());
        CreateEventTask.EventData event = (CreateEventTask.EventData) await();
        String broadcastId = event.getLiveBroadcast().getId();
        server.publish(event.getLiveStream().getCdn().getIngestionInfo().getStreamName());
        result.set(null);
        new SetActiveStatusTask().setBroadcastStatus(token, broadcastId, event.getLiveBroadcast().getContentDetails()
                .getBoundStreamId(), new SetActiveStatusTask.StatusCallback<String>() {
            @Override
            public void onSuccess(String id) {
                result.set(id);
            }

            @Override
            public void onError(Exception e, String msg) {
                result.set(e);
            }
        });
        assertEquals(broadcastId, await());
        assertEquals("live", server.youtube.broadcast(broadcastId).lifeCycleStatus());
        new StopLiveTask().stopBroadcast(token, broadcastId);
        await(() -> server.youtube.broadcast(broadcastId).lifeCycleStatus().equals("complete"));

        assertEquals("complete", server.youtube.broadcast(broadcastId).lifeCycleStatus());
    }

    @Test
    public void aChannelWithoutLiveStreamingGetsA403WithItsReason() throws Exception {
        PlatformServer server = PlatformServer.start();
        String token = server.youtube.signIn("blocked");
        server.youtube.forbidLive("blocked", "liveStreamingNotEnabled");

        new GetAccountInfoTask().getAccountInfo(token, callback());
        Exception e = (Exception) await();

        // the form YTAuthActivity reads: "403 Forbidden", then the error JSON
        assertTrue(e.getMessage(), e.getMessage().startsWith("403 Forbidden"));
        assertEquals("liveStreamingNotEnabled",
                new Gson().fromJson(e.getMessage().substring(13), YTForbiddenError.class).getReason());
    }

    private <T> YouTubeApi.YTCallback<T> callback() {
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
        await(() -> result.get() != null);
        return result.get();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
