/*
 * Runs one YouTube stream inside Robolectric from start to end. A token and a live event are made
 * on the PlatformServer, and host pieces are filled in: the encoder hook, the audio source, the
 * EGL constants and the projection manager. YTOverlay is then started with the event's extras. The
 * test polls, idling the main looper, for the encoder format, audio tags in the ingest file and
 * the broadcast going live. It ends by checking that nothing is written after stop and that the
 * tracked health event is sane.
 */
package com.zenvatix.vkkast.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjectionManager;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Looper;

import com.google.api.services.youtube.model.IngestionInfo;
import com.zenvatix.mediaengine.Streamer;
import com.zenvatix.mediaengine.StreamerTest;
import com.zenvatix.replacement.PlatformServer;
import com.zenvatix.vkkast.StreamData;
import com.zenvatix.vkkast.youtube.api.CreateEventTask;
import com.zenvatix.vkkast.youtube.api.YouTubeApi;
import com.my.tracker.MyTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * The YouTube overlay given a screen-capture result and the ingest URL starts the streamer: the
 * virtual display, the encoder and the recorder start with the stream's settings, the microphone
 * reaches the native stand-in's file, the broadcast goes live from onStreamStarted, and stop then
 * quit end it. The encoder here takes its input from a surface, which nothing draws into on this
 * host, so no video packets are published (StreamerTest covers the frames path).
 */
@RunWith(RobolectricTestRunner.class)
public class YTOverlayStreamTest {

    @Test
    public void captureResultAndIngestUrlStartTheStream() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PlatformServer server = PlatformServer.start();
        String token = server.youtube.signIn("ytstreamer");
        // The token the server issued is saved as the app's login, so both CreateEventTask and the
        // overlay's own calls use it.
        YTPrefs.saveToken(app, token);
        CreateEventTask.EventData event = createEvent(token);
        IngestionInfo ingestion = event.getLiveStream().getCdn().getIngestionInfo();
        String broadcastId = event.getLiveBroadcast().getId();
        // The FLV file expected for this stream name under filesDir/streams; countTags reads it
        // below.
        File flv = new File(app.getFilesDir(), "streams/" + ingestion.getStreamName() + ".flv");
        PlatformServer.watchIngestFolder(flv.getParentFile());

        AtomicReference<MediaFormat> configured = new AtomicReference<>();
        // installAvcEncoder fills this reference with the MediaFormat the encoder is configured
        // with; null means not configured yet.
        StreamerTest.installAvcEncoder(configured);
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Every read fills the requested span with the byte 5 and reports all of it as
                // read, so the recorder always gets non-silent input.
                Arrays.fill(data, offset, offset + size, (byte) 5);
                return size;
            }
        });
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // what EGL14's native class init sets on a device; this host leaves them null
        EGL14.EGL_NO_DISPLAY = ReflectionHelpers.callConstructor(EGLDisplay.class, ClassParameter.from(long.class, 0L));
        EGL14.EGL_NO_CONTEXT = ReflectionHelpers.callConstructor(EGLContext.class, ClassParameter.from(long.class, 0L));
        EGL14.EGL_NO_SURFACE = ReflectionHelpers.callConstructor(EGLSurface.class, ClassParameter.from(long.class, 0L));
        // The static field is set directly so that Streamer uses the application's
        // MediaProjectionManager.
        Streamer.mMediaProjectionManager = app.getSystemService(MediaProjectionManager.class);

        // The publish URL joins the ingestion address and the stream name with '/', the same name
        // used for the FLV file above.
        Intent intent = new Intent(app, YTOverlay.class)
                .putExtra("param_perm_intent", StreamerTest.consentResult())
                .putExtra("param_perm_code", Activity.RESULT_OK)
                .putExtra("param_stream_url", ingestion.getIngestionAddress() + "/" + ingestion.getStreamName())
                .putExtra("PARAM_STREAM_NAME", "Live")
                .putExtra("PARAM_STREAM_DATA", new StreamData(true, false, false, true))
                .putExtra("PARAM_BROADCAST_ID", broadcastId)
                .putExtra("PARAM_BOUNDED_STREAM_ID", event.getLiveBroadcast().getContentDetails().getBoundStreamId());
        // startCommand(0, 1) means no flags and start id 1.
        ServiceController<YTOverlay> controller = Robolectric.buildService(YTOverlay.class, intent).create().startCommand(0, 1);
        YTOverlay service = controller.get();

        // Waits for both the encoder configuration and a captured virtual display of 320 by 576.
        idleUntil(() -> configured.get() != null && StreamerTest.capturedDisplay(app, 320, 576));
        MediaFormat format = configured.get();
        assertEquals(320, format.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(576, format.getInteger(MediaFormat.KEY_HEIGHT));
        assertEquals(48, format.getInteger(MediaFormat.KEY_FRAME_RATE));
        assertEquals(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface, format.getInteger(MediaFormat.KEY_COLOR_FORMAT));

        // countTags with false must find at least one tag of type 8, which is FLV's audio tag
        // type.
        idleUntil(() -> StreamerTest.countTags(flv, 8, false) > 0);
        // onStreamStarted activates the broadcast once the ingest has the stream
        idleUntil(() -> "live".equals(server.youtube.broadcast(broadcastId).lifeCycleStatus())
                && service.getCommentsWebContainer() != null);
        assertTrue(service.isStarted());

        // After the mic is turned off, audio tags must still reach the file, now counted with the
        // flag set.
        service.setMicEnabled(false);
        idleUntil(() -> StreamerTest.countTags(flv, 8, true) > 0);
        service.setScreenEnabled(false);

        // The file length right after stopping is the baseline; 100 ms after destroy it must be
        // unchanged, so nothing is written once the stream has stopped.
        service.stopStreamWithUI();
        long size = flv.length();
        controller.destroy();
        Thread.sleep(100);
        assertEquals(size, flv.length());
        Map<String, String> health = null;
        // The last tracked event that carries a "length" key is taken as the stream's health
        // report.
        for (Map.Entry<String, Map<String, String>> e : MyTracker.getTrackedEvents()) {
            if (e.getValue().containsKey("length"))
                health = e.getValue();
        }
        // By that report the run lasted under 60 and counted no failures.
        assertTrue(Long.parseLong(health.get("length")) < 60);
        assertEquals("0", health.get("failures"));
    }

    /** A public broadcast named "Live" and its stream, made through the app's own CreateEventTask. */
    static CreateEventTask.EventData createEvent(String token) throws InterruptedException {
        // onSuccess fills this reference; onError leaves it null, so the wait below then runs to
        // its limit.
        AtomicReference<CreateEventTask.EventData> event = new AtomicReference<>();
        // The start time is the current moment as converted by YTUtils.dateConverter, and the
        // description is empty.
        CreateEventTask.Companion.createEventTask(token, "Live", "public",
                YTUtils.INSTANCE.dateConverter(System.currentTimeMillis()), "",
                new YouTubeApi.YTCallback<CreateEventTask.EventData>() {
                    @Override
                    public void onSuccess(CreateEventTask.EventData data) {
                        event.set(data);
                    }

                    @Override
                    public void onError(Exception error, String errorText) {
                    }
                });
        idleUntil(() -> event.get() != null);
        return event.get();
    }

    /**
     * Polls through StreamerTest.await with a limit of 20000, idling the main looper before each
     * check so the service's posted work runs.
     */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        StreamerTest.await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return condition.getAsBoolean();
        }, 20000);
    }
}
