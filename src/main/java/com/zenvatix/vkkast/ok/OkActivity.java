/*
 * Signs the user in to OK through the Odnoklassniki SDK. It then lets them pick their own page, or
 * a group they administer or moderate, from a paging carousel, together with a title, privacy and
 * toggles, and starts a live stream from that choice. Control goes from checkAuth to
 * onOkAuthSuccess, which loads the current user and then the groups into the pager. Start first
 * asks for screen-capture consent, then for the overlay permission when needed, and then calls
 * video.createLiveStream. The returned stream and chat details, the consent data and streamData
 * are handed to the OkOverlay service, and the screen finishes. The selected group, privacy,
 * streamData and the consent intent are shared state that the callbacks read and write.
 */
package com.zenvatix.vkkast.ok;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import butterknife.ButterKnife;

import com.orhanobut.logger.Logger;
import com.zenvatix.mediaengine.Streamer;
import com.zenvatix.vkkast.R;
import com.zenvatix.vkkast.StartActivity;
import com.zenvatix.vkkast.StreamData;
import com.zenvatix.vkkast.donations.PrefsHelper;
import com.zenvatix.vkkast.ok.models.OkGroup;
import com.zenvatix.vkkast.ok.models.OkUser;
import com.zenvatix.vkkast.settings.DASettingsActivity;
import com.zenvatix.vkkast.settings.DASettingsFragment;
import com.zenvatix.vkkast.statistics.onelog.Actions;
import com.zenvatix.vkkast.statistics.onelog.OneLogPlace;
import com.zenvatix.vkkast.statistics.onelog.OneLogUtils;
import com.zenvatix.vkkast.utils.PrivacyDialog;
import com.zenvatix.vkkast.utils.SaveSessionHelper;
import com.zenvatix.vkkast.utils.UiUtils;
import com.zenvatix.vkkast.views.ProfileViewPageTransformerAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.android.sdk.Odnoklassniki;
import ru.ok.android.sdk.OkAuthListener;
import ru.ok.android.sdk.OkListener;
import ru.ok.android.sdk.util.OkAuthType;

public class OkActivity extends AppCompatActivity {

    public static final String TAG = "OKLOG";
    protected static final String REDIRECT_URL = "okauth://okYOUR_APP_ID";
    /**
     * Tells the screen-capture consent result apart from the OAuth and overlay results in
     * onActivityResult.
     */
    public static final int REQUEST_CODE_SCREEN = 1;
    public static final int REQUEST_CODE_GROUP_SELECT = 58;

    /**
     * Result data from the screen-capture consent dialog, forwarded to the overlay service as
     * param_perm_intent.
     */
    Intent permissionIntent;
    /**
     * Overwritten with RESULT_OK once consent is given, and forwarded as param_perm_code.
     */
    int permissionResultCode = 125;
    Odnoklassniki odnoklassniki;
    OkUser user;
    /**
     * The stream target. When user is set, it means the signed-in user's own page. When user is
     * null, it means a group whose groupId goes into the request.
     */
    OkGroup group;
    private OkGroupsAdapter adapter;
    /**
     * Groups loaded from OK, with the user's own entry inserted at index 0 by initGroupsMode.
     */
    ArrayList<OkGroup> userGroups;
    private PrivacyDialog.MoviePrivacy privacy;
    /**
     * The mic, camera and comments handlers toggle flags on this object, and the whole object is
     * sent to the overlay service.
     */
    StreamData streamData;

    // Bound by OkActivity$$ViewBinder
    Toolbar toolbar;
    EditText etStreamTitle;
    ImageView ivMicSettings;
    ImageView ivCameraSettings;
    ImageView ivChatSettings;
    ImageView ivPrivacy;
    Button btnStart;
    ViewPager pager;
    View groupsSpinner;
    View startSpinner;
    View vDonations;
    View vGoal;
    ImageView ivDonations;
    ImageView ivGoal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ok);

        ButterKnife.bind(this);

        // Start stays disabled until the current user has loaded, because the stream path reads
        // group and user.
        btnStart.setClickable(false);

        toolbar.setTitle("");

        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        // The toolbar shows no title and no up arrow.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        privacy = PrivacyDialog.MoviePrivacy.PUBLIC;
        odnoklassniki = Odnoklassniki.getInstance();

        // Built with all four flags true, so each toggle handler's first tap turns its feature
        // off.
        streamData = new StreamData(true, true, true, true);

        // Asynchronous. The OK requests below only start once the token check or the login
        // succeeds.
        checkAuth();

        vDonations.setOnClickListener(v -> {
            DASettingsFragment.newInstance().show(getSupportFragmentManager(), "DASettingsFragment");
        });
        vGoal.setOnClickListener(v -> {
            OneLogUtils.uiClickWithPlace(OneLogPlace.settings_ok, Actions.da_goals.name());
            Intent intent = new Intent(this, DASettingsActivity.class);
            intent.putExtra(DASettingsActivity.DA_SCREEN, DASettingsActivity.PARAM_GOALS);
            startActivity(intent);
        });
    }

    /**
     * Whitespace is stripped only to test for emptiness. For example, "   " falls back to the
     * empty-stream-name string, while " My show " is returned unchanged with its spaces.
     */
    private String getStreamName() {
        String streamName = etStreamTitle.getText().toString();
        if (TextUtils.isEmpty(streamName.replaceAll("\\s", ""))) {
            return getString(R.string.empty_stream_name);
        }
        return streamName;
    }

    private void checkAuth() {
        // A stored valid token skips the login screen. Otherwise requestAuthorization opens it,
        // and its outcome comes back through onActivityResult.
        odnoklassniki.checkValidTokens(new OkListener() {
            @Override
            public void onSuccess(JSONObject json) {
                onOkAuthSuccess();
            }

            @Override
            public void onError(String error) {
                Log.d(TAG, "auth onError() called with: error = [" + error + "]");
                odnoklassniki.requestAuthorization(OkActivity.this, REDIRECT_URL, OkAuthType.ANY, "VALUABLE_ACCESS", "VIDEO_CONTENT", "LONG_ACCESS_TOKEN", "GROUP_CONTENT");
            }
        });
    }

    private void onOkAuthSuccess() {
        HashMap<String, String> params = new HashMap<>();
        params.put("fields", "FIRST_NAME,LAST_NAME,PIC190X190,INTERNAL_PIC_ALLOW_EMPTY");

        odnoklassniki.requestAsync("users.getCurrentUser", params, null, new OkListener() {
            @Override
            public void onSuccess(JSONObject json) {
                // The user is cached. The placeholder group carries only this user, so Start
                // targets the own page until the pager selects something else.
                user = OkUser.parseUser(json);
                OkUserCache.saveOkUser(OkActivity.this, user);
                group = new OkGroup(null, null, null, null, user);
                // The groups load asynchronously, yet Start is enabled at once, so a stream to the
                // own page can begin before the groups arrive.
                loadGroups();
                btnStart.setClickable(true);
            }

            @Override
            public void onError(String error) {
                Log.d(TAG, "onError() called with: error = [" + error + "]");
                // Without the user Start cannot work, so the screen says so and closes; the OK row
                // of the start screen opens it again.
                Toast.makeText(OkActivity.this, R.string.unknown_error, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    private void loadAvatar(String avatar190) {
    }

    private void loadGroups() {
        HashMap<String, String> params = new HashMap<>();
        // Only groups where the user is an admin or a moderator are requested.
        params.put("statuses", "ADMIN,MODERATOR");
        params.put("fields", "uid,name,main_photo,group_photo.pic240min,group_photo.pic640x480");

        Odnoklassniki.getInstance().requestAsync("group.getUserGroupsInfo", params, null, new OkListener() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    // The spinner is hidden before parsing. If parsing throws, the pager is never
                    // built, but Start still works for the own page.
                    groupsSpinner.setVisibility(View.GONE);
                    // A missing or null userGroups key gives an empty list, so the carousel still
                    // shows the user's own entry.
                    if (!json.isNull("userGroups")) {
                        userGroups = OkGroup.fromJson(json.getJSONArray("userGroups"));
                    } else {
                        userGroups = new ArrayList<>();
                    }
                    initGroupsMode(userGroups);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String error) {
                // On failure the groups spinner stays visible and no pager is built.
                Log.d(TAG, "groups onError() called with: error = [" + error + "]");
            }
        });
    }

    /**
     * This mutates the list it receives by inserting the user entry at index 0. That entry uses
     * the uid as its id and the 190px avatar for both photos, and it has user set so it counts as
     * the own page.
     */
    private void initGroupsMode(ArrayList<OkGroup> userGroups) {
        initViewPager();
        OkGroup userGroup = new OkGroup(user.uid, user.name, user.avatar190, user.avatar190, user);

        userGroups.add(0, userGroup);
        adapter.setData(userGroups);

        // The saved id is compared without regard to case, and the first match wins. Moving to a
        // page other than the current one fires onPageSelected, which updates group. With no match
        // the pager stays on the own page.
        if (SaveSessionHelper.getSavedOkGroup(this) != null) {
            String savedGroupId = SaveSessionHelper.getSavedOkGroup(this);
            for (int i = 0; i < userGroups.size(); i++) {
                if (userGroups.get(i).groupId.equalsIgnoreCase(savedGroupId)) {
                    pager.setCurrentItem(i);
                    break;
                }
            }
        }
    }

    private void initViewPager() {
        // Keeps up to ten pages on each side alive, so the neighbouring avatars stay drawn and
        // transformed.
        pager.setOffscreenPageLimit(10);
        int parentWidth = getWindowManager().getDefaultDisplay().getWidth();
        // Centers a 140 dp page so that its neighbours peek in from the sides. For example, if 140
        // dp comes to 420 px on a 1080 px screen, each side gets (1080 - 420) / 2 = 330 px of
        // padding.
        int sidePadding = (parentWidth - UiUtils.dp2Pxi(this, 140)) / 2;
        pager.setPadding(sidePadding, 0, sidePadding, 0);

        // Tapping the centered page selects it again. Tapping a side page scrolls it to the
        // center, and the page-change listener then selects it.
        adapter = new OkGroupsAdapter(this, (position, group) -> {
            if (pager.getCurrentItem() == position) {
                onGroupSelected(adapter.getData(position));
            } else {
                pager.setCurrentItem(position, true);
            }
        }, R.layout.pager_avatar_select_profile);

        // Side pages fade to half opacity and shrink to 0.6 of full size as they leave the center.
        pager.addOnPageChangeListener(new ProfileViewPageTransformerAdapter(pager,
                Arrays.asList(new ViewPager.PageTransformer[]{new AlphaTransformer(0.5f), new ScaleTransformer(0.6f)})));

        // The selection always follows the centered page.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Logger.e("ON PAGE SELECTED" + position);
                onGroupSelected(adapter.getData(position));
            }
        });

        pager.setAdapter(adapter);
    }

    private void setFirstGroupAvatar(String url) {

    }

    /**
     * Start is disabled while the system consent dialog is open. The projection manager is stored
     * in a static Streamer field, and the consent result arrives in onActivityResult under
     * REQUEST_CODE_SCREEN.
     */
    public void startStream() {
        btnStart.setClickable(false);
        Streamer.mMediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        startActivityForResult(Streamer.mMediaProjectionManager.createScreenCaptureIntent(), REQUEST_CODE_SCREEN);
    }

    /**
     * Filled from the createLiveStream response and read by initStreamSettings.
     */
    String rtmpUrl;
    String socketLoginKey;
    String chatServer;

    private void updateStreamData() {
        OneLogUtils.uiClickWithPlace(OneLogPlace.settings_ok, Actions.start_stream.name());
        HashMap<String, String> params = new HashMap<>();
        params.put("title", getStreamName());
        params.put("publish", "true");
        params.put("rec", "true");
        // A description is sent only when a donations streamer URL is saved.
        if (!PrefsHelper.getDonationsStreamerUrl(this).equalsIgnoreCase("")) {
            params.put("description", PrefsHelper.getDonationsStreamerUrl(this));
        }
        // Any privacy other than PUBLIC marks the stream as restricted.
        params.put("restricted", privacy == PrivacyDialog.MoviePrivacy.PUBLIC ? "false" : "true");
        // Only a group target sends gid. Without it, the stream goes to the user's own page.
        if (group.user == null) {
            params.put("gid", group.groupId);
        }
        odnoklassniki.requestAsync("video.createLiveStream", params, null, new OkListener() {
            @Override
            public void onSuccess(JSONObject json) {
                Logger.e("onSuccess STREAM");
                try {
                    String server = json.getString("streamServer");
                    String key = json.getString("streamKey");
                    // Server and key are joined with no separator.
                    rtmpUrl = server + key;
                    socketLoginKey = json.getString("login_string");
                    chatServer = json.getString("chat_server");

                    initStreamSettings(rtmpUrl);

                } catch (JSONException e) {
                    // A missing field in the response restores Start and hides the spinner, so the
                    // user can try again.
                    e.printStackTrace();
                    btnStart.setText(R.string.start);
                    startSpinner.setVisibility(View.GONE);
                    btnStart.setClickable(true);
                }
            }

            @Override
            public void onError(String error) {
                // The same reset as on a parse failure.
                btnStart.setText(R.string.start);
                startSpinner.setVisibility(View.GONE);
                btnStart.setClickable(true);
                Logger.e("onError STREAM " + error);
            }
        });
    }

    public void onGroupSelected(OkGroup group) {
        this.group = group;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_SCREEN) {
            if (resultCode == RESULT_OK) {
                // Kept so that initStreamSettings can pass the consent on to the overlay service.
                permissionResultCode = resultCode;
                permissionIntent = data;

                // From API 23 the overlay permission is also needed. Its result is not handled
                // here, so Start is re-enabled, and the user taps it again after granting, which
                // asks for capture consent once more.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && !Settings.canDrawOverlays(this)) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, StartActivity.OVERLAY_PERMISSION_REQ_CODE);
                    btnStart.setClickable(true);
                } else {
                    startSpinner.setVisibility(View.VISIBLE);
                    updateStreamData();
                }
            } else {
                // Consent was refused, so Start becomes usable again.
                btnStart.setClickable(true);
            }
        } else if (odnoklassniki.isActivityRequestOAuth(requestCode)) {
            odnoklassniki.onAuthActivityResult(requestCode, resultCode, data, new OkAuthListener() {
                @Override
                public void onSuccess(JSONObject json) {
                    OneLogUtils.loginSuccesful(Actions.login_ok.name());
                    onOkAuthSuccess();
                }

                @Override
                public void onError(String error) {
                    OkActivity.this.finish();
                }

                @Override
                public void onCancel(String error) {
                    OkActivity.this.finish();
                }
            });
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void initStreamSettings(String rtmpUrl) {
        // Every value the overlay service needs is passed as an extra, including the stream name,
        // read again from the title field.
        Intent serviceIntent = new Intent(getBaseContext(), OkOverlay.class);
        serviceIntent.putExtra("param_perm_intent", permissionIntent);
        serviceIntent.putExtra("param_perm_code", permissionResultCode);
        serviceIntent.putExtra("param_stream_url", rtmpUrl);
        serviceIntent.putExtra("PARAM_STREAM_NAME", getStreamName());
        serviceIntent.putExtra("PARAM_CHAT_SERVER", chatServer);
        serviceIntent.putExtra("PARAM_SOCKET_LOGIN_KEY", socketLoginKey);
        // A group stream is identified by the group id and the group's small photo. An own-page
        // stream uses the uid and the user's 190px avatar.
        if (group.user == null) {
            serviceIntent.putExtra("param_avatar_url", group.photoSmall);
            serviceIntent.putExtra("PARAM_STREAMER_ID", group.groupId);
        } else {
            serviceIntent.putExtra("PARAM_STREAMER_ID", group.user.uid);
            serviceIntent.putExtra("param_avatar_url", user.avatar190);
        }
        serviceIntent.putExtra("PARAM_STREAM_DATA", streamData);
        serviceIntent.putExtra("PARAM_META_ROTATION", true);

        startService(serviceIntent);

        // Reports success to the caller and closes the screen.
        setResult(RESULT_OK);
        finish();
    }

    public void onPrivacyClick(View v) {
        OneLogUtils.uiClickWithPlace(OneLogPlace.settings_ok, Actions.ok_privacy_click.name());
        // The dialog is told whether the current target is the own page. Before sign-in group is
        // null, and the flag is then false.
        PrivacyDialog dialog = PrivacyDialog.newInstance(PrivacyDialog.SettingsFor.OK, privacy, group != null && group.user != null);
        dialog.setListener(privacy -> {
            this.privacy = privacy;
            // Only PUBLIC shows the planet icon. Every other privacy value shows the friends icon.
            ivPrivacy.setImageResource(privacy == PrivacyDialog.MoviePrivacy.PUBLIC ? R.drawable.ic_planet_green : R.drawable.ic_friends_green);
        });
        dialog.show(getFragmentManager(), null);
    }

    public void onMicClick(View v) {
        // The icon is chosen from the state before the toggle. A mic that was on shows the off
        // icon, then flips, and the new state is what gets logged.
        ivMicSettings.setImageResource(streamData.isMicEnabled ? R.drawable.ic_mic_pink_off : R.drawable.ic_mic_pink);
        streamData.isMicEnabled = !streamData.isMicEnabled;
        OneLogUtils.uiClickWithPlace(OneLogPlace.settings_ok, (streamData.isMicEnabled ? Actions.mic_on : Actions.mic_off).name());
    }

    public void onCameraClick(View v) {
        // The same toggle pattern applies here for the camera.
        ivCameraSettings.setImageResource(streamData.isCameraEnabled ? R.drawable.ic_camera_yellow_off : R.drawable.ic_camera_yellow);
        streamData.isCameraEnabled = !streamData.isCameraEnabled;
        OneLogUtils.uiClickWithPlace(OneLogPlace.settings_ok, (streamData.isCameraEnabled ? Actions.camera_on : Actions.camera_off).name());
    }

    public void onChatClick(View v) {
        // The same toggle pattern applies here for comments.
        ivChatSettings.setImageResource(streamData.isCommentsEnabled ? R.drawable.ic_comments_orange_off : R.drawable.ic_comments_orange);
        streamData.isCommentsEnabled = !streamData.isCommentsEnabled;
        OneLogUtils.uiClickWithPlace(OneLogPlace.settings_ok, (streamData.isCommentsEnabled ? Actions.comments_on : Actions.comments_off).name());
    }

    /**
     * An empty saved URL shows the plain icon, and any non-empty URL shows the "on" icon.
     */
    public void setDonationsState() {
        ivDonations.setImageResource(PrefsHelper.getDonationsUrl(this).equals("") ? R.drawable.ic_donate : R.drawable.ic_donate_on);
        ivGoal.setImageResource(PrefsHelper.getDonationsGoalUrl(this).equals("") ? R.drawable.ic_goal : R.drawable.ic_goal_on);
    }

    /**
     * With minScale 0.6, at position 0 the scale is 1, at 0.5 it is 0.6 +
     * 0.4 * 0.5 = 0.8, and beyond 1 it stays at 0.6. Only the first child is scaled, so page
     * bounds and padding are unchanged.
     */
    public class ScaleTransformer implements ViewPager.PageTransformer {
        private final float minScale;

        public ScaleTransformer(float minScale) {
            this.minScale = minScale;
        }

        @Override
        public void transformPage(View page, float position) {
            View view = ((ViewGroup) page).getChildAt(0);

            float absoluteDistance = Math.abs(position);
            float scale = 1;
            if (position != 0) {
                if (Math.abs(position) > 1) {
                    scale = minScale;
                } else {
                    scale = minScale + (1 - minScale) * (1 - absoluteDistance);
                }
            }

            float scale2 = Math.max(Math.abs(scale), minScale);
            view.setScaleX(scale2);
            view.setScaleY(scale2);

        }
    }

    /**
     * Fades the whole page linearly by its distance from the center. With targetAlpha 0.5, a page
     * at position 0.5 gets 0.5 + 0.5 * 0.5 = 0.75, and a page more than one page away stays at
     * 0.5.
     */
    private final class AlphaTransformer implements ViewPager.PageTransformer {
        private final float targetAlpha;

        public AlphaTransformer(float alpha) {
            this.targetAlpha = alpha;
        }

        public void transformPage(View page, float position) {
            float absoluteDistance = Math.abs(position);
            float alpha = 1;
            if (position != 0) {
                if (Math.abs(position) > 1) {
                    alpha = targetAlpha;
                } else {
                    alpha = targetAlpha + (1 - targetAlpha) * (1 - absoluteDistance);
                }
            }
            page.setAlpha(Math.max(Math.abs(alpha), targetAlpha));
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the donation and goal icons after returning from the donations dialog or the
        // settings screen.
        setDonationsState();
    }
}
