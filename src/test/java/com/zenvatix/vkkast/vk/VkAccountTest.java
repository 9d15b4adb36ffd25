package com.zenvatix.vkkast.vk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKScope;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKServiceActivity;
import com.zenvatix.replacement.PlatformServer;
import com.zenvatix.vkkast.PortalManagedSettings;
import com.zenvatix.vkkast.R;
import com.zenvatix.vkkast.settings.SettingsActivity;
import com.zenvatix.vkkast.user.VKHelper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The accounts screen's VK switch: sign-in through the VK SDK's page saves the profile; off signs out. */
@RunWith(RobolectricTestRunner.class)
public class VkAccountTest {

    @After
    public void forgetSession() {
        VKSdk.logout();
        ReflectionHelpers.setStaticField(PortalManagedSettings.class, "pms", null);
    }

    @Test
    public void switchSignsInSavesProfileAndSignsOut() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        long me = PlatformServer.start().vk.account("vkstreamer");
        VKSdk.logout();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SwitchCompat vkSwitch = settings.findViewById(R.id.switchVK);
        assertFalse(vkSwitch.isChecked());

        vkSwitch.setChecked(true);
        ShadowActivity screen = shadowOf(settings);
        ShadowActivity.IntentForResult login = screen.getNextStartedActivityForResult();
        assertEquals(VKServiceActivity.class.getName(), login.intent.getComponent().getClassName());
        assertTrue(login.intent.getStringArrayListExtra("arg2").containsAll(java.util.List.of(VKScope.WALL, VKScope.VIDEO)));

        // the SDK's sign-in page, answered by the replacement for the local account
        VKServiceActivity service = Robolectric.buildActivity(VKServiceActivity.class, login.intent).setup().get();
        WebView page = findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        HttpURLConnection http = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl() + "&login=vkstreamer").openConnection();
        http.setInstanceFollowRedirects(false);
        String redirect = http.getHeaderField("Location");
        http.disconnect();
        shadowOf(page).getWebViewClient().onPageStarted(page, redirect, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isFinishing());
        screen.receiveResult(login.intent, shadowOf(service).getResultCode(), shadowOf(service).getResultIntent());

        await(() -> VKHelper.getUserId(context) != null);
        assertEquals(String.valueOf(me), VKHelper.getUserId(context));
        assertEquals("Vkstreamer Local", VKHelper.getFullName(context));
        assertTrue(VKHelper.getPhotoUrl(context).endsWith("_200.png"));
        assertEquals(VKAccessToken.currentToken().accessToken, VKHelper.getToken(context));
        assertTrue(vkSwitch.isChecked());

        vkSwitch.setChecked(false);
        assertNull(VKAccessToken.currentToken());
        assertNull(VKHelper.getToken(context));
        assertEquals(context.getString(R.string.do_login),
                ((android.widget.TextView) settings.findViewById(R.id.tvVKLoginState)).getText().toString());
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
