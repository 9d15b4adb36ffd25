package com.zenvatix.vkkast.youtube;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.zenvatix.vkkast.R;
import com.zenvatix.vkkast.StreamData;
import com.zenvatix.vkkast.overlay.OverlayRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        assertEquals("bubble=1 panel=1 comments=0 widgets=0 keepOn=1",
                OverlayRun.windowKinds(service, panel, null));
        assertEquals(View.VISIBLE, panel.findViewById(R.id.loadingLayout).getVisibility());
        assertEquals(service.getString(R.string.yt_creating_status),
                ((TextView) panel.findViewById(R.id.tvLoadingStatus)).getText().toString());
    }
}
