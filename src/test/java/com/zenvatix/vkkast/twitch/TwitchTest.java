/*
 * Exercises Twitch sign-in from the start screen through to a live overlay, the account switch, a
 * refused sign-in, a start whose server call fails, and the chat test screen, against a
 * PlatformServer reset before each test. signIn loads the URL the auth screen's WebView asked for,
 * adds a login name, reads the redirect's Location header and hands it to the WebView client as if
 * the page had redirected. Activities opened for a result are read from the Robolectric shadows
 * and answered by hand with receiveResult. The two await overloads alternate 10 ms sleeps with
 * main-looper idling, so callbacks that work on other threads post there get run.
 */
package com.zenvatix.vkkast.twitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zenvatix.mediaengine.StreamerTest;
import com.zenvatix.replacement.PlatformServer;
import com.zenvatix.vkkast.R;
import com.zenvatix.vkkast.StartActivity;
import com.zenvatix.vkkast.StreamConfig;
import com.zenvatix.vkkast.models.Comment;
import com.zenvatix.vkkast.overlay.BaseCommentsView;
import com.zenvatix.vkkast.settings.SettingsActivity;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowSettings;

/** Twitch through the replacement program (API, sign-in page and IRC on this machine). */
@RunWith(RobolectricTestRunner.class)
public class TwitchTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PlatformServer server;

    @Before
    public void setUp() throws Exception {
        // reset drops tokens issued before, which aRejectedTitleLeavesStartForARetry relies on, so
        // each test starts with no valid sign-in.
        server = PlatformServer.start();
        server.reset();
    }

    @Test
    public void signsInFromTheStartScreenStreamsAndShowsTheChatAndViewers() throws Exception {
        // Both steps come before any stream: the server is given the app's files/streams folder,
        // and the codec restriction is set.
        PlatformServer.watchIngestFolder(new File(app.getFilesDir(), "streams"));
        StreamConfig.restrictMediaCodecOnDevice(app);

        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        start.findViewById(R.id.rlTwitch).performClick();
        // Grants whatever clicking the Twitch tile asked for and reports it back as granted: new
        // int[n] is all zeros, and zero is PERMISSION_GRANTED.
        String[] asked = shadowOf(start).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(asked);
        start.onRequestPermissionsResult(StartActivity.REQUEST_CODE_PERMISSIONS, asked, new int[asked.length]);
        // signIn completes the auth screen, but its result is fed back to the start screen by hand
        // because separately built activities do not deliver results to each other.
        IntentForResult authStart = shadowOf(start).getNextStartedActivityForResult();
        TwitchAuthActivity auth = signIn(authStart.intent, "streamer");
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        shadowOf(start).receiveResult(authStart.intent, Activity.RESULT_OK, null);

        // After the OK result the start screen opens TwitchActivity for a result, and that intent
        // builds the settings screen.
        Intent settingsIntent = shadowOf(start).getNextStartedActivityForResult().intent;
        TwitchActivity settings = Robolectric.buildActivity(TwitchActivity.class, settingsIntent).setup().get();
        assertEquals("Streamer", settings.tvName.getText().toString());
        // A blank title; the server later records "Live stream", so blank input ends up as that
        // default.
        settings.etStreamTitle.setText("  ");
        settings.btnStart.performClick();
        IntentForResult consent = shadowOf(settings).getNextStartedActivityForResult();
        // Overlay permission is granted before the consent result arrives, so the start goes ahead
        // without the permission screen.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(settings).receiveResult(consent.intent, Activity.RESULT_OK, StreamerTest.consentResult());
        // The screen finishes only after the server call returns, so the test polls rather than
        // checking at once.
        await(settings::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals("Live stream", server.twitch.status("streamer"));

        Intent service = shadowOf(app).getNextStartedService();
        // The URL joins the server's local ingest address with the account's stream key.
        assertEquals("rtmp://localhost:1935/twitch/" + server.twitch.streamKey("streamer"),
                service.getStringExtra("param_stream_url"));
        // Started straight from the captured intent, without OverlayRun's preparation.
        ServiceController<TwitchOverlay> overlay = Robolectric.buildService(TwitchOverlay.class, service).create().startCommand(0, 1);
        BaseCommentsView comments = (BaseCommentsView) overlay.get().getCommentsView();

        // a viewer's chat line reaches the comments once the chat has joined the channel
        for (int i = 0; i < 50 && comments.getCommentsAdapter().getCommentsList().isEmpty(); i++) {
            server.twitch.say("streamer", "viewer1", "hello streamer");
            await(() -> !comments.getCommentsAdapter().getCommentsList().isEmpty(), 20);
        }
        Comment comment = comments.getCommentsAdapter().getCommentsList().get(0);
        assertEquals("viewer1", comment.getAuthor());
        assertEquals("hello streamer", comment.getText());

        // the chat answers the server's PING
        server.twitch.ping();
        // The server's pong counter rises only if the chat replied to the PING.
        await(() -> server.twitch.pongs.get() > 0);

        // viewers: polled 15 s after the start and shown in the control panel
        TextView viewers = overlay.get().getControlView().findViewById(R.id.tvViewersCount);
        server.twitch.watch("streamer", "viewer1");
        server.twitch.watch("streamer", "viewer2");
        // Advancing the clock 15 s lets the delayed viewer poll run; await then waits for the
        // server's reply, which should show the count 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        await(() -> viewers.getText().toString().equals(
                overlay.get().getString(R.string.viewers_count, 2)));
        overlay.destroy();
    }

    @Test
    public void theAccountsSwitchLogsInAndOut() throws Exception {
        // Turning the switch on must open sign-in with EXTRA_FROM_SETTINGS, show the display name
        // and stay checked; turning it off must clear the token and channel info and show
        // do_login.
        SettingsActivity accounts = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CompoundButton twitchSwitch = accounts.findViewById(R.id.switchTwitch);
        TextView state = accounts.findViewById(R.id.tvTwitchLoginState);

        twitchSwitch.setChecked(true);
        IntentForResult authStart = shadowOf(accounts).getNextStartedActivityForResult();
        assertTrue(authStart.intent.getBooleanExtra(TwitchAuthActivity.EXTRA_FROM_SETTINGS, false));
        TwitchAuthActivity auth = signIn(authStart.intent, "gamer");
        shadowOf(accounts).receiveResult(authStart.intent, shadowOf(auth).getResultCode(), null);
        assertEquals("Gamer", state.getText().toString());
        assertTrue(twitchSwitch.isChecked());

        twitchSwitch.setChecked(false);
        assertNull(TwitchPrefs.getToken(app));
        assertNull(TwitchPrefs.getChannelInfo(app));
        assertEquals(app.getString(R.string.do_login), state.getText().toString());
    }

    @Test
    public void aRefusedSignInReturnsNothing() {
        TwitchAuthActivity auth = Robolectric.buildActivity(TwitchAuthActivity.class).setup().get();
        // The redirect carries the error parameters straight to the WebView client, so the screen
        // finishes CANCELED and no token is stored.
        shadowOf(auth.webView).getWebViewClient().shouldOverrideUrlLoading(auth.webView,
                app.getString(R.string.twitch_redirect_uri) + "?error=access_denied&error_description=The+user+denied+you+access");

        assertTrue(auth.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(auth).getResultCode());
        assertNull(TwitchPrefs.getToken(app));
    }

    @Test
    public void aRejectedTitleLeavesStartForARetry() throws Exception {
        // The token is saved locally, then reset makes the server reject it, so the start fails
        // after consent.
        signIn(new Intent(app, TwitchAuthActivity.class), "streamer");
        // the token dies on the server (signed out elsewhere)
        server.reset();
        TwitchActivity settings = Robolectric.buildActivity(TwitchActivity.class).setup().get();
        settings.btnStart.performClick();
        IntentForResult consent = shadowOf(settings).getNextStartedActivityForResult();
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(settings).receiveResult(consent.intent, Activity.RESULT_OK, StreamerTest.consentResult());
        // Once the spinner hides, the screen must stay open with start clickable and no service
        // started.
        await(() -> !settings.startSpinner.isShown());

        assertFalse(settings.isFinishing());
        assertTrue(settings.btnStart.isClickable());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void chatTestActivitySetsTheStatusOfItsChannel() throws Exception {
        // the replacement's first account holds the channel id the screen names
        String token = server.twitch.signIn("streamer");
        TwitchPrefs.saveAuthData(app, token, TwitchAuthActivity.SCOPES);

        Robolectric.buildActivity(ChatTestActivity.class).setup();
        await(() -> "MY COOL STATUS".equals(server.twitch.status("streamer")));
    }

    /** The person approves {@code login} on the sign-in page; the WebView's redirect is handed on. */
    private TwitchAuthActivity signIn(Intent intent, String login) throws Exception {
        TwitchAuthActivity auth = Robolectric.buildActivity(TwitchAuthActivity.class, intent).setup().get();
        HttpURLConnection page = (HttpURLConnection) new URL(
                shadowOf(auth.webView).getLastLoadedUrl() + "&login=" + login).openConnection();
        // Redirects are not followed so that the Location header of the redirect can be read and
        // passed on.
        page.setInstanceFollowRedirects(false);
        shadowOf(auth.webView).getWebViewClient().shouldOverrideUrlLoading(auth.webView, page.getHeaderField("Location"));
        await(auth::isFinishing);
        return auth;
    }

    /**
     * Up to 1000 rounds, about 10 s of sleeps, then fails with "timed out" if the condition still
     * does not hold.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        await(done, 1000);
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Returns quietly when the rounds run out, leaving the check to the caller; idle runs only the
     * tasks due now and never advances the clock.
     */
    private static void await(BooleanSupplier done, int rounds) throws InterruptedException {
        for (int i = 0; i < rounds && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

}
