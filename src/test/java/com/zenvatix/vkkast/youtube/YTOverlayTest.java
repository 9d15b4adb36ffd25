/*
 * Checks YTOverlay as a started service without a full stream. It covers the windows and loading
 * panel it opens first, where its live-chat window lands once a broadcast's stream is published,
 * and that a destroy action on a fresh service leaves no active stream flagged. The chat test
 * makes its broadcast on the PlatformServer through YTOverlayStreamTest.createEvent.
 */
package com.zenvatix.vkkast.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.zenvatix.replacement.PlatformServer;
import com.zenvatix.vkkast.R;
import com.zenvatix.vkkast.StreamData;
import com.zenvatix.vkkast.overlay.OverlayRun;
import com.zenvatix.vkkast.youtube.api.CreateEventTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** The YouTube overlay as YTActivity starts it: the panel waits on the loading screen. */
@RunWith(RobolectricTestRunner.class)
public class YTOverlayTest {

    @Test
    public void showsBubbleAndLoadingPanel() {
        YTOverlay service = OverlayRun.start(YTOverlay.class,
                OverlayRun.settingsIntent(YTOverlay.class, new StreamData(true, false, true, true))
                        .putExtra("PARAM_BROADCAST_ID", "b1")
                        .putExtra("PARAM_BOUNDED_STREAM_ID", "s1")).get();

        View panel = service.getControlView();
        // While the panel is still loading there is one bubble, one panel and a keep-screen-on
        // window, with no comments or widget windows.
        assertEquals("bubble=1 panel=1 comments=0 widgets=0 keepOn=1",
                OverlayRun.windowKinds(service, panel, null));
        assertEquals(View.VISIBLE, panel.findViewById(R.id.loadingLayout).getVisibility());
        assertEquals(service.getString(R.string.yt_creating_status),
                ((TextView) panel.findViewById(R.id.tvLoadingStatus)).getText().toString());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void theLiveChatOpensWithinTheScreen() throws Exception {
        PlatformServer server = PlatformServer.start();
        String token = server.youtube.signIn("ytchat");
        YTPrefs.saveToken(RuntimeEnvironment.getApplication(), token);
        CreateEventTask.EventData event = YTOverlayStreamTest.createEvent(token);
        // The stream name is published before the overlay starts, so the overlay's wait for an
        // active stream can end and the comments container can appear.
        server.publish(event.getLiveStream().getCdn().getIngestionInfo().getStreamName());

        YTOverlay service = OverlayRun.start(YTOverlay.class,
                OverlayRun.settingsIntent(YTOverlay.class, new StreamData(true, false, true, true))
                        .putExtra("PARAM_BROADCAST_ID", event.getLiveBroadcast().getId())
                        .putExtra("PARAM_BOUNDED_STREAM_ID", event.getLiveBroadcast().getContentDetails().getBoundStreamId())).get();
        YouTubeStreamTest.await(() -> service.getCommentsWebContainer() != null);

        WindowManager.LayoutParams chat = OverlayRun.params(service.getCommentsWebContainer());
        // The right edge, x plus width, must not pass the display width in pixels; the message
        // shows both numbers on failure.
        assertTrue(chat.x + " + " + chat.width, chat.x + chat.width <= service.getResources().getDisplayMetrics().widthPixels);
    }

    @Test
    public void aDestroyActionForAServiceWithNoStreamEndsIt() {
        // Only the ACTION extra is set; no broadcast, stream or settings extras reach this
        // service.
        Intent destroy = new Intent(RuntimeEnvironment.getApplication(), YTOverlay.class).putExtra("ACTION", "ACTION_DESTROY");
        ServiceController<YTOverlay> controller = Robolectric.buildService(YTOverlay.class, destroy).create().startCommand(0, 1);

        controller.destroy();
        assertFalse(AbstractOverlayService.Companion.getHasActiveStream());
    }
}
