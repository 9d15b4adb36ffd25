/*
 * Collects a YouTube live stream's title, description, privacy and mic, camera and comment
 * toggles, then starts streaming. Starting runs in a fixed order. startStream disables the button
 * and asks for screen capture. onActivityResult stores the grant and, once overlay drawing is
 * allowed, calls updateStreamData, which creates a broadcast through CreateEventTask. Its success
 * callback passes the ingestion URL and ids to initStreamSettings, which launches the YTOverlay
 * service and finishes. The StreamData toggles and the privacy field are shared state that the
 * click handlers change and the service intent later carries.
 */
package com.zenvatix.vkkast.youtube;

import android.content.Intent;
import android.graphics.Color;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.ButterKnife;

import com.google.api.services.youtube.model.IngestionInfo;
import com.orhanobut.logger.Logger;
import com.zenvatix.mediaengine.Streamer;
import com.zenvatix.vkkast.PortalManagedSetting;
import com.zenvatix.vkkast.R;
import com.zenvatix.vkkast.StartActivity;
import com.zenvatix.vkkast.StreamData;
import com.zenvatix.vkkast.donations.PrefsHelper;
import com.zenvatix.vkkast.settings.DASettingsActivity;
import com.zenvatix.vkkast.settings.DASettingsFragment;
import com.zenvatix.vkkast.statistics.onelog.Actions;
import com.zenvatix.vkkast.statistics.onelog.OneLogPlace;
import com.zenvatix.vkkast.statistics.onelog.OneLogUtils;
import com.zenvatix.vkkast.utils.GlideHelper;
import com.zenvatix.vkkast.utils.PrivacyDialog;
import com.zenvatix.vkkast.youtube.api.CreateEventTask;
import com.zenvatix.vkkast.youtube.api.YouTubeApi;

public class YTActivity extends AppCompatActivity {
    /**
     * Request code for the screen-capture consent screen, matched in onActivityResult.
     */
    public static final int REQUEST_CODE_SCREEN = 111;
    Toolbar toolbar;
    EditText etStreamTitle;
    EditText etStreamDescription;

    ImageView ivMicSettings;
    ImageView ivCameraSettings;
    ImageView ivChatSettings;

    TextView tvName;
    ImageView ivAvatar;
    ImageView ivPrivacy;

    Button btnStart;
    View startSpinner;

    View vDonations;
    View vGoal;
    ImageView ivDonations;
    ImageView ivGoal;

    private StreamData streamData;
    private Intent permissionIntent;
    /**
     * Replaced with RESULT_OK once capture is granted. It travels to the overlay service together
     * with permissionIntent.
     */
    private int permissionResultCode = 125;
    private String streamUrl;
    String broadcastId;
    String boundStreamId;

    private PrivacyDialog.MoviePrivacy privacy;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yt);

        ButterKnife.bind(this);

        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // StreamData is built with all four constructor flags true. The click handlers below then
        // flip its mic, camera and comment fields.
        streamData = new StreamData(true, true,
                true, true);
        setChannelData();

        // Public is the starting privacy, which updateStreamData sends as "public".
        privacy = PrivacyDialog.MoviePrivacy.PUBLIC;

        // Donations open as a dialog over this screen, while goals open a separate settings
        // activity on its goals screen.
        vDonations.setOnClickListener((v) -> {
            DASettingsFragment.newInstance().show(getSupportFragmentManager(), "DASettingsFragment");
        });

        vGoal.setOnClickListener((v) -> {
            OneLogUtils.uiClickWithPlace(OneLogPlace.settings_youtube, Actions.da_goals.name());
            Intent activityIntent = new Intent(this, DASettingsActivity.class);
            activityIntent.putExtra(DASettingsActivity.DA_SCREEN, DASettingsActivity.PARAM_GOALS);
            startActivity(activityIntent);
        });
    }

    private void setChannelData() {
        tvName.setText(YTPrefs.getShortName(this));
        // The avatar loads only when a thumbnail is stored, otherwise the layout's image stays.
        if (YTPrefs.getThumbnail(this) != null)
            GlideHelper.loadRoundPicture(this, YTPrefs.getThumbnail(this), ivAvatar);

        if( ! PrefsHelper.getDonationsStreamerUrl(this).isEmpty() ) {
            PortalManagedSetting.DONATIONS_SETTINGS.getBoolean();
        }
    }

    private String getStreamName() {
        String streamName = etStreamTitle.getText().toString();
        // Whitespace is stripped only for the emptiness test. A title of "  " falls back to the
        // empty_stream_name string, while " My stream " is returned untouched.
        return TextUtils.isEmpty(streamName.replaceAll("\\s", "")) ? getString(R.string.empty_stream_name) : streamName;
    }

    private String getStreamDescription() {
        // Unlike the title, the description is trimmed and may be empty.
        return etStreamDescription.getText().toString().trim();
    }

    public void updateStreamData() {
        OneLogUtils.uiClickWithPlace(OneLogPlace.settings_youtube, Actions.start_stream.name());

        String privacyState = "public";
        // PRIVATE and FRIENDS both map to "private" and UNLISTED maps to "unlisted". PUBLIC and
        // any other value keep "public".
        switch (privacy) {
            case PRIVATE:
            case FRIENDS:
                privacyState = "private";
                break;
            case UNLISTED:
                privacyState = "unlisted";
                break;
        }
        // The start time is the current time converted by YTUtils. The callback runs later,
        // possibly after this activity is gone.
        CreateEventTask.Companion.createEventTask(
                YTPrefs.getToken(this),
                getStreamName(),
                privacyState,
                YTUtils.INSTANCE.dateConverter(System.currentTimeMillis()),
                getStreamDescription(),
                new YouTubeApi.YTCallback<CreateEventTask.EventData>() {
                    @Override
                    public void onSuccess(CreateEventTask.EventData data) {
                        // Ignoring the result once destroyed keeps the service from being started
                        // by a dead activity.
                        if (isDestroyed()) return;
                        Logger.e("ON SUCC CREATE");
                        broadcastId = data.getLiveBroadcast().getId();
                        boundStreamId = data.getLiveBroadcast().getContentDetails().getBoundStreamId();

                        IngestionInfo ingestionInfo = data.getLiveStream().getCdn().getIngestionInfo();
                        streamUrl = ingestionInfo.getIngestionAddress() + "/" + ingestionInfo.getStreamName();

                        initStreamSettings(streamUrl, broadcastId, boundStreamId);
                    }

                    @Override
                    public void onError(Exception error, String errorText) {
                        Logger.e("ON ERROR!! " );
                        error.printStackTrace();
                        // Any failure closes the screen, and errorText is not shown.
                        finish();
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the screen-capture result is handled here. The overlay-permission result goes to
        // the superclass.
        if (requestCode == REQUEST_CODE_SCREEN) {
            if (resultCode == RESULT_OK) {
                permissionResultCode = resultCode;
                permissionIntent = data;
                // Above API 22, drawing over other apps needs a runtime grant, and the stream is
                // not created until it is given.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && ! Settings.canDrawOverlays(this)) {
                    // ask for the draw-over-other-apps permission first
                    startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName())), StartActivity.OVERLAY_PERMISSION_REQ_CODE);
                    // The overlay grant does not resume the flow, so the button becomes clickable
                    // again and the user taps start once more.
                    btnStart.setClickable(true);
                } else {
                    // The spinner shows while the broadcast is created, and the button stays
                    // unclickable.
                    startSpinner.setVisibility(View.VISIBLE);
                    updateStreamData();
                }
            } else {
                // A refused capture re-enables the start button so the user can retry.
                btnStart.setClickable(true);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void initStreamSettings(String url, String broadcastId, String boundStreamId) {
        // Everything the overlay service needs travels as intent extras: the capture grant, push
        // URL, title, toggles, broadcast ids and avatar.
        Intent serviceIntent = new Intent(getBaseContext(), YTOverlay.class);
        serviceIntent.putExtra("param_perm_intent", permissionIntent);
        serviceIntent.putExtra("param_perm_code", permissionResultCode);
        serviceIntent.putExtra("param_stream_url", url);
        serviceIntent.putExtra("PARAM_STREAM_NAME", getStreamName());
        serviceIntent.putExtra("PARAM_STREAM_DATA", streamData);
        serviceIntent.putExtra("PARAM_BROADCAST_ID", broadcastId);
        serviceIntent.putExtra("PARAM_BOUNDED_STREAM_ID", boundStreamId);
        serviceIntent.putExtra("param_avatar_url", YTPrefs.getThumbnail(this));
        startService(serviceIntent);

        // RESULT_OK tells the caller that streaming was handed to the service before this screen
        // closes.
        setResult(RESULT_OK);
        Logger.e("START SERV");
        finish();
    }

    public void startStream() {
        // The button stays unclickable until the capture flow returns, so repeated taps cannot
        // stack requests.
        btnStart.setClickable(false);
        // The manager is kept in a static Streamer field, where code outside this activity can
        // reach it.
        Streamer.mMediaProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        startActivityForResult(Streamer.mMediaProjectionManager.createScreenCaptureIntent(), REQUEST_CODE_SCREEN);
    }

    public void onMicClick() {
        // The icon is picked from the value before flipping, so an enabled mic switches to the off
        // icon. The logged action reflects the new value.
        ivMicSettings.setImageResource(streamData.isMicEnabled ? R.drawable.ic_mic_pink_off : R.drawable.ic_mic_pink);
        streamData.isMicEnabled = !streamData.isMicEnabled;
        OneLogUtils.uiClickWithPlace(OneLogPlace.settings_youtube,
                (streamData.isMicEnabled ? Actions.mic_on : Actions.mic_off).name());

    }

    public void onCameraClick() {
        // Same pattern as the mic: the icon follows the old value, and the log follows the new
        // one.
        ivCameraSettings.setImageResource(streamData.isCameraEnabled ? R.drawable.ic_camera_yellow_off : R.drawable.ic_camera_yellow);
        streamData.isCameraEnabled = !streamData.isCameraEnabled;
        OneLogUtils.uiClickWithPlace(OneLogPlace.settings_youtube,
                (streamData.isCameraEnabled ? Actions.camera_on : Actions.camera_off).name());
    }

    public void onChatClick() {
        // While privacy locks comments, the tap is ignored and nothing is logged.
        if ( ! streamData.canEnableComments) return;

            ivChatSettings.setImageResource(streamData.isCommentsEnabled ? R.drawable.ic_comments_orange_off : R.drawable.ic_comments_orange);
            streamData.isCommentsEnabled = !streamData.isCommentsEnabled;


        OneLogUtils.uiClickWithPlace(OneLogPlace.settings_youtube,
                (streamData.isCommentsEnabled ? Actions.comments_on : Actions.comments_off).name());
    }

    public void setDonationsState() {
        // An empty stored URL shows the plain icon, and any other value shows the active one.
        ivDonations.setImageResource(PrefsHelper.getDonationsUrl(this).equals("") ? R.drawable.ic_donate : R.drawable.ic_donate_on);
        ivGoal.setImageResource(PrefsHelper.getDonationsGoalUrl(this).equals("") ? R.drawable.ic_goal : R.drawable.ic_goal_on);
    }

    public void onPrivacyClick(View v) {
        // The dialog opens with the current privacy preselected.
        PrivacyDialog dialog = PrivacyDialog.newInstance(PrivacyDialog.SettingsFor.YOUTUBE, privacy, true);
        dialog.setListener(pr -> {
            int privacyIcon = R.drawable.ic_private_access;
            switch (pr) {
                // Any choice other than public or unlisted turns comments off through onChatClick
                // before locking them. The order matters because onChatClick returns early once
                // canEnableComments is false.
                default:
                    if (streamData.isCommentsEnabled) {
                        onChatClick();
                    }
                    streamData.canEnableComments = false;
                    break;
                case UNLISTED:
                    privacyIcon = R.drawable.ic_unlisted_access;
                    if (streamData.isCommentsEnabled) {
                        onChatClick();
                    }
                    streamData.canEnableComments = false;
                    break;
                // Public unlocks comments but does not turn them back on.
                case PUBLIC:
                    privacyIcon = R.drawable.ic_planet_green;
                    streamData.canEnableComments = true;
                    break;
            }
                // The choice is kept for updateStreamData, which maps it to the API privacy
                // string.
                privacy = pr;
                ivPrivacy.setImageResource(privacyIcon);

        });
        dialog.show(getFragmentManager(), null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the donation and goal icons reflect changes made in the
        // settings screens.
        setDonationsState();
    }
}
