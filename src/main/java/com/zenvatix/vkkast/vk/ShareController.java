/*
 * Starts and stops a live video stream through VK API requests and keeps the returned stream
 * details. init seeds the share list with the user's own entry, marked for sharing, and
 * asynchronously appends the groups from groups.get. startVKStream sends video.startStreaming for
 * the first marked entry, stores post id, stream URL and video id, and reports to the callback.
 * stopVKStream reuses the groupId recorded by that start, so it must follow one.
 */
package com.zenvatix.vkkast.vk;

import com.google.gson.Gson;
import com.orhanobut.logger.Logger;
import com.zenvatix.vkkast.vk.groups.VKGroupsResponse;
import com.zenvatix.vkkast.vk.groups.VkGroup;
import com.zenvatix.vkkast.vk.stream.JsonStreamResponse;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class ShareController {

    private IOnShareCallback callback;
    private String userId, streamUrl, streamTitle, streamDescription;
    private long postId = -1, videoId;
    private int streamId;
    private boolean wasShared; //flag for not starting the stream twice
    private ArrayList<VkGroup> groups;
    /**
     * Owner of the last started stream: the user id for the user's entry, or the group id prefixed
     * with '-' for a group.
     */
    String groupId;

    /**
     * Before init this returns a new empty list. After init it returns the field itself, which the
     * groups.get callback may still be appending to.
     */
    public ArrayList<VkGroup> getVkGroupsList() {
        return groups == null ? new ArrayList<VkGroup>() : groups;
    }

    public void init(String userId, String userName) {
        this.userId = userId;
        groups = new ArrayList<>();
        groups.add(new VkGroup(Long.parseLong(userId), userName, "http://images.example/ill/vk.png", false, false, 0, true));
        // startVKStream stops at the first marked entry, so the user's own entry wins while this
        // flag stays set.
        groups.get(0).setNeedToShare(true);

        getVkGroups(userId, new VKRequest.VKRequestListener() {

            @Override
            public void onComplete(VKResponse response) {
                String groups;
                try {
                    // If parsing fails, nothing is added and the list keeps only the user's entry.
                    groups = new JSONObject(response.json.toString()).getString("response");
                    Logger.e("GROUPS " + groups);
                    ShareController.this.groups.addAll(getGroupsFromResponse(groups));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void getVkGroups(String userId, VKRequest.VKRequestListener listener) {
        // Asks groups.get for full group objects (extended) of the editor-filtered groups, adding
        // the can_upload_video field.
        VKRequest groupsRequest = new VKRequest("groups.get", VKParameters.from("user_id", userId, "extended", "1", "filter", "editor", "fields", "can_upload_video"));
        groupsRequest.executeWithListener(listener);
    }

    private ArrayList<VkGroup> getGroupsFromResponse(String groupsJson) {
        VKGroupsResponse response = new Gson().fromJson(groupsJson, VKGroupsResponse.class);
        ArrayList<VkGroup> groups = new ArrayList<>();
        groups.addAll(response.getGroups());
        return groups;
    }

    public String getGroupId() {
        return groupId;
    }

    public void startVKStream(String userId, String streamTitle, String description) {
        // The flag is set before the request is sent, so later calls do nothing unless this start
        // fails.
        if (wasShared) {
            return;
        }
        wasShared = true;
        this.streamTitle = streamTitle;
        this.streamDescription = description;
        this.userId = userId;

        // If no entry is marked, no request is sent and wasShared stays true, so later starts do
        // nothing.
        for (VkGroup group : groups) {
            if (group.isNeedToShare()) {
                startStream(group);
                break;
            }
        }
    }

    public long getPostId() {
        return postId;
    }

    public long getVideoId() {
        return videoId;
    }

    private void startStream(VkGroup group) {

        VKParameters parameters;
        // A group owner is written as its id with a '-' prefix; stopVKStream checks that prefix to
        // choose between a user and a group stream.
        if (group.isUser()) {
            groupId = userId;
            parameters = VKParameters.from("owner_id", groupId, "name", streamTitle, "wallpost", 1, "description", " #kast " + streamDescription);
        } else {
            groupId = "-" + group.getId();
            parameters = VKParameters.from("group_id", group.getId(), "name", streamTitle, "wallpost", 1, "description", "#kast " + streamDescription);
        }

        VKRequest start = new VKRequest(String.format(Locale.US, "%s.%s", "video", "startStreaming"), parameters, null);

        start.executeWithListener(new VKRequest.VKRequestListener() {


            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                Logger.e("ON COMPLETE " + response.responseString);
                try {
                    // The fields are stored before the callback runs, so the callback can already
                    // read them through the getters.
                    JsonStreamResponse streamResponse = JsonStreamResponse.getResponse(response.json.getString("response"));

                    postId = streamResponse.getPostId();
                    streamUrl = streamResponse.getFullUrl();
                    videoId = streamResponse.getVideoId();
                    if (callback != null) {
                        callback.onSuccess(streamResponse);
                    }

                } catch (Exception e) {
                    // A parse failure is only printed: no callback fires and wasShared stays true.
                    e.printStackTrace();

                }


            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                super.attemptFailed(request, attemptNumber, totalAttempts);
            }


            @Override
            public void onError(VKError error) {
                super.onError(error);
                Logger.e("ON error " + error.errorMessage + " " + error.errorReason + " " + error.toString());
                // Clearing the flag lets a later startVKStream call retry.
                wasShared = false;
                if (callback != null) {
                    callback.onError(error.errorMessage + " " + error.errorReason);
                }
            }
        });

    }

    private ShareController() {

    }

    public ShareController(IOnShareCallback callback) {
        this.callback = callback;
        wasShared = false;
    }

    public void stopVKStream() {
        VKParameters parameters = new VKParameters();
        // With a '-' prefix, group_id is sent without it; a user stream sends no parameters.
        // groupId is null until startStream runs.
        if (groupId.charAt(0) == '-') {
            parameters = VKParameters.from("group_id", groupId.substring(1));
        }
        VKRequest stop = new VKRequest(String.format(Locale.US, "%s.%s", "video", "stopStreaming"), parameters, null);

        // The result of the stop request is only logged and the callback is not called.
        stop.executeWithListener(new VKRequest.VKRequestListener() {


            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                Logger.e("ON STOP " + response.responseString);


            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                super.attemptFailed(request, attemptNumber, totalAttempts);
            }


            @Override
            public void onError(VKError error) {
                super.onError(error);
                Logger.e("ON error stop" + error.errorMessage + " " + error.errorReason + " " + error.toString());

            }
        });
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    /**
     * On success it gets the parsed stream response; on a request error it gets the error message
     * and reason joined by a space.
     */
    public interface IOnShareCallback {
        public void onSuccess(JsonStreamResponse response);

        public void onError(String error);
    }


}
