/*
 * Checks that the application loads the remote settings at start-up. Before the class runs, a
 * temporary JSON file holding the remote values is named through FirebaseDatabase.FILE_PROPERTY.
 * The PortalManagedSettings singleton is cleared so that getInstance builds a new one. The test
 * registers a finish listener, pumps the main looper until it fires, and expects the initialized
 * flag, the typed setting and the raw "pms" preference to reflect the file. Afterwards the
 * property and the singleton are reset, so later classes in the same sandbox start clean.
 */
package com.zenvatix.vkkast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

/** The application starts and copies the remote settings into its "pms" preferences. */
@RunWith(RobolectricTestRunner.class)
public class PortalManagedSettingsTest {

    @BeforeClass
    public static void giveRemoteValues() throws Exception {
        File db = File.createTempFile("remote-settings", ".json");
        db.deleteOnExit();
        Files.write(db.toPath(), "{\"newDonations_enabled\": true, \"limits\": {\"goals\": 3}}"
                .getBytes(StandardCharsets.UTF_8));
        System.setProperty(FirebaseDatabase.FILE_PROPERTY, db.getPath());
        // A fresh process: an earlier test of this sandbox may have left the singleton set.
        ReflectionHelpers.setStaticField(PortalManagedSettings.class, "pms", null);
    }

    @AfterClass
    public static void forgetRemoteValues() {
        System.clearProperty(FirebaseDatabase.FILE_PROPERTY);
        ReflectionHelpers.setStaticField(PortalManagedSettings.class, "pms", null);
    }

    @Test
    public void startFillsSettingsFromTheDatabaseAndCallsListeners() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof KastApplication);
        PortalManagedSettings settings = PortalManagedSettings.getInstance();
        AtomicInteger finished = new AtomicInteger();
        settings.addOnFinishedListener(finished::incrementAndGet);

        // Polls at most 500 times at 10 ms each, about five seconds, idling the main looper every
        // round so callbacks posted there can run; it stops early once the listener has fired.
        for (int i = 0; i < 500 && finished.get() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(1, finished.get());
        assertTrue(settings.isInitialized());
        assertTrue(PortalManagedSetting.DONATIONS_SETTINGS.getBoolean());
        // The nested object comes back as the text of its map form, so {"goals": 3} in the file
        // reads back as {goals=3}.
        assertEquals("{goals=3}", RuntimeEnvironment.getApplication()
                .getSharedPreferences("pms", Context.MODE_PRIVATE).getString("limits", null));
    }
}
