/*
 * Application subclass that, on process start, sets up crash reporting, the remote settings store,
 * the VK, MyTracker and Odnoklassniki SDKs and OneLogConfiguration, then turns Logger output off.
 * It keeps a static Context for code that has none, and clears the saved VK token when the VK SDK
 * reports it gone.
 */
package com.zenvatix.vkkast;

import android.app.Application;
import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.my.tracker.MyTracker;
import com.orhanobut.logger.LogLevel;
import com.orhanobut.logger.Logger;
import com.zenvatix.vkkast.statistics.onelog.OneLogConfiguration;
import com.zenvatix.vkkast.user.VKHelper;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKAccessTokenTracker;
import com.vk.sdk.VKSdk;

import ru.ok.android.sdk.Odnoklassniki;

public class KastApplication extends Application {
    private static Context context;
    VKAccessTokenTracker vkAccessTokenTracker = new VKAccessTokenTracker() {
        @Override
        public void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken) {
            if (newToken == null) {
                Logger.e("FAILED!");
                VKHelper.saveToken(KastApplication.this, null);
            }
        }
    };

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A no-op where the init provider already ran; hosts that start providers later need it.
        FirebaseApp.initializeApp(this);
        FirebaseCrashlytics.getInstance().didCrashOnPreviousExecution();
        // Stored before PortalManagedSettings.initDatabase(), because its lazy getInstance() path
        // reads the context back through getContext().
        context = getBaseContext();
        PortalManagedSettings.initDatabase(context);
        vkAccessTokenTracker.startTracking();
        VKSdk.initialize(this);
        MyTracker.setDebugMode(false);
        MyTracker.createTracker("YOUR_MYTRACKER_SDK_KEY", this);
        MyTracker.initTracker();
        Odnoklassniki.createInstance(this, "YOUR_OK_APP_ID", "YOUR_OK_APP_KEY");
        OneLogConfiguration.init(getApplicationContext());
        // LogLevel.NONE silences Logger output from this point on.
        Logger.init()
                .setLogLevel(LogLevel.NONE);
    }
}
