// Stand-in for the OK Android SDK's OkAuthListener (ru.ok.android.sdk): the answer to a sign-in.
package ru.ok.android.sdk;

public interface OkAuthListener extends OkListener {

    void onCancel(String error);
}
