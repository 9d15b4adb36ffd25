/*
 * Runs the OK client path against PlatformServer: sign-in through OkAuthActivity's WebView, a
 * token check, the group list and a new live stream through requestAsync. It then opens a
 * PlayerDataFragment chat that must receive its login frame and a comment injected on the server.
 * SDK answers land in answer and chat calls in events, and await polls both while running the main
 * looper. Each step feeds the next: the first group's id creates the stream, and the stream's
 * chat_server, login_string and video_id drive the chat part.
 */
package com.zenvatix.vkkast.ok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zenvatix.replacement.PlatformServer;
import com.zenvatix.vkkast.ok.chat.NetworkExecutor;
import com.zenvatix.vkkast.ok.chat.player.PlayerDataFragment;
import com.zenvatix.vkkast.ok.chat.websocket.WMessageLogin;
import com.zenvatix.vkkast.ok.chat.websocket.WMessageText;

import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import ru.ok.android.sdk.OkAuthActivity;
import ru.ok.android.sdk.OkAuthListener;
import ru.ok.android.sdk.OkListener;
import ru.ok.android.sdk.Odnoklassniki;
import ru.ok.android.sdk.util.OkAuthType;

/** The OK SDK stand-in's sign-in and requests, and the broadcast's chat (PlayerDataFragment), against the replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OkReplacementTest {
    /**
     * Holds the latest SDK result, a JSONObject on success or the error String. listener() clears
     * it so that each await waits for its own request.
     */
    private final AtomicReference<Object> answer = new AtomicReference<>();

    @Test
    public void signInGroupsBroadcastAndAViewersChatComment() throws Exception {
        PlatformServer server = PlatformServer.start();
        Odnoklassniki ok = Odnoklassniki.createInstance(RuntimeEnvironment.getApplication(), "YOUR_OK_APP_ID", "YOUR_OK_APP_KEY");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // This only records a for-result start on host; the sign-in page is built by hand from
        // that intent.
        ok.requestAuthorization(host, "okauth://okYOUR_OK_APP_ID", OkAuthType.ANY, "VALUABLE_ACCESS", "VIDEO_CONTENT");
        ShadowActivity.IntentForResult auth = shadowOf(host).getNextStartedActivityForResult();
        OkAuthActivity page = Robolectric.buildActivity(OkAuthActivity.class, auth.intent).setup().get();
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        // The login parameter chooses the account the server approves. approve returns the
        // redirect target instead of following it.
        String redirect = approve(shadowOf(web).getLastLoadedUrl() + "&login=okstreamer");
        // Passing the redirect to the page's WebViewClient sets the page's result code and intent.
        // onAuthActivityResult then turns those into a listener call.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
        ok.onAuthActivityResult(auth.requestCode, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent(),
                new OkAuthListener() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        answer.set(json);
                    }

                    @Override
                    public void onError(String error) {
                        answer.set(error);
                    }

                    @Override
                    public void onCancel(String error) {
                        answer.set(error);
                    }
                });
        // No await precedes this check, so the listener must have run inside onAuthActivityResult.
        assertTrue(answer.get() instanceof JSONObject);

        ok.checkValidTokens(listener());
        assertTrue(await() instanceof JSONObject);
        Map<String, String> params = new HashMap<>();
        params.put("statuses", "ADMIN,MODERATOR");
        ok.requestAsync("group.getUserGroupsInfo", params, null, listener());
        JSONObject groups = (JSONObject) await();
        // Two groups come back for the requested statuses. The first one's groupId becomes the gid
        // of the new stream.
        assertEquals(2, groups.getJSONArray("userGroups").length());
        params.clear();
        params.put("title", "Live");
        params.put("gid", groups.getJSONArray("userGroups").getJSONObject(0).getString("groupId"));
        ok.requestAsync("video.createLiveStream", params, null, listener());
        JSONObject live = (JSONObject) await();

        // The chat's callbacks fill this list while event() reads it on the test thread, hence a
        // copy-on-write list.
        List<Object> events = new CopyOnWriteArrayList<>();
        PlayerDataFragment chat = new PlayerDataFragment(true, 0, false, "73", 0L, NetworkExecutor.executor);
        // A dynamic proxy implements every Listener method. equals and hashCode answer by identity
        // and toString with a fixed text; any other call records its last argument, or null if it
        // has none.
        chat.addListener((PlayerDataFragment.Listener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{PlayerDataFragment.Listener.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : "listener";
                    }
                    events.add(args == null ? null : args[args.length - 1]);
                    return null;
                }));
        chat.init("123", live.getString("chat_server"), live.getString("login_string"));
        // The login frame must arrive before the viewer comments, so the comment goes over a live
        // connection.
        await(() -> event(events, WMessageLogin.class) != null);
        server.ok.viewerComments(live.getString("video_id"), "olga", "Hi!");
        await(() -> event(events, WMessageText.class) != null);
        chat.destroy();

        assertTrue(((WMessageLogin) event(events, WMessageLogin.class)).owner);
        WMessageText text = (WMessageText) event(events, WMessageText.class);
        assertEquals("Hi!", text.text);
        // The comment carries the full name the server holds for the login olga.
        assertEquals("Olga Local", text.user.getFullName());
        assertEquals(1, server.ok.live(live.getString("video_id")).onlines());
    }

    /** The first argument of this type the chat handed to its listener. */
    private static Object event(List<Object> events, Class<?> type) {
        // Returns null while no matching event has arrived, which the await conditions read as not
        // yet.
        for (Object e : events) {
            if (type.isInstance(e)) return e;
        }
        return null;
    }

    /** The user approves the sign-in page; returns where it sends the browser. */
    private static String approve(String url) throws Exception {
        // Redirects are not followed, so the 302 and its Location header can be read.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        return c.getHeaderField("Location");
    }

    /**
     * Clears answer first so that a stale result can't satisfy the next await. Call this right
     * before its request.
     */
    private OkListener listener() {
        answer.set(null);
        return new OkListener() {
            @Override
            public void onSuccess(JSONObject json) {
                answer.set(json);
            }

            @Override
            public void onError(String error) {
                answer.set(error);
            }
        };
    }

    /**
     * Gives null after about 10 s without an answer, which makes the caller's cast or instanceof
     * check fail.
     */
    private Object await() throws InterruptedException {
        await(() -> answer.get() != null);
        return answer.get();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
