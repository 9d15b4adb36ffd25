/*
 * Checks the donation settings screens against a local PlatformServer: the alerts sheet opened
 * from the start screen menu, and the goal screen opened from TwitchActivity. Each test types a
 * widget URL into the screen's EditText and clicks its single button, which connects when nothing
 * is saved and asks for confirmation before disconnecting once connected. Results are read from
 * PrefsHelper, the button label, toasts and the goal icon. Server checks finish asynchronously, so
 * the tests wait for the saved URL or the toast.
 */
package com.zenvatix.vkkast;

import static com.zenvatix.vkkast.StartActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.zenvatix.replacement.PlatformServer;
import com.zenvatix.vkkast.donations.PrefsHelper;
import com.zenvatix.vkkast.settings.DAGoalFragment;
import com.zenvatix.vkkast.settings.DASettingsActivity;
import com.zenvatix.vkkast.settings.DASettingsFragment;
import com.zenvatix.vkkast.twitch.TwitchActivity;
import com.zenvatix.vkkast.twitch.TwitchPrefs;
import com.zenvatix.vkkast.twitch.api.ChannelInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The alerts sheet and the goal screen connect widget URLs against the replacement's DonationAlerts part. */
@RunWith(RobolectricTestRunner.class)
public class DonationSettingsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void alertsUrlConnectsDisconnectsAndConnectsAgainInTheSameSheet() throws Exception {
        PlatformServer server = PlatformServer.start();
        // The widget URL comes from the server's donations part, for a newly created account.
        String url = server.donations.alertsWidgetUrl(server.donations.createAccount("alertstreamer"));
        View sheet = alertsSheet().getView();

        connect(sheet, url);
        // The check runs asynchronously, so the test waits for the saved URL before it reads the
        // label and the toast.
        await(() -> url.equals(PrefsHelper.getDonationsUrl(app)));
        assertEquals(app.getString(R.string.connected), button(sheet).getText().toString());
        assertEquals(app.getString(R.string.donats_connected), ShadowToast.getTextOfLatestToast());
        // The streamer page URL is saved as well, derived from the account name.
        assertEquals("https://www.donationalerts.com/r/alertstreamer", PrefsHelper.getDonationsStreamerUrl(app));

        turnOff(sheet, R.string.turn_off_da_alert);
        // Disconnecting stores an empty string, not null.
        assertEquals("", PrefsHelper.getDonationsUrl(app));
        assertEquals(app.getString(R.string.to_plug_da), button(sheet).getText().toString());

        connect(sheet, url);
        await(() -> url.equals(PrefsHelper.getDonationsUrl(app)));
    }

    @Test
    public void goalUrlConnectsAndDisconnectsAndTheStreamScreenIconFollows() throws Exception {
        PlatformServer server = PlatformServer.start();
        String url = server.donations.goalWidgetUrl(server.donations.createAccount("goalstreamer"), "New camera", 5000);
        // TwitchActivity is given saved channel info before it is built.
        TwitchPrefs.saveChannelInfo(app, new Gson().fromJson("{\"_id\":\"7\",\"display_name\":\"Tw\"}", ChannelInfo.class));
        ActivityController<TwitchActivity> twitch = Robolectric.buildActivity(TwitchActivity.class).setup();
        twitch.get().findViewById(R.id.vGoal).performClick();
        Intent next = shadowOf(twitch.get()).getNextStartedActivity();
        // Clicking vGoal must start DASettingsActivity with DA_SCREEN set to PARAM_GOALS; 0 is
        // what a missing extra would read as.
        assertEquals(DASettingsActivity.PARAM_GOALS, next.getIntExtra(DASettingsActivity.DA_SCREEN, 0));
        DASettingsActivity screen = Robolectric.buildActivity(DASettingsActivity.class, next).setup().get();
        Fragment goal = screen.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(goal instanceof DAGoalFragment);
        View view = goal.getView();

        connect(view, url);
        await(() -> url.equals(PrefsHelper.getDonationsGoalUrl(app)));
        assertEquals(app.getString(R.string.connected), button(view).getText().toString());
        // The test pauses and resumes TwitchActivity and then expects the goal icon to match the
        // new state.
        twitch.pause().resume();
        ImageView icon = twitch.get().findViewById(R.id.ivGoal);
        // getCreatedFromResId tells which drawable resource the icon was created from.
        assertEquals(R.drawable.ic_goal_on, shadowOf(icon.getDrawable()).getCreatedFromResId());

        turnOff(view, R.string.turn_off_da_goal_alert);
        assertEquals("", PrefsHelper.getDonationsGoalUrl(app));
        twitch.pause().resume();
        assertEquals(R.drawable.ic_goal, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aWrongUrlOrAnUnknownTokenShowsItsMessage() throws Exception {
        PlatformServer.start();
        View sheet = alertsSheet().getView();

        // In the alerts sheet a goal widget URL is rejected at once, with no server answer to wait
        // for.
        connect(sheet, "https://www.donationalerts.com/widget/donation-goal?id=1&token=abc");
        assertEquals(app.getString(R.string.donations_url_error), ShadowToast.getTextOfLatestToast());

        connect(sheet, "https://www.donationalerts.com/widget/alerts?group_id=1&token=unknown");
        // A well-formed alerts URL with an unknown token is rejected only after the server
        // answers, so the message is awaited, and nothing gets saved.
        await(() -> app.getString(R.string.donats_url_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", PrefsHelper.getDonationsUrl(app));
    }

    @Test
    public void closingTheSheetDropsAPendingCheck() throws Exception {
        PlatformServer.start();
        DASettingsFragment sheet = alertsSheet();
        connect(sheet.getView(), "https://www.donationalerts.com/widget/alerts?group_id=1&token=unknown");
        // The sheet is dismissed while the server check is still pending.
        sheet.dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowToast.reset();
        // With toasts cleared, the check gets 1.5 s to finish. Idling the main looper then runs
        // anything it posted, and still no toast may appear.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** The start screen's popup: Donations opens the alerts sheet once the remote settings are read. */
    private static DASettingsFragment alertsSheet() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The static pms field of PortalManagedSettings is set to null before the wait for
        // getInstance() to report that it is initialized.
        ReflectionHelpers.setStaticField(PortalManagedSettings.class, "pms", null);
        await(() -> PortalManagedSettings.getInstance().isInitialized());
        StartActivityTest.menu(start, R.id.menuDonations);
        shadowOf(Looper.getMainLooper()).idle();
        // The sheet is found by its fragment tag once the main looper has run the menu action.
        return (DASettingsFragment) start.getSupportFragmentManager().findFragmentByTag("DASettingsFragment");
    }

    private static void connect(View view, String url) {
        ((EditText) view.findViewById(R.id.etDAUrl)).setText(url);
        button(view).performClick();
    }

    /**
     * On a connected view the button opens a confirmation dialog. Its message must be the expected
     * question; then its positive button is clicked and the main looper is idled so that the
     * result is applied.
     */
    private void turnOff(View view, int question) {
        button(view).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(question), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Button button(View view) {
        return view.findViewById(R.id.btnAddDonations);
    }
}
