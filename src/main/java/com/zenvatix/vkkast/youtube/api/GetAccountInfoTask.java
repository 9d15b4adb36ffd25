/*
 * Checks an access token against the YouTube Data API on a background AsyncTask and reports the
 * user's channel through a YTCallback. getAccountInfo starts a CreateRequestTask, which must
 * insert and then delete a private test broadcast before it lists the caller's own channel and
 * builds a ChannelInfo from its id, title and medium thumbnail URL. Any exception cancels the
 * task, so onCancelled passes the saved exception to onError. A null channel list reaches onError
 * with no exception. cancel stops the task most recently started and forgets it.
 */
package com.zenvatix.vkkast.youtube.api;

import android.os.AsyncTask;
import android.util.Log;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastSnippet;
import com.google.api.services.youtube.model.LiveBroadcastStatus;
import com.orhanobut.logger.Logger;
import com.zenvatix.vkkast.youtube.YTUtils;

import java.io.IOException;
import java.util.List;

public class GetAccountInfoTask {
    /**
     * Holds only the task most recently started; cancel reaches no other.
     */
    private CreateRequestTask task;
    private static final String TAG = "YouTubeLog";
    public static class ChannelInfo {
        public final String title;
        public final String thumbnail;
        public final String id;
        public ChannelInfo(String id, String title, String thumbnail) {
            this.title = title;
            this.thumbnail = thumbnail;
            this.id = id;
        }

        @Override
        public String toString() {
            return "ChannelInfo{" +
                    "title='" + title + '\'' +
                    ", thumbnail='" + thumbnail + '\'' +
                    ", id='" + id + '\'' +
                    '}';
        }
    }

    public void getAccountInfo(String token, YouTubeApi.YTCallback<ChannelInfo> callback){
        // Each call replaces the held task; an earlier one keeps running and can no longer be
        // cancelled through this object.
        task = new CreateRequestTask( token, callback);
        task.execute();
    }

    public void cancel() {
        if(task !=null) {
            // cancel(true) interrupts the background thread if it is running, and AsyncTask then
            // calls onCancelled instead of onPostExecute.
            task.cancel(true);
            task = null;
        }
    }

    /**
     * Static, so it keeps no reference to the outer object; it reports only through the callback
     * it was given.
     */
    private static class CreateRequestTask extends AsyncTask<Void, Void, GetAccountInfoTask.ChannelInfo> {

        private YouTube mService = null;
        private Exception mLastError = null;
        String token = null;
        private YouTubeApi.YTCallback<ChannelInfo> callback;

        CreateRequestTask(String token, YouTubeApi.YTCallback<ChannelInfo> callback) {
            Logger.e("MakeRequestTask");
            this.callback = callback;
            this.token = token;
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            com.google.api.client.json.JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            // The request initializer adds nothing, so each request below attaches the token
            // itself through setOauthToken.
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
        protected GetAccountInfoTask.ChannelInfo doInBackground(Void... params) {
            try {
                return getDataFromApi();
            } catch (IOException e) {
                e.printStackTrace();
                mLastError = e;
                // Cancelling routes the outcome to onCancelled, which reports mLastError; without
                // it, onPostExecute would get null and report no exception.
                cancel(true);
                return null;
            } catch (Exception e){
                mLastError = e;
                e.printStackTrace();
                cancel(true);
                return null;
            }
        }

        // Inserts and deletes a private test broadcast to check live permissions, then reads the channel
        private GetAccountInfoTask.ChannelInfo getDataFromApi()
                throws Exception{
            Logger.e("getDataFromApi");
            LiveBroadcastSnippet broadcastSnippet = new LiveBroadcastSnippet();
            broadcastSnippet.setTitle("TestBroadcast");
            // The scheduled start comes from YTUtils, because the insert needs a start time.
            broadcastSnippet.setScheduledStartTime(new DateTime(YTUtils.INSTANCE.getNewBroadcastDate()));

            LiveBroadcastStatus status = new LiveBroadcastStatus();
            status.setPrivacyStatus("private");

            LiveBroadcast broadcast = new LiveBroadcast();
            broadcast.setKind("youtube#liveBroadcast");
            broadcast.setSnippet(broadcastSnippet);
            broadcast.setStatus(status);

            LiveBroadcast returnedBroadcast = mService.liveBroadcasts().insert("snippet,status", broadcast)
                    .setOauthToken(token).setOauthToken(token).execute();
            Log.e(TAG, "execute() success");
            // The broadcast is deleted by the id that the insert returned, so the test leaves no
            // broadcast behind once both calls succeed.
            mService.liveBroadcasts().delete(returnedBroadcast.getId()).setOauthToken(token).execute();

            // setMine(true) limits the list to channels owned by the user of the token.
            ChannelListResponse result = mService.channels().list("snippet,contentDetails,statistics")
                    .setMine(true)
                    .setOauthToken(token).execute();
            List<Channel> channels = result.getItems();
            if (channels != null) {
                // Only the first channel is used when the account has more than one.
                Channel channel = channels.get(0);
                return new ChannelInfo(channel.getId(), channel.getSnippet().getTitle(),
                        channel.getSnippet().getThumbnails().getMedium().getUrl());
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(ChannelInfo output) {
            Logger.e("onPostExecute");
            // This runs on the main thread, so the callback can touch the UI directly.
            if(output!= null)
                callback.onSuccess(output);
            else callback.onError(null, "");
        }

        @Override
        protected void onCancelled() {
            // An external cancel leaves mLastError null, so the callback then gets a null
            // exception and an empty message.
            if(mLastError!= null)
                callback.onError(mLastError, mLastError.getLocalizedMessage());
            else callback.onError(null, "");
        }
    }
}
