/*
 * Starts PlatformServer, asks DonationsInfoTask for the donation data of a token, and polls until
 * the success callback has stored a JsonDAUserInfo or the error callback has set failed. A token
 * of a newly created account must yield that account's page data; an unknown token must reach only
 * the error path.
 */
package com.zenvatix.vkkast.donations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.zenvatix.replacement.PlatformServer;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** DonationsInfoTask over HTTPS to www.donationalerts.ru, which the run maps to the replacement program. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DonationsInfoTaskTest {
    /**
     * The callbacks may run off the test thread, so the results sit in atomics that the polling
     * loop can read. JUnit builds a new test object for each method, so each test starts empty.
     */
    private final AtomicReference<JsonDAUserInfo> info = new AtomicReference<>();
    private final AtomicBoolean failed = new AtomicBoolean();

    @Test
    public void getsTheDonationPageOfARegisteredToken() throws Exception {
        String token = PlatformServer.start().donations.createAccount("streamer");

        new DonationsInfoTask().getDonationsData(token, info::set, () -> failed.set(true));
        // Waiting on either outcome ends the loop as soon as one of them arrives. On timeout, info
        // stays null and the getters below throw.
        await(() -> info.get() != null || failed.get());

        assertEquals("https://www.donationalerts.com/r/streamer", info.get().getDonationUrl());
        assertEquals(50, info.get().getMinDonationAmount());
        assertEquals(300, info.get().getMaxMessageLength());
    }

    @Test
    public void anUnknownTokenEndsInOnError() throws Exception {
        PlatformServer.start();

        new DonationsInfoTask().getDonationsData("not-a-token", info::set, () -> failed.set(true));
        await(() -> info.get() != null || failed.get());

        assertTrue(failed.get());
        assertNull(info.get());
    }

    /**
     * Runs up to 1000 rounds, each a 10 ms sleep followed by a run of every task queued on the
     * Robolectric main looper, where results may be posted. A timeout passes silently, and the
     * caller's assertions decide.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
