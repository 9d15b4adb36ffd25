/*
 * Shows a privacy policy page in a WebView with JavaScript enabled, showing a loading indicator
 * while each page loads. onCreate must bind the views before configuring the web view, because the
 * settings and the client's callbacks use the bound fields.
 */
package com.zenvatix.vkkast.settings;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;

import com.zenvatix.vkkast.R;

import java.net.URISyntaxException;

public class PrivacyPolicyActivity extends AppCompatActivity{
    WebView webView;
    View spinner;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_agreement);
        ButterKnife.bind(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new UAWebClient());
        webView.loadUrl("https://policy.example/pp");
    }

    private class UAWebClient extends WebViewClient {
        /**
         * Returning false lets the WebView load http and https links itself; an intent: link is
         * parsed and only its browser_fallback_url extra, if present, is loaded in place, and
         * every other scheme is blocked by returning true.
         */
        @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("http")) return false;
            if (url.startsWith("intent:")) {
                try {
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                    if (fallbackUrl != null) view.loadUrl(fallbackUrl);
                } catch (URISyntaxException ignored) {/** некорректный intent-урл пропускаем */}
            }
            return true;
        }

        /**
         * Each page start shows the indicator and each finish hides it, so redirects toggle it
         * repeatedly.
         */
        @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            spinner.setVisibility(View.VISIBLE);
        }

        @Override public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            spinner.setVisibility(View.GONE);
        }
    }
}
