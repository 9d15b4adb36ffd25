/*
 * Shows and changes the signed-in state of four streaming accounts, OK, VK, Twitch and YouTube,
 * each drawn as a switch, an avatar image and a status text. On creation, setLoginStates reads
 * stored tokens or profile data, or asks the OK SDK to check its tokens, and calls the matching
 * success or error method for each service. Toggling a switch by hand starts that service's login
 * flow or clears its stored data. Login results return through onActivityResult, which hands them
 * to the same success and error methods. Those methods flip the switches through setChecked while
 * a per-service flag is off, so the switch listeners don't treat these programmatic changes as
 * user actions and start a new login or logout.
 */
package com.zenvatix.vkkast.settings;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import butterknife.ButterKnife;

import com.zenvatix.vkkast.R;
import com.zenvatix.vkkast.StartActivity;
import com.zenvatix.vkkast.ok.OkUserCache;
import com.zenvatix.vkkast.ok.models.OkUser;
import com.zenvatix.vkkast.statistics.onelog.Actions;
import com.zenvatix.vkkast.statistics.onelog.OneLogPlace;
import com.zenvatix.vkkast.statistics.onelog.OneLogUtils;
import com.zenvatix.vkkast.twitch.TwitchAuthActivity;
import com.zenvatix.vkkast.twitch.TwitchPrefs;
import com.zenvatix.vkkast.twitch.api.ChannelInfo;
import com.zenvatix.vkkast.user.VKHelper;
import com.zenvatix.vkkast.utils.GlideHelper;
import com.zenvatix.vkkast.youtube.YTAuthActivity;
import com.zenvatix.vkkast.youtube.YTPrefs;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.android.sdk.Odnoklassniki;
import ru.ok.android.sdk.OkAuthListener;
import ru.ok.android.sdk.OkListener;
import ru.ok.android.sdk.util.OkAuthType;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Log tag used for OK profile request errors; the OK switch listener logs under a separate
     * tag.
     */
    public static final String TAG = "SettingsLog";
    /**
     * Request codes for the Twitch and YouTube auth screens; onActivityResult checks these before
     * passing other codes to the OK and VK SDKs, so they must not collide with codes those SDKs
     * use.
     */
    public static final int CODE_TWITCH_AUTH = 1;
    public static final int CODE_YT_AUTH = 2;

    // Views are bound by SettingsActivity$$ViewBinder
    Toolbar toolbar;
    SwitchCompat switchOK;
    ImageView ivOKAva;
    View itemOk;
    TextView tvOkLoginState;
    SwitchCompat switchVK;
    TextView tvVKLoginState;
    ImageView ivVKAva;
    View itemVk;
    SwitchCompat switchTwitch;
    ImageView ivTwitchAva;
    View itemTwitch;
    TextView tvTwitchLoginState;

    SwitchCompat switchYT;

    ImageView ivYTAva;

    View itemYT;

    TextView tvYTLoginState;

    /**
     * Redirect URI passed to the OK SDK when it requests authorization.
     */
    protected static final String REDIRECT_URL = "okauth://okYOUR_APP_ID";
    Odnoklassniki odnoklassniki;

    // When false, the next programmatic setChecked() call does not trigger login/logout
    private boolean switchOkListener = true;
    private boolean switchVkListener = true;
    private boolean switchTwitchListener = true;
    private boolean switchYouTubeListener = true;
    /**
     * Last OK profile parsed in onOkAuthSuccess; it stays null until that request succeeds.
     */
    OkUser user;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Binding must happen before any view field is used; setSupportActionBar and
        // setLoginStates below both read bound fields.
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        odnoklassniki = Odnoklassniki.getInstance();
        // Initial states are applied before the listeners are attached, so the setChecked calls
        // made here cannot start a login even without the suppression flags.
        setLoginStates();

        switchOK.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Log.d("OKLOG", "setOnCheckedChangeListener() called with: isChecked = [" + isChecked + "] switchOkListener: " + switchOkListener);
            // Each listener ends by setting its flag back to true, so a single programmatic change
            // skips at most one callback.
            if (switchOkListener) {
                if (isChecked) {
                    OneLogUtils.uiClickWithPlace(OneLogPlace.account_settings, Actions.login_ok.name());
                    // Starts OK authorization with the listed permission scopes; the result comes
                    // back through onActivityResult.
                    odnoklassniki.requestAuthorization(SettingsActivity.this, REDIRECT_URL, OkAuthType.ANY, "VALUABLE_ACCESS", "VIDEO_CONTENT", "LONG_ACCESS_TOKEN", "GROUP_CONTENT");
                } else {
                    OneLogUtils.uiClickWithPlace(OneLogPlace.account_settings, Actions.logout_ok.name());
                    // onOkAuthError resets the avatar and status text; calling setChecked(false)
                    // on a switch that is already off fires no callback, so this does not recurse.
                    onOkAuthError();
                    odnoklassniki.clearTokens();
                }
            }
            switchOkListener = true;
        });

        switchVK.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (switchVkListener) {
                if (isChecked) {
                    OneLogUtils.uiClickWithPlace(OneLogPlace.account_settings, Actions.login_vk.name());
                    // Uses the scope list shared with StartActivity; the token arrives through the
                    // VK callback in onActivityResult.
                    VKSdk.login(SettingsActivity.this, StartActivity.vkScopes);
                } else {
                    OneLogUtils.uiClickWithPlace(OneLogPlace.account_settings, Actions.logout_vk.name());
                    VKSdk.logout();
                    // Clears the token that setLoginStates checks, so the next launch shows VK as
                    // signed out.
                    VKHelper.saveToken(this, null);
                    onVkAuthError();
                }
            }
            switchVkListener = true;
        });

        switchTwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (switchTwitchListener) {
                if (isChecked) {
                    OneLogUtils.uiClickWithPlace(OneLogPlace.account_settings, Actions.login_twitch.name());
                    Intent intent = new Intent(SettingsActivity.this, TwitchAuthActivity.class);
                    // Marks the auth screen as opened from settings; the result is handled under
                    // CODE_TWITCH_AUTH.
                    intent.putExtra("EXTRA_FROM_SETTINGS", true);
                    startActivityForResult(intent, CODE_TWITCH_AUTH);
                } else {
                    OneLogUtils.uiClickWithPlace(OneLogPlace.account_settings, Actions.logout_twitch.name());
                    TwitchPrefs.clearTwitchData(SettingsActivity.this);
                    onTwitchAuthError();
                }
            }
            switchTwitchListener = true;
        });

        switchYT.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (switchYouTubeListener) {
                if (isChecked) {
                    OneLogUtils.uiClickWithPlace(OneLogPlace.account_settings, Actions.login_youtube.name());
                    Intent intent = new Intent(SettingsActivity.this, YTAuthActivity.class);
                    intent.putExtra("EXTRA_FROM_SETTINGS", true);
                    startActivityForResult(intent, CODE_YT_AUTH);
                } else {
                    OneLogUtils.uiClickWithPlace(OneLogPlace.account_settings, Actions.logout_youtube.name());
                    // Logging out clears YouTube data here, and onYTAuthError clears it again.
                    YTPrefs.clearData(SettingsActivity.this);
                    onYTAuthError();
                }
            }
            switchYouTubeListener = true;
        });

    }

    private void setLoginStates() {
        // Twitch counts as signed in only when both the token and the channel info are stored,
        // because onTwitchAuthSuccess reads the channel info without a null check.
        if(TwitchPrefs.getToken(this) != null && TwitchPrefs.getChannelInfo(this) != null) {
            onTwitchAuthSuccess();
        } else {
            onTwitchAuthError();
        }

        if (VKHelper.getToken(this) != null) {
            onVkAuthSuccess();
        } else {
            onVkAuthError();
        }

        // YouTube state is judged by the stored display name alone, not by a token.
        if (YTPrefs.getName(this) != null) {
            onYTAuthSuccess();
        } else {
            onYTAuthError();
        }

        // OK state is decided asynchronously by the SDK, so the OK switch may start off and turn
        // on once the token check succeeds.
        odnoklassniki.checkValidTokens(new OkListener() {
            @Override
            public void onSuccess(JSONObject json) {
                onOkAuthSuccess();
            }

            @Override
            public void onError(String error) {
                onOkAuthError();
            }
        });
    }


    private void onYTAuthSuccess() {
        ivYTAva.setVisibility(View.VISIBLE);
        // The status text shows the stored YouTube name, and the same stored thumbnail is loaded
        // as a round avatar.
        tvYTLoginState.setText(YTPrefs.getName(getBaseContext()));
        tvYTLoginState.setTextColor(Color.WHITE);
        GlideHelper.loadRoundPicture(getBaseContext(), YTPrefs.getThumbnail(getBaseContext()), ivYTAva);
        // Suppresses the listener so this setChecked(true) does not open YTAuthActivity again; the
        // flag is reset right after because setChecked fires no callback when the switch is
        // already on.
        switchYouTubeListener = false;
        switchYT.setChecked(true);
        switchYouTubeListener = true;
    }

    private void onYTAuthError() {
        // The error path also wipes stored YouTube data, so a failed or cancelled login leaves no
        // stale name for setLoginStates to find.
        YTPrefs.clearData(this);
        tvYTLoginState.setText(getString(R.string.do_login));
        tvYTLoginState.setTextColor(getResources().getColor(R.color.white_60));
        switchYouTubeListener = false;
        switchYT.setChecked(false);
        switchYouTubeListener = true;
        ivYTAva.setVisibility(View.INVISIBLE);
    }

    private void onTwitchAuthSuccess() {
        // Requires stored channel info; both callers reach this only when it is expected to be
        // present, after the check in setLoginStates or after a successful auth result.
        ChannelInfo channelInfo = TwitchPrefs.getChannelInfo(this);
        ivTwitchAva.setVisibility(View.VISIBLE);
        tvTwitchLoginState.setText(channelInfo.getDisplayName());
        tvTwitchLoginState.setTextColor(Color.WHITE);
        // A null or empty logo URL falls back to the bundled white placeholder image.
        if(channelInfo.getLogo() != null && !channelInfo.getLogo().isEmpty()) {
            GlideHelper.loadRoundPicture(getBaseContext(), channelInfo.getLogo(), ivTwitchAva);
        } else {
            ivTwitchAva.setImageResource(R.drawable.pic_avatar_plh_white);
        }
        switchTwitchListener = false;
        switchTwitch.setChecked(true);
        switchTwitchListener = true;
    }

    /**
     * Unlike the YouTube path, this only resets the UI; stored Twitch data is cleared solely by
     * the switch listener's logout branch.
     */
    private void onTwitchAuthError() {
        tvTwitchLoginState.setText(getString(R.string.do_login));
        tvTwitchLoginState.setTextColor(getResources().getColor(R.color.white_60));
        switchTwitchListener = false;
        switchTwitch.setChecked(false);
        switchTwitchListener = true;
        ivTwitchAva.setVisibility(View.INVISIBLE);
    }

    private void onVkAuthError() {
        tvVKLoginState.setText(getString(R.string.do_login));
        tvVKLoginState.setTextColor(getResources().getColor(R.color.white_60));
        switchVkListener = false;
        switchVK.setChecked(false);
        switchVkListener = true;
        ivVKAva.setVisibility(View.INVISIBLE);
    }

    private void onVkAuthSuccess() {
        ivVKAva.setVisibility(View.VISIBLE);
        // Shows the full name and photo already saved in VKHelper; right after login these may be
        // absent or outdated until saveUserInfo finishes and calls this again.
        tvVKLoginState.setText(VKHelper.getFullName(getBaseContext()));
        tvVKLoginState.setTextColor(Color.WHITE);
        GlideHelper.loadRoundPicture(getBaseContext(), VKHelper.getPhotoUrl(getBaseContext()), ivVKAva);
        switchVkListener = false;
        switchVK.setChecked(true);
        switchVkListener = true;
    }

    /**
     * Marks the switch on at once, then fills the name and avatar when the profile request
     * returns.
     */
    private void onOkAuthSuccess() {
        ivOKAva.setVisibility(View.VISIBLE);
        tvOkLoginState.setTextColor(Color.WHITE);
        switchOkListener = false;
        switchOK.setChecked(true);
        switchOkListener = true;
        HashMap<String, String> params = new HashMap<>();
        // Requests names and the square picture fields; the response's pic190x190 value becomes
        // the avatar URL.
        params.put("fields", "FIRST_NAME,LAST_NAME,PIC190X190,INTERNAL_PIC_ALLOW_EMPTY");
        odnoklassniki.requestAsync("users.getCurrentUser", params, null,
                new OkListener() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        // The parsed user is both kept in the field and written to OkUserCache so
                        // other code can read it.
                        user = OkUser.parseUser(json);
                        OkUserCache.saveOkUser(SettingsActivity.this, user);
                        String url = json.optString("pic190x190");
                        // optString returns an empty string for a missing key, so a profile with
                        // no picture falls to the large placeholder image.
                        if (url != null && !url.isEmpty())
                            GlideHelper.loadRoundPicture(getBaseContext(), url, ivOKAva);
                        else
                            ivOKAva.setImageResource(R.drawable.pic_avatar_placeholder_big);
                        tvOkLoginState.setText(user.name);
                    }

                    @Override
                    public void onError(String error) {
                        // Failures are only logged, so the switch stays on while the status text
                        // keeps whatever it showed before.
                        Log.d(TAG, "onError() called with: error = [" + error + "]");
                    }
                });
    }


    private void onOkAuthError() {
        ivOKAva.setVisibility(View.INVISIBLE);
        tvOkLoginState.setText(getString(R.string.do_login));
        tvOkLoginState.setTextColor(getResources().getColor(R.color.white_60));
        switchOkListener = false;
        switchOK.setChecked(false);
        switchOkListener = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Twitch and YouTube results are matched first by their own request codes and return
        // early, so they never reach the SDK handlers below.
        if (requestCode == CODE_TWITCH_AUTH) {
            if (resultCode == RESULT_OK) {
                OneLogUtils.loginSuccesful(Actions.login_twitch.name());
                onTwitchAuthSuccess();
            } else {
                onTwitchAuthError();
            }
            return;
        }

        if (requestCode == CODE_YT_AUTH) {
            if (resultCode == RESULT_OK) {
                OneLogUtils.loginSuccesful(Actions.login_youtube.name());
                onYTAuthSuccess();
            } else {
                onYTAuthError();
            }
            return;
        }

        // The OK SDK claims its own request codes; an error and a cancel are handled the same way
        // and both reset the OK switch.
        if(odnoklassniki.isActivityRequestOAuth(requestCode)) {
            odnoklassniki.onAuthActivityResult(requestCode, resultCode, data, new OkAuthListener() {
                @Override
                public void onSuccess(JSONObject json) {
                    OneLogUtils.loginSuccesful(Actions.login_ok.name());
                    onOkAuthSuccess();
                }

                @Override
                public void onError(String error) {
                    onOkAuthError();
                }

                @Override
                public void onCancel(String error) {
                    onOkAuthError();
                }
            });
        } else if (!VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken res) {
                // VKSdk.onActivityResult returns false for codes it does not own, and only then
                // does the result go to super.onActivityResult.
                OneLogUtils.loginSuccesful(Actions.login_vk.name());
                // The token is saved in the SDK and also copied into VKHelper, whose copy
                // setLoginStates uses to decide VK's state.
                res.save();
                VKHelper.saveToken(SettingsActivity.this, res.accessToken);
                // Fetching the profile is asynchronous, so the following onVkAuthSuccess shows
                // whatever name and photo were stored before.
                saveUserInfo();
                onVkAuthSuccess();
            }

            @Override
            public void onError(VKError error) {
                onVkAuthError();
            }
        })) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Fetches the current VK user's id, names and photo, stores them in VKHelper, and then
     * refreshes the VK row so the new values appear.
     */
    private void saveUserInfo() {
        VKParameters parameters = new VKParameters();
        parameters.put("fields", "id, first_name, last_name, photo_200_orig");
        VKRequest vkRequest = new VKRequest("users.get", parameters);
        vkRequest.executeWithListener(new VKRequest.VKRequestListener() {

            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                try {
                    // Takes the first object from the response array; getJSONArray, getJSONObject
                    // and getString throw JSONException on a missing key, and that skips both
                    // saving and the refresh.
                    JSONObject jObject = response.json.getJSONArray("response").getJSONObject(0);
                    String firstName = jObject.getString("first_name");
                    String lastName = jObject.getString("last_name");
                    String userId = jObject.getString("id");
                    String photoUrl = jObject.getString("photo_200_orig");
                    VKHelper.saveVKInfo(getBaseContext(), userId, firstName, lastName, photoUrl);
                    // Second refresh after login, now reading the freshly saved name and photo
                    // URL.
                    onVkAuthSuccess();
                } catch (JSONException e) {
                    // A parse failure is printed only, leaving the VK row as onResult last drew
                    // it.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VKError error) {
                // Request errors go only to the base listener; the switch stays on and the saved
                // token is left in place.
                super.onError(error);
            }
        });
    }
}
