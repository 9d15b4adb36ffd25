/*
 * Two WebView helpers. One rewrites the user agent so that the page sees a desktop Linux browser.
 * The other reads a CSS file from the app's assets and adds it to the current page as a style
 * element in head, using a javascript: URL.
 */
package com.zenvatix.vkkast.utils

import android.content.Context
import android.util.Base64
import android.webkit.WebView
import java.io.IOException

// Swaps the platform part of the user agent for a desktop one and drops the mobile marker
fun WebView.setDesktopMode() {
    val userAgent = settings.userAgentString
    // Everything from the first '(' to the first ')' inclusive becomes "(X11; Linux x86_64)"; a "
    // Mobile " token then collapses to one space.
    settings.userAgentString = userAgent
        .replaceRange(userAgent.indexOf("("), userAgent.indexOf(")") + 1, "(X11; Linux x86_64)")
        .replace(" Mobile ", " ")
}

@Throws(IOException::class)
fun WebView.injectCSS(context: Context, cssFileName: String) {
    val inputStream = context.assets.open(cssFileName)
    // The buffer is sized from available() and filled by a single read.
    val buffer = ByteArray(inputStream.available())
    inputStream.read(buffer)
    inputStream.close()

    val js = (
            "javascript:(" +
                    "function() {" +
                    "var parent = document.getElementsByTagName('head').item(0);" +
                    "var style = document.createElement('style');" +
                    "style.type = 'text/css';" +
                    "style.innerHTML = window.atob('" + Base64.encodeToString(buffer, Base64.NO_WRAP) + "');" +
                    "parent.appendChild(style)" +
                    "})()"
            )

    // The script acts on the page loaded now; a later navigation loads a page without the style.
    loadUrl(js)
}
