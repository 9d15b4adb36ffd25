/*
 * Runs a Twitch sign-in page inside a WebView and turns its redirect into stored credentials.
 * onCreate builds the authorize URL from string resources and loads it. AuthWebClient lets
 * ordinary pages load but hands any URL starting with the redirect URI to onRedirect, which takes
 * the token from the URL fragment and saves it through TwitchPrefs. loadChannel then fetches the
 * channel with that token: success stores it and finishes with RESULT_OK, while an HTTP error or a
 * network failure goes to onAuthError. The tokenReceived flag ties these steps together so one
 * screen starts at most one channel request.
 */
package com.zenvatix.vkkast.twitch;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.orhanobut.logger.Logger;
import com.zenvatix.vkkast.R;
import com.zenvatix.vkkast.statistics.onelog.Actions;
import com.zenvatix.vkkast.statistics.onelog.OneLogUtils;
import com.zenvatix.vkkast.twitch.api.ApiFactory;
import com.zenvatix.vkkast.twitch.api.ChannelInfo;
import com.zenvatix.vkkast.utils.AlertDialogHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Twitch sign-in in a WebView (implicit grant). The token comes in the fragment of the redirect;
 * then the channel is fetched and stored, and RESULT_OK goes back to the caller. Back or a refused
 * sign-in returns RESULT_CANCELED.
 */
public class TwitchAuthActivity extends Activity {
    /**
     * Boolean intent extra, read only on the success path of loadChannel; when it is absent it
     * counts as false.
     */
    public static final String EXTRA_FROM_SETTINGS = "EXTRA_FROM_SETTINGS";
    /**
     * channel_read gives the stream key, channel_editor the title, chat_login the IRC login.
     */
    static final String SCOPES = "channel_read channel_editor chat_login";

    WebView webView;
    private String redirectUri;
    /**
     * Set once a token has been parsed; any later redirect is ignored, so saveAuthData and
     * loadChannel run at most once per screen.
     */
    private boolean tokenReceived;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        redirectUri = getString(R.string.twitch_redirect_uri);
        webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new AuthWebClient());

        // The scope value holds spaces, and appendQueryParameter encodes them, so the three scopes
        // travel as one parameter.
        String authUrl = Uri.parse(getString(R.string.twitch_auth_url)).buildUpon()
                .appendQueryParameter("client_id", getString(R.string.twitch_client_id))
                .appendQueryParameter("redirect_uri", redirectUri)
                .appendQueryParameter("response_type", "token")
                .appendQueryParameter("scope", SCOPES)
                .build().toString();
        webView.loadUrl(authUrl);
    }

    private class AuthWebClient extends WebViewClient {
        /**
         * Pages of the sign-in load in the WebView; the redirect back to the app is caught here.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load the page itself; startsWith also matches the
            // redirect when a query or fragment is appended.
            if (!url.startsWith(redirectUri)) return false;
            onRedirect(Uri.parse(url));
            // Returning true stops the WebView from loading the redirect address.
            return true;
        }
    }

    private void onRedirect(Uri uri) {
        if (tokenReceived) return;
        // The encoded form is kept so that getQueryParameter on the parsed Uri below decodes each
        // value exactly once.
        String fragment = uri.getEncodedFragment();
        // the fragment has the form of a query: access_token=..&scope=..&token_type=bearer
        Uri params = Uri.parse("?" + (fragment != null ? fragment : ""));
        String token = params.getQueryParameter("access_token");
        if (token == null) {
            // refused: ?error=access_denied
            Logger.e("twitch auth error " + uri.getQueryParameter("error"));
            finish();
            return;
        }
        tokenReceived = true;
        String scopes = params.getQueryParameter("scope");
        // Falls back to the requested SCOPES when the redirect carries no scope.
        TwitchPrefs.saveAuthData(this, token, scopes != null ? scopes : SCOPES);
        loadChannel(token);
    }

    private void loadChannel(String token) {
        // ApiFactory delivers callbacks on the main thread, so finish and the dialog below are
        // called there.
        ApiFactory.getTwitchApi().getUserData("OAuth " + token).enqueue(new Callback<ChannelInfo>() {
            @Override
            public void onResponse(Call<ChannelInfo> call, Response<ChannelInfo> response) {
                // A 2xx reply with an empty body is also treated as an error.
                if (response.isSuccessful() && response.body() != null) {
                    TwitchPrefs.saveChannelInfo(TwitchAuthActivity.this, response.body());
                    // the accounts screen logs the login itself
                    if (!getIntent().getBooleanExtra(EXTRA_FROM_SETTINGS, false)) {
                        OneLogUtils.loginSuccesful(Actions.login_twitch.name());
                    }
                    setResult(RESULT_OK);
                    finish();
                } else {
                    // For example, a 401 reply is logged as "code 401".
                    onAuthError("code " + response.code());
                }
            }

            @Override
            public void onFailure(Call<ChannelInfo> call, Throwable t) {
                onAuthError(t.getMessage());
            }
        });
    }

    /**
     * The stored token is wiped; the dialog's button closes the screen without a result.
     */
    private void onAuthError(String message) {
        // Shared by the HTTP-error path and the network-failure path of loadChannel.
        Logger.e("twitch channel error " + message);
        TwitchPrefs.clearTwitchData(this);
        AlertDialogHelper.showAlertDialogWithText(this, R.string.twitch_auth_error);
    }

    @Override
    protected void onDestroy() {
        // webView is created in onCreate, so it is never null here.
        webView.destroy();
        super.onDestroy();
    }
}
