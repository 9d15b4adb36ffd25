/*
 * Checks that TokenChecker calls the valid callback for a token of an account created on
 * PlatformServer and the invalid callback for an unknown token. It also checks that cancel() right
 * after checkToken suppresses both. Each callback appends a label to calls, and await counts those
 * labels.
 */
package com.zenvatix.vkkast.donations;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zenvatix.replacement.PlatformServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** TokenChecker against the DonationAlerts part of the replacement program. */
@RunWith(RobolectricTestRunner.class)
public class TokenCheckerTest {
    private final List<String> calls = new ArrayList<>();

    @Test
    public void issuedTokenIsValidAndUnknownOneInvalid() throws Exception {
        String token = PlatformServer.start().donations.createAccount("streamer");

        new TokenChecker().checkToken(token, () -> calls.add("valid"), () -> calls.add("invalid"));
        await(1);
        // This check starts only after the first answer was counted, so the order in calls matches
        // the order of the checks. await(2) includes the earlier entry.
        new TokenChecker().checkToken("not-a-token", () -> calls.add("valid"), () -> calls.add("invalid"));
        await(2);

        assertEquals(List.of("valid", "invalid"), calls);
    }

    @Test
    public void cancelledCheckCallsNothing() throws Exception {
        String token = PlatformServer.start().donations.createAccount("streamer");
        TokenChecker checker = new TokenChecker();

        checker.checkToken(token, () -> calls.add("valid"), () -> calls.add("invalid"));
        // The check is cancelled before the looper runs again, so whatever result arrives must be
        // dropped. await(1) then runs for its full time.
        checker.cancel();
        await(1);

        assertEquals(List.of(), calls);
    }

    /** Runs the main looper until there are that many calls, at most 3 s. */
    private void await(int count) throws InterruptedException {
        for (int i = 0; i < 300 && calls.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
