/*
 * Lazily builds one shared Retrofit client for the Twitch API, with Gson parsing the JSON bodies
 * and the base URL read from string resources.
 */
package com.zenvatix.vkkast.twitch.api;

import android.os.Handler;
import android.os.Looper;

import com.zenvatix.vkkast.KastApplication;
import com.zenvatix.vkkast.R;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiFactory {
    private static TwitchApi twitchApi;

    /**
     * Callbacks are delivered on the main thread, so callers may touch views in them.
     */
    public static TwitchApi getTwitchApi() {
        // Built on the first call; every later call returns the same instance.
        if (twitchApi == null) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            twitchApi = new Retrofit.Builder()
                    .baseUrl(KastApplication.getContext().getString(R.string.twitch_api_base_url))
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(mainHandler::post)
                    .build()
                    .create(TwitchApi.class);
        }
        return twitchApi;
    }
}
