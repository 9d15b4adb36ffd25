/*
 * Polls VK every 12 seconds for a live video's new comments, the like count of its wall post and
 * its viewer count. Each result goes to the listener held by DataProvider. setGroupId, setVideoId
 * and setPostId must supply the owner and ids first; while postId is -1, each poll skips all three
 * requests. start queues the first run one period later on a Handler bound to the creating
 * thread's looper. Each run then queues itself again, so stop ends the loop by removing the
 * pending run. The comment offset grows with each response, so later polls ask only for comments
 * past those already delivered.
 */
package com.zenvatix.vkkast.vk;

import android.os.Handler;

import com.orhanobut.logger.Logger;
import com.zenvatix.vkkast.DataProvider;
import com.zenvatix.vkkast.eventbus.StreamExceptionEvent;
import com.zenvatix.vkkast.models.IOnGetData;
import com.zenvatix.vkkast.vk.comments.JsonCommentsResponse;
import com.zenvatix.vkkast.vk.wallpost.JsonWallPostResponse;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import org.greenrobot.eventbus.EventBus;

public class VkDataProvider extends DataProvider {
    /**
     * Delay in milliseconds before the first poll and between polls.
     */
    private static final int GET_POST_REPEAT_TIME = 12000;
    long videoId;
    private int offset = 0;
    /**
     * -1 means no post yet; every request returns early while it holds.
     */
    private long postId = -1;
    /**
     * Owner id sent with every request; the wall request joins it with postId.
     */
    private String groupId = "";
    private Handler pollHandler = new Handler();
    /**
     * The three requests are sent without waiting on each other, then the next run is queued;
     * their responses arrive independently.
     */
    private Runnable pollRunnable = () -> {
        getVkComments();
        getLikesCount();
        getViewersCount();


        // this.pollRunnable reads the field when the lambda runs, which lets the lambda queue
        // itself.
        pollHandler.postDelayed(this.pollRunnable, GET_POST_REPEAT_TIME);
    };


    public VkDataProvider(IOnGetData listener) {
        super(listener);
    }

    @Override
    public void init() {

    }

    public void setVideoId(long videoId) {
        this.videoId = videoId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    @Override
    public void setPostId(long postId) {
        this.postId = postId;
    }


    @Override
    public void start() {
        // Calling start twice queues two loops; stop removes every pending post of this runnable.
        pollHandler.postDelayed(pollRunnable, GET_POST_REPEAT_TIME);
    }

    @Override
    public void stop() {
        pollHandler.removeCallbacks(pollRunnable);
    }

    private void getVkComments() {
        if (postId == -1) return;

        // sort=asc plus the growing offset asks for comments past those already delivered, e.g.
        // after responses counting 5 and 3, the next request uses offset 8.
        VKApi.video().getComments(VKParameters.from("owner_id", groupId, "video_id", String.valueOf(videoId), "need_likes", "1", "sort", "asc", "extended", "1", "offset", offset)).executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                try {
                    Logger.e("Сomments " + response.responseString);

                    JsonCommentsResponse vkCommentsResponse = JsonCommentsResponse.getResponse(response.json.getString("response"));
                    // If parsing fails before this line, offset is unchanged and the next poll
                    // repeats the same request.
                    offset = offset + vkCommentsResponse.getCount();

                    Logger.e("OFFSET " + offset + " count " + vkCommentsResponse.getCount());

                    if (onDataListener != null) {
                        onDataListener.onGetNewComments(JsonCommentsResponse.getComments(vkCommentsResponse));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VKError error) {
                super.onError(error);
                Logger.e("ERROR GET POST " + error);
            }
        });
    }


    public void getViewersCount() {
        if (postId == -1) return;

        VKRequest vkRequest = new VKRequest("video.liveHeartbeat", VKParameters.from("owner_id", groupId, "video_id", String.valueOf(videoId)));

        vkRequest.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                try {
                    Logger.d("getViewersCount RESPONSE " + response.responseString);

                    // Reads response.spectators.count; a missing field throws, and only this
                    // request posts a StreamExceptionEvent on the default EventBus when that
                    // happens.
                    int viewersCount = response.json.
                            getJSONObject("response").
                            getJSONObject("spectators").
                            getInt("count");

                    if (onDataListener != null) {
                        onDataListener.onGetViewers(viewersCount);
                    }
                } catch (Exception e) {
                    EventBus.getDefault().post(new StreamExceptionEvent());
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VKError error) {
                super.onError(error);
                Logger.e("ERROR GET getViewersCount " + error.errorMessage);
            }
        });
    }


    private void getLikesCount() {
        if (postId == -1) return;
        // posts takes owner and post id joined by '_', e.g. groupId "-42" and postId 7 give
        // "-42_7".
        VKApi.wall().getById(VKParameters.from("posts", groupId + "_" + String.valueOf(postId))).executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                try {
                    JsonWallPostResponse wallPostResponse = JsonWallPostResponse.getResponse(response.responseString);
                    Logger.d("LIKES RESPONSE " + wallPostResponse.getLikesCount());
                    if (onDataListener != null) {
                        onDataListener.onGetLikes(wallPostResponse.getLikesCount());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VKError error) {
                super.onError(error);
                Logger.e("ERROR GET POST " + error.errorMessage);
            }
        });
    }
}
