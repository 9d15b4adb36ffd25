/*
 * Asynchronously requests an anonymous session with auth.anonymLogin. On success it stores the
 * returned session key and secret in the OneLog configuration, then flushes the collector's log.
 */
package com.zenvatix.vkkast.ok;

import com.orhanobut.logger.Logger;
import com.zenvatix.vkkast.statistics.onelog.OneLogConfiguration;
import com.zenvatix.vkkast.statistics.onelog.OneLogUtils;

import java.util.EnumSet;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.android.onelog.OneLog;
import ru.ok.android.sdk.Odnoklassniki;
import ru.ok.android.sdk.OkListener;
import ru.ok.android.sdk.OkRequestMode;

public class AnonymLogin {
    public static void updateOneLogConfig() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("session_data", createSessionData());
        // Sent unsigned because no session exists yet to sign with.
        EnumSet<OkRequestMode> requestModes = EnumSet.of(OkRequestMode.UNSIGNED);
        Odnoklassniki.getInstance().requestAsync("auth.anonymLogin", params, requestModes, new OkListener() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    // A missing key throws JSONException, which is only printed, so the
                    // configuration is left unchanged and no flush happens.
                    OneLogConfiguration.updateOnelogConfig(json.getString("session_key"), json.getString("session_secret_key"));
                    // Flush runs only after the new credentials are in place.
                    OneLog.getInstance(OneLogUtils.Collectors.COLLECTOR.getName()).flush();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String errorDescription) {
                // Failures are only logged; nothing retries the request.
                Logger.e("ANONYM FAILED!! " + errorDescription);
            }
        });
    }

    private static String createSessionData() {
        return "{\"version\":\"1\", \"device_id\":\"deviceId_kast\"}";
    }
}
