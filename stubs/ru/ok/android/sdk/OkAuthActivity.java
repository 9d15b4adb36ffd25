// Stand-in for the OK Android SDK's sign-in screen: shows the sign-in page in a WebView and, when
// the page redirects to the redirect URI, returns its access_token and session_secret_key (or
// error) to the caller. Back cancels.
package ru.ok.android.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Sign-in goes only through the WebView page, with none of the OK SDK's native-app single sign-on.
 * The result carries just access_token, session_secret_key and error, read from the redirect's
 * fragment, or from its query when there is no fragment.
 */
public class OkAuthActivity extends Activity {

    static final String EXTRA_AUTH_URL = "ok_auth_url";
    static final String EXTRA_REDIRECT_URI = "ok_redirect_uri";

    private String redirectUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        redirectUri = getIntent().getStringExtra(EXTRA_REDIRECT_URI);
        setResult(RESULT_CANCELED);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return onRedirect(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return onRedirect(request.getUrl().toString());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (onRedirect(url)) {
                    view.stopLoading();
                }
            }
        });
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(EXTRA_AUTH_URL));
    }

    private boolean onRedirect(String url) {
        if (redirectUri == null || url == null || !url.startsWith(redirectUri) || isFinishing()) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String fragment = uri.getEncodedFragment();
        Uri params = fragment != null ? Uri.parse("params://r?" + fragment) : uri;
        Intent result = new Intent();
        for (String name : new String[]{Odnoklassniki.PARAM_ACCESS_TOKEN,
                Odnoklassniki.PARAM_SESSION_SECRET_KEY, Odnoklassniki.PARAM_ERROR}) {
            String value = params.getQueryParameter(name);
            if (value != null) {
                result.putExtra(name, value);
            }
        }
        setResult(RESULT_OK, result);
        finish();
        return true;
    }
}
