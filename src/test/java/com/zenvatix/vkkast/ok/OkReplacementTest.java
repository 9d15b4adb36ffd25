package com.zenvatix.vkkast.ok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.zenvatix.replacement.PlatformServer;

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

/** The OK SDK stand-in's sign-in and requests, and the broadcast's chat, against the replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OkReplacementTest {
    private final AtomicReference<Object> answer = new AtomicReference<>();

    @Test
    public void signInGroupsBroadcastAndAViewersChatComment() throws Exception {
        PlatformServer server = PlatformServer.start();
        Odnoklassniki ok = Odnoklassniki.createInstance(RuntimeEnvironment.getApplication(), "YOUR_OK_APP_ID", "YOUR_OK_APP_KEY");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ok.requestAuthorization(host, "okauth://okYOUR_OK_APP_ID", OkAuthType.ANY, "VALUABLE_ACCESS", "VIDEO_CONTENT");
        ShadowActivity.IntentForResult auth = shadowOf(host).getNextStartedActivityForResult();
        OkAuthActivity page = Robolectric.buildActivity(OkAuthActivity.class, auth.intent).setup().get();
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        String redirect = approve(shadowOf(web).getLastLoadedUrl() + "&login=okstreamer");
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
        assertTrue(answer.get() instanceof JSONObject);

        ok.checkValidTokens(listener());
        assertTrue(await() instanceof JSONObject);
        Map<String, String> params = new HashMap<>();
        params.put("statuses", "ADMIN,MODERATOR");
        ok.requestAsync("group.getUserGroupsInfo", params, null, listener());
        JSONObject groups = (JSONObject) await();
        assertEquals(2, groups.getJSONArray("userGroups").length());
        params.clear();
        params.put("title", "Live");
        params.put("gid", groups.getJSONArray("userGroups").getJSONObject(0).getString("groupId"));
        ok.requestAsync("video.createLiveStream", params, null, listener());
        JSONObject live = (JSONObject) await();

        List<String> frames = new CopyOnWriteArrayList<>();
        WebSocket chat = new WebSocketFactory().createSocket("wss://" + live.getString("chat_server"));
        chat.addListener(new WebSocketAdapter() {
            @Override
            public void onTextMessage(WebSocket websocket, String text) {
                frames.add(text);
            }
        });
        chat.connect();
        chat.sendText("{\"type\":\"SYSTEM\",\"systemType\":\"LOGIN\",\"seq\":\"1\",\"loginString\":\""
                + live.getString("login_string") + "\",\"clientType\":\"STREAMER\",\"lite\":\"false\"}");
        await(() -> !frames.isEmpty());
        JSONObject login = new JSONObject(frames.get(0));
        assertTrue(login.getBoolean("owner"));
        server.ok.viewerComments(live.getString("video_id"), "olga", "Hi!");
        await(() -> frames.size() >= 4);
        chat.disconnect();

        JSONObject text = new JSONObject(frames.get(3));
        assertEquals("Hi!", text.getString("text"));
        assertEquals("Olga", text.getJSONObject("userInfo").getString("firstName"));
        assertEquals(1, new JSONObject(frames.get(2)).getInt("onlines"));
    }

    /** The user approves the sign-in page; returns where it sends the browser. */
    private static String approve(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        return c.getHeaderField("Location");
    }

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
