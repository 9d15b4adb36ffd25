// Stand-in for the OK Android SDK's OkListener (ru.ok.android.sdk): the answer to an API request.
package ru.ok.android.sdk;

import org.json.JSONObject;

public interface OkListener {

    void onSuccess(JSONObject json);

    void onError(String error);
}
