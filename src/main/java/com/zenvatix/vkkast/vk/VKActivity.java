/*
 * Screen where the user picks their own VK profile or one of the groups returned by groups.get
 * with the editor filter, sets a stream title and mic, camera and comment toggles, and starts a
 * live stream. onCreate binds the views and sends the groups request. Its callback builds a pager
 * of avatars with the user first and restores the saved selection. Paging or tapping an avatar
 * then updates groupId and avatar. Tapping Start asks for screen capture, and onActivityResult
 * stores the grant and may ask for overlay permission. Then video.startStreaming is called, its
 * response goes with the grant and streamData to the VKOverlay service, and the activity finishes.
 */
package com.zenvatix.vkkast.vk;

import android.content.Intent;
import android.graphics.Color;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.orhanobut.logger.Logger;
import com.zenvatix.mediaengine.Streamer;
import com.zenvatix.vkkast.R;
import com.zenvatix.vkkast.StartActivity;
import com.zenvatix.vkkast.StreamData;
import com.zenvatix.vkkast.donations.PrefsHelper;
import com.zenvatix.vkkast.settings.DASettingsActivity;
import com.zenvatix.vkkast.statistics.onelog.Actions;
import com.zenvatix.vkkast.statistics.onelog.OneLogPlace;
import com.zenvatix.vkkast.statistics.onelog.OneLogUtils;
import com.zenvatix.vkkast.user.VKHelper;
import com.zenvatix.vkkast.utils.SaveSessionHelper;
import com.zenvatix.vkkast.utils.UiUtils;
import com.zenvatix.vkkast.views.ProfileViewPageTransformerAdapter;
import com.zenvatix.vkkast.vk.groups.VKGroupsAdapter;
import com.zenvatix.vkkast.vk.groups.VKGroupsResponse;
import com.zenvatix.vkkast.vk.groups.VkGroup;
import com.zenvatix.vkkast.vk.stream.JsonStreamResponse;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

public class VKActivity extends AppCompatActivity {

    /**
     * Request code for the screen-capture consent screen; onActivityResult consumes only this code
     * and passes every other code to the superclass.
     */
    public static final int REQUEST_CODE_SCREEN = 111;

    Toolbar toolbar;


    ImageView ivChatSettings;
    ImageView ivCameraSettings;
    EditText etStreamTitle;
    ImageView ivMicSettings;
    ViewPager pager;

    Button btnStart;

    View groupsSpinner;
    View startSpinner;


    View vDonations;

    View vGoal;
    ImageView ivDonations;
    ImageView ivGoal;
    /**
     * permissionIntent and permissionResultCode hold the screen-capture grant from
     * onActivityResult until initStreamSettings hands both to the overlay service; on success the
     * starting value is replaced by RESULT_OK.
     */
    Intent permissionIntent;
    int permissionResultCode = 125;
    private VKGroupsAdapter adapter;
    private ArrayList<VkGroup> groups;
    private StreamData streamData;
    /**
     * The stream owner: the plain user id for the user, or the group id prefixed with '-' for a
     * group; updateStreamData relies on that prefix.
     */
    private String groupId;
    private String avatar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vk);
        ButterKnife.bind(this);

        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // All four flags start true; onMicClick, onCameraClick and onChatClick flip isMicEnabled,
        // isCameraEnabled and isCommentsEnabled from here.
        streamData = new StreamData(true, true, true, true);

        // initUser sets groupId to the user's own id, so a stream can start on the user's page
        // even if no pager page is ever selected.
        initUser();
        initGroups();

        vDonations.setOnClickListener(v -> {
            OneLogUtils.uiClickWithPlace(OneLogPlace.settings_vk, Actions.da_settings.name());
            Intent intent = new Intent(VKActivity.this, DASettingsActivity.class);
            intent.putExtra(DASettingsActivity.DA_SCREEN, DASettingsActivity.PARAM_DA);
            startActivity(intent);
        });


        vGoal.setOnClickListener(v -> {
            OneLogUtils.uiClickWithPlace(OneLogPlace.settings_vk, Actions.da_goals.name());
            Intent intent = new Intent(VKActivity.this, DASettingsActivity.class);
            intent.putExtra(DASettingsActivity.DA_SCREEN, DASettingsActivity.PARAM_GOALS);
            startActivity(intent);
        });
    }

    /**
     * Falls back to the empty_stream_name string when the title is empty or whitespace only, e.g.
     * "  \t" strips to "" and is replaced; a non-blank title is returned as typed, outer spaces
     * included.
     */
    private String getStreamName() {
        String streamName = etStreamTitle.getText().toString();

        if (TextUtils.isEmpty(streamName.replaceAll("\\s", ""))) {
            streamName = getString(R.string.empty_stream_name);
        }
        return streamName;
    }


    public void initUser() {
        groupId = VKHelper.getUserId(this);
        avatar = VKHelper.getPhotoUrl(this);
    }

    public void initGroups() {
        groups = new ArrayList<>();

        // The callback runs when the request completes; a parse failure is only printed, leaving
        // the spinner hidden and the pager without an adapter.
        getVkGroups(VKHelper.getUserId(this), new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                try {

                    groupsSpinner.setVisibility(View.GONE);

                    // The whole JSON is reparsed and its "response" member taken as a string,
                    // which Gson then maps to VKGroupsResponse.
                    String groupRespond = new JSONObject(response.json.toString()).getString("response");
                    Logger.e("GROUPS " + groupRespond);
                    groups.addAll(getGroupsFromResponse(groupRespond));
                    onGetGroups(groups);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void getVkGroups(String userId, VKRequest.VKRequestListener listener) {
        // extended=1 asks for full group objects, filter=editor limits the list to groups the user
        // edits, and can_upload_video is asked for as an extra field.
        VKRequest request = new VKRequest("groups.get", VKParameters.from("user_id", userId, "extended", "1", "filter", "editor", "fields", "can_upload_video"));
        request.executeWithListener(listener);
    }

    private ArrayList<VkGroup> getGroupsFromResponse(String response) {
        VKGroupsResponse vkGroupsResponse = new Gson().fromJson(response, VKGroupsResponse.class);
        ArrayList<VkGroup> groups = new ArrayList<>();
        // A null group list makes addAll throw, and initGroups' catch only prints it.
        groups.addAll(vkGroupsResponse.getGroups());
        return groups;
    }


    private void onGetGroups(ArrayList<VkGroup> groups) {
        initViewPager();

        // The user's own profile is wrapped as a VkGroup and put at index 0, so the first page is
        // the user and every group shifts one page right.
        VkGroup user = new VkGroup(Long.parseLong(VKHelper.getUserId(this)), VKHelper.getFullName(this), VKHelper.getPhotoUrl(this), false, false, 0, true);

        groups.add(0, user);
        adapter.setData(groups);

        // The saved id is compared case-insensitively with each page's id and the first match
        // selected, which fires onPageSelected; with no match the pager stays on the user page.
        if (null != SaveSessionHelper.getSavedVkGroup(this)) {
            String selectedGroup = SaveSessionHelper.getSavedVkGroup(this);

            for (int i = 0; i < groups.size(); i++) {
                if (groups.get(i).getId().equalsIgnoreCase(selectedGroup)) {
                    pager.setCurrentItem(i);
                    break;
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A granted capture is stored first, so the grant is kept even when the overlay settings
        // screen is opened instead of starting.
        if (requestCode == REQUEST_CODE_SCREEN) {
            if (resultCode == RESULT_OK) {
                permissionResultCode = resultCode;
                permissionIntent = data;

                // On API 23 and above without overlay permission, the overlay settings screen
                // opens and Start is made clickable again instead of starting the stream.
                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                    if (!Settings.canDrawOverlays(this)) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, StartActivity.OVERLAY_PERMISSION_REQ_CODE);
                        btnStart.setClickable(true);

                    } else {
                        startSpinner.setVisibility(View.VISIBLE);
                        updateStreamData();
                    }
                } else {
                    startSpinner.setVisibility(View.VISIBLE);
                    updateStreamData();
                }
            } else {
                // A refused capture only makes Start clickable again.
                btnStart.setClickable(true);
            }
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void updateStreamData() {
        OneLogUtils.uiClickWithPlace(OneLogPlace.settings_vk, Actions.start_stream.name());

        String streamName = getStreamName();

        String description;
        // An empty donations streamer URL falls back to the " #kast " tag; otherwise that URL
        // becomes the video description.
        if (PrefsHelper.getDonationsStreamerUrl(this).equalsIgnoreCase("")) {
            description = " #kast ";
        } else {
            description = PrefsHelper.getDonationsStreamerUrl(this);
        }

        VKParameters parameters;
        // A leading '-' marks a group: the sign is stripped and the id sent as group_id, e.g.
        // "-123" becomes group_id 123; a user id goes unchanged as owner_id.
        if (groupId.charAt(0) == '-') {
            parameters = VKParameters.from("group_id", groupId.substring(1), "name", streamName, "wallpost", 1, "description", description);
        } else {
            parameters = VKParameters.from("owner_id", groupId, "name", streamName, "wallpost", 1, "description", description);
        }

        // The format yields the method name "video.startStreaming".
        VKRequest request = new VKRequest(String.format(Locale.US, "%s.%s", "video", "startStreaming"), parameters, null);
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                // the response carries the stream key, so it is not logged
                Logger.e("ON COMPLETE");
                // If parsing fails, the error is only printed, so the start spinner stays visible
                // and Start stays unclickable.
                try {
                    initStreamSettings(JsonStreamResponse.getResponse(response.json.getString("response")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                super.attemptFailed(request, attemptNumber, totalAttempts);
                // Each failed attempt, like a final error, restores Start's label and clickability
                // and hides the spinner so the user can try again.
                btnStart.setClickable(true);
                btnStart.setText(R.string.start);
                startSpinner.setVisibility(View.GONE);
            }

            @Override
            public void onError(VKError error) {
                super.onError(error);
                btnStart.setClickable(true);
                btnStart.setText(R.string.start);
                startSpinner.setVisibility(View.GONE);

                Logger.e("ON error " + error.errorMessage + " " + error.errorReason + " " + error.toString());
            }
        });
    }

    /**
     * Sends the capture grant, stream URL, title, post and video ids, the '-'-prefixed owner id,
     * avatar and streamData to VKOverlay, then returns RESULT_OK and finishes; the title is read
     * again from the field.
     */
    private void initStreamSettings(JsonStreamResponse response) {
        Intent intent = new Intent(getBaseContext(), VKOverlay.class);

        intent.putExtra("param_perm_intent", permissionIntent);
        intent.putExtra("param_perm_code", permissionResultCode);
        intent.putExtra("param_stream_url", response.getFullUrl());

        intent.putExtra("PARAM_STREAM_NAME", getStreamName());
        intent.putExtra("PARAM_POST_ID", response.getPostId());
        intent.putExtra("PARAM_VIDEO_ID", response.getVideoId());
        intent.putExtra("PARAM_GROUP_ID", groupId);
        intent.putExtra("param_avatar_url", avatar);
        intent.putExtra("PARAM_STREAM_DATA", streamData);

        startService(intent);

        setResult(RESULT_OK);
        finish();
    }


    /**
     * Groups get a '-' prefix on their id and their own avatar, e.g. group 42 gives "-42"; the
     * user gets the plain id and the profile photo.
     */
    private void onGroupSelected(VkGroup group) {

        if (group.isUser()) {
            groupId = String.valueOf(group.getId());
            avatar = VKHelper.getPhotoUrl(this);

        } else {
            groupId = "-" + group.getId();
            avatar = group.getGroupAvatar();
        }
    }

    /**
     * Disables Start until onActivityResult or the stream request enables it again, and stores the
     * projection manager in Streamer's static field before asking for screen-capture consent.
     */
    public void startStream() {
        btnStart.setClickable(false);
        Streamer.mMediaProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        startActivityForResult(Streamer.mMediaProjectionManager.createScreenCaptureIntent(), REQUEST_CODE_SCREEN);
    }


    public void onMicClick() {
        // The icon is picked from the value before the flip: an enabled mic shows the off icon,
        // then the flag turns false and mic_off is logged.
        ivMicSettings.setImageResource(streamData.isMicEnabled ? R.drawable.ic_mic_pink_off : R.drawable.ic_mic_pink);
        streamData.isMicEnabled = !streamData.isMicEnabled;

        Actions action = streamData.isMicEnabled ? Actions.mic_on : Actions.mic_off;
        OneLogUtils.uiClickWithPlace(OneLogPlace.settings_vk, action.name());
    }


    public void onCameraClick() {
        // Same pattern as onMicClick for the camera flag and icon.
        ivCameraSettings.setImageResource(streamData.isCameraEnabled ? R.drawable.ic_camera_yellow_off : R.drawable.ic_camera_yellow);
        streamData.isCameraEnabled = !streamData.isCameraEnabled;

        Actions action = streamData.isCameraEnabled ? Actions.camera_on : Actions.camera_off;
        OneLogUtils.uiClickWithPlace(OneLogPlace.settings_vk, action.name());
    }


    public void onChatClick() {
        // Same pattern as onMicClick for the comments flag and icon.
        ivChatSettings.setImageResource(streamData.isCommentsEnabled ? R.drawable.ic_comments_orange_off : R.drawable.ic_comments_orange);
        streamData.isCommentsEnabled = !streamData.isCommentsEnabled;

        Actions action = streamData.isCommentsEnabled ? Actions.comments_on : Actions.comments_off;
        OneLogUtils.uiClickWithPlace(OneLogPlace.settings_vk, action.name());
    }


    /**
     * Runs once the groups arrive and creates the adapter that onGetGroups then fills.
     */
    private void initViewPager() {
        pager.setOffscreenPageLimit(10); // all are prepared


        // Each side gets half of the display width minus UiUtils.dp2Pxi(this, 140), so
        // neighbouring pages show beside the centred one; if that returns 420 on a 1080px display,
        // each side gets 330px.
        int pageMargin = getWindowManager().getDefaultDisplay().getWidth() - UiUtils.dp2Pxi(this, 140);
        pageMargin = pageMargin / 2;
        pager.setPadding(pageMargin, 0, pageMargin, 0);


        // Tapping the centred avatar selects it directly; tapping another page scrolls to it, and
        // onPageSelected then selects it.
        adapter = new VKGroupsAdapter(this, (pos, group) -> {
            if (pager.getCurrentItem() == pos) {
                onGroupSelected(adapter.getData(pos));
            } else {
                pager.setCurrentItem(pos, true);
            }
        }, R.layout.pager_avatar_select_profile);

        //avatars larger in center
        pager.addOnPageChangeListener(new ProfileViewPageTransformerAdapter(pager,
                Arrays.asList(new ViewPager.PageTransformer[]{
                        new AlphaTransformer(0.5f),
                        new ScaleTransformer(0.6f)})));

        // Paging fires onPageSelected, so groupId and avatar follow the visible page without a
        // tap.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                onGroupSelected(adapter.getData(position));
            }
        });


        pager.setAdapter(adapter);
    }


    /**
     * Fades pages by distance from centre: 1 at position 0, targetAlpha beyond one page, and a
     * linear blend in between; with 0.5, position 0.5 gives 0.5 * 0.5 + 0.5 = 0.75, never below
     * targetAlpha.
     */
    private final class AlphaTransformer implements ViewPager.PageTransformer {

        private final float targetAlpha;

        public AlphaTransformer(float targetAlpha) {
            this.targetAlpha = targetAlpha;
        }

        @Override
        public void transformPage(View page, float position) {
            float absPos = Math.abs(position);

            float alpha = position == 0 ? 1
                    : Math.abs(position) > 1 ? targetAlpha
                    : (1 - absPos) * (1 - targetAlpha) + targetAlpha;
            alpha = Math.abs(alpha);
            page.setAlpha(Math.max(alpha, targetAlpha));
        }
    }

    /**
     * Uses the same curve as AlphaTransformer but scales the page's first child, so each page must
     * be a ViewGroup; the scale never drops below minScale. With 0.6, position 0.5 gives 0.5 *
     * 0.4 + 0.6 = 0.8.
     */
    public class ScaleTransformer implements ViewPager.PageTransformer {

        private final float minScale;

        public ScaleTransformer(float minScale) {
            this.minScale = minScale;
        }

        @Override
        public void transformPage(View page, float position) {
            // Scaling the first child rather than the page leaves the page's own bounds and
            // spacing unchanged.
            View avatar = ((ViewGroup) page).getChildAt(0);

            float absPos = Math.abs(position);

            float scale = position == 0 ? 1
                    : Math.abs(position) > 1 ? minScale
                    : (1 - absPos) * (1 - minScale) + minScale;

            scale = Math.abs(scale);

            scale = Math.max(scale, minScale);
            avatar.setScaleX(scale);
            avatar.setScaleY(scale);
        }
    }


    /**
     * An empty donations or goal URL shows the plain icon; any other value shows the "on" icon.
     */
    public void setDonationsState() {
        ivDonations.setImageResource(PrefsHelper.getDonationsUrl(this).equals("") ? R.drawable.ic_donate : R.drawable.ic_donate_on);
        ivGoal.setImageResource(PrefsHelper.getDonationsGoalUrl(this).equals("") ? R.drawable.ic_goal : R.drawable.ic_goal_on);
    }


    /**
     * Refreshes the icons on every resume, so changes made in DASettingsActivity show on return.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setDonationsState();
    }
}
