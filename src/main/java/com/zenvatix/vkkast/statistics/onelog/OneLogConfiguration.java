/*
 * Configures OneLog with the Odnoklassniki SDK's API base URL, an application key and the session
 * credentials.
 */
package com.zenvatix.vkkast.statistics.onelog;

import android.content.Context;
import android.net.Uri;

import ru.ok.android.api.core.ApiConfig;
import ru.ok.android.onelog.OneLog;
import ru.ok.android.sdk.Odnoklassniki;

public class OneLogConfiguration {
    public static void updateOnelogConfig(String accessToken, String sessionSecret) {
        String baseUrl = Odnoklassniki.getInstance().getApiBaseUrl();
        OneLog.setApiConfig(ApiConfig.EMPTY
                .withApplication("YOUR_APP_KEY", "")
                .withSession(accessToken, sessionSecret)
                .withUri("api", Uri.parse(baseUrl)));
    }

    /**
     * Attaches the context first, then fills the config from the SDK's stored session key and
     * secret; updateOnelogConfig can be called again later to put in other credentials.
     */
    public static void init(Context context) {
        OneLog.attachBaseContext(context);
        updateOnelogConfig(Odnoklassniki.getInstance().getSessionKey(), Odnoklassniki.getInstance()
                .getSessionSecretKey());

    }
}
