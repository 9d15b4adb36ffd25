/*
 * Exercises the start screen under Robolectric. It covers account rows filled from stored
 * credentials or refreshed from PlatformServer, the permission request that guards each platform
 * row, and the dialogs for a stream already running and for an old-device notice. It also covers
 * the popup menu's entries for the policy, accounts, donations and goals. Most tests build
 * StartActivity, click a row or menu item, answer the pending permission request with grant, and
 * then inspect the started activity, service, toast or dialog. Shared static state is reset after
 * use: the active-stream flag, the database file property, the PortalManagedSettings singleton and
 * the Build fields.
 */
package com.zenvatix.vkkast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;
import com.zenvatix.replacement.PlatformServer;
import com.zenvatix.vkkast.ok.OkActivity;
import com.zenvatix.vkkast.ok.OkOverlay;
import com.zenvatix.vkkast.ok.OkUserCache;
import com.zenvatix.vkkast.settings.DASettingsActivity;
import com.zenvatix.vkkast.settings.DASettingsFragment;
import com.zenvatix.vkkast.settings.PrivacyPolicyActivity;
import com.zenvatix.vkkast.settings.SettingsActivity;
import com.zenvatix.vkkast.twitch.TwitchPrefs;
import com.zenvatix.vkkast.twitch.api.ChannelInfo;
import com.zenvatix.vkkast.user.VKHelper;
import com.zenvatix.vkkast.youtube.AbstractOverlayService;
import com.zenvatix.vkkast.youtube.YTAuthActivity;
import com.zenvatix.vkkast.youtube.YTPrefs;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The start screen's jobs, from the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Runs after every test, so the static active-stream flag and the database file property set
     * by some tests never leak into the next one.
     */
    @After
    public void noStream() {
        AbstractOverlayService.Companion.setHasActiveStream(false);
        System.clearProperty(FirebaseDatabase.FILE_PROPERTY);
    }

    @Test
    public void userAgreementOpensThePolicyPageWithLinksKeptInside() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent next = menu(start, R.id.userAgreement).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), next.getComponent().getClassName());

        PrivacyPolicyActivity page = Robolectric.buildActivity(PrivacyPolicyActivity.class, next).setup().get();
        WebView web = page.findViewById(R.id.uaWebView);
        View spinner = page.findViewById(R.id.uaSpinner);
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertEquals("https://policy.example/pp", shadowOf(web).getLastLoadedUrl());
        // The client's callbacks are driven by hand: the spinner is shown while a page loads and
        // is gone once it finishes.
        client.onPageStarted(web, "https://policy.example/pp", null);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        client.onPageFinished(web, "https://policy.example/pp");
        assertEquals(View.GONE, spinner.getVisibility());

        // An ordinary https link returns false, so the WebView loads it itself and the user stays
        // inside the page.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://policy.example/terms"));
        // An intent URL is consumed, and its browser_fallback_url extra, percent-decoded, is
        // loaded in the WebView instead.
        assertTrue(client.shouldOverrideUrlLoading(web,
                "intent://open#Intent;scheme=app;S.browser_fallback_url=https%3A%2F%2Fpolicy.example%2Fweb;end"));
        assertEquals("https://policy.example/web", shadowOf(web).getLastLoadedUrl());
        // A mail link is also consumed but loads nothing, so the last loaded URL is still the
        // fallback page.
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:team@policy.example"));
        assertEquals("https://policy.example/web", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void rowsShowTheStoredAccountsAndRefreshTwitchAndOk() throws Exception {
        PlatformServer server = PlatformServer.start();
        VKHelper.saveToken(app, "vk-token");
        YTPrefs.saveName(app, "Tube Streamer");
        // Stale channel info with display name Old is stored so the test can see it replaced after
        // the start screen refreshes from the server.
        String twitchToken = server.twitch.signIn("twitchstreamer");
        TwitchPrefs.saveAuthData(app, twitchToken, "channel_read");
        TwitchPrefs.saveChannelInfo(app, new Gson().fromJson("{\"_id\":\"1\",\"display_name\":\"Old\"}", ChannelInfo.class));
        okTokens(server.ok.signIn("okstreamer"));

        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Both refreshes finish outside the test thread, so the test waits until the OK cache
        // exists and the Twitch channel name has become the server's.
        await(() -> OkUserCache.isCacheExists(app) && TwitchPrefs.getChannelInfo(app) != null
                && "twitchstreamer".equals(TwitchPrefs.getChannelInfo(app).getName()));

        assertEquals(app.getString(R.string.login_successful), start.tvVKLoginState.getText().toString());
        assertEquals(app.getString(R.string.login_successful), start.tvYTLoginState.getText().toString());
        assertEquals(app.getString(R.string.login_successful), start.tvTwitchLoginState.getText().toString());
        assertEquals(app.getString(R.string.login_successful), start.tvOkLoginState.getText().toString());
        assertEquals("Okstreamer Local", OkUserCache.getCachedUser(app).name);
        assertEquals(View.VISIBLE, start.ivOKLogo.getVisibility());
    }

    @Test
    public void offlineRowsComeFromTheCaches() {
        // With no active network, the Twitch and OK rows must come from stored tokens and caches;
        // VK has nothing stored here and shows do_login.
        offline();
        TwitchPrefs.saveAuthData(app, "twitch-token", "channel_read");
        TwitchPrefs.saveChannelInfo(app, new Gson().fromJson("{\"_id\":\"1\",\"display_name\":\"Tw\"}", ChannelInfo.class));
        // okTokens writes the token and the secret straight into the OK SDK's preference keys.
        okTokens(new String[]{"ok-token", "ok-secret"});
        OkUserCache.saveOkUser(app, "Ok Cached", "", "42");

        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();

        assertEquals(app.getString(R.string.login_successful), start.tvTwitchLoginState.getText().toString());
        assertEquals(app.getString(R.string.login_successful), start.tvOkLoginState.getText().toString());
        assertEquals(app.getString(R.string.do_login), start.tvVKLoginState.getText().toString());
    }

    @Test
    public void okRowAsksPermissionsOpensOkSettingsAndItsResultClosesTheStartScreen() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Clicking a row first requests permissions; grant checks the requested set and answers
        // it.
        start.itemOk.performClick();
        ShadowActivity.IntentForResult opened = grant(start, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        assertEquals(OkActivity.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals(StartActivity.OPEN_OK_STREAM_SETTINGS_REQ_CODE, opened.requestCode);

        // RESULT_OK for OPEN_OK_STREAM_SETTINGS_REQ_CODE finishes the start screen.
        shadowOf(start).receiveResult(opened.intent, Activity.RESULT_OK, null);
        assertTrue(start.isFinishing());
    }

    @Test
    public void aRefusedPermissionShowsItsRationaleAndOpensNothing() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        start.itemYouTube.performClick();
        // Pops whatever was started so far, so the null check below sees only what follows the
        // refusal.
        shadowOf(start).getNextStartedActivity();
        // Answers by hand with the third permission, GET_ACCOUNTS, denied; the expected toast is
        // the contacts rationale.
        start.onRequestPermissionsResult(StartActivity.REQUEST_CODE_PERMISSIONS,
                new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.GET_ACCOUNTS},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});

        assertEquals(app.getString(R.string.contacts_rationale), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(start).getNextStartedActivity());
    }

    @Test
    public void offlineRowsShowNoInternetAndVkOnlyItsNotice() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        start.itemVK.performClick();
        // While online, VK only shows its not-working notice.
        assertEquals(app.getString(R.string.vk_not_working), ShadowToast.getTextOfLatestToast());

        offline();
        // Offline, VK shows the no-internet toast instead.
        start.itemVK.performClick();
        assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        start.itemTwitch.performClick();
        // Toasts are cleared before Twitch's permission request is answered, so the toast checked
        // next must come from that answer.
        ShadowToast.reset();
        // Granting while offline opens nothing for result and shows no_internet.
        assertNull(grant(start, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA));
        assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void youTubeRowOpensItsSignIn() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        start.itemYouTube.performClick();
        ShadowActivity.IntentForResult opened = grant(start,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.GET_ACCOUNTS);
        assertEquals(YTAuthActivity.class.getName(), opened.intent.getComponent().getClassName());
    }

    @Test
    public void xiaomiBeforeMarshmallowGetsTheNoticeOnceAndItClosesTheScreen() {
        // The Build fields are static and shared by every later test, so they are saved here and
        // restored in finally.
        String maker = Build.MANUFACTURER;
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Xiaomi");
        // SDK 22 is below the runtime-permission level, so permissions are granted up front rather
        // than answered through a request.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
            StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
            start.itemOk.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The first click shows the notice instead of opening OK settings; confirming the
            // notice finishes the screen.
            assertNull(shadowOf(start).getNextStartedActivityForResult());
            AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(app.getString(R.string.xiaomi_alert), shadowOf(notice).getMessage().toString());
            notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(start.isFinishing());

            // A second start screen opens OK settings at once, so the notice appears only the
            // first time.
            StartActivity again = Robolectric.buildActivity(StartActivity.class).setup().get();
            again.itemOk.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(shadowOf(again).getNextStartedActivityForResult());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", maker);
        }
    }

    @Test
    public void stopStreamEndsTheRunningOverlayThenOpensTheScreen() {
        // Marks an OK overlay as streaming, so choosing OK again must ask before starting a new
        // stream.
        AbstractOverlayService.Companion.setHasActiveStream(true);
        AbstractOverlayService.Companion.setActiveStreamChannel("ok");
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        start.itemOk.performClick();
        // Once permissions are granted, the row shows the guard dialog instead of starting an
        // activity for result.
        assertNull(grant(start, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA));

        AlertDialog guard = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.alert_new_stream), shadowOf(guard).getMessage().toString());
        guard.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The positive button sends ACTION_DESTROY to the OkOverlay service and then opens
        // OkActivity with a plain start, not for result.
        Intent stop = shadowOf(start).getNextStartedService();
        assertEquals(OkOverlay.class.getName(), stop.getComponent().getClassName());
        assertEquals("ACTION_DESTROY", stop.getStringExtra("ACTION"));
        assertEquals(OkActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancelLeavesTheRunningStreamAndOpensNothing() {
        AbstractOverlayService.Companion.setHasActiveStream(true);
        AbstractOverlayService.Companion.setActiveStreamChannel("youtube");
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        start.itemYouTube.performClick();
        grant(start, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.GET_ACCOUNTS);

        // The neutral button cancels: no stop service is sent and no sign-in screen opens.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(start).getNextStartedService());
        assertNull(shadowOf(start).getNextStartedActivityForResult());
    }

    @Test
    public void accountsOpensTheAccountsScreen() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent next = menu(start, R.id.menuAccounts).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void donationsWaitForTheRemoteSettingsThenOpenTheAlertsSheet() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The settings singleton is cleared after the screen is built, so the donations item finds
        // the remote settings not yet loaded and has to wait with the spinner showing.
        ReflectionHelpers.setStaticField(PortalManagedSettings.class, "pms", null);
        menu(start, R.id.menuDonations);
        assertEquals(View.VISIBLE, start.startSpinner.getVisibility());

        // Once the settings arrive, the alerts sheet is added as a fragment tagged
        // DASettingsFragment and the spinner hides.
        await(() -> start.getSupportFragmentManager().findFragmentByTag("DASettingsFragment") != null);
        assertTrue(start.getSupportFragmentManager().findFragmentByTag("DASettingsFragment") instanceof DASettingsFragment);
        assertEquals(View.GONE, start.startSpinner.getVisibility());
    }

    @Test
    public void backDuringTheDonationsWaitCancelsIt() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        ReflectionHelpers.setStaticField(PortalManagedSettings.class, "pms", null);
        menu(start, R.id.menuDonations);
        // Back during the wait only hides the spinner and cancels the wait; it must not finish the
        // screen.
        start.onBackPressed();
        assertEquals(View.GONE, start.startSpinner.getVisibility());
        assertFalse(start.isFinishing());

        // Waits until loading completes, so a late callback has had its chance to add the sheet;
        // none may appear.
        await(() -> PortalManagedSettings.getInstance().isInitialized());
        assertNull(start.getSupportFragmentManager().findFragmentByTag("DASettingsFragment"));
    }

    @Test
    public void donationsWaitEndsAfterItsTimeout() {
        // Points the database at a missing file, so the settings never arrive and the wait has to
        // run out.
        System.setProperty(FirebaseDatabase.FILE_PROPERTY, "/nonexistent/remote-settings.json");
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        ReflectionHelpers.setStaticField(PortalManagedSettings.class, "pms", null);
        menu(start, R.id.menuDonations);
        assertEquals(View.VISIBLE, start.startSpinner.getVisibility());

        // Advances main-looper time by 3.5 s, past the wait's limit. The screen must then show
        // no_internet and hide the spinner without opening the sheet.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(3500));
        assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, start.startSpinner.getVisibility());
        assertNull(start.getSupportFragmentManager().findFragmentByTag("DASettingsFragment"));
    }

    @Test
    public void goalsOpenTheGoalSettings() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        ReflectionHelpers.setStaticField(PortalManagedSettings.class, "pms", null);
        // Loads the settings first so the goals item finds them ready. It must then start
        // DASettingsActivity with DA_SCREEN set to PARAM_GOALS and add no sheet.
        await(() -> PortalManagedSettings.getInstance().isInitialized());
        Intent next = menu(start, R.id.menuGoals).getNextStartedActivity();
        assertEquals(DASettingsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(DASettingsActivity.PARAM_GOALS, next.getIntExtra(DASettingsActivity.DA_SCREEN, 0));
        assertNull(start.getSupportFragmentManager().findFragmentByTag("DASettingsFragment"));
    }

    /**
     * Opens the settings icon's popup and fires an item by id as a tap would, returning the shadow
     * so callers can read what it started.
     */
    static ShadowActivity menu(StartActivity start, int item) {
        start.icSettings.performClick();
        start.popupMenu.getMenu().performIdentifierAction(item, 0);
        return shadowOf(start);
    }

    /** Answers the pending permission request (which must ask for these) with all granted. */
    static ShadowActivity.IntentForResult grant(StartActivity start, String... permissions) {
        // Takes the latest permission request and drops any activity already started for result,
        // so the value returned is only what the grant itself starts.
        ShadowActivity.PermissionsRequest asked = shadowOf(start).getLastRequestedPermission();
        shadowOf(start).getNextStartedActivityForResult();
        assertEquals(java.util.Arrays.asList(permissions), java.util.Arrays.asList(asked.requestedPermissions));
        // A new int array is all zeros and PERMISSION_GRANTED is 0, so every permission is
        // reported as granted.
        int[] granted = new int[permissions.length];
        start.onRequestPermissionsResult(asked.requestCode, permissions, granted);
        // Null when the grant starts nothing for result, as in the offline and running-stream
        // cases.
        return shadowOf(start).getNextStartedActivityForResult();
    }

    private void offline() {
        // A null active network makes the device look offline to the app.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private void okTokens(String[] tokens) {
        // commit writes synchronously, unlike apply, so the tokens are stored before the activity
        // built next reads them.
        app.getSharedPreferences("ok_sdk_tokens", Context.MODE_PRIVATE).edit()
                .putString("access_token", tokens[0]).putString("session_secret_key", tokens[1]).commit();
    }

    /**
     * Polls up to 1000 times at 10 ms each, about ten seconds, idling the main looper every round
     * so results posted from background work are delivered. The final assert fails the test if the
     * condition never held.
     */
    static void await(BooleanSupplier done) {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interruption becomes a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
