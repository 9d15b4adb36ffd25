// Stand-in for the OK Android SDK's OkRequestMode (ru.ok.android.sdk). A request without modes is
// signed with the stored session; UNSIGNED sends it without session and signature.
package ru.ok.android.sdk;

public enum OkRequestMode {
    UNSIGNED
}
