// Stand-in for the OK Android SDK's OkAuthType (ru.ok.android.sdk.util): which sign-in to use.
// The stand-in has one sign-in, the web page, which ANY allows.
package ru.ok.android.sdk.util;

public enum OkAuthType {
    /**
     * Only ANY exists in this stub, whereas the SDK's enum also has NATIVE_SSO and WEBVIEW_OAUTH.
     */
    ANY
}
