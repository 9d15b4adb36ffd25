/*
 * Starts VKOverlay with an SRT ingest URL the streamer cannot publish to, then checks how the
 * overlay reacts: the service leaves the started state, shows the lost-connection toast and
 * reveals its finish layout.
 */
package com.zenvatix.vkkast.youtube;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import com.zenvatix.mediaengine.StreamerTest;
import com.zenvatix.vkkast.R;
import com.zenvatix.vkkast.StreamData;
import com.zenvatix.vkkast.overlay.OverlayRun;
import com.zenvatix.vkkast.vk.VKOverlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** What the overlay does with the streamer's events. */
@RunWith(RobolectricTestRunner.class)
public class StreamEventsTest {

    @Test
    public void aRefusedPublishStopsTheStreamAndTellsTheUser() throws Exception {
        // the native library publishes to RTMP only
        Intent intent = OverlayRun.settingsIntent(VKOverlay.class, new StreamData(true, false, false, true))
                .putExtra("param_stream_url", "srt://live.test/app/overlay")
                .putExtra("PARAM_POST_ID", 7L)
                .putExtra("PARAM_VIDEO_ID", 8L)
                .putExtra("PARAM_GROUP_ID", "-42");
        VKOverlay service = OverlayRun.start(VKOverlay.class, intent).get();

        // Each poll runs OverlayRun.idle(50) before reading isStarted, so the failure the streamer
        // posts back gets handled between checks.
        StreamerTest.await(() -> {
            OverlayRun.idle(50);
            return !service.isStarted();
        });
        // The lost-connection text must be the latest toast, so no later toast may replace it
        // before this check.
        assertEquals(service.getString(R.string.lost_conn), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, service.getControlView().findViewById(R.id.finishLayout).getVisibility());
    }
}
