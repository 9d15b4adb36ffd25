/*
 * Fetches a user's donation page info over HTTP off the main thread and reports the result through
 * callbacks. getDonationsData builds the request URL from the user code and starts a GetDataTask,
 * passing a Data bundle with the URL and both callbacks. doInBackground returns the response body,
 * or "" on any failure. onPostExecute then parses the JSON "status" and calls onSuccess with a
 * parsed JsonDAUserInfo, or calls onError. Only the most recent task is kept for cancel.
 */
package com.zenvatix.vkkast.donations;

import android.os.AsyncTask;

import com.orhanobut.logger.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class DonationsInfoTask {
    private GetDataTask task;

    /**
     * Each call replaces the stored task; an earlier task still runs and still fires its own
     * callbacks. Like any AsyncTask.execute, this must be called on the main thread.
     */
    public void getDonationsData(String code, IOnSuccess onSuccess, IOnError onError) {
        StringBuilder urlBuilder = new StringBuilder("https://www.donationalerts.ru/api2/users.getDonationPageUrl?key=").append("YOUR_API_KEY").append("&system=da")
                .append("&user_code=")
                .append(code);
        task = new GetDataTask();
        task.execute(new Data(urlBuilder.toString(), onSuccess, onError));
    }

    public void cancel() {
        if (task != null) {
            // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so neither callback
            // fires after this.
            task.cancel(true);
            task = null;
        }
    }

    private static class GetDataTask extends AsyncTask<Data, Void, String> {
        /**
         * Stored on the background thread so onPostExecute, on the main thread, can reach the
         * callbacks.
         */
        Data data;
        @Override
        protected String doInBackground(Data... params) {
            InputStream inputStream = null;
            HttpURLConnection urlConnection = null;
            try {
                data = params[0];
                URL url = new URL(data.url);
                urlConnection = (HttpURLConnection) url.openConnection();

                // getResponseCode sends the request and blocks until the status line arrives.
                int statusCode = urlConnection.getResponseCode();

                /* 200 represents HTTP OK */
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    StringBuilder response = new StringBuilder();

                    try {
                        inputStream = new BufferedInputStream(urlConnection.getInputStream());
                        BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));

                        String line;
                        // readLine drops line breaks, so lines are joined without them; this does
                        // not break JSON parsing.
                        while ((line = r.readLine()) != null) {
                            Logger.e("INFO JSON " + line);
                            response.append(line);
                        }
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            Logger.d("Error closing InputStream");
                        }

                        return response.toString();
                    } catch (Exception e) {
                        Logger.d("Error reading InputStream");
                        return "";
                    } finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException e) {
                                Logger.d("Error closing InputStream");
                            }
                        }
                    }
                } else {
                    // A non-200 reply returns "", which fails JSON parsing and ends in onError.
                    return "";
                }
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            } finally {
                if (urlConnection != null) {
                    try {
                        urlConnection.disconnect();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(String response) {
            try {
                // An empty or non-JSON response, or a missing "status" key, throws JSONException,
                // so every failure path ends in onError.
                JSONObject object = new JSONObject(response);
                String status = object.getString("status");
                // The status match ignores case, so "SUCCESS" also counts.
                if (status.equalsIgnoreCase("success")) {
                    data.onSuccess.onSuccess(JsonDAUserInfo.getInfo(response));
                } else {
                    data.onError.onError();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                data.onError.onError();
            }
        }
    }

    public interface IOnSuccess {
        void onSuccess(JsonDAUserInfo info);
    }

    public interface IOnError {
        void onError();
    }

    private static class Data {
        String url;
        IOnSuccess onSuccess;
        IOnError onError;

        Data(String url, IOnSuccess onSuccess, IOnError onError) {
            this.url = url;
            this.onSuccess = onSuccess;
            this.onError = onError;
        }

    }
}
