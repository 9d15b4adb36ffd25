// Stand-in for the OK Android SDK (ru.ok.android.sdk.Odnoklassniki): the served 2.1.8 lacks members
// the app calls and rejects a null request mode. Tokens are kept in SharedPreferences; API calls
// are real HTTP requests to getApiBaseUrl() + "fb.do" (a string resource), answered on the main
// thread; sign-in opens the sign-in page named by the string resource ok_auth_url in OkAuthActivity.
package ru.ok.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zenvatix.vkkast.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.EnumSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.ok.android.sdk.util.OkAuthType;

public class Odnoklassniki {

    static final String PARAM_ACCESS_TOKEN = "access_token";
    static final String PARAM_SESSION_SECRET_KEY = "session_secret_key";
    static final String PARAM_ERROR = "error";

    private static final String PREFERENCES = "ok_sdk_tokens";
    private static final int OAUTH_REQUEST_CODE = 20299;
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    private static Odnoklassniki instance;

    private final Context context;
    private final String appId;
    private final String appKey;
    private final SharedPreferences preferences;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "ok-sdk-request");
        t.setDaemon(true);
        return t;
    });

    private Odnoklassniki(Context context, String appId, String appKey) {
        this.context = context;
        this.appId = appId;
        this.appKey = appKey;
        this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static synchronized Odnoklassniki createInstance(Context context, String appId, String appKey) {
        if (appId == null || appKey == null) {
            throw new IllegalArgumentException("appId and appKey are required");
        }
        Context app = context.getApplicationContext();
        instance = new Odnoklassniki(app != null ? app : context, appId, appKey);
        return instance;
    }

    public static synchronized Odnoklassniki getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Odnoklassniki.createInstance must be called first");
        }
        return instance;
    }

    public String getApiBaseUrl() {
        return context.getString(R.string.ok_api_base_url);
    }

    public String getSessionKey() {
        return preferences.getString(PARAM_ACCESS_TOKEN, null);
    }

    public String getSessionSecretKey() {
        return preferences.getString(PARAM_SESSION_SECRET_KEY, null);
    }

    public boolean isTokensExist() {
        return !TextUtils.isEmpty(getSessionKey()) && !TextUtils.isEmpty(getSessionSecretKey());
    }

    public void clearTokens() {
        preferences.edit().remove(PARAM_ACCESS_TOKEN).remove(PARAM_SESSION_SECRET_KEY).apply();
    }

    /** Asks the API who is signed in with the stored tokens; an answer means they are valid. */
    public void checkValidTokens(final OkListener listener) {
        if (!isTokensExist()) {
            mainHandler.post(() -> listener.onError("no tokens stored"));
            return;
        }
        requestAsync("users.getLoggedInUser", null, null, new OkListener() {
            @Override
            public void onSuccess(JSONObject json) {
                JSONObject tokens = new JSONObject();
                try {
                    tokens.put(PARAM_ACCESS_TOKEN, getSessionKey());
                    tokens.put(PARAM_SESSION_SECRET_KEY, getSessionSecretKey());
                    tokens.put("logged_in_user", json.opt("result"));
                } catch (JSONException e) {
                    listener.onError(e.getMessage());
                    return;
                }
                listener.onSuccess(tokens);
            }

            @Override
            public void onError(String error) {
                listener.onError(error);
            }
        });
    }

    public void requestAsync(final String method, final Map<String, String> params,
                             final EnumSet<OkRequestMode> modes, final OkListener listener) {
        final boolean signed = modes == null || !modes.contains(OkRequestMode.UNSIGNED);
        executor.execute(() -> {
            String error;
            try {
                final JSONObject result = request(method, params, signed);
                mainHandler.post(() -> listener.onSuccess(result));
                return;
            } catch (IOException | JSONException e) {
                error = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            final String message = error;
            mainHandler.post(() -> listener.onError(message));
        });
    }

    private JSONObject request(String method, Map<String, String> params, boolean signed)
            throws IOException, JSONException {
        TreeMap<String, String> query = new TreeMap<>();
        if (params != null) {
            query.putAll(params);
        }
        query.put("method", method);
        query.put("application_key", appKey);
        query.put("format", "json");
        if (signed) {
            String token = getSessionKey();
            String secret = getSessionSecretKey();
            if (TextUtils.isEmpty(token) || TextUtils.isEmpty(secret)) {
                throw new IOException("no session for a signed request");
            }
            query.put("sig", sign(query, secret));
            query.put(PARAM_ACCESS_TOKEN, token);
        }

        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : query.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(getApiBaseUrl() + "fb.do").openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = in == null ? "" : readAll(in);
            Object value = text.trim().isEmpty() ? null : new JSONTokener(text).nextValue();
            if (value instanceof JSONObject && ((JSONObject) value).has("error_code")) {
                JSONObject error = (JSONObject) value;
                throw new IOException(error.optString("error_msg", "error_code " + error.opt("error_code")));
            }
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
            }
            if (value instanceof JSONObject) {
                return (JSONObject) value;
            }
            JSONObject wrapped = new JSONObject();
            wrapped.put("result", value == null ? JSONObject.NULL : value);
            return wrapped;
        } finally {
            connection.disconnect();
        }
    }

    /** md5 of the sorted k=v pairs, joined without separators, followed by the session secret. */
    static String sign(TreeMap<String, String> params, String sessionSecretKey) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            text.append(e.getKey()).append('=').append(e.getValue() == null ? "" : e.getValue());
        }
        text.append(sessionSecretKey);
        return md5(text.toString());
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    /**
     * The authType argument is ignored here, so every sign-in opens the web page in
     * OkAuthActivity, whereas the SDK can, given ANY, sign in through the installed OK app.
     */
    public void requestAuthorization(Activity activity, String redirectUri, OkAuthType authType, String... scopes) {
        String url = Uri.parse(context.getString(R.string.ok_auth_url)).buildUpon()
                .appendQueryParameter("client_id", appId)
                .appendQueryParameter("scope", TextUtils.join(";", scopes))
                .appendQueryParameter("response_type", "token")
                .appendQueryParameter("redirect_uri", redirectUri)
                .appendQueryParameter("layout", "m")
                .build().toString();
        Intent intent = new Intent(activity, OkAuthActivity.class);
        intent.putExtra(OkAuthActivity.EXTRA_AUTH_URL, url);
        intent.putExtra(OkAuthActivity.EXTRA_REDIRECT_URI, redirectUri);
        activity.startActivityForResult(intent, OAUTH_REQUEST_CODE);
    }

    public boolean isActivityRequestOAuth(int requestCode) {
        return requestCode == OAUTH_REQUEST_CODE;
    }

    /** Stores the tokens the sign-in page returned and tells the listener how the sign-in ended. */
    public void onAuthActivityResult(int requestCode, int resultCode, Intent data, OkAuthListener listener) {
        if (!isActivityRequestOAuth(requestCode)) {
            return;
        }
        String token = data == null ? null : data.getStringExtra(PARAM_ACCESS_TOKEN);
        String secret = data == null ? null : data.getStringExtra(PARAM_SESSION_SECRET_KEY);
        String error = data == null ? null : data.getStringExtra(PARAM_ERROR);
        if (resultCode == Activity.RESULT_OK && !TextUtils.isEmpty(token) && !TextUtils.isEmpty(secret)) {
            preferences.edit().putString(PARAM_ACCESS_TOKEN, token).putString(PARAM_SESSION_SECRET_KEY, secret).apply();
            JSONObject json = new JSONObject();
            try {
                json.put(PARAM_ACCESS_TOKEN, token);
                json.put(PARAM_SESSION_SECRET_KEY, secret);
            } catch (JSONException e) {
                listener.onError(e.getMessage());
                return;
            }
            listener.onSuccess(json);
        } else if (error != null) {
            listener.onError(error);
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onError("sign-in returned no tokens");
        } else {
            listener.onCancel("sign-in cancelled");
        }
    }
}
