/*
 * Drives the OK streaming flow under Robolectric against PlatformServer. The main test covers the
 * start screen's permission request and launch of OkActivity, sign-in, choice of a group,
 * screen-capture consent, stream creation, and then the OkOverlay service with its viewer count,
 * comments, HUD, controls and stop. Other tests cover a saved group with privacy and donation
 * settings, refused consent and an expired session, a cancelled sign-in, a profile that fails
 * after sign-in, and an anonymous analytics session. Static state that outlives one test's
 * application is reset around each test. Helpers play the user's part in sign-in and consent and
 * tap with a looper run, and await polls while running the main looper.
 */
package com.zenvatix.vkkast.ok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvatix.mediaengine.StreamerTest;
import com.zenvatix.replacement.Ok;
import com.zenvatix.replacement.PlatformServer;
import com.zenvatix.vkkast.PortalManagedSettings;
import com.zenvatix.vkkast.R;
import com.zenvatix.vkkast.StartActivity;
import com.zenvatix.vkkast.StreamConfig;
import com.zenvatix.vkkast.StreamData;
import com.zenvatix.vkkast.donations.PrefsHelper;
import com.zenvatix.vkkast.models.Comment;
import com.zenvatix.vkkast.ok.chat.player.PlayerDataFragment;
import com.zenvatix.vkkast.overlay.CommentsAdapter;
import com.zenvatix.vkkast.rate.AppRate;
import com.zenvatix.vkkast.statistics.onelog.OneLogUtils;
import com.zenvatix.vkkast.settings.DASettingsActivity;
import com.zenvatix.vkkast.settings.DASettingsFragment;
import com.zenvatix.vkkast.utils.PrivacyDialog;
import com.zenvatix.vkkast.utils.SaveSessionHelper;
import com.zenvatix.vkkast.youtube.AbstractOverlayService;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ru.ok.android.onelog.OneLog;
import ru.ok.android.sdk.OkAuthActivity;

/** From the start screen's OK row through OkActivity to a running OkOverlay and its chat. */
@RunWith(RobolectricTestRunner.class)
public class OkStreamTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set only by the first test, so end() can destroy a service still running after a failed
     * assertion; it stays null in the other tests.
     */
    private ServiceController<OkOverlay> overlay;

    @BeforeClass
    public static void freshSettings() {
        // the settings singleton of an earlier test's application
        ReflectionHelpers.setStaticField(PortalManagedSettings.class, "pms", null);
    }

    @Before
    public void device() {
        // AppRate's static singleton is dropped so that each test builds its own.
        ReflectionHelpers.setStaticField(AppRate.class, "singleton", null);
        // no codec on the host: the stream goes out as frames
        StreamConfig.restrictMediaCodecOnDevice(app);
        // Registers one front-facing camera at index 0, so camera lookups on the host find a
        // device.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        // RECORD_AUDIO is granted beforehand. The start screen still asks for its permissions, and
        // the first test answers that request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void end() {
        if (overlay != null) overlay.destroy();
        // The static active-stream flag is always cleared; otherwise a stream of this test would
        // still count as active in the next one.
        AbstractOverlayService.Companion.setHasActiveStream(false);
    }

    @AfterClass
    public static void noSettings() {
        // Cleared again so that later test classes don't inherit a settings object tied to this
        // class's application.
        ReflectionHelpers.setStaticField(PortalManagedSettings.class, "pms", null);
    }

    @Test
    public void signInChooseAGroupStartAndSeeAViewersComment() throws Exception {
        PlatformServer platform = PlatformServer.start();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        start.findViewById(R.id.rlOK).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(start).getLastRequestedPermission();
        // new int[n] is all zeros, which is PERMISSION_GRANTED, so every requested permission
        // counts as granted.
        start.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        ShadowActivity.IntentForResult opened = shadowOf(start).getNextStartedActivityForResult();
        // the permission request stays in the shared list of started activities
        while (shadowOf(start).getNextStartedActivityForResult() != null) ;

        OkActivity ok = Robolectric.buildActivity(OkActivity.class, opened.intent).setup().get();
        // OkActivity opens the sign-in page on its own; waiting for that start lets signIn find
        // its intent.
        await(() -> shadowOf(ok).peekNextStartedActivityForResult() != null);
        // The nanoTime suffix makes a login no earlier run used. The empty Runnable changes
        // nothing between approval and result.
        signIn(ok, "okstream" + System.nanoTime(), () -> { });
        // A pager adapter shows that the profile and groups loaded; a clickable Start shows the
        // screen is ready to stream.
        await(() -> ok.pager.getAdapter() != null && ok.btnStart.isClickable());
        OkGroupsAdapter pages = (OkGroupsAdapter) ok.pager.getAdapter();
        // Page 0 holds the user. Page 2, a group whose name ends in 's news', is the target chosen
        // below.
        assertEquals(3, pages.getCount());
        assertTrue(pages.getData(0).user != null);
        assertTrue(pages.getData(2).name.endsWith("'s news"));
        ok.pager.setCurrentItem(2);
        // The title is only spaces; the service below receives 'Live stream' in its place.
        ok.etStreamTitle.setText("  ");

        // first consent: no overlay permission yet, so its settings open and Start is back
        click(ok.btnStart);
        consent(ok);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(ok).getNextStartedActivityForResult().intent.getAction());
        assertTrue(ok.btnStart.isClickable());
        // With overlay drawing allowed, the second Start and consent go on to create the stream,
        // and the screen then finishes.
        ShadowSettings.setCanDrawOverlays(true);
        click(ok.btnStart);
        consent(ok);
        await(ok::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(ok).getResultCode());
        Intent service = shadowOf(ok).getNextStartedService();
        assertEquals("Live stream", service.getStringExtra("PARAM_STREAM_NAME"));
        // The service targets the chosen group, and the same group owns the stream created on the
        // server.
        assertEquals(pages.getData(2).groupId, service.getStringExtra("PARAM_STREAMER_ID"));
        String chatServer = service.getStringExtra("PARAM_CHAT_SERVER");
        // The video id is the part of the chat server address after its last slash; for an address
        // ending in /123 it is 123.
        String videoId = chatServer.substring(chatServer.lastIndexOf('/') + 1);
        assertEquals("Live stream", platform.ok.live(videoId).title);
        assertEquals(pages.getData(2).groupId, platform.ok.live(videoId).groupId());
        assertTrue(service.getStringExtra("param_stream_url").startsWith("rtmp://"));
        // Handing OkActivity's result back to StartActivity must make the start screen finish as
        // well.
        shadowOf(start).receiveResult(opened.intent, shadowOf(ok).getResultCode(), null);
        assertTrue(start.isFinishing());

        // startCommand with flags 0 and start id 1 delivers the intent OkActivity started, as the
        // system would.
        overlay = Robolectric.buildService(OkOverlay.class, service).create().startCommand(0, 1);
        OkOverlay running = overlay.get();
        TextView viewers = running.getControlView().findViewById(R.id.tvViewersCount);
        // The label shows zero viewers once the panel is up. If it never does, the assertion below
        // reports the actual text.
        await(() -> viewers.getText().toString().equals(app.getString(R.string.viewers_count, 0)));
        assertEquals(app.getString(R.string.viewers_count, 0), viewers.getText().toString());
        assertTrue(running.isStarted());

        platform.ok.viewerComments(videoId, "olga", "Hi from Olga");
        RecyclerView comments = running.getCommentsView().findViewById(R.id.lvComments);
        // The comment list fills asynchronously from the chat; its author is the full name the
        // server holds for olga.
        await(() -> comments.getAdapter().getItemCount() == 1);
        Comment shown = ((CommentsAdapter) comments.getAdapter()).getCommentsList().get(0);
        assertEquals("Olga Local: Hi from Olga", shown.getAuthor() + ": " + shown.getText());
        // the one-line HUD takes the next comment of its queue every 2 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Hi from Olga", running.getHudController().tvHudMessage.getText().toString());
        // the names the chat sends after each count carry the anonymous viewers
        platform.ok.anonymousJoins(videoId);
        // The overlay's private chatHelper is read so the test can watch its anonymous viewer
        // count directly.
        PlayerDataFragment chat = ReflectionHelpers.getField(running, "chatHelper");
        await(() -> chat.getAnonymUsersCount() == 1);
        // the count reaches the panel in a post made right after
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        // With the anonymous viewer counted, the panel must show the count of 2.
        assertEquals(app.getString(R.string.viewers_count, 2), viewers.getText().toString());

        // click runs the looper after each tap, so both toggles are applied before streamData is
        // read. Turning comments off hides the comments window.
        click(running.getControlView().findViewById(R.id.ivMic));
        click(running.getControlView().findViewById(R.id.ivChat));
        StreamData toggled = ReflectionHelpers.getField(running, "streamData");
        assertEquals("mic false comments false", "mic " + toggled.isMicEnabled + " comments " + toggled.isCommentsEnabled);
        assertEquals(View.GONE, running.getCommentsView().getVisibility());
        // Stopping the stream stores the group it went to, which a later OkActivity can open on.
        click(running.getControlView().findViewById(R.id.ivStopStream));
        assertEquals(pages.getData(2).groupId, SaveSessionHelper.getSavedOkGroup(app));
        // the next start screen's guard stops the same service again
        overlay.withIntent(new Intent(app, OkOverlay.class).putExtra("ACTION", "ACTION_DESTROY")).startCommand(0, 2);
        // isStoppedBySelf confirms that the service called stopSelf on that command, rather than
        // being destroyed from outside.
        assertTrue(shadowOf(running).isStoppedBySelf());
    }

    @Test
    public void theSavedTargetTogglesPrivacyAndDonationsReachTheBroadcast() throws Exception {
        PlatformServer platform = PlatformServer.start();
        // Tokens stored beforehand let OkActivity skip the sign-in page and go straight to the
        // groups.
        String login = signedIn(platform);
        // The new group comes after the user page and the account's other groups, so the saved id
        // puts the pager on page 3.
        String third = platform.ok.addGroup(login, "Third");
        SaveSessionHelper.saveOkGroup(app, third);
        // Donation settings are stored before the screen opens. They set the donation and goal
        // icons, and the streamer link ends up as the stream's description.
        PrefsHelper.setDonationsGoalUrl(app, "https://goal.test/widget");
        PrefsHelper.setDonationsStreamerUrl(app, "https://donate.test/okstreamer");
        OkActivity ok = Robolectric.buildActivity(OkActivity.class).setup().get();
        await(() -> ok.pager.getAdapter() != null && ok.btnStart.isClickable());
        assertEquals(3, ok.pager.getCurrentItem());
        assertEquals(R.drawable.ic_donate, shadowOf(ok.ivDonations.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_goal_on, shadowOf(ok.ivGoal.getDrawable()).getCreatedFromResId());

        // Taps on mic and comments turn both off. The camera stays on, as the StreamData sent to
        // the service shows.
        click(ok.findViewById(R.id.vMic));
        click(ok.findViewById(R.id.vComments));
        assertEquals(R.drawable.ic_mic_pink_off, shadowOf(ok.ivMicSettings.getDrawable()).getCreatedFromResId());
        click(ok.findViewById(R.id.vPrivacy));
        // PrivacyDialog lives in the platform fragment manager, while DASettingsFragment below
        // lives in the support one.
        PrivacyDialog privacy = (PrivacyDialog) ok.getFragmentManager().getFragments().stream()
                .filter(f -> f instanceof PrivacyDialog).findFirst().get();
        // Choosing private updates the privacy icon and makes the created stream restricted.
        click(privacy.getDialog().findViewById(R.id.itemPrivate));
        assertEquals(R.drawable.ic_friends_green, shadowOf(ok.ivPrivacy.getDrawable()).getCreatedFromResId());
        click(ok.findViewById(R.id.vGoal));
        Intent goals = shadowOf(ok).getNextStartedActivity();
        // The goal row opens DASettingsActivity on its goals screen; the donations row instead
        // shows DASettingsFragment within this screen.
        assertEquals(DASettingsActivity.PARAM_GOALS, goals.getIntExtra(DASettingsActivity.DA_SCREEN, 0));
        click(ok.findViewById(R.id.vDonations));
        assertTrue(ok.getSupportFragmentManager().findFragmentByTag("DASettingsFragment") instanceof DASettingsFragment);

        ShadowSettings.setCanDrawOverlays(true);
        ok.etStreamTitle.setText("Evening");
        // Overlay drawing is allowed from the start here, so one consent is enough to create the
        // stream.
        click(ok.btnStart);
        consent(ok);
        await(ok::isFinishing);
        Intent service = shadowOf(ok).getNextStartedService();
        StreamData data = service.getParcelableExtra("PARAM_STREAM_DATA");
        assertEquals("mic false camera true comments false", "mic " + data.isMicEnabled + " camera "
                + data.isCameraEnabled + " comments " + data.isCommentsEnabled);
        String chatServer = service.getStringExtra("PARAM_CHAT_SERVER");
        Ok.Live live = platform.ok.live(chatServer.substring(chatServer.lastIndexOf('/') + 1));
        assertEquals(third, live.groupId());
        assertEquals("Evening", live.title);
        assertEquals("https://donate.test/okstreamer", live.description);
        assertTrue(live.restricted);
    }

    @Test
    public void aRefusedBroadcastGivesStartBack() throws Exception {
        PlatformServer platform = PlatformServer.start();
        String login = signedIn(platform);
        OkActivity ok = Robolectric.buildActivity(OkActivity.class).setup().get();
        await(() -> ok.pager.getAdapter() != null && ok.btnStart.isClickable());
        click(ok.btnStart);
        // Start asks for screen capture first. Answering RESULT_CANCELED must make Start clickable
        // again without a stream.
        ShadowActivity.IntentForResult refused = shadowOf(ok).getNextStartedActivityForResult();
        shadowOf(ok).receiveResult(refused.intent, Activity.RESULT_CANCELED, null);
        assertTrue(ok.btnStart.isClickable());

        // With the account's sessions expired, the stream request fails after consent. The spinner
        // shows while the request runs and hides again when Start comes back.
        platform.ok.expireSessions(login);
        ShadowSettings.setCanDrawOverlays(true);
        click(ok.btnStart);
        consent(ok);
        assertEquals(View.VISIBLE, ok.startSpinner.getVisibility());
        await(() -> ok.btnStart.isClickable());

        assertEquals(View.GONE, ok.startSpinner.getVisibility());
        assertFalse(ok.isFinishing());
        assertNull(shadowOf(ok).getNextStartedService());
    }

    @Test
    public void aCancelledSignInClosesTheScreen() throws Exception {
        PlatformServer.start();
        OkActivity ok = Robolectric.buildActivity(OkActivity.class).setup().get();
        // Cancelling the sign-in start that OkActivity made on its own must close the screen.
        await(() -> shadowOf(ok).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult auth = shadowOf(ok).getNextStartedActivityForResult();
        assertEquals(OkAuthActivity.class.getName(), auth.intent.getComponent().getClassName());
        shadowOf(ok).receiveResult(auth.intent, Activity.RESULT_CANCELED, null);
        assertTrue(ok.isFinishing());
    }

    @Test
    public void aProfileThatFailsToLoadAfterSignInClosesTheScreenWithAMessage() throws Exception {
        PlatformServer platform = PlatformServer.start();
        OkActivity ok = Robolectric.buildActivity(OkActivity.class).setup().get();
        await(() -> shadowOf(ok).peekNextStartedActivityForResult() != null);
        String login = "okstream" + System.nanoTime();
        // the session ends between the sign-in page and the profile request
        signIn(ok, login, () -> platform.ok.expireSessions(login));
        await(ok::isFinishing);

        assertTrue(ok.isFinishing());
        // The failed profile request surfaces as the generic unknown_error toast.
        assertEquals(app.getString(R.string.unknown_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutSignInTheStartScreenGetsAnAnonymousSessionAndSendsTheQueuedAnalytics() throws Exception {
        PlatformServer.start();
        // Queues an analytics click before any session exists. StartActivity must fetch an
        // anonymous session from PlatformServer and send the queue, which empties it.
        OneLogUtils.uiClick("before_start");
        OneLog log = OneLog.getInstance(OneLogUtils.Collectors.COLLECTOR.getName());
        Robolectric.buildActivity(StartActivity.class).setup();
        await(() -> log.getQueuedItems().isEmpty());

        List<ShadowLog.LogItem> flushed = ShadowLog.getLogsForTag("OneLog");
        // The last OneLog log line must end in 'session' and a word, and it doubles as the failure
        // message.
        assertTrue(flushed.get(flushed.size() - 1).msg, flushed.get(flushed.size() - 1).msg.matches(".*session \\w+"));
    }

    /** A new account whose tokens the SDK already holds. */
    private String signedIn(PlatformServer platform) {
        String login = "okstreamer" + System.nanoTime();
        String[] tokens = platform.ok.signIn(login);
        // commit() writes synchronously, so the tokens are stored before OkActivity reads them.
        // The keys show that tokens[0] is the access token and tokens[1] the session secret key.
        app.getSharedPreferences("ok_sdk_tokens", Context.MODE_PRIVATE).edit()
                .putString("access_token", tokens[0]).putString("session_secret_key", tokens[1]).commit();
        return login;
    }

    /** A tap; ButterKnife takes the next one only after the main looper ran. */
    private static void click(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The stand-in's sign-in page approves {@code login}; after {@code then} its result goes back to the screen. */
    private static void signIn(OkActivity ok, String login, Runnable then) throws Exception {
        ShadowActivity.IntentForResult auth = shadowOf(ok).getNextStartedActivityForResult();
        OkAuthActivity page = Robolectric.buildActivity(OkAuthActivity.class, auth.intent).setup().get();
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        // The approval's redirect is read without following it; handing it to the WebViewClient
        // sets the page's result.
        HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl() + "&login=" + login).openConnection();
        c.setInstanceFollowRedirects(false);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, c.getHeaderField("Location"));
        // then runs after approval but before the result reaches OkActivity, so a test can change
        // server state in that gap.
        then.run();
        shadowOf(ok).receiveResult(auth.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
    }

    /** The user allows the screen capture the screen asks for. */
    private static void consent(OkActivity ok) {
        ShadowActivity.IntentForResult asked = shadowOf(ok).getNextStartedActivityForResult();
        // Fails unless the next for-result start is the screen-capture request.
        // StreamerTest.consentResult supplies the data a granted consent returns.
        assertEquals(OkActivity.REQUEST_CODE_SCREEN, asked.requestCode);
        shadowOf(ok).receiveResult(asked.intent, Activity.RESULT_OK, StreamerTest.consentResult());
    }

    /**
     * Runs up to 1000 rounds of a 10 ms sleep and a main-looper run, about 10 s in all. It returns
     * quietly on timeout and leaves the verdict to the caller.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
