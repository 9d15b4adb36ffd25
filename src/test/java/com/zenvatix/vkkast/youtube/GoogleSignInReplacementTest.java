/*
 * Drives GoogleAuthActivity's sign-in against the server that PlatformServer.start() runs. The
 * activity's WebView loads the sign-in page, and the test requests that page itself with a login
 * added. The redirect it gets back is handed to the WebView client as a navigation, and the
 * activity must then finish with RESULT_OK and a token.
 */
package com.zenvatix.vkkast.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.zenvatix.replacement.PlatformServer;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** GoogleAuthActivity against the replacement's sign-in page and token endpoint. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GoogleSignInReplacementTest {

    @Test
    public void theApprovedCodeIsExchangedForAToken() throws Exception {
        PlatformServer.start();
        GoogleAuthActivity activity = Robolectric.buildActivity(GoogleAuthActivity.class).setup().get();
        // The login is appended with '&', so the loaded URL must already carry a query string.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(activity.webView).getLastLoadedUrl()
                + "&login=ytuser").openConnection();
        // Without this the connection would follow the redirect, and the Location header read next
        // would be lost.
        page.setInstanceFollowRedirects(false);
        String redirect = page.getHeaderField("Location");

        shadowOf(activity.webView).getWebViewClient().shouldOverrideUrlLoading(activity.webView, redirect);
        // Up to 1000 polls 10 ms apart, about ten seconds; each idle runs whatever the exchange
        // posted to the main looper.
        for (int i = 0; i < 1000 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getStringExtra(GoogleAuthActivity.EXTRA_TOKEN).startsWith("ya29."));
    }
}
