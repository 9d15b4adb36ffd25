/*
 * Drives Streamer end to end on Robolectric shadows. A registered fake AVC encoder records the
 * MediaFormat it is configured with, a shadow microphone returns constant bytes, and a proxy
 * consent intent grants screen capture. The main test starts capture and publishing, then reads
 * the resulting FLV file with countTags to check for audio, for silence once muted, and for video
 * from the pause picture. The second test leaves out the encoder and expects only an encoder error
 * event. The static helpers are public, and other tests reuse them, as PlayerTest does with await.
 */
package com.zenvatix.mediaengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * MediaCodec fed with frames (not a surface): the only setup in which the host's codec gives
 * output, since nothing draws into a virtual display here. While paused the pause picture is
 * encoded and published; the microphone is published, silent once muted.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamerTest {

    @Test
    public void publishesEncodedPausePictureAndMicrophone() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AtomicReference<MediaFormat> configured = new AtomicReference<>();
        installAvcEncoder(configured);
        // Every microphone read returns the full request filled with 7, so audio stays non-zero
        // until muted, and countTags can tell the two apart.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, (byte) 7);
                return size;
            }
        });
        Streamer.mMediaProjectionManager = context.getSystemService(MediaProjectionManager.class);

        List<Integer> events = new CopyOnWriteArrayList<>();
        List<long[]> fps = new CopyOnWriteArrayList<>();
        Streamer streamer = new Streamer(context);
        try {
            streamer.setUseMediaCodec(true, false);
            // Each report keeps the filtered, encoded and failure counts; the camera count is
            // dropped.
            streamer.setFpsCallback((camera, filtered, encoded, failures) -> fps.add(new long[]{filtered, encoded, failures}));
            streamer.setEventCallback((event, data) -> events.add(event));
            streamer.requestScreenCapture(context.getSystemService(WindowManager.class));
            streamer.setCaptureRequestParams(Activity.RESULT_OK, consentResult());
            // This call is expected to configure the encoder at 64 wide, 128 high and 24 fps, and
            // to create a virtual display named Streamer of that size.
            streamer.startScreenCapture(24, 128, 64, false);
            // startPublishing is posted through postRunnable rather than called on the test
            // thread.
            streamer.postRunnable(() -> streamer.startPublishing("rtmp://live.test/app/my key"));

            // Waits until the connection event has arrived and the fake encoder has been
            // configured.
            await(() -> events.contains(Streamer.EVENT_CONNECTED) && configured.get() != null);
            MediaFormat format = configured.get();
            assertEquals(64, format.getInteger(MediaFormat.KEY_WIDTH));
            assertEquals(128, format.getInteger(MediaFormat.KEY_HEIGHT));
            assertEquals(24, format.getInteger(MediaFormat.KEY_FRAME_RATE));
            await(() -> capturedDisplay(context, 64, 128));

            // The recording is expected under files/streams, named after the stream key with its
            // space turned into an underscore.
            File flv = new File(context.getFilesDir(), "streams/my_key.flv");
            await(() -> countTags(flv, 8, false) > 0);
            // Before pausing, no video tag (type 9) may have been written, only audio tags (type
            // 8).
            assertEquals(0, countTags(flv, 9, false));

            streamer.setMuteSound(true);
            // After muting, at least one audio tag with all-zero samples must appear, even though
            // the microphone still returns 7s.
            await(() -> countTags(flv, 8, true) > 0);
            streamer.setStreamPaused(true);
            // While paused, the pause picture goes through the encoder, so more than one video tag
            // must be written.
            await(() -> countTags(flv, 9, false) > 1);
            // Some fps report must show both filtered and encoded frames above zero.
            await(() -> fps.stream().anyMatch(r -> r[0] > 0 && r[1] > 0));

            streamer.stopScreenCapture();
            // The length taken after stopping capture must not change through two release calls,
            // and the finally block releases a third time, so repeated release calls must be
            // tolerated.
            long size = flv.length();
            streamer.release();
            streamer.release();
            assertEquals(size, flv.length());
            // No event other than the single connection may have been raised during the run.
            assertEquals(List.of(Streamer.EVENT_CONNECTED), events);
        } finally {
            streamer.release();
        }
    }

    @Test
    public void aPhoneWithoutAnAvcEncoderReportsAnEncoderError() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Streamer.mMediaProjectionManager = context.getSystemService(MediaProjectionManager.class);
        List<Integer> events = new CopyOnWriteArrayList<>();
        Streamer streamer = new Streamer(context);
        try {
            streamer.setUseMediaCodec(true, false);
            streamer.setEventCallback((event, data) -> events.add(event));
            streamer.requestScreenCapture(context.getSystemService(WindowManager.class));
            streamer.setCaptureRequestParams(Activity.RESULT_OK, consentResult());
            streamer.startScreenCapture(24, 128, 64, false);
            // Without installAvcEncoder in this test, the only event expected from starting
            // capture is the encoder error.
            await(() -> !events.isEmpty());
            assertEquals(List.of(Streamer.EVENT_ENCODER_ERROR), events);
        } finally {
            streamer.release();
        }
    }

    public static void installAvcEncoder(AtomicReference<MediaFormat> configured) {
        // The capabilities advertise AVC up to 1920 x 1080, with semi-planar YUV420 as the only
        // color format.
        MediaFormat caps = MediaFormat.createVideoFormat(VideoEncoder.MIME_TYPE_AVC, 1920, 1080);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("test.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(caps).setIsEncoder(true)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar})
                        .build())
                .build());
        // The fake codec is backed by 64 * 1024 = 65536-byte input buffers and 1024-byte output
        // buffers.
        ShadowMediaCodec.addEncoder(VideoEncoder.MIME_TYPE_AVC, new ShadowMediaCodec.CodecConfig(64 * 1024, 1024,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(java.nio.ByteBuffer in, java.nio.ByteBuffer out) {
                        // a frame becomes a short unit, as an encoder would make
                        out.put((byte) 0x65);
                        // Each input buffer turns into exactly two bytes: the marker and the
                        // input's first byte.
                        out.put(in.get());
                        // Moving position to limit marks the whole frame as consumed.
                        in.position(in.limit());
                    }

                    @Override
                    public void onConfigured(MediaFormat format, android.view.Surface surface,
                                             android.media.MediaCrypto crypto, int flags) {
                        // Stores the format passed to configure so the test can check its size and
                        // frame rate.
                        configured.set(format);
                    }
                }));
    }

    /** What the consent screen returns: an intent holding the projection binder. */
    public static Intent consentResult() {
        Binder binder = new Binder();
        // The proxy answers only the IMediaProjection methods listed; every other method gets
        // null.
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[]{IMediaProjection.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "asBinder": return binder;
                        // applyVirtualDisplayFlags returns its argument, so the flags pass through
                        // unchanged.
                        case "applyVirtualDisplayFlags": return args[0];
                        case "canProjectVideo": case "isValid": return true;
                        case "canProjectAudio": case "canProjectSecureVideo": return false;
                        case "getTaskId": return -1;
                        default: return null;
                    }
                });
        // attachInterface registers the proxy under the interface name, so queryLocalInterface on
        // this binder returns the proxy in-process.
        binder.attachInterface(projection, IMediaProjection.class.getName());
        Bundle extras = new Bundle();
        // The binder goes under the extra that MediaProjectionManager reads the projection from.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return new Intent().putExtras(extras);
    }

    public static boolean capturedDisplay(Context context, int width, int height) {
        // A display counts only when both its name and its real size match.
        for (Display d : context.getSystemService(DisplayManager.class).getDisplays()) {
            android.graphics.Point size = new android.graphics.Point();
            d.getRealSize(size);
            if ("Streamer".equals(d.getName()) && size.x == width && size.y == height)
                return true;
        }
        return false;
    }

    /** Counts FLV tags of a type; silentOnly counts audio tags whose samples are all zero. */
    public static int countTags(File flv, int type, boolean silentOnly) {
        int count = 0;
        try (DataInputStream in = new DataInputStream(new FileInputStream(flv))) {
            // Skips the 13 bytes before the first tag, the same number that writeRecording in
            // PlayerTest writes.
            in.skipBytes(13);
            byte[] head = new byte[11];
            while (true) {
                in.readFully(head);
                // Bytes 1 to 3 of the 11-byte tag head hold the data size, big-endian; 0x00 0x08
                // 0x9D gives 2205.
                int size = ((head[1] & 0xff) << 16) | ((head[2] & 0xff) << 8) | (head[3] & 0xff);
                // The 4 extra bytes are the length field that follows every tag.
                byte[] body = new byte[size + 4];
                in.readFully(body);
                boolean silent = true;
                // Index 0, the descriptor byte, is left out of the silence check, so a tag of size
                // 3 with data [descriptor, 0, 0] counts as silent.
                for (int i = 1; i < size; i++)
                    silent &= body[i] == 0;
                if (head[0] == type && (!silentOnly || silent))
                    count++;
            }
        } catch (IOException e) {
            // The loop has no exit of its own. readFully throws EOFException at the end of the
            // file, or partway through a tag that is still being written, and a missing file
            // throws as well; each case returns the tags counted so far.
            return count;
        }
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        await(condition, 5000);
    }

    public static void await(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // The condition is tested before the deadline, so a condition that is already true returns
        // at once. Otherwise it is rechecked every 20 ms, and the test fails with "timed out" once
        // the timeout has passed.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
