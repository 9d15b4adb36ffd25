/*
 * Checks a token in the background and reports the result through one of two callbacks. checkToken
 * builds the request URL, starts a CheckTask and keeps it so that cancel can stop it. CheckTask
 * reads the reply body off the main thread, and onPostExecute parses it as JSON. A failed request
 * and a non-200 reply both become an empty string, which fails JSON parsing and so ends in
 * onInvalid.
 */
package com.zenvatix.vkkast.donations;

import android.os.AsyncTask;

import com.orhanobut.logger.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks a widget token with DonationAlerts. The reply {"status":"success"} means valid; any other
 * reply or a failed request means invalid. Callbacks run on the main thread.
 */
public class TokenChecker {
    /**
     * Null before the first check and again after cancel.
     */
    private CheckTask task;

    /**
     * cancel() only reaches the task started by the latest call.
     */
    public void checkToken(String token, IOnValid onValid, IOnInvalid onInvalid) {
        String url;
        try {
            // The token is URL-encoded so that characters such as '&' or '+' in it cannot split or
            // change the query string.
            url = "https://www.donationalerts.ru/api2/users.checkToken?key=" + "YOUR_API_KEY" + "&system=da"
                    + "&token=" + URLEncoder.encode(token, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch should not be reached.
            throw new IllegalStateException(e);
        }
        task = new CheckTask(onValid, onInvalid);
        task.execute(url);
    }

    public void cancel() {
        if (task != null) {
            // A cancelled AsyncTask does not run onPostExecute, so neither callback fires.
            task.cancel(true);
            // Clearing the field makes a second cancel() do nothing.
            task = null;
        }
    }

    private static class CheckTask extends AsyncTask<String, Void, String> {
        private final IOnValid onValid;
        private final IOnInvalid onInvalid;

        CheckTask(IOnValid onValid, IOnInvalid onInvalid) {
            this.onValid = onValid;
            this.onInvalid = onInvalid;
        }

        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection urlConnection = null;
            try {
                urlConnection = (HttpURLConnection) new URL(params[0]).openConnection();
                // Any status other than 200 returns an empty body without reading the stream, and
                // onPostExecute treats that as invalid.
                if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "";
                }
                StringBuilder response = new StringBuilder();
                try (BufferedReader r = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {
                    String line;
                    // Lines are joined with no separator. This does not matter for JSON, where
                    // newlines are only whitespace between tokens.
                    while ((line = r.readLine()) != null) {
                        response.append(line);
                    }
                }
                return response.toString();
            } catch (Exception e) {
                Logger.e("Token check failed " + e.getMessage());
                return "";
            } finally {
                // disconnect runs on every path, including the early non-200 return and any
                // exception.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(String response) {
            try {
                // An empty or non-JSON reply, or one with no status field, throws JSONException
                // and falls through to onInvalid. A status other than success, compared without
                // case, also reaches onInvalid.
                if (new JSONObject(response).getString("status").equalsIgnoreCase("success")) {
                    onValid.onValid();
                    return;
                }
            } catch (JSONException e) {
                Logger.e("Token check reply " + response);
            }
            onInvalid.onInvalid();
        }
    }

    public interface IOnValid {
        void onValid();
    }

    public interface IOnInvalid {
        void onInvalid();
    }
}
