/*
 * Persists Twitch sign-in state in one private SharedPreferences file: the access token and scopes
 * from saveAuthData, and the channel info stored as Gson JSON by saveChannelInfo. Readers return
 * null when a key was never written. clearTwitchData wipes every key in the file, so it drops the
 * cached channel info along with the token.
 */
package com.zenvatix.vkkast.twitch;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.zenvatix.vkkast.twitch.api.ChannelInfo;

public class TwitchPrefs {

    public static final String TWITCH_PREFS = "TWITCH_PREFS";

    public static final String KEY_ACCESS_TOKEN = "KEY_ACCESS_TOKEN";
    public static final String KEY_CHANNEL_INFO_JSON = "KEY_CHANNEL_INFO_JSON";
    public static final String KEY_SCOPES = "KEY_SCOPES";

    /**
     * Token and scopes go into one editor batch; apply() updates memory at once and writes to disk
     * in the background.
     */
    public static void saveAuthData(Context context, String accessToken, String scopes) {
        SharedPreferences prefs = context.getSharedPreferences(TWITCH_PREFS, Context.MODE_PRIVATE);
        prefs.edit()
                .putString(KEY_ACCESS_TOKEN, accessToken)
                .putString(KEY_SCOPES, scopes)
                .apply();
    }

    @Nullable
    public static String getToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(TWITCH_PREFS, Context.MODE_PRIVATE);
        return prefs.getString(KEY_ACCESS_TOKEN, null);
    }

    public static void saveChannelInfo(Context context, ChannelInfo channelInfo) {
        // Gson turns the object into a JSON string; commit() below writes synchronously, so the
        // value is on disk when the method returns.
        String channelInfoJson = new Gson().toJson(channelInfo);
        context.getSharedPreferences(TWITCH_PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_CHANNEL_INFO_JSON, channelInfoJson)
                .commit();
    }

    @Nullable
    public static ChannelInfo getChannelInfo(Context context) {
        String channelInfoJson = context.getSharedPreferences(TWITCH_PREFS, Context.MODE_PRIVATE)
                .getString(KEY_CHANNEL_INFO_JSON, null);
        // With nothing stored, Gson's fromJson on a null string returns null; malformed JSON
        // throws and is also turned into null, so callers get null both when nothing is cached and
        // when the cache can't be read.
        try {
            return new Gson().fromJson(channelInfoJson, ChannelInfo.class);
        } catch (Exception ex) {
            return null;
        }
    }

    public static void clearTwitchData(Context context) {
        context.getSharedPreferences(TWITCH_PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    }

}
