/*
 * Drives the accounts screen end to end under Robolectric. Each test opens it as a user would,
 * through the start screen's popup menu, then toggles a platform switch and plays the sign-in
 * round trip by hand. The switch starts an activity for result. The test then either runs that
 * sign-in page against PlatformServer, hands the SDK its answer directly, or stores the name
 * itself, and feeds the result back with receiveResult. Turning the switch off must clear the
 * stored credentials and bring back the do_login label. The await and menu helpers come from
 * StartActivityTest.
 */
package com.zenvatix.vkkast;

import static com.zenvatix.vkkast.StartActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.zenvatix.replacement.PlatformServer;
import com.zenvatix.vkkast.settings.SettingsActivity;
import com.zenvatix.vkkast.user.VKHelper;
import com.zenvatix.vkkast.youtube.YTAuthActivity;
import com.zenvatix.vkkast.youtube.YTPrefs;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import ru.ok.android.onelog.OneLog;
import ru.ok.android.onelog.OneLogItem;
import ru.ok.android.sdk.Odnoklassniki;

/** The accounts screen, opened from the start screen's popup: each platform's state, log in and log out. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Application context used to seed the stored accounts and to read the expected strings.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void showsTheStoredAccounts() {
        // VK and YouTube are seeded as signed in while Twitch has nothing stored, so the screen
        // must show two checked rows and one do_login row.
        VKHelper.saveToken(app, "vk-token");
        VKHelper.saveVKInfo(app, "1", "Vera", "Kay", "http://localhost:18080/vk/img/1.png");
        YTPrefs.saveName(app, "Tube Streamer");
        SettingsActivity settings = open();

        assertTrue(((SwitchCompat) settings.findViewById(R.id.switchVK)).isChecked());
        assertEquals("Vera Kay", text(settings, R.id.tvVKLoginState));
        assertTrue(((SwitchCompat) settings.findViewById(R.id.switchYT)).isChecked());
        assertEquals("Tube Streamer", text(settings, R.id.tvYTLoginState));
        assertFalse(((SwitchCompat) settings.findViewById(R.id.switchTwitch)).isChecked());
        assertEquals(app.getString(R.string.do_login), text(settings, R.id.tvTwitchLoginState));
    }

    @Test
    public void okLogsInThroughItsSignInPageAndOut() throws Exception {
        PlatformServer.start();
        SettingsActivity settings = open();
        // The OK row is filled in asynchronously, so the test waits for its initial do_login label
        // before toggling.
        await(() -> app.getString(R.string.do_login).equals(text(settings, R.id.tvOkLoginState)));
        SwitchCompat ok = settings.findViewById(R.id.switchOK);

        // Checking the switch starts the OK sign-in activity for result rather than logging in on
        // the spot.
        ok.setChecked(true);
        ShadowActivity.IntentForResult auth = shadowOf(settings).getNextStartedActivityForResult();
        Activity page = signIn(auth.intent, "okaccount");
        // Hands the sign-in page's own result code and data back to the accounts screen, as the
        // framework would on return.
        shadowOf(settings).receiveResult(auth.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        await(() -> "Okaccount Local".equals(text(settings, R.id.tvOkLoginState)));
        assertTrue(ok.isChecked());

        // Unchecking logs out synchronously: the SDK's tokens and the label are both cleared with
        // no wait.
        ok.setChecked(false);
        assertFalse(Odnoklassniki.getInstance().isTokensExist());
        assertEquals(app.getString(R.string.do_login), text(settings, R.id.tvOkLoginState));
    }

    @Test
    public void youTubeLogsInThroughItsAuthScreenAndOut() {
        SettingsActivity settings = open();
        SwitchCompat yt = settings.findViewById(R.id.switchYT);

        yt.setChecked(true);
        ShadowActivity.IntentForResult auth = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(YTAuthActivity.class.getName(), auth.intent.getComponent().getClassName());
        assertTrue(auth.intent.getBooleanExtra(YTAuthActivity.EXTRA_FROM_SETTINGS, false));
        // The name is saved before the result arrives because the label is expected to show it as
        // soon as RESULT_OK comes back with null data.
        YTPrefs.saveName(app, "Tube Streamer");
        shadowOf(settings).receiveResult(auth.intent, Activity.RESULT_OK, null);
        assertEquals("Tube Streamer", text(settings, R.id.tvYTLoginState));

        yt.setChecked(false);
        assertNull(YTPrefs.getName(app));
        assertEquals(app.getString(R.string.do_login), text(settings, R.id.tvYTLoginState));
        // Logging out also queues a OneLog item whose param is logout_youtube; lastLogged reads
        // the newest queued item.
        assertEquals("logout_youtube", lastLogged().getCustom().get("param"));
    }

    @Test
    public void vkLogsInWithTheSdksAnswerAndOut() throws Exception {
        PlatformServer server = PlatformServer.start();
        // token[0] is the access token and token[1] the user id, as the extra string built below
        // shows.
        String[] token = server.vk.signIn("vkaccount");
        SettingsActivity settings = open();
        SwitchCompat vk = settings.findViewById(R.id.switchVK);

        vk.setChecked(true);
        ShadowActivity.IntentForResult auth = shadowOf(settings).getNextStartedActivityForResult();
        // what the SDK's VKServiceActivity does with the sign-in page's answer before it returns
        Method process = VKSdk.class.getDeclaredMethod("processActivityResult", Context.class, int.class, Intent.class,
                VKCallback.class);
        process.setAccessible(true);
        process.invoke(null, app, Activity.RESULT_OK, new Intent().putExtra("extra-token-data",
                "access_token=" + token[0] + "&user_id=" + token[1] + "&expires_in=0"), new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken res) {
            }

            @Override
            public void onError(VKError error) {
            }
        });
        // Only now is the screen told RESULT_OK, with no data, so the token must already have been
        // stored by the SDK step above.
        shadowOf(settings).receiveResult(auth.intent, Activity.RESULT_OK, null);
        assertEquals(token[0], VKHelper.getToken(app));
        await(() -> "Vkaccount Local".equals(text(settings, R.id.tvVKLoginState)));
        assertTrue(vk.isChecked());

        vk.setChecked(false);
        assertNull(VKHelper.getToken(app));
        assertEquals(app.getString(R.string.do_login), text(settings, R.id.tvVKLoginState));
    }

    /**
     * Builds a real StartActivity and follows its Accounts menu item, so SettingsActivity starts
     * with exactly the intent the start screen sends.
     */
    private static SettingsActivity open() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent next = StartActivityTest.menu(start, R.id.menuAccounts).getNextStartedActivity();
        return Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
    }

    /** Opens a platform's sign-in screen and signs in as {@code login} on the replacement's page. */
    private static Activity signIn(Intent intent, String login) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity page = Robolectric.buildActivity(type, intent).setup().get();
        // The sign-in activity's first content child is taken to be its WebView.
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        // Adding &login= relies on the loaded URL already having a query string. Redirects are not
        // followed, so the Location header can be handed to the page's WebViewClient as a
        // navigation to intercept.
        HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl() + "&login=" + login).openConnection();
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, c.getHeaderField("Location"));
        return page;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static OneLogItem lastLogged() {
        List<OneLogItem> items = OneLog.getInstance("ok.mobile.apps.kast").getQueuedItems();
        // Throws an index error if nothing has been queued.
        return items.get(items.size() - 1);
    }
}
