/*
 * Starts the Twitch overlay with a saved channel and the settings-screen intent, and expects a
 * bubble, a panel and a keep-screen-on window, with the comments window hidden for these
 * StreamData flags.
 */
package com.zenvatix.vkkast.twitch;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.google.gson.Gson;
import com.zenvatix.vkkast.StreamData;
import com.zenvatix.vkkast.overlay.OverlayRun;
import com.zenvatix.vkkast.twitch.api.ChannelInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Twitch overlay as TwitchActivity starts it, comments off. */
@RunWith(RobolectricTestRunner.class)
public class TwitchOverlayTest {

    @Test
    public void showsBubblePanelAndKeepScreenOnWindowWithCommentsHidden() {
        Context app = RuntimeEnvironment.getApplication();
        // Stores channel info parsed from a small JSON object in TwitchPrefs before the service is
        // created.
        TwitchPrefs.saveChannelInfo(app, new Gson().fromJson(
                "{\"_id\":\"44\",\"name\":\"streamer\",\"display_name\":\"Streamer\"}", ChannelInfo.class));
        TwitchOverlay service = OverlayRun.start(TwitchOverlay.class,
                OverlayRun.settingsIntent(TwitchOverlay.class, new StreamData(true, false, false, true))).get();

        // comments=0 because windowKinds counts the comments window only while it is VISIBLE.
        assertEquals("bubble=1 panel=1 comments=0 widgets=0 keepOn=1",
                OverlayRun.windowKinds(service, service.getControlView(), service.getCommentsView()));
    }
}
