/*
 * Ends a YouTube live broadcast by moving it to the "complete" state on a background AsyncTask.
 * stopBroadcast starts a new task for each call and keeps no reference to it, so a request cannot
 * be cancelled and its outcome is not reported; any exception is only printed.
 */
package com.zenvatix.vkkast.youtube.api;

import android.os.AsyncTask;
import android.util.Log;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.orhanobut.logger.Logger;

import java.io.IOException;

public class StopLiveTask {
    private static final String TAG = "YouTubeLog";

    public void stopBroadcast(String token, String broadcastId) {

        // A new task starts for each call, so two calls for the same broadcast send two transition
        // requests.
        new StopStreamTask(token, broadcastId).execute();
    }

    private static class StopStreamTask extends AsyncTask<Void, Void, Void> {

        private YouTube mService = null;
        String token;
        String broadcastId;

        StopStreamTask(String token, String broadcastId) {
            Logger.e("MakeRequestTask");
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            com.google.api.client.json.JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            this.broadcastId = broadcastId;
            this.token = token;
            mService = new YouTube.Builder(
                    transport, jsonFactory,
                    new HttpRequestInitializer() {
                        @Override
                        public void initialize(HttpRequest request) throws IOException {

                        }
                    }
            )
                    .setApplicationName("Kast")
                    .build();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Log.e(TAG, "stopping stream");
                Log.d(TAG, "doInBackground:" + broadcastId);

                // The part "id" asks the API to return only the broadcast's id; the token is
                // attached to this single request.
                mService.liveBroadcasts().transition("complete", broadcastId, "id")
                        .setOauthToken(token)
                        .execute();
                Log.e(TAG, "stream stopped");
            } catch (Exception e) {
                // Failures are printed only, so the caller gets no sign that the broadcast is
                // still live.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }
}
