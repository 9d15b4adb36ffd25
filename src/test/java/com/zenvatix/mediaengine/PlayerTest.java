/*
 * Plays a generated 40-tag audio file through Player inside a Robolectric activity and checks each
 * state change. It covers the view added to the container, the duration, pause holding the
 * position, seek, playing to the end, the stop events, and release removing the view.
 * StreamerTest.await polls the position and the stopped state, because playback advances on its
 * own thread of time.
 */
package com.zenvatix.mediaengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Plays a local recording (16-bit PCM in FLV, as the stand-in library writes it). */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    @Test
    public void playsPausesSeeksAndStopsLocalFile() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        File file = writeRecording(new File(activity.getCacheDir(), "rec.flv"), 40);

        Player player = new Player(activity, container, file.getPath(), false, false);
        List<Integer> events = new CopyOnWriteArrayList<>();
        player.setEventCallback((event, data) -> events.add(event));
        assertEquals(1, container.getChildCount());
        // The expected duration is the last tag's timestamp, 39 * 25 ms = 0.975 s, rather than 40
        // tags times 25 ms.
        assertEquals(39 * 0.025f, player.getDuration(), 0.001f);
        assertFalse(player.isStopped());

        assertTrue(player.play());
        StreamerTest.await(() -> player.getPlaybackPosition() > 0.1f);
        player.pause();
        Thread.sleep(50);
        float paused = player.getPlaybackPosition();
        Thread.sleep(150);
        // The position is sampled 50 ms after pause and must not have moved 150 ms later.
        assertEquals(paused, player.getPlaybackPosition(), 0.0001f);

        player.seek(0.8f);
        assertEquals(0.8f, player.getPlaybackPosition(), 0.0001f);
        player.play();
        StreamerTest.await(player::isStopped);
        // Playing from 0.8 runs past the last tag's start at 0.975 s to its end at 1.0 s, which is
        // why 1.0 is expected within 0.03.
        assertEquals(1.0f, player.getPlaybackPosition(), 0.03f);
        assertTrue(events.contains(Player.PME_EVENT_STOP));

        events.clear();
        player.play();
        player.stop();
        assertTrue(player.isStopped());
        // Stopping right after play must report exactly one STOP event.
        assertEquals(List.of(Player.PME_EVENT_STOP), events);
        player.release();
        assertEquals(0, container.getChildCount());
    }

    /** FLV of count 25 ms mono PCM tags at 44.1 kHz. */
    private static File writeRecording(File file, int count) throws Exception {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.write(new byte[]{'F', 'L', 'V', 1, 4, 0, 0, 0, 9, 0, 0, 0, 0});
            // 25 ms of samples at 44.1 kHz: 44100 / 40 = 1102 after integer division.
            int samples = 44100 / 40;
            for (int i = 0; i < count; i++) {
                // One descriptor byte plus two bytes per 16-bit sample gives 1 + 1102 * 2 = 2205.
                int size = 1 + samples * 2;
                int ts = i * 25;
                out.writeByte(8);
                out.write(new byte[]{(byte) (size >> 16), (byte) (size >> 8), (byte) size});
                // The timestamp i * 25 ms is written in three big-endian bytes, followed by four
                // zero bytes; tag 39 has timestamp 975.
                out.write(new byte[]{(byte) (ts >> 16), (byte) (ts >> 8), (byte) ts, 0, 0, 0, 0});
                out.writeByte((3 << 4) | (3 << 2) | (1 << 1));
                for (int s = 0; s < samples; s++)
                    out.writeShort(Short.reverseBytes((short) (s * 40)));
                // The closing length is the data size plus the 11 header bytes written above (1
                // type byte, 3 size bytes and 7 timestamp bytes).
                out.writeInt(size + 11);
            }
        }
        return file;
    }
}
