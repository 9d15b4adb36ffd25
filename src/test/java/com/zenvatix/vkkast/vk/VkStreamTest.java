/*
 * Runs one VK stream end to end against PlatformServer's VK part. A signed-in account picks its
 * third community on VKActivity and passes consent and the overlay permission. The started
 * VKOverlay must then show a viewer's comment, the like and view counts, the HUD message and a
 * comment from owner -404, until stop ends the video. viewer replays viewers' actions over HTTP,
 * shows lays a window out at 720×810 and searches its visible text, and await polls for up to 500
 * rounds.
 */
package com.zenvatix.vkkast.vk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.zenvatix.mediaengine.StreamerTest;
import com.zenvatix.replacement.PlatformServer;
import com.zenvatix.replacement.Vk;
import com.zenvatix.vkkast.PortalManagedSettings;
import com.zenvatix.vkkast.R;
import com.zenvatix.vkkast.StreamConfig;
import com.zenvatix.vkkast.StreamData;
import com.zenvatix.vkkast.overlay.BaseControlView;
import com.zenvatix.vkkast.statistics.onelog.OneLogUtils;
import com.zenvatix.vkkast.user.VKHelper;
import com.zenvatix.vkkast.utils.SaveSessionHelper;
import com.zenvatix.vkkast.vk.groups.VKGroupsAdapter;
import com.zenvatix.vkkast.youtube.AbstractOverlayService;

import butterknife.internal.DebouncingOnClickListener;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import ru.ok.android.onelog.OneLog;

/** VK: pick a community on VKActivity, start, and VKOverlay shows the viewers' activity until it stops. */
@RunWith(RobolectricTestRunner.class)
public class VkStreamTest {

    @After
    public void forgetSession() {
        // Logs out and clears PortalManagedSettings' static so the next test starts signed out.
        VKSdk.logout();
        ReflectionHelpers.setStaticField(PortalManagedSettings.class, "pms", null);
    }

    @Test
    public void startOnACommunityShowsCommentsLikesViewersAndStops() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Vk vk = PlatformServer.start().vk;
        // token[0] is the access token and token[1] the user id, as the URL string built next
        // shows.
        String[] token = vk.signIn("vkstreamer");
        // Logging out first means only the token saved next is held by the SDK.
        VKSdk.logout();
        VKAccessToken.tokenFromUrlString("access_token=" + token[0] + "&user_id=" + token[1] + "&expires_in=0").save();
        VKHelper.saveToken(context, token[0]);
        VKHelper.saveVKInfo(context, token[1], "Vkstreamer", "Local", PlatformServer.httpBase() + "/vk/img/me.png");

        VKActivity activity = Robolectric.buildActivity(VKActivity.class).setup().get();
        // The community list loads asynchronously, and a GONE spinner marks the end of loading;
        // three pages are expected and index 2 is chosen.
        await(() -> activity.groupsSpinner.getVisibility() == View.GONE);
        assertEquals(3, activity.pager.getAdapter().getCount());
        activity.pager.setCurrentItem(2);
        String games = ((VKGroupsAdapter) activity.pager.getAdapter()).getData(2).getId();
        activity.etStreamTitle.setText("  ");
        ShadowActivity screen = shadowOf(activity);
        // a tap left pending by an earlier test of this sandbox would swallow the first one here
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
        // ButterKnife's debouncing listener re-enables clicks through a posted runnable, so the
        // looper is idled after each click; the goal view must open the donation screen with
        // DA_SCREEN 1.
        activity.findViewById(R.id.vGoal).performClick();
        assertEquals(1, screen.getNextStartedActivity().getIntExtra("DA_SCREEN", 0));
        shadowOf(Looper.getMainLooper()).idle();
        // Turns the microphone off; the service intent later shows isMicEnabled false.
        activity.findViewById(R.id.vMic).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // first try: consent given, overlay permission still missing
        ShadowSettings.setCanDrawOverlays(false);
        activity.btnStart.performClick();
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK, StreamerTest.consentResult());
        // Without overlay permission the consent result leads to the overlay-permission settings
        // page instead of a start, so after granting it the whole click-and-consent round is
        // repeated.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, screen.getNextStartedActivityForResult().intent.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(Looper.getMainLooper()).idle();
        activity.btnStart.performClick();
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK, StreamerTest.consentResult());
        await(activity::isFinishing);

        Vk.Video video = vk.latestVideo();
        // The video belongs to the negative of the community id, for example community "7" gives
        // owner -7.
        assertEquals(-Long.parseLong(games), video.ownerId);
        Intent start = screen.getNextStartedService();
        assertEquals(VKOverlay.class.getName(), start.getComponent().getClassName());
        assertEquals(video.videoId, start.getLongExtra("PARAM_VIDEO_ID", -1));
        assertEquals(video.postId, start.getLongExtra("PARAM_POST_ID", -1));
        assertTrue(start.getStringExtra("param_stream_url").startsWith("rtmp://localhost:1935/vk/"));
        assertEquals("Live stream", video.name);
        assertEquals("Live stream", start.getStringExtra("PARAM_STREAM_NAME"));
        assertFalse(((StreamData) start.getParcelableExtra("PARAM_STREAM_DATA")).isMicEnabled);

        // the phone: a front camera, no hardware encoder (the native one encodes)
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        // Unlike OverlayRun, no camera orientation is set here.
        StreamConfig.restrictMediaCodecOnDevice(context);
        ServiceController<VKOverlay> controller = Robolectric.buildService(VKOverlay.class, start).create().startCommand(0, 1);
        VKOverlay overlay = controller.get();
        BaseControlView panel = (BaseControlView) overlay.getControlView();
        // The viewer actions are queued on the server before the overlay's timed work runs.
        viewer("comment", "login=anna&text=" + URLEncoder.encode("Hi from VK", "UTF-8"));
        viewer("like", "login=anna");
        viewer("watch", "login=anna");
        viewer("watch", "login=boris");

        // Advancing 12 s runs the timed work due in that span; await then waits for the replies,
        // which should show 1 like and 2 viewers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        TextView likes = panel.findViewById(R.id.tvLikesCount);
        TextView viewers = panel.findViewById(R.id.tvViewersCount);
        await(() -> shows(overlay.getCommentsView(), "Hi from VK") && likes.length() > 0 && viewers.length() > 0);
        assertEquals(context.getString(R.string.likes_count, 1), likes.getText().toString());
        assertEquals(context.getString(R.string.viewers_count, 2), viewers.getText().toString());
        // Two more seconds pass before the HUD is checked for the comment and its author's full
        // name.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Hi from VK", overlay.getHudController().tvHudMessage.getText().toString());
        assertEquals("Anna Local", overlay.getHudController().tvHudUserName.getText().toString());
        // A comment from owner -404 is added straight on the server; it must still appear after
        // another 12 s.
        vk.addComment(video, -404L, "From a deleted community", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        await(() -> shows(overlay.getCommentsView(), "From a deleted community"));

        // Stop must end the video, save the chosen community, queue a stop_now OneLog item with
        // place overlay_vk and, after destroy, leave no active stream.
        panel.findViewById(R.id.ivStopStream).performClick();
        await(() -> !video.isLive());
        assertFalse(overlay.isStarted());
        assertEquals(games, SaveSessionHelper.getSavedVkGroup(context));
        assertTrue(OneLog.getInstance(OneLogUtils.Collectors.COLLECTOR.getName()).getQueuedItems().stream()
                .anyMatch(i -> "stop_now".equals(i.getCustom().get("param")) && "overlay_vk".equals(i.getCustom().get("place"))));
        controller.destroy();
        assertFalse(AbstractOverlayService.Companion.getHasActiveStream());
    }

    private static void viewer(String action, String query) throws Exception {
        // The request is made only for its effect on the server; the body is read and thrown away,
        // and try-with-resources closes the stream.
        try (InputStream in = new URL(PlatformServer.httpBase() + "/vk/viewer/" + action + "?" + query).openStream()) {
            in.readAllBytes();
        }
    }

    /** Lays the window out as the screen would and looks for the text among its views. */
    private static boolean shows(View window, String text) {
        // An exact 720×810 measure and layout make lists such as the RecyclerView create their
        // rows, which do not exist before layout.
        window.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(810, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 720, 810);
        return find(window, text);
    }

    private static boolean find(View view, String text) {
        // Depth-first; an INVISIBLE or GONE view hides its whole subtree, and text must match
        // exactly.
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (find(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds, about 5 s of sleeps, each followed by running the main-looper tasks
        // due now; it fails with "timed out" if the condition still does not hold.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
