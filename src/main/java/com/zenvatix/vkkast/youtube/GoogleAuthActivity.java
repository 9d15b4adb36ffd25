/*
 * Runs a Google sign-in page in a WebView and exchanges the code it returns for an access token.
 * onCreate builds the authorize URL from string resources, and AuthWebClient hands the redirect to
 * onRedirect, which starts a single TokenTask. The task POSTs the code to the token endpoint off
 * the main thread and parses the reply with Gson into a TokenModel. onPostExecute then passes the
 * token to onToken, which sets the result and finishes. tokenTask serves both as the guard against
 * a second redirect and as the handle that onDestroy cancels.
 */
package com.zenvatix.vkkast.youtube;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;
import com.orhanobut.logger.Logger;
import com.zenvatix.vkkast.R;
import com.zenvatix.vkkast.youtube.api.TokenModel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Google sign-in in a WebView (authorization code). The code from the redirect is exchanged at the
 * token endpoint, and the access token goes back to YTAuthActivity as the extra "token". Back or a
 * refused sign-in returns RESULT_CANCELED.
 */
public class GoogleAuthActivity extends Activity {
    /**
     * Intent extra key under which onToken returns the access token with RESULT_OK.
     */
    public static final String EXTRA_TOKEN = "token";
    static final String SCOPE = "https://www.googleapis.com/auth/youtube";

    WebView webView;
    private String redirectUri;
    /**
     * Non-null from the first redirect that carries a code; onRedirect ignores any later redirect,
     * so only one exchange runs.
     */
    private TokenTask tokenTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        redirectUri = getString(R.string.google_redirect_uri);
        webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new AuthWebClient());

        // With response_type code, the redirect carries the code in its query, which onRedirect
        // reads with getQueryParameter.
        String authUrl = Uri.parse(getString(R.string.google_auth_url)).buildUpon()
                .appendQueryParameter("client_id", getString(R.string.google_client_id))
                .appendQueryParameter("redirect_uri", redirectUri)
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("scope", SCOPE)
                .build().toString();
        webView.loadUrl(authUrl);
    }

    private class AuthWebClient extends WebViewClient {
        /**
         * Pages of the sign-in load in the WebView; the redirect back to the app is caught here.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Other URLs return false and load normally; returning true below stops the WebView
            // from loading the redirect address.
            if (!url.startsWith(redirectUri)) return false;
            onRedirect(Uri.parse(url));
            return true;
        }
    }

    private void onRedirect(Uri uri) {
        if (tokenTask != null) return;
        // The code comes in the real query of the redirect, not in a fragment.
        String code = uri.getQueryParameter("code");
        if (code == null) {
            // refused: ?error=access_denied
            Logger.e("google auth error " + uri.getQueryParameter("error"));
            finish();
            return;
        }
        tokenTask = new TokenTask();
        // doInBackground runs on a worker thread; meanwhile the WebView keeps showing its last
        // page.
        tokenTask.execute(code);
    }

    private void onToken(String token) {
        // A null token, from any failure in TokenTask, still finishes the screen, but because
        // setResult is not called the caller gets RESULT_CANCELED.
        if (token != null) {
            Intent data = new Intent();
            data.putExtra(EXTRA_TOKEN, token);
            setResult(RESULT_OK, data);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so onToken does not
        // run after the activity is destroyed.
        if (tokenTask != null) tokenTask.cancel(true);
        // webView is created in onCreate, so it is never null here.
        webView.destroy();
        super.onDestroy();
    }

    /**
     * Exchanges the code for an access token; null on any failure.
     */
    private class TokenTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection connection = null;
            try {
                // Each value is form-encoded; for example, a code "4/abc" is sent as "4%2Fabc".
                String body = "code=" + URLEncoder.encode(params[0], "UTF-8")
                        + "&client_id=" + URLEncoder.encode(getString(R.string.google_client_id), "UTF-8")
                        + "&redirect_uri=" + URLEncoder.encode(redirectUri, "UTF-8")
                        + "&grant_type=authorization_code";
                connection = (HttpURLConnection) new URL(getString(R.string.google_token_url)).openConnection();
                connection.setRequestMethod("POST");
                // setDoOutput enables the request body; try-with-resources closes the output
                // stream before the response code is read.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes("UTF-8"));
                }
                // Any status other than 200, including another 2xx, returns null.
                if (connection.getResponseCode() != 200) {
                    Logger.e("google token code " + connection.getResponseCode());
                    return null;
                }
                StringBuilder response = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                    String line;
                    // Lines are joined with no separator, which Gson accepts because newlines in
                    // JSON are only whitespace.
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                }
                TokenModel tokenModel = new Gson().fromJson(response.toString(), TokenModel.class);
                // Gson returns null for an empty body, so an empty reply gives a null token.
                return tokenModel != null ? tokenModel.getAccessToken() : null;
            } catch (Exception e) {
                Logger.e("google token " + e.getMessage());
                return null;
            } finally {
                // Runs on every return path, the non-200 one included.
                if (connection != null) connection.disconnect();
            }
        }

        @Override
        protected void onPostExecute(String token) {
            // onPostExecute runs on the main thread, so onToken and finish are called there.
            onToken(token);
        }
    }
}
