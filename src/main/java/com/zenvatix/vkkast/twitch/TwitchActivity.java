/*
 * Besides the start flow, the screen shows the stored channel's name and avatar, toggles mic,
 * camera and comments, and opens the donation and goal settings. btnStart is made unclickable when
 * a start begins. It is made clickable again wherever the flow stops short: consent refused, the
 * overlay settings screen opened, or the API call failed. The spinner is shown only while the
 * channel update is in flight.
 */
package com.zenvatix.vkkast.twitch;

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

import com.orhanobut.logger.Logger;
import com.zenvatix.mediaengine.Streamer;
import com.zenvatix.vkkast.R;
import com.zenvatix.vkkast.StartActivity;
import com.zenvatix.vkkast.StreamData;
import com.zenvatix.vkkast.donations.PrefsHelper;
import com.zenvatix.vkkast.settings.DASettingsActivity;
import com.zenvatix.vkkast.settings.DASettingsFragment;
import com.zenvatix.vkkast.statistics.onelog.Actions;
import com.zenvatix.vkkast.statistics.onelog.OneLogPlace;
import com.zenvatix.vkkast.statistics.onelog.OneLogUtils;
import com.zenvatix.vkkast.twitch.api.ApiFactory;
import com.zenvatix.vkkast.twitch.api.ChannelInfo;
import com.zenvatix.vkkast.utils.GlideHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sets up a Twitch stream: screen-capture consent, then the overlay permission, then the title is
 * set on the channel and TwitchOverlay starts with the ingest URL of the channel's stream key.
 */
public class TwitchActivity extends AppCompatActivity {
    /**
     * Marks the screen-capture result in onActivityResult. Other request codes go to super.
     */
    public static final int REQUEST_CODE_SCREEN = 112;

    // Bound by TwitchActivity$$ViewBinder
    Toolbar toolbar;
    EditText etStreamTitle;
    ImageView ivMicSettings;
    ImageView ivCameraSettings;
    ImageView ivChatSettings;
    TextView tvName;
    ImageView ivAvatar;
    Button btnStart;
    View startSpinner;
    View vDonations;
    View vGoal;
    ImageView ivDonations;
    ImageView ivGoal;

    /**
     * All four flags start true. The mic, camera and comments handlers flip three of them, and the
     * object is sent to the service as PARAM_STREAM_DATA.
     */
    private StreamData streamData;
    private ChannelInfo channelInfo;
    /**
     * The data Intent from screen-capture consent, kept for the service extra. It stays null until
     * consent is given.
     */
    private Intent permissionIntent;
    /**
     * Replaced by the real result code once screen capture is granted.
     */
    private int permissionResultCode = 125;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_twitch);

        ButterKnife.bind(this);

        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        // getSupportActionBar is not null here because setSupportActionBar was called just above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        streamData = new StreamData(true, true, true, true);
        // setChannelData may call finish(). The listeners below are still set, because finish only
        // schedules the close.
        setChannelData();

        vDonations.setOnClickListener(v -> {
            DASettingsFragment.newInstance().show(getSupportFragmentManager(), "DASettingsFragment");
        });
        vGoal.setOnClickListener(v -> {
            OneLogUtils.uiClickWithPlace(OneLogPlace.settings_twitch, Actions.da_goals.name());
            Intent intent = new Intent(this, DASettingsActivity.class);
            intent.putExtra(DASettingsActivity.DA_SCREEN, DASettingsActivity.PARAM_GOALS);
            startActivity(intent);
        });
    }

    private void setChannelData() {
        channelInfo = TwitchPrefs.getChannelInfo(this);
        // StartActivity opens this screen only with a stored channel
        if (channelInfo == null) {
            finish();
            return;
        }
        tvName.setText(channelInfo.getDisplayName());
        // With no logo, the avatar view keeps the image from its layout.
        if (channelInfo.getLogo() != null)
            GlideHelper.loadRoundPicture(this, channelInfo.getLogo(), ivAvatar);
    }

    /**
     * A title of only whitespace gets the default name.
     */
    private String getStreamName() {
        String streamName = etStreamTitle.getText().toString();
        // Whitespace is removed only for the emptiness test. A title with content is kept exactly
        // as typed, so "  My stream " keeps its spaces.
        return TextUtils.isEmpty(streamName.replaceAll("\\s", "")) ? getString(R.string.empty_stream_name) : streamName;
    }

    public void startStream() {
        // Stays unclickable until a result arrives, so a second tap cannot open another consent
        // dialog.
        btnStart.setClickable(false);
        // The manager is stored in Streamer's static field, and that field is also used here to
        // create the consent intent.
        Streamer.mMediaProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        startActivityForResult(Streamer.mMediaProjectionManager.createScreenCaptureIntent(), REQUEST_CODE_SCREEN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_SCREEN) {
            if (resultCode == RESULT_OK) {
                // resultCode is RESULT_OK here, so the field now holds the value the service
                // receives.
                permissionResultCode = resultCode;
                permissionIntent = data;
                // The overlay permission check runs only on API 23 and up. If it is missing, the
                // settings screen opens. Its result code goes to super, so the user taps start
                // again, and the capture grant is already stored.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && !Settings.canDrawOverlays(this)) {
                    startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName())), StartActivity.OVERLAY_PERMISSION_REQ_CODE);
                    btnStart.setClickable(true);
                } else {
                    // The spinner stays until the activity finishes after a successful update, or
                    // until onStartError hides it.
                    startSpinner.setVisibility(View.VISIBLE);
                    updateStreamData();
                }
            } else {
                // Consent refused: nothing is stored and start can be tapped again.
                btnStart.setClickable(true);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The title becomes the channel's status; on failure the button comes back for a retry.
     */
    private void updateStreamData() {
        OneLogUtils.uiClickWithPlace(OneLogPlace.settings_twitch, Actions.start_stream.name());
        // The Authorization value is "OAuth " followed by the stored token, and the stream title
        // becomes the channel status.
        ApiFactory.getTwitchApi()
                .updateChannelStatus("OAuth " + TwitchPrefs.getToken(this), Long.valueOf(channelInfo.getId()), getStreamName())
                .enqueue(new Callback<ChannelInfo>() {
                    @Override
                    public void onResponse(Call<ChannelInfo> call, Response<ChannelInfo> response) {
                        // Retrofit runs these callbacks on the main thread. A reply that arrives
                        // after the activity is destroyed is dropped, so no views are touched.
                        if (isDestroyed()) return;
                        // The stream key comes from the channelInfo loaded in onCreate, not from
                        // the response. With ingest URL U and key K, the stream goes to U/K.
                        if (response.isSuccessful() && channelInfo.getStreamKey() != null) {
                            initStreamSettings(getString(R.string.twitch_ingest_url) + "/" + channelInfo.getStreamKey());
                        } else {
                            Logger.e("twitch status error " + response.code());
                            onStartError();
                        }
                    }

                    @Override
                    public void onFailure(Call<ChannelInfo> call, Throwable t) {
                        Logger.e("twitch status fail " + t.getMessage());
                        // The failure is always logged, but the UI is reset only while the
                        // activity is still alive.
                        if (!isDestroyed()) onStartError();
                    }
                });
    }

    private void onStartError() {
        startSpinner.setVisibility(View.GONE);
        btnStart.setClickable(true);
    }

    /**
     * Extras are those TwitchOverlay and AbstractOverlayService read.
     */
    public void initStreamSettings(String url) {
        Intent serviceIntent = new Intent(getBaseContext(), TwitchOverlay.class);
        serviceIntent.putExtra("param_perm_intent", permissionIntent);
        serviceIntent.putExtra("param_perm_code", permissionResultCode);
        serviceIntent.putExtra("param_stream_url", url);
        serviceIntent.putExtra("PARAM_STREAM_NAME", getStreamName());
        serviceIntent.putExtra("PARAM_STREAM_DATA", streamData);
        serviceIntent.putExtra("param_avatar_url", channelInfo.getLogo());
        // The service is started first, then this activity closes with RESULT_OK for its caller.
        startService(serviceIntent);

        setResult(RESULT_OK);
        finish();
    }

    public void onMicClick() {
        // The icon is chosen from the value before the flip, so turning the mic off shows the off
        // icon. The camera and chat handlers follow the same order.
        ivMicSettings.setImageResource(streamData.isMicEnabled ? R.drawable.ic_mic_pink_off : R.drawable.ic_mic_pink);
        streamData.isMicEnabled = !streamData.isMicEnabled;
        OneLogUtils.uiClickWithPlace(OneLogPlace.settings_twitch,
                (streamData.isMicEnabled ? Actions.mic_on : Actions.mic_off).name());
    }

    public void onCameraClick() {
        ivCameraSettings.setImageResource(streamData.isCameraEnabled ? R.drawable.ic_camera_yellow_off : R.drawable.ic_camera_yellow);
        streamData.isCameraEnabled = !streamData.isCameraEnabled;
        OneLogUtils.uiClickWithPlace(OneLogPlace.settings_twitch,
                (streamData.isCameraEnabled ? Actions.camera_on : Actions.camera_off).name());
    }

    public void onChatClick() {
        ivChatSettings.setImageResource(streamData.isCommentsEnabled ? R.drawable.ic_comments_orange_off : R.drawable.ic_comments_orange);
        streamData.isCommentsEnabled = !streamData.isCommentsEnabled;
        OneLogUtils.uiClickWithPlace(OneLogPlace.settings_twitch,
                (streamData.isCommentsEnabled ? Actions.comments_on : Actions.comments_off).name());
    }

    public void setDonationsState() {
        // An empty stored URL shows the plain icon, and any other value shows the "on" icon.
        ivDonations.setImageResource(PrefsHelper.getDonationsUrl(this).equals("") ? R.drawable.ic_donate : R.drawable.ic_donate_on);
        ivGoal.setImageResource(PrefsHelper.getDonationsGoalUrl(this).equals("") ? R.drawable.ic_goal : R.drawable.ic_goal_on);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so changes made in DASettingsActivity show when the user returns.
        setDonationsState();
    }
}
