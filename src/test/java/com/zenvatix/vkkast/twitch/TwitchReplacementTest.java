package com.zenvatix.vkkast.twitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zenvatix.replacement.PlatformServer;
import com.zenvatix.vkkast.models.Comment;
import com.zenvatix.vkkast.twitch.api.ApiFactory;
import com.zenvatix.vkkast.twitch.api.ChannelInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ApiFactory's Twitch API and TwitchChat's IRC against the replacement. */
@RunWith(RobolectricTestRunner.class)
public class TwitchReplacementTest {

    @Test
    public void theChatReadsAViewersMessageAndTheApiCountsViewers() throws Exception {
        PlatformServer server = PlatformServer.start();
        String token = server.twitch.signIn("caster");
        ChannelInfo channel = ApiFactory.getTwitchApi().getUserData("OAuth " + token).execute().body();
        List<Comment> comments = new CopyOnWriteArrayList<>();
        AtomicBoolean connected = new AtomicBoolean();
        TwitchChat chat = new TwitchChat(new TwitchChat.TwitchCallback() {
            @Override
            public void onConnected() {
                connected.set(true);
            }

            @Override
            public void onDisconnected() {
            }

            @Override
            public void onMessage(Comment comment) {
                comments.add(comment);
            }
        });
        chat.init("YOUR_TWITCH_CLIENT_ID", token, channel.getDisplayName());
        await(() -> connected.get() && server.twitch.chatters("caster") == 1);
        server.twitch.say("caster", "viewer", "GLHF!");
        await(() -> !comments.isEmpty());
        server.twitch.ping();
        await(() -> server.twitch.pongs.get() > 0);
        chat.destroy();

        assertEquals("GLHF!", comments.get(0).getText());
        assertEquals("viewer", comments.get(0).getAuthor());
        assertTrue(server.twitch.pongs.get() > 0);
        server.publish(channel.getStreamKey());
        server.twitch.watch("caster", "viewer");
        assertEquals(1, ApiFactory.getTwitchApi().getStreamInfo("YOUR_TWITCH_CLIENT_ID", Long.parseLong(channel.getId()))
                .execute().body().getViewersCount());
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
