/*
 * Starts VKOverlay before each test through OverlayRun, with two donation widget URLs saved, all
 * four StreamData flags on and post, video and group id extras. The tests then drive the control
 * panel, bubble and comments window, checking the streamer's private fields by reflection, icon
 * resource ids, window layout params and the service's started state. bubbleState, streamer and
 * assertIcon read that state by view id, field name and the drawable's source resource. Each test
 * gets the service built in its own @Before run.
 */
package com.zenvatix.vkkast.vk;

import static com.zenvatix.vkkast.overlay.OverlayRun.drag;
import static com.zenvatix.vkkast.overlay.OverlayRun.idle;
import static com.zenvatix.vkkast.overlay.OverlayRun.params;
import static com.zenvatix.vkkast.overlay.OverlayRun.tap;
import static com.zenvatix.vkkast.overlay.OverlayRun.windowKinds;
import static com.zenvatix.vkkast.overlay.OverlayRun.windowWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvatix.vkkast.R;
import com.zenvatix.vkkast.StartActivity;
import com.zenvatix.vkkast.StreamData;
import com.zenvatix.vkkast.donations.PrefsHelper;
import com.zenvatix.vkkast.models.Comment;
import com.zenvatix.vkkast.overlay.BaseControlView;
import com.zenvatix.vkkast.overlay.OverlayRun;
import com.zenvatix.vkkast.rate.AppRate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The VK overlay as VKActivity starts it: its windows and the control panel's jobs. */
@RunWith(RobolectricTestRunner.class)
public class VKOverlayTest {
    private VKOverlay service;
    private BaseControlView panel;

    @Before
    public void startFromSettings() {
        Context app = RuntimeEnvironment.getApplication();
        // Two saved widget URLs are what later gives two TouchWebView windows in windowKinds.
        PrefsHelper.setDonationsUrl(app, "https://www.donationalerts.com/widget/alerts?group_id=1&token=t1");
        PrefsHelper.setDonationsGoalUrl(app, "https://www.donationalerts.com/widget/donation-goal?id=5&token=t1");
        // Ids added on top of the shared settings extras; the group id travels as a string, the
        // other two as longs.
        Intent intent = OverlayRun.settingsIntent(VKOverlay.class, new StreamData(true, true, true, true))
                .putExtra("PARAM_POST_ID", 7L)
                .putExtra("PARAM_VIDEO_ID", 8L)
                .putExtra("PARAM_GROUP_ID", "-42");
        service = OverlayRun.start(VKOverlay.class, intent).get();
        // Every panel lookup below goes through this cast view.
        panel = (BaseControlView) service.getControlView();
    }

    @Test
    public void showsBubblePanelCommentsWidgetsAndKeepScreenOnWindow() {
        // With these flags the comments window is visible and counts, unlike the Twitch run.
        assertEquals("bubble=1 panel=1 comments=1 widgets=2 keepOn=1",
                windowKinds(service, panel, service.getCommentsView()));
        assertTrue(service.isStarted());
        // At start the GL camera view is VISIBLE (0) and the avatar INVISIBLE (4).
        assertEquals("camera 0 avatar 4", bubbleState());
        assertIcon(R.drawable.ic_camera_yellow, R.id.ivCamera);
    }

    @Test
    public void micCameraPauseAndCommentsToggle() {
        panel.findViewById(R.id.ivMic).performClick();
        // Each panel icon toggles a private streamer field or a view and swaps its drawable; the
        // field names must match exactly for reflection.
        assertTrue(ReflectionHelpers.<Boolean>getField(streamer(), "mMute"));
        assertIcon(R.drawable.ic_mic_pink_off, R.id.ivMic);

        panel.findViewById(R.id.ivCamera).performClick();
        // Camera off hides the GL view as GONE (8) and shows the avatar (0); a second click
        // restores "camera 0 avatar 4".
        assertEquals("camera 8 avatar 0", bubbleState());
        assertIcon(R.drawable.ic_camera_yellow_off, R.id.ivCamera);
        panel.findViewById(R.id.ivCamera).performClick();
        assertEquals("camera 0 avatar 4", bubbleState());
        assertIcon(R.drawable.ic_camera_yellow, R.id.ivCamera);

        panel.findViewById(R.id.ivPauseStream).performClick();
        assertTrue(ReflectionHelpers.<Boolean>getField(streamer(), "mPaused"));
        assertIcon(R.drawable.ic_play, R.id.ivPauseStream);
        // The pause label undoes the pause made through the icon, so both share one toggle.
        panel.findViewById(R.id.textPauseStream).performClick();
        assertFalse(ReflectionHelpers.<Boolean>getField(streamer(), "mPaused"));

        panel.findViewById(R.id.ivChat).performClick();
        assertEquals(View.GONE, service.getCommentsView().getVisibility());
        assertIcon(R.drawable.ic_comments_orange_off, R.id.ivChat);
    }

    @Test
    public void stopShowsFinishedPanelWithRatingPrompt() {
        // The finish panel appears only after some looper time, hence idle(1000) before the
        // checks; rating conditions must read false afterwards.
        panel.findViewById(R.id.ivStopStream).performClick();
        idle(1000);
        assertFalse(service.isStarted());
        assertEquals(View.VISIBLE, panel.findViewById(R.id.finishLayout).getVisibility());
        assertEquals(View.VISIBLE, panel.findViewById(R.id.rateLayout).getVisibility());
        assertEquals(View.GONE, service.getCommentsView().getVisibility());
        assertFalse(AppRate.with(service).isMeetsConditions());
    }

    @Test
    public void startAgainOpensStartScreen() {
        // Start again must open StartActivity and stop the service itself.
        panel.findViewById(R.id.btnStartAgain).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void quitStopsService() {
        panel.findViewById(R.id.btnQuit).performClick();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void avatarSizeIsAppliedAndSavedAndBackShowsMainPanel() {
        panel.findViewById(R.id.ivSettings).performClick();
        SeekBar bar = panel.findViewById(R.id.sbAvatarSize);
        bar.setProgress(70);
        // setProgress does not call onStopTrackingTouch, so the listener is invoked by hand;
        // progress 70 must give an avatar width of dpToPx(100).
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        View avatar = windowWith(service, R.id.ivAvatar).findViewById(R.id.ivAvatar);
        assertEquals(service.dpToPx(100), avatar.getLayoutParams().width);
        panel.findViewById(R.id.btn_back).performClick();
        // The saved progress is checked only after back has been pressed.
        assertEquals(70, service.getSharedPreferences("uicntrl", Context.MODE_PRIVATE).getInt("avatar_size_progress", 0));
        // back came within the settings panel's 500 ms slide-in
        idle(1000);
        assertEquals(View.GONE, panel.findViewById(R.id.settingsLayout).getVisibility());
        assertEquals(View.VISIBLE, panel.findViewById(R.id.mainLayout).getVisibility());
    }

    @Test
    public void commentRowReusedFromACommentWithoutPhotoShowsTheAuthorsPhoto() {
        RecyclerView list = service.getCommentsView().findViewById(R.id.lvComments);
        // A photoless row goes in first; each later addComment must show the avatar in the newest
        // row at position 0, so a reused row has to turn the avatar back on.
        service.getCommentsView().addComment(new Comment("no photo", "Anna", null, 0, null, null), true);
        // the window holds three rows, so the row without a photo is soon reused for a new one
        for (int i = 0; i < 6; i++) {
            service.getCommentsView().addComment(new Comment("hi " + i, "Boris", "http://localhost/b.png", 0, null, null), true);
            // Gives the RecyclerView time to lay out the new row before it is looked up.
            idle(100);
            View newest = list.findViewHolderForAdapterPosition(0).itemView;
            assertEquals(View.VISIBLE, newest.findViewById(R.id.ivChatAvatar).getVisibility());
        }
    }

    @Test
    public void tapOnBubbleHidesAndShowsPanel() {
        idle(1000);
        View bubble = windowWith(service, R.id.ivAvatar);
        // tap's short still press toggles the overlay; idle(500) runs the work the tap posted
        // before the checks.
        tap(bubble);
        idle(500);
        assertFalse(service.isOverlayVisible());
        assertEquals(View.INVISIBLE, panel.getVisibility());
        tap(bubble);
        idle(500);
        assertTrue(service.isOverlayVisible());
        assertEquals(View.VISIBLE, panel.getVisibility());
    }

    @Test
    public void dragMovesBubbleAndCommentsWindow() {
        View bubble = windowWith(service, R.id.ivAvatar);
        int x = params(bubble).x, y = params(bubble).y;
        // Window positions follow the drag one to one: the bubble by (100,150), and the comments
        // window by (-60,40) through its header.
        drag(bubble, 20, 20, 100, 150);
        assertEquals(x + 100, params(bubble).x);
        assertEquals(y + 150, params(bubble).y);

        View comments = service.getCommentsView();
        int cx = params(comments).x, cy = params(comments).y;
        drag(comments.findViewById(R.id.tvCommentsHeader), 10, 10, -60, 40);
        assertEquals(cx - 60, params(comments).x);
        assertEquals(cy + 40, params(comments).y);
    }

    @Test
    public void lostConnectionStopsStreamWithMessage() {
        ConnectivityManager cm = service.getSystemService(ConnectivityManager.class);
        // With no active network, the CONNECTIVITY_ACTION broadcast makes the service stop, toast
        // lost_conn and show the finish panel within a second.
        shadowOf(cm).setActiveNetworkInfo(null);
        service.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(1000);
        assertFalse(service.isStarted());
        assertEquals(service.getString(R.string.lost_conn), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, panel.findViewById(R.id.finishLayout).getVisibility());
    }

    @Test
    public void destroyActionStopsService() {
        // The destroy action, sent with start id 2, stops the service with no looper time run.
        service.onStartCommand(new Intent(service, VKOverlay.class).putExtra("ACTION", "ACTION_DESTROY"), 0, 2);
        assertFalse(service.isStarted());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** The bubble's GL view and avatar visibilities (0 visible, 4 invisible, 8 gone). */
    private String bubbleState() {
        View bubble = windowWith(service, R.id.ivAvatar);
        return "camera " + bubble.findViewById(R.id.glCamera).getVisibility()
                + " avatar " + bubble.findViewById(R.id.ivAvatar).getVisibility();
    }

    private Object streamer() {
        return ReflectionHelpers.getField(service, "mStreamer");
    }

    private void assertIcon(int drawable, int id) {
        ImageView icon = panel.findViewById(id);
        // Compares the resource id the icon's drawable was created from, which changes when the
        // panel swaps icons.
        assertEquals(drawable, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }
}
