/*
 * Starts OkOverlay with an intent built by OverlayRun.settingsIntent plus the chat extras, as
 * OkActivity would send it. It then checks OverlayRun's summary of the windows the service added.
 */
package com.zenvatix.vkkast.ok;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.zenvatix.vkkast.StreamData;
import com.zenvatix.vkkast.overlay.OverlayRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The OK overlay as OkActivity starts it. */
@RunWith(RobolectricTestRunner.class)
public class OkOverlayTest {

    @Test
    public void showsBubblePanelCommentsAndKeepScreenOnWindow() {
        Intent intent = OverlayRun.settingsIntent(OkOverlay.class, new StreamData(true, false, true, true))
                .putExtra("PARAM_CHAT_SERVER", "chat.test")
                .putExtra("PARAM_SOCKET_LOGIN_KEY", "key")
                .putExtra("PARAM_STREAMER_ID", "575")
                .putExtra("PARAM_META_ROTATION", true);
        // The service is only started, so the assertion sees just the windows it adds at start
        // time.
        OkOverlay service = OverlayRun.start(OkOverlay.class, intent).get();

        assertEquals("bubble=1 panel=1 comments=1 widgets=0 keepOn=1",
                OverlayRun.windowKinds(service, service.getControlView(), service.getCommentsView()));
    }
}
