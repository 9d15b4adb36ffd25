/*
 * Waits on a background AsyncTask until a YouTube live stream reports itself active, then hands
 * the broadcast id to a StatusCallback. The task first fetches the broadcast by id, for logging
 * only, then lists the stream by id and polls it every three seconds until its stream status is
 * "active". isActive is true from onPreExecute until onPostExecute or onCancelled, so callers can
 * tell a wait is running. Exceptions cancel the task and reach onError through onCancelled; a
 * missing stream or an interrupted sleep reaches onError with a null exception.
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
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastListResponse;
import com.google.api.services.youtube.model.LiveStream;
import com.google.api.services.youtube.model.LiveStreamListResponse;
import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

public class SetActiveStatusTask {
    private static final String TAG = "YouTubeLog";
    private CreateRequestTask task;
    /**
     * Written on the main thread by the task callbacks; true only while a wait is in progress.
     */
    public boolean isActive = false;

    public void setBroadcastStatus(String token, String broadcastId, String streamId, StatusCallback<String> callback){
        task = new CreateRequestTask( token, broadcastId, streamId, callback);
        task.execute();
    }

    public void cancel() {
        if(task !=null) {
            task.cancel(true);
            task = null;
        }
    }



    /**
     * Not static, so it can write isActive on the enclosing object.
     */
    private class CreateRequestTask extends AsyncTask<Void, Void, String> {

        private YouTube mService = null;
        private Exception mLastError = null;
        private StatusCallback<String> callback;
        String token;
        String broadcastId;
        String streamId;

        CreateRequestTask(String token, String broadcastId, String streamId, StatusCallback<String> callback) {
            Logger.e("CreateRequestTask " + broadcastId);
            this.callback = callback;
            this.token = token;
            this.broadcastId = broadcastId;
            this.streamId = streamId;
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            com.google.api.client.json.JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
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
        protected String doInBackground(Void... params) {
            try {
                return getDataFromApi();
            } catch (Exception e) {
                e.printStackTrace();
                mLastError = e;
                // An InterruptedException is treated like an external cancel, and onCancelled then
                // reports a null exception.
                if (e instanceof InterruptedException) {
                    mLastError = null;
                }
                cancel(true);
                return null;
            }
        }

        private String getDataFromApi()
                throws IOException{
            Logger.e("getDataFromApi");
            LiveBroadcastListResponse liveBroadcastListResponse = mService.liveBroadcasts().list("id,status,snippet").setId(broadcastId)
                    .setOauthToken(token).execute();
            // if live broadcast is found
            List<LiveBroadcast> broadcasts = liveBroadcastListResponse.getItems();
            if (broadcasts != null && broadcasts.size() > 0) {
                // Log the first result
                Log.d(TAG, "LIST SIZE " + broadcasts.size());
                Log.d(TAG, "STATUS: " + broadcasts.get(0).getStatus().getLifeCycleStatus());
            }

            YouTube.LiveStreams.List sList = mService.liveStreams().list("id,status, snippet").setId(streamId);
            LiveStreamListResponse statusResponse = sList.setOauthToken(token).execute();
            List<LiveStream> list = statusResponse.getItems();
            if (list != null && list.size() > 0) {
                LiveStream first = list.get(0);
                if(first != null) {
                    // poll the stream until it becomes active
                    while (!first.getStatus().getStreamStatus().equals("active")) {
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            // cancel(true) interrupts this sleep; because the task is then
                            // cancelled, AsyncTask calls onCancelled and this null return is not
                            // delivered.
                            e.printStackTrace();
                            return null;
                        }
                        // The loop ends only when the stream is active, when the sleep is
                        // interrupted or when a request throws.
                        statusResponse = sList.setOauthToken(token).execute();
                        first = statusResponse.getItems().get(0);
                    }
                    Log.e(TAG, "STATUS IS ACTIVE!");
                    return broadcastId;

                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            isActive = true;
        }

        @Override
        protected void onPostExecute(String output) {
            isActive = false;
            if(output!= null)
                callback.onSuccess(output);
            else callback.onError(null, "");
        }

        @Override
        protected void onCancelled() {
            isActive = false;
            if(mLastError!= null)
                callback.onError(mLastError, mLastError.getLocalizedMessage());
            else callback.onError(null, "");
        }
    }

    /**
     * Same shape as YouTubeApi.YTCallback, but msg is marked as possibly null.
     */
    public interface StatusCallback<T> {
        void onSuccess(T result);
        void onError(Exception e, @Nullable String msg);
    }

}
