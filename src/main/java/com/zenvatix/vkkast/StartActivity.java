/*
 * Start screen that shows four channel rows with each channel's login state, and routes a tap on a
 * row to that channel's settings or auth screen. On the way it requests runtime permissions,
 * checks connectivity and a device-specific alert, and guards against a stream that is already
 * running. onResume refreshes the login states each time the screen returns. A single pending
 * Runnable links checkAndRequestPermissions to onRequestPermissionsResult, and request codes link
 * the launched screens to onActivityResult, which finishes this screen once a stream screen
 * reports success. The settings popup waits for remote settings behind a spinner, with a 3500 ms
 * timeout run by LoaderHandler.
 */
package com.zenvatix.vkkast;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import butterknife.ButterKnife;

import com.orhanobut.logger.Logger;
import com.zenvatix.vkkast.donations.PrefsHelper;
import com.zenvatix.vkkast.ok.AnonymLogin;
import com.zenvatix.vkkast.ok.OkActivity;
import com.zenvatix.vkkast.ok.OkOverlay;
import com.zenvatix.vkkast.ok.OkUserCache;
import com.zenvatix.vkkast.ok.models.OkUser;
import com.zenvatix.vkkast.settings.DASettingsActivity;
import com.zenvatix.vkkast.settings.DASettingsFragment;
import com.zenvatix.vkkast.settings.PrivacyPolicyActivity;
import com.zenvatix.vkkast.settings.SettingsActivity;
import com.zenvatix.vkkast.statistics.onelog.Actions;
import com.zenvatix.vkkast.statistics.onelog.OneLogPlace;
import com.zenvatix.vkkast.statistics.onelog.OneLogUtils;
import com.zenvatix.vkkast.twitch.TwitchActivity;
import com.zenvatix.vkkast.twitch.TwitchAuthActivity;
import com.zenvatix.vkkast.twitch.TwitchOverlay;
import com.zenvatix.vkkast.twitch.TwitchPrefs;
import com.zenvatix.vkkast.twitch.api.ApiFactory;
import com.zenvatix.vkkast.twitch.api.ChannelInfo;
import com.zenvatix.vkkast.user.VKHelper;
import com.zenvatix.vkkast.utils.GlideHelper;
import com.zenvatix.vkkast.utils.InetHelper;
import com.zenvatix.vkkast.utils.RestrictedDevices;
import com.zenvatix.vkkast.utils.XiaomiHelper;
import com.zenvatix.vkkast.views.LoadingView;
import com.zenvatix.vkkast.vk.VKActivity;
import com.zenvatix.vkkast.vk.VKOverlay;
import com.zenvatix.vkkast.youtube.AbstractOverlayService;
import com.zenvatix.vkkast.youtube.YTAuthActivity;
import com.zenvatix.vkkast.youtube.YTOverlay;
import com.zenvatix.vkkast.youtube.YTPrefs;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKScope;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApiConst;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.ok.android.sdk.Odnoklassniki;
import ru.ok.android.sdk.OkListener;

public class StartActivity extends AppCompatActivity {

    public static final String[] vkScopes = new String[]{
            VKScope.WALL,
            VKScope.VIDEO
    };
    /**
     * Request codes that onActivityResult uses to tell results apart. The OK, VK and Twitch
     * settings codes finish this screen on RESULT_OK, and the Twitch auth code opens Twitch
     * settings on RESULT_OK.
     */
    public static int OPEN_OK_STREAM_SETTINGS_REQ_CODE = 32;
    public static int OPEN_VK_STREAM_SETTINGS_REQ_CODE = 33;
    public static int OPEN_TWITCH_STREAM_SETTINGS_REQ_CODE = 34;
    public static int OPEN_TWITCH_AUTH_REQ_CODE = 35;
    public static int OPEN_YT_STREAM_SETTINGS_REQ_CODE = 36;
    public static int OVERLAY_PERMISSION_REQ_CODE = 1234;
    /**
     * This is the only code handled in onRequestPermissionsResult. Every permission request from
     * this screen uses it, so only one pending action is tracked at a time.
     */
    public static final int REQUEST_CODE_PERMISSIONS = 100;
    public static final int ACC_SETTINGS_REQ_CODE = 1;
    public static String PARAM_SAVED_STREAMER_ID = "PARAM_STREAMER_ID";
    public static String PARAM_SAVED_STREAMER_NETWORK = "PARAM_SAVED_STREAMER_NETWORK";
    /**
     * Assigned by StartActivity$$ViewBinder and nulled by its unbind. They are null until
     * ButterKnife.bind runs in onCreate.
     */
    ImageView icSettings;
    TextView tvOkLoginState;
    ImageView ivOKAva;
    ImageView ivOKLogo;
    TextView tvVKLoginState;
    ImageView ivVKAva;
    ImageView ivVKLogo;
    TextView tvTwitchLoginState;
    ImageView ivTwitchAva;
    ImageView ivTwitchLogo;
    TextView tvYTLoginState;
    ImageView ivYTAva;
    ImageView ivYTLogo;
    LoadingView startSpinner;
    View itemVK;
    View itemOk;
    View itemTwitch;
    View itemYouTube;
    Toolbar toolbar;
    /**
     * Rebuilt on every tap of the settings icon.
     */
    PopupMenu popupMenu;
    /**
     * Shared SDK instance that setLoginStates uses to validate tokens and to request the current
     * user.
     */
    Odnoklassniki odnoklassniki;

    /**
     * Действие, выполняемое после выдачи запрошенных разрешений
     */
    private Runnable runAfterPermissionCheck;

    /**
     * Posts the timeout message while the screen waits for remote settings. hideSpinner removes
     * all of its messages.
     */
    private LoaderHandler loaderHandler;

    /**
     * Menu item chosen while the remote settings were not yet initialized. A non-null value means
     * a wait is in progress. Every path that ends the wait resets it to null: the finish listener,
     * the timeout, back and onStop. This makes sure the screen opens at most once.
     */
    private Integer donationsMenuId;
    private OnFinishListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        // Must come after setContentView, because the binder looks the views up in the inflated
        // layout and fails if they are missing.
        ButterKnife.bind(this);
        odnoklassniki = Odnoklassniki.getInstance();
        itemVK.setOnClickListener(view -> {
            onVkItemClick();
        });
        itemTwitch.setOnClickListener(view -> {
            onTwitchClick();
        });
        itemYouTube.setOnClickListener(view -> {
            onYTClick();
        });
        toolbar.setTitle(R.string.channels);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        itemOk.setOnClickListener(v -> onItemOkClick());
        icSettings.setOnClickListener(v -> openSettingsMenu());
        // Created here because the settings menu, hideSpinner and onStop all rely on these objects
        // existing.
        loaderHandler = new LoaderHandler(this);
        listener = new OnFinishListener();
    }

    /**
     * Запрос разрешений.
     *
     * @param permissions, которые необходимо запросить
     * @param runAfterCheck null или {@link Runnable}, который выполнится, когда все разрешения выданы.
     */
    private void checkAndRequestPermissions(String[] permissions, final Runnable runAfterCheck) {
        // The result arrives later through onRequestPermissionsResult on the main thread, so
        // storing the action after the request still happens before it is read. A second call made
        // before that result replaces the earlier action.
        ActivityCompat.requestPermissions(
                this,
                permissions,
                REQUEST_CODE_PERMISSIONS);
        this.runAfterPermissionCheck = runAfterCheck;

    }

    /**
     * Открываем настройки трансляции ОК
     */
    public void onItemOkClick() {
        // Permissions come first. The internet and device checks run only after all permissions
        // are granted. The OK settings screen then launches through checkForActiveStream with the
        // OK code, so a successful result finishes this screen.
        checkAndRequestPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}, () -> {
            if (!InetHelper.isInternetOn(StartActivity.this)) {
                Toast.makeText(StartActivity.this, getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                return;
            }
            // On the restricted device type the alert is shown until it has been confirmed once.
            // Its button finishes this screen instead of opening the stream settings.
            if (RestrictedDevices.isXiaomiLollipop() &&
                    !XiaomiHelper.wasXiaomiAlertShown(getBaseContext())) {
                showXiaomiDialog();
            } else {
                OneLogUtils.uiClickWithPlace(OneLogPlace.start_screen, Actions.ok.name());
                checkForActiveStream(new Intent(StartActivity.this, OkActivity.class), OPEN_OK_STREAM_SETTINGS_REQ_CODE);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs every time the screen returns, so logins completed in other screens show up here.
        setLoginStates();
    }

    /**
     * Sets each channel row to a logged-in or log-in state. VK depends on a saved token, YouTube
     * on a saved name, and Twitch and OK on stored tokens combined with connectivity. When online,
     * Twitch and OK also contact their services, and those callbacks update or clear the stored
     * data.
     */
    private void setLoginStates() {

        // VK
        if (VKHelper.getToken(StartActivity.this) != null) {
            tvVKLoginState.setText(R.string.login_successful);
            tvVKLoginState.setTextColor(getResources().getColor(R.color.white_60));
            ivVKLogo.setVisibility(View.VISIBLE);
            GlideHelper.loadRoundPicture(getBaseContext(), VKHelper.getPhotoUrl(getBaseContext()), ivVKAva);
        } else {
            ivVKLogo.setVisibility(View.INVISIBLE);
            ivVKAva.setImageResource(R.drawable.ic_vk_logo_big);
            tvVKLoginState.setText(R.string.do_login);
        }

        // YT
        if (YTPrefs.getName(StartActivity.this) != null) {
            tvYTLoginState.setText(R.string.login_successful);
            tvYTLoginState.setTextColor(getResources().getColor(R.color.white_60));
            ivYTLogo.setVisibility(View.VISIBLE);
            GlideHelper.loadRoundPicture(getBaseContext(), YTPrefs.getThumbnail(getBaseContext()), ivYTAva);
        } else {
            ivYTLogo.setVisibility(View.INVISIBLE);
            ivYTAva.setImageResource(R.drawable.ic_yt_logo_big);
            tvYTLoginState.setText(R.string.do_login);
        }

        // Twitch
        if (!InetHelper.isInternetOn(StartActivity.this) && TwitchPrefs.getToken(StartActivity.this) != null) {
            tvTwitchLoginState.setText(R.string.login_successful);
            ivTwitchLogo.setVisibility(View.INVISIBLE);
            ivTwitchAva.setImageResource(R.drawable.ic_tw_logo_big);
            ChannelInfo channelInfo = TwitchPrefs.getChannelInfo(StartActivity.this);
            if (channelInfo != null) {
                if (channelInfo.getLogo() != null && !channelInfo.getLogo().isEmpty()) {
                    GlideHelper.loadRoundPicture(getBaseContext(), channelInfo.getLogo(), ivTwitchAva);
                    ivTwitchLogo.setVisibility(View.VISIBLE);
                } else {
                    ivTwitchAva.setImageResource(R.drawable.ic_tw_logo_big);
                }
            }
        } else if (TwitchPrefs.getToken(StartActivity.this) != null && TwitchPrefs.getChannelInfo(StartActivity.this) != null) {
            // Token plus cached channel info while online (or when the offline branch above did
            // not apply): the cached data is shown now and then refreshed from the service.
            ChannelInfo channelInfo = TwitchPrefs.getChannelInfo(StartActivity.this);
            tvTwitchLoginState.setText(R.string.login_successful);
            tvTwitchLoginState.setTextColor(getResources().getColor(R.color.white_60));
            ivTwitchLogo.setVisibility(View.VISIBLE);
            if (channelInfo.getLogo() != null && !channelInfo.getLogo().isEmpty()) {
                GlideHelper.loadRoundPicture(getBaseContext(), channelInfo.getLogo(), ivTwitchAva);
                ivTwitchLogo.setVisibility(View.VISIBLE);
            } else {
                ivTwitchAva.setImageResource(R.drawable.pic_avatar_plh_white);
            }
            // The token is sent with an OAuth prefix. A response without a body, or a failure,
            // clears all Twitch data. The callbacks do not touch the views, so the row reflects
            // this only on the next setLoginStates call.
            ApiFactory
                    .getTwitchApi()
                    .getUserData("OAuth " + TwitchPrefs.getToken(StartActivity.this)).enqueue(new Callback<ChannelInfo>() {
                @Override
                public void onResponse(Call<ChannelInfo> call, Response<ChannelInfo> response) {
                    if (response.body() != null) {
                        TwitchPrefs.saveChannelInfo(StartActivity.this, response.body());
                    } else {
                        TwitchPrefs.clearTwitchData(StartActivity.this);
                    }
                }

                @Override
                public void onFailure(Call<ChannelInfo> call, Throwable t) {
                    TwitchPrefs.clearTwitchData(StartActivity.this);
                }
            });
        } else {
            // Any other case clears Twitch data: no token, or a token without cached channel info
            // while online. This discards a half-finished login.
            TwitchPrefs.clearTwitchData(StartActivity.this);
            tvTwitchLoginState.setText(R.string.do_login);
            ivTwitchLogo.setVisibility(View.INVISIBLE);
            ivTwitchAva.setImageResource(R.drawable.ic_tw_logo_big);
        }

        // OK
        if (!InetHelper.isInternetOn(StartActivity.this) && Odnoklassniki.getInstance().isTokensExist() &&
                OkUserCache.isCacheExists(StartActivity.this)) {
            // Offline with stored tokens and a cached user: the row is filled from the cache
            // alone. The logo becomes visible only for a non-empty avatar, and a null cached user
            // leaves the avatar as it was.
            tvOkLoginState.setText(R.string.login_successful);
            tvOkLoginState.setTextColor(getResources().getColor(R.color.white_60));
            OkUser ok = OkUserCache.getCachedUser(StartActivity.this);
            if (ok != null) {
                if (ok.avatar190 != null && !ok.avatar190.isEmpty()) {
                    GlideHelper.loadRoundPicture(getBaseContext(), ok.avatar190, ivOKAva);
                    ivOKLogo.setVisibility(View.VISIBLE);
                } else ivOKAva.setImageResource(R.drawable.pic_avatar_placeholder_big);
            }
        } else {
            // Every other case asks the SDK to validate the tokens, including offline without
            // tokens or cache. onSuccess then loads the user and onError resets the row.
            odnoklassniki.checkValidTokens(new OkListener() {
                @Override
                public void onSuccess(JSONObject json) {
                    tvOkLoginState.setText(R.string.login_successful);
                    tvOkLoginState.setTextColor(getResources().getColor(R.color.white_60));
                    HashMap<String, String> param = new HashMap<>();
                    param.put("fields", "FIRST_NAME,LAST_NAME,PIC190X190,INTERNAL_PIC_ALLOW_EMPTY");
                    // The fields parameter selects what users.getCurrentUser returns. PIC190X190
                    // supplies the pic190x190 key read below. The parsed user is cached so that
                    // the offline branch can fill the row later.
                    odnoklassniki.requestAsync("users.getCurrentUser", param, null, new OkListener() {
                        @Override
                        public void onSuccess(JSONObject json) {
                            OkUser ok = OkUser.parseUser(json);
                            OkUserCache.saveOkUser(StartActivity.this, ok);
                            String ava = json.optString("pic190x190");
                            if (ava != null && !ava.isEmpty()) {
                                GlideHelper.loadRoundPicture(getBaseContext(), ava, ivOKAva);
                                ivOKLogo.setVisibility(View.VISIBLE);
                            } else ivOKAva.setImageResource(R.drawable.pic_avatar_placeholder_big);
                        }

                        @Override
                        public void onError(String error) {
                            // Refreshes the anonymous logging config and hides the small logo, but
                            // keeps the logged-in text set just above.
                            AnonymLogin.updateOneLogConfig();
                            ivOKLogo.setVisibility(View.INVISIBLE);
                        }
                    });
                }

                @Override
                public void onError(String error) {
                    // Токены недействительны
                    Logger.e("onError() called with: error = [" + error + "]");
                    // Invalid tokens: the row returns to the log-in state with the big OK logo.
                    AnonymLogin.updateOneLogConfig();
                    ivOKAva.setImageResource(R.drawable.ic_ok_logo_big);
                    ivOKLogo.setVisibility(View.INVISIBLE);
                    tvOkLoginState.setText(R.string.do_login);
                }
            });
        }
    }

    public void openSettingsMenu() {
        popupMenu = new PopupMenu(this, icSettings);
        popupMenu.inflate(R.menu.popup_menu_settings);
        // The donations item reads as the set-up prompt when the stored donations URL equals the
        // empty string, and as the on label otherwise.
        popupMenu.getMenu().findItem(R.id.menuDonations).setTitle((getString(PrefsHelper.getDonationsUrl(this).equals("") ?
                R.string.setup_donations : R.string.donations_on)));
        popupMenu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.menuAccounts:
                    OneLogUtils.uiClickWithPlace(OneLogPlace.start_screen, Actions.accounts_settings.name());
                    startActivity(new Intent(StartActivity.this, SettingsActivity.class));
                    return true;
                // Both donation entries need the remote settings. If those are not initialized
                // yet, the chosen item is remembered, the spinner is shown, and SHOW_TOAST is
                // posted after 3500 ms as a timeout. Whichever comes first ends the wait:
                // OnFinishListener removes the pending timeout through hideSpinner, and the
                // timeout clears donationsMenuId so the listener later does nothing.
                case R.id.menuDonations:
                case R.id.menuGoals:
                    if (!InetHelper.isInternetOn(this)) {
                        Toast.makeText(this, getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    if (!PortalManagedSettings.getInstance().isInitialized()) {
                        PortalManagedSettings.getInstance().addOnFinishedListener(listener);
                        showSpinner();
                        donationsMenuId = item.getItemId();
                        loaderHandler.sendEmptyMessageDelayed(LoaderHandler.SHOW_TOAST, 3500);
                    } else startDonationScreen(item.getItemId());
                    return true;
                case R.id.userAgreement:
                    startActivity(new Intent(StartActivity.this, PrivacyPolicyActivity.class));
                    return true;
            }
            // Items not handled above return false, leaving them to the menu's default handling.
            return false;
        });
        popupMenu.show();
    }

    /**
     * Goals open a separate activity with the goals screen flag. The donations item, and any other
     * id, shows the settings dialog fragment instead.
     */
    private void startDonationScreen(int menuId) {
        if (menuId == R.id.menuGoals) {
            Intent intent = new Intent(this, DASettingsActivity.class);
            intent.putExtra(DASettingsActivity.DA_SCREEN, DASettingsActivity.PARAM_GOALS);
            startActivity(intent);
            return;
        }
        DASettingsFragment.newInstance().show(getSupportFragmentManager(), "DASettingsFragment");
    }

    /**
     * Non-cancelable alert. Confirming it records that it was shown, so later taps pass the device
     * check, and then finishes this screen.
     */
    private void showXiaomiDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(StartActivity.this).create();
        alertDialog.setMessage(getString(R.string.xiaomi_alert));
        alertDialog.setCancelable(false);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                "\u041e\u041a",
                (dialog1, which) -> {
                    XiaomiHelper.setXiaomiAlertShown(getBaseContext(), true);
                    dialog1.dismiss();
                    finish();
                });
        alertDialog.show();
    }

    /**
     * Entered after VK user info has been saved. It requests permissions, then opens VK settings
     * through the active-stream guard with the VK code. No connectivity check is made here.
     */
    private void startVkStreamService() {
        checkAndRequestPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA},
                () -> {
                    if (RestrictedDevices.isXiaomiLollipop() && !XiaomiHelper.wasXiaomiAlertShown(getBaseContext())) {
                        showXiaomiDialog();
                    } else {
                        checkForActiveStream(new Intent(StartActivity.this, VKActivity.class), OPEN_VK_STREAM_SETTINGS_REQ_CODE);
                    }
                });
    }

    /**
     * Launches the given screen for a result. If a stream is already running, it first shows a
     * dialog offering to stop it. Cancel only dismisses the dialog and launches nothing.
     */
    private void checkForActiveStream(Intent intent, int requestCode) {
        if (AbstractOverlayService.Companion.getHasActiveStream()) {
            AlertDialog alertDialog = new AlertDialog.Builder(StartActivity.this).create();
            alertDialog.setMessage(getString(R.string.alert_new_stream));
            alertDialog.setCancelable(false);
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                    getString(R.string.stop_stream).toUpperCase(),
                    (dialog1, which) -> {
                        dialog1.dismiss();
                        Intent overlayIntent = null;
                        // The active channel name is compared case-insensitively with ok, vk,
                        // twitch and youtube to pick the overlay service that receives
                        // ACTION_DESTROY. An unmatched name sends nothing, but the new screen
                        // still launches.
                        if (AbstractOverlayService.Companion.getActiveStreamChannel().equalsIgnoreCase("ok")) {
                            overlayIntent = new Intent(StartActivity.this, OkOverlay.class);
                        }
                        if (AbstractOverlayService.Companion.getActiveStreamChannel().equalsIgnoreCase("vk")) {
                            overlayIntent = new Intent(StartActivity.this, VKOverlay.class);
                        }
                        if (AbstractOverlayService.Companion.getActiveStreamChannel().equalsIgnoreCase("twitch")) {
                            overlayIntent = new Intent(StartActivity.this, TwitchOverlay.class);
                        }
                        if (AbstractOverlayService.Companion.getActiveStreamChannel().equalsIgnoreCase("youtube")) {
                            overlayIntent = new Intent(StartActivity.this, YTOverlay.class);
                        }
                        if (overlayIntent != null) {
                            overlayIntent.putExtra("ACTION", "ACTION_DESTROY");
                            startService(overlayIntent);
                        }
                        startActivityForResult(intent, requestCode);
                    });
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.cancel).toUpperCase(), (dialog1, which) -> {
                dialog1.dismiss();
            });
            alertDialog.show();
        } else {
            startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Maps a denied permission to the text of its explanation toast. A permission without its own
     * case gets the generic text.
     */
    private String getRationale(String permission) {
        switch (permission) {
            case Manifest.permission.CAMERA:
                return getString(R.string.camera_rationale);
            case Manifest.permission.RECORD_AUDIO:
                return getString(R.string.mic_rationale);
            case Manifest.permission.GET_ACCOUNTS:
                return getString(R.string.contacts_rationale);
            case Manifest.permission.SYSTEM_ALERT_WINDOW:
                return getString(R.string.window_rationale);
            default:
                return getString(R.string.base_rationale);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_PERMISSIONS:
                // Only the first denied permission is reported. The pending action is then
                // dropped, so a later grant cannot run it. Example: RECORD_AUDIO granted and
                // CAMERA denied shows the camera rationale and runs nothing. An empty grantResults
                // array passes the loop, so the pending action runs.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        // Пользователь отклонил разрешение
                        Toast.makeText(this, getRationale(permissions[i]), Toast.LENGTH_SHORT).show();
                        runAfterPermissionCheck = null;
                        return;
                    }
                }
                // Все разрешения выданы - выполняем отложенное действие
                if (runAfterPermissionCheck != null) {
                    runAfterPermissionCheck.run();
                    // Cleared after running, so one request runs its action at most once.
                    runAfterPermissionCheck = null;
                }
                break;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful settings screen for OK, VK or Twitch finishes this screen. YouTube auth is
        // launched with the OK code, so it behaves the same way. Results other than RESULT_OK for
        // these codes end here without reaching the VK SDK.
        if (requestCode == OPEN_OK_STREAM_SETTINGS_REQ_CODE || requestCode == OPEN_VK_STREAM_SETTINGS_REQ_CODE
                || requestCode == OPEN_TWITCH_STREAM_SETTINGS_REQ_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                finish();
                return;
            }
        } else {
            if (requestCode == OPEN_TWITCH_AUTH_REQ_CODE) {
                if (resultCode == Activity.RESULT_OK) {
                    openTwitchSettings();
                }
                return;
            }
            // Any other request code is offered to the VK SDK first, and the default handling runs
            // only if the SDK does not consume it. A successful VK login saves the token and then
            // loads the user profile, which continues into the VK stream flow.
            if (!VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
                @Override
                public void onResult(VKAccessToken res) {
                    // Пользователь успешно авторизовался
                    OneLogUtils.loginSuccesful(Actions.login_vk.name());
                    res.save();
                    VKHelper.saveToken(StartActivity.this, res.accessToken);
                    saveUserInfo();
                    ivVKLogo.setVisibility(View.VISIBLE);
                }

                @Override
                public void onError(VKError error) {
                    // Ошибка авторизации
                }
            })) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Fetches the logged-in VK user's id, first and last name and photo_200_orig URL. Only the
     * first element of the response array is read. If any of the four fields is missing, the
     * JSONException is printed, and nothing is saved or started. On success it continues into
     * startVkStreamService.
     */
    private void saveUserInfo() {
        VKParameters params = new VKParameters();
        params.put(VKApiConst.FIELDS, "id, first_name, last_name, photo_200_orig");
        VKRequest request = new VKRequest("users.get", params);

        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                try {
                    JSONArray array = response.json.getJSONArray("response");
                    JSONObject object = array.getJSONObject(0);

                    String firstName = object.getString("first_name");
                    String lastName = object.getString("last_name");
                    String id = object.getString("id");
                    String photoUrl = object.getString("photo_200_orig");
                    VKHelper.saveVKInfo(getBaseContext(), id, firstName, lastName, photoUrl);
                    startVkStreamService();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VKError error) {
                super.onError(error);
            }
        });
    }

    /**
     * Трансляции в VK недоступны - показываем уведомление.
     */
    public void onVkItemClick() {
        // This method only checks connectivity, logs the click and shows the notice. It never
        // starts the VK login or stream flow.
        if (!InetHelper.isInternetOn(StartActivity.this)) {
            Toast.makeText(StartActivity.this, getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
            return;
        }
        OneLogUtils.uiClickWithPlace(OneLogPlace.start_screen, Actions.vk.name());
        Toast.makeText(StartActivity.this, getString(R.string.vk_not_working), Toast.LENGTH_SHORT).show();
    }

    public void onTwitchClick() {
        checkAndRequestPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA},
                () -> {
                    if (!InetHelper.isInternetOn(StartActivity.this)) {
                        Toast.makeText(StartActivity.this, getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    OneLogUtils.uiClickWithPlace(OneLogPlace.start_screen, Actions.twitch.name());
                    // Cached channel info counts as logged in and goes straight to settings.
                    // Otherwise the auth screen opens with the auth code, and onActivityResult
                    // calls openTwitchSettings when it returns RESULT_OK.
                    if (TwitchPrefs.getChannelInfo(StartActivity.this) != null) {
                        openTwitchSettings();
                    } else {
                        startActivityForResult(new Intent(StartActivity.this, TwitchAuthActivity.class), OPEN_TWITCH_AUTH_REQ_CODE);
                    }
                });
    }

    /**
     * Shared by the row click and the auth result, so the device check applies on both paths.
     */
    private void openTwitchSettings() {
        if (RestrictedDevices.isXiaomiLollipop() && !XiaomiHelper.wasXiaomiAlertShown(getBaseContext())) {
            showXiaomiDialog();
        } else {
            checkForActiveStream(new Intent(StartActivity.this, TwitchActivity.class), OPEN_TWITCH_STREAM_SETTINGS_REQ_CODE);
        }
    }

    public void onYTClick() {
        // Also asks for GET_ACCOUNTS, so a denial of any of the three permissions stops the flow.
        checkAndRequestPermissions(new String[]{Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.CAMERA, Manifest.permission.GET_ACCOUNTS},
                () -> {
                    if (!InetHelper.isInternetOn(StartActivity.this)) {
                        Toast.makeText(StartActivity.this, getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (RestrictedDevices.isXiaomiLollipop() && !XiaomiHelper.wasXiaomiAlertShown(getBaseContext())) {
                        showXiaomiDialog();
                    } else {
                        OneLogUtils.uiClickWithPlace(OneLogPlace.start_screen, Actions.youtube.name());
                        // Launched with the OK settings code, so RESULT_OK from this screen
                        // finishes StartActivity in onActivityResult.
                        checkForActiveStream(new Intent(StartActivity.this, YTAuthActivity.class), OPEN_OK_STREAM_SETTINGS_REQ_CODE);
                    }
                });
    }

    /**
     * Abandons any pending wait for remote settings. It hides the spinner, which drops the
     * timeout, forgets the chosen item and unregisters the listener, so no screen opens while the
     * activity is stopped.
     */
    @Override
    public void onStop() {
        hideSpinner();
        donationsMenuId = null;
        PortalManagedSettings.getInstance().removeOnFinishedListener(listener);
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // While a wait for remote settings is in progress, back cancels the wait instead of
        // leaving. The listener stays registered but then sees a null item and does nothing.
        if (startSpinner.getVisibility() == View.VISIBLE) {
            hideSpinner();
            donationsMenuId = null;
        } else super.onBackPressed();
    }

    private void showSpinner() {
        startSpinner.setVisibility(View.VISIBLE);
    }

    private void hideSpinner() {
        // Removing every handler message also cancels the pending timeout, so each path that hides
        // the spinner stops the timeout toast.
        loaderHandler.removeCallbacksAndMessages(null);
        startSpinner.setVisibility(View.GONE);
    }

    /**
     * Called when the remote settings finish initializing. It acts only if a menu item is still
     * waiting, so a timeout, back press or onStop that cleared donationsMenuId turns it into a
     * no-op.
     */
    private class OnFinishListener implements PortalManagedSettings.OnFinishedListener {

        @Override
        public void onFinish() {
            if (donationsMenuId != null) {
                startDonationScreen(donationsMenuId);
                hideSpinner();
                donationsMenuId = null;
            }
        }
    }

    /**
     * Holds the activity weakly so that the delayed timeout message does not keep a finished
     * activity reachable.
     */
    protected static class LoaderHandler extends Handler {
        static final int SHOW_TOAST = 1;
        private WeakReference<StartActivity> ref;

        LoaderHandler(StartActivity activity) {
            this.ref = new WeakReference<>(activity);
        }


        @Override
        public void handleMessage(Message msg) {
            // Fires 3500 ms after the wait started unless hideSpinner removed it first. It reports
            // no internet, forgets the chosen item and hides the spinner.
            if (msg.what == SHOW_TOAST) {
                Toast.makeText(ref.get(), ref.get().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
                ref.get().donationsMenuId = null;
                ref.get().hideSpinner();
            }
        }
    }
}
