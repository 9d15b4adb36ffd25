package com.zenvatix.vkkast.vk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.zenvatix.replacement.PlatformServer;
import com.zenvatix.vkkast.models.Comment;
import com.zenvatix.vkkast.models.IOnGetData;
import com.zenvatix.vkkast.vk.stream.JsonStreamResponse;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The VK SDK's sign-in result, video.startStreaming and VkDataProvider's polls against the replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VkReplacementTest {

    @Test
    public void aViewersCommentLikeAndViewReachTheDataProvider() throws Exception {
        PlatformServer server = PlatformServer.start();
        String[] token = server.vk.signIn("vkstreamer");
        VKSdk.customInitialize(RuntimeEnvironment.getApplication(), 1, "5.21");
        AtomicReference<VKAccessToken> signedIn = new AtomicReference<>();
        Intent result = new Intent().putExtra("extra-token-data",
                "access_token=" + token[0] + "&user_id=" + token[1] + "&expires_in=0");
        // what VKServiceActivity does with the sign-in page's answer
        Method process = VKSdk.class.getDeclaredMethod("processActivityResult", Context.class, int.class, Intent.class,
                VKCallback.class);
        process.setAccessible(true);
        process.invoke(null, RuntimeEnvironment.getApplication(), Activity.RESULT_OK, result,
                new VKCallback<VKAccessToken>() {
                    @Override
                    public void onResult(VKAccessToken res) {
                        signedIn.set(res);
                    }

                    @Override
                    public void onError(VKError error) {
                    }
                });
        assertEquals(token[1], signedIn.get().userId);

        JSONObject groups = call(new VKRequest("groups.get", VKParameters.from("user_id", token[1], "extended", "1",
                "filter", "editor", "fields", "can_upload_video")));
        String groupId = groups.getJSONObject("response").getJSONArray("items").getJSONObject(0).getString("id");
        JSONObject started = call(new VKRequest("video.startStreaming", VKParameters.from("group_id", groupId,
                "name", "Live", "wallpost", 1, "description", " #kast ")));
        JsonStreamResponse stream = JsonStreamResponse.getResponse(started.getString("response"));
        assertTrue(stream.getFullUrl().startsWith("rtmp://localhost:1935/vk/"));

        PlatformServer.get().vk.comment(server.vk.latestVideo(), "anna", "Hello from the chat");
        server.vk.like(server.vk.latestVideo(), "anna");
        server.vk.watch(server.vk.latestVideo(), "anna");
        List<Comment> comments = new ArrayList<>();
        AtomicInteger likes = new AtomicInteger(-1);
        AtomicInteger viewers = new AtomicInteger(-1);
        VkDataProvider provider = new VkDataProvider(new IOnGetData() {
            @Override
            public void onGetLikes(int count) {
                likes.set(count);
            }

            @Override
            public void onGetViewers(int count) {
                viewers.set(count);
            }

            @Override
            public void onGetNewComments(ArrayList<Comment> list) {
                comments.addAll(list);
            }
        });
        provider.setGroupId("-" + groupId);
        provider.setVideoId(stream.getVideoId());
        provider.setPostId(stream.getPostId());
        provider.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        await(() -> !comments.isEmpty() && likes.get() >= 0 && viewers.get() >= 0);
        provider.stop();

        assertEquals("Hello from the chat", comments.get(0).getText());
        assertEquals("Anna Local", comments.get(0).getAuthor());
        assertEquals(1, likes.get());
        assertEquals(1, viewers.get());
    }

    private static JSONObject call(VKRequest request) throws InterruptedException {
        AtomicReference<JSONObject> json = new AtomicReference<>();
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                json.set(response.json);
            }
        });
        await(() -> json.get() != null);
        return json.get();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
