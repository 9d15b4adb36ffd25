/*
 * Walks the YouTube flow through the app's own screens against the PlatformServer: the start
 * screen and its permissions, sign-in through GoogleAuthActivity, the account probe in
 * YTAuthActivity, the stream settings in YTActivity, and the YTOverlay service through to a
 * completed broadcast. Further tests start YTAuthActivity with a saved token to check each probe
 * outcome, and check YTActivity's privacy and donation controls. The test passes results between
 * components by hand: it reads each started intent from the shadow, builds the next component from
 * it and feeds results back with receiveResult. The static await, shared with YTOverlayTest, polls
 * a condition while moving the main looper's clock forward.
 */
package com.zenvatix.vkkast.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.zenvatix.mediaengine.StreamerTest;
import com.zenvatix.replacement.PlatformServer;
import com.zenvatix.vkkast.R;
import com.zenvatix.vkkast.StartActivity;
import com.zenvatix.vkkast.StreamConfig;
import com.zenvatix.vkkast.settings.DASettingsActivity;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSettings;

/** YouTube through the replacement program (www.googleapis.com mapped to it by the run). */
@RunWith(RobolectricTestRunner.class)
public class YouTubeStreamTest {

    @Test
    public void signsInStartsABroadcastAndCompletesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PlatformServer server = PlatformServer.start();
        PlatformServer.watchIngestFolder(new File(app.getFilesDir(), "streams"));
        // the host: no video codec (RGBA frames go out), a front camera
        StreamConfig.restrictMediaCodecOnDevice(app);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);

        // start screen: the YouTube row, then the permissions it asks for are granted
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        start.findViewById(R.id.rlYT).performClick();
        // The permissions are read from the request StartActivity made, so the test grants exactly
        // what was asked.
        String[] asked = shadowOf(start).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(asked);
        // new int[n] is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every asked
        // permission is reported granted.
        start.onRequestPermissionsResult(StartActivity.REQUEST_CODE_PERMISSIONS, asked, new int[asked.length]);
        Intent authIntent = shadowOf(start).getNextStartedActivityForResult().intent;

        // no account yet: the sign-in page, where the person allows the account "ytstreamer"
        YTAuthActivity auth = Robolectric.buildActivity(YTAuthActivity.class, authIntent).setup().get();
        // With no saved token, YTAuthActivity starts GoogleAuthActivity for a result; this same
        // intent later pairs that result with the request.
        IntentForResult signIn = shadowOf(auth).getNextStartedActivityForResult();
        GoogleAuthActivity google = Robolectric.buildActivity(GoogleAuthActivity.class, signIn.intent).setup().get();
        HttpURLConnection page = (HttpURLConnection) new URL(
                shadowOf(google.webView).getLastLoadedUrl() + "&login=ytstreamer").openConnection();
        page.setInstanceFollowRedirects(false);
        // The sign-in page answers with a redirect, and its Location is handed to the WebView
        // client as if the WebView had navigated there.
        shadowOf(google.webView).getWebViewClient().shouldOverrideUrlLoading(google.webView, page.getHeaderField("Location"));
        await(google::isFinishing);
        // Takes the sign-in intent off the started-activity queue, so the peek below reaches
        // whatever YTAuthActivity starts next.
        shadowOf(auth).getNextStartedActivity();
        shadowOf(auth).receiveResult(signIn.intent, shadowOf(google).getResultCode(), shadowOf(google).getResultIntent());

        // the token passes the probe; the channel is saved and the stream settings open
        Intent[] next = new Intent[1];
        // Polls until the next started activity is YTActivity, keeping that intent in next[0] so
        // the settings screen can be built from it.
        await(() -> (next[0] = shadowOf(auth).peekNextStartedActivity()) != null
                && next[0].getComponent().getClassName().equals(YTActivity.class.getName()));
        // The saved name reflects the login that was used: "ytstreamer" yields "Ytstreamer
        // channel".
        assertEquals("Ytstreamer channel", YTPrefs.getName(app));
        YTActivity settings = Robolectric.buildActivity(YTActivity.class, next[0]).setup().get();
        // A title of spaces only; the broadcast is later expected to carry "Live stream" instead.
        settings.etStreamTitle.setText("  ");
        settings.btnStart.performClick();
        // Start first asks for screen-capture consent, and overlay drawing is allowed before that
        // result is delivered.
        IntentForResult consent = shadowOf(settings).getNextStartedActivityForResult();
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(settings).receiveResult(consent.intent, Activity.RESULT_OK, StreamerTest.consentResult());

        Intent[] service = new Intent[1];
        await(() -> (service[0] = shadowOf(app).getNextStartedService()) != null);
        // The broadcast id comes from the started service's intent, the same intent the overlay is
        // built with below.
        String broadcastId = service[0].getStringExtra("PARAM_BROADCAST_ID");
        // Before the overlay runs, the broadcast is "ready" and not yet "live".
        assertEquals("ready", server.youtube.broadcast(broadcastId).lifeCycleStatus());
        assertEquals("Live stream", server.youtube.broadcast(broadcastId).title());

        // the overlay shows its loading panel until the stream is active, then the live chat
        ServiceController<YTOverlay> overlay = Robolectric.buildService(YTOverlay.class, service[0]).create().startCommand(0, 1);
        View loading = overlay.get().getControlView().findViewById(R.id.loadingLayout);
        assertEquals(View.VISIBLE, loading.getVisibility());
        // By the time the comments container exists, the broadcast is expected to be live already.
        await(() -> overlay.get().getCommentsWebContainer() != null);
        assertEquals("live", server.youtube.broadcast(broadcastId).lifeCycleStatus());
        await(() -> loading.getVisibility() == View.GONE);
        WebView chat = overlay.get().getCommentsWebContainer().findViewById(R.id.wvComments);
        String chatUrl = shadowOf(chat).getLastLoadedUrl();
        assertEquals("https://www.youtube.com/live_chat?v=" + broadcastId, chatUrl);
        // Finishing the page load makes the WebView client load a javascript: URL into the chat.
        shadowOf(chat).getWebViewClient().onPageFinished(chat, chatUrl);
        assertTrue(shadowOf(chat).getLastLoadedUrl().startsWith("javascript:"));
        assertEquals(View.VISIBLE, chat.getVisibility());

        // stop: the broadcast is completed
        overlay.get().getControlView().findViewById(R.id.ivStopStream).performClick();
        // Stopping completes the broadcast on the server, and the overlay service is destroyed
        // only after that.
        await(() -> server.youtube.broadcast(broadcastId).lifeCycleStatus().equals("complete"));
        overlay.destroy();
    }

    @Test
    public void aRefusedProbeShowsTheMessageOfItsReason() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PlatformServer server = PlatformServer.start();
        YTPrefs.saveToken(app, server.youtube.signIn("ytnolive"));
        YTPrefs.saveName(app, "Ytnolive channel");
        // The probe for this token is refused with liveStreamingNotEnabled, the reason the dialog
        // text is chosen by.
        server.youtube.forbidLive("ytnolive", "liveStreamingNotEnabled");

        // Started with a saved token and no extras, the activity runs the account probe at once.
        Robolectric.buildActivity(YTAuthActivity.class).setup();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.yt_not_enabled), shadowOf(dialog).getMessage().toString());
        // A refused probe drops the saved token.
        assertNull(YTPrefs.getToken(app));
    }

    @Test
    public void fromTheAccountsScreenTheCheckReturnsOk() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        YTPrefs.saveToken(app, PlatformServer.start().youtube.signIn("ytaccount"));
        YTPrefs.saveName(app, "ytaccount@example.com");

        YTAuthActivity auth = Robolectric.buildActivity(YTAuthActivity.class, new Intent(app, YTAuthActivity.class)
                .putExtra(YTAuthActivity.EXTRA_FROM_SETTINGS, true)).setup().get();
        await(auth::isFinishing);

        // With EXTRA_FROM_SETTINGS, a passed check finishes with RESULT_OK and does not move on to
        // YTActivity.
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        assertNull(shadowOf(auth).getNextStartedActivity());
        // The name that was saved as an email is replaced by the channel name from the check.
        assertEquals("Ytaccount channel", YTPrefs.getName(app));
    }

    @Test
    public void aTokenTheServerNoLongerTakesShowsTheSignInError() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PlatformServer.start();
        // The server never issued this token through signIn, so the check fails as it would for an
        // expired one.
        YTPrefs.saveToken(app, "ya29.expired");
        YTPrefs.saveName(app, "Ytstreamer channel");

        Robolectric.buildActivity(YTAuthActivity.class).setup();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        assertEquals(app.getString(R.string.yt_auth_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void leavingDuringTheAccountCheckKeepsTheLoginAndChecksAgainOnReturn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        YTPrefs.saveToken(app, PlatformServer.start().youtube.signIn("ytaway"));
        YTPrefs.saveName(app, "ytaway@example.com");

        // the check waits in the task queue until the person has left the screen
        Semaphore left = new Semaphore(0);
        // SERIAL_EXECUTOR runs one task at a time, so this blocking task holds back everything
        // queued after it, the account check included, until release.
        AsyncTask.SERIAL_EXECUTOR.execute(left::acquireUninterruptibly);
        ActivityController<YTAuthActivity> auth = Robolectric.buildActivity(YTAuthActivity.class).setup();
        // The activity is paused and stopped before the check gets a chance to run.
        auth.pause().stop();
        left.release();
        // The check now runs against a stopped activity and answers; the token must survive that.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(YTPrefs.getToken(app));

        // Coming back to the screen runs the check again, and this time it leads on to YTActivity.
        auth.start().resume();
        await(() -> shadowOf(auth.get()).peekNextStartedActivity() != null);
        assertEquals(YTActivity.class.getName(), shadowOf(auth.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void onlyAPublicBroadcastLeavesCommentsToTurnOn() {
        YTPrefs.saveName(RuntimeEnvironment.getApplication(), "Ytstreamer channel");
        YTActivity settings = Robolectric.buildActivity(YTActivity.class).setup().get();
        View chatToggle = settings.findViewById(R.id.vComments);

        // With a private broadcast the comments icon stays off, even after the toggle is tapped.
        choosePrivacy(settings, R.id.itemPrivate);
        assertEquals(R.drawable.ic_comments_orange_off, shadowOf(settings.ivChatSettings.getDrawable()).getCreatedFromResId());
        click(chatToggle);
        assertEquals(R.drawable.ic_comments_orange_off, shadowOf(settings.ivChatSettings.getDrawable()).getCreatedFromResId());

        choosePrivacy(settings, R.id.itemPublic);
        click(chatToggle);
        assertEquals(R.drawable.ic_comments_orange, shadowOf(settings.ivChatSettings.getDrawable()).getCreatedFromResId());

        // the donation buttons: the alerts dialog, the goal screen
        click(settings.vDonations);
        // The donations button adds DASettingsFragment through the support fragment manager, while
        // the goal button starts DASettingsActivity with DA_SCREEN set to 1.
        assertNotNull(settings.getSupportFragmentManager().findFragmentByTag("DASettingsFragment"));
        click(settings.vGoal);
        Intent goal = shadowOf(settings).getNextStartedActivity();
        assertEquals(DASettingsActivity.class.getName(), goal.getComponent().getClassName());
        assertEquals(1, goal.getIntExtra("DA_SCREEN", 0));
    }

    private static void choosePrivacy(YTActivity settings, int row) {
        click(settings.findViewById(R.id.vPrivacy));
        // The privacy dialog is a platform DialogFragment, found as the last fragment the platform
        // fragment manager holds.
        List<Fragment> shown = settings.getFragmentManager().getFragments();
        Dialog dialog = ((DialogFragment) shown.get(shown.size() - 1)).getDialog();
        click(dialog.findViewById(row));
        // The row is selected first; the Done button then applies it.
        click(dialog.findViewById(R.id.btnDone));
    }

    /** A tap; the app's click handlers take the next tap only after the main looper ran. */
    private static void click(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before any wait, so a condition that already holds returns at
        // once.
        boolean met = done.getAsBoolean();
        for (int i = 0; i < 1000 && !met; i++) {
            Thread.sleep(10);
            // idleFor moves the looper clock 10 ms ahead, so delayed posts come due as well as
            // ready ones; 1000 polls give about ten seconds of both real and looper time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            met = done.getAsBoolean();
        }
        assertTrue("timed out", met);
    }
}
