/*
 * Signs a user into YouTube and checks the account before moving on. onCreate calls chooseAccount,
 * which opens GoogleAuthActivity to get a token unless an account name is already stored, in which
 * case it goes to checkLoginState. checkLoginState requires Google Play services and a stored
 * token, then calls onAccSelected, which runs a GetAccountInfoTask and saves the channel's name,
 * id and thumbnail in YTPrefs on success. Results from the sign-in, Play services and
 * authorization screens come back through onActivityResult and re-enter checkLoginState. The
 * accountInfoTask field and the stopped flag, shared by onStart, onStop and the callback, decide
 * whether a running check is cancelled, rerun or has its error ignored.
 */
package com.zenvatix.vkkast.youtube;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.gson.Gson;
import com.orhanobut.logger.Logger;
import com.zenvatix.vkkast.R;
import com.zenvatix.vkkast.statistics.onelog.Actions;
import com.zenvatix.vkkast.statistics.onelog.OneLogUtils;
import com.zenvatix.vkkast.utils.AlertDialogHelper;
import com.zenvatix.vkkast.youtube.api.GetAccountInfoTask;
import com.zenvatix.vkkast.youtube.api.YouTubeApi;
import com.zenvatix.vkkast.youtube.api.errors.YTForbiddenError;

public class YTAuthActivity extends Activity{
    public static final String TAG = "YouTubeLog";
    public static final String EXTRA_FROM_SETTINGS = "EXTRA_FROM_SETTINGS";
    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on them to tell
     * which screen has returned.
     */
    static final int REQUEST_ACCOUNT_PICKER = 1000;
    static final int REQUEST_AUTHORIZATION = 1001;
    static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;
    static final int REQUEST_PERMISSION_GET_ACCOUNTS = 1003;

    /**
     * Non-null while a channel check is pending; set to null on success, on a handled error, in
     * onStart before a rerun and in onDestroy.
     */
    private GetAccountInfoTask accountInfoTask;
    /**
     * True from onStop until the next onStart; an error arriving while it is set is ignored.
     */
    private boolean stopped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yt_auth);
        chooseAccount();
    }

    private void checkLoginState(){
        Log.d(TAG, "checkLoginState() called");
        if (!isGooglePlayServicesAvailable()) {
            Log.d(TAG, "! isGooglePlayServicesAvailable() called");
            acquireGooglePlayServices();
        } else if (YTPrefs.getToken(this) == null) {
            Log.d(TAG, "! chooseAccount() called");
            YTPrefs.clearData(this);
            chooseAccount();
        } else {
            onAccSelected();
        }
    }

    private void onAccSelected() {
        Logger.e("onAccSelected");
        // The local copy lets onError tell whether it belongs to the task still held in
        // accountInfoTask; once onStart, onDestroy or a handled result replaces or clears the
        // field, older callbacks are stale.
        final GetAccountInfoTask task = accountInfoTask = new GetAccountInfoTask();
        accountInfoTask.getAccountInfo(YTPrefs.getToken(this), new YouTubeApi.YTCallback<GetAccountInfoTask.ChannelInfo>(){
            @Override
            public void onSuccess(GetAccountInfoTask.ChannelInfo result) {
                // Clearing the field on success keeps onStart from rerunning a check that has
                // finished.
                accountInfoTask = null;
                Log.e(TAG, "onSuccess: ");
                YTPrefs.saveName(getApplicationContext(), result.title);
                YTPrefs.saveId(getApplicationContext(), result.id);
                YTPrefs.saveThumbnail(getApplicationContext(), result.thumbnail);
                // The channel data is saved through the application context before this test, so a
                // success that arrives after destruction still stores it but starts nothing.
                if(isDestroyed()) return;
                // A normal launch opens YTActivity; a launch with EXTRA_FROM_SETTINGS set to true
                // returns RESULT_OK to the caller instead. Both paths finish this screen.
                if(!getIntent().getBooleanExtra(EXTRA_FROM_SETTINGS, false)) {
                    Intent intentActiv = new Intent(YTAuthActivity.this, YTActivity.class);
                    startActivity(intentActiv);
                } else {
                    setResult(RESULT_OK);
                }
                finish();
            }

            private void showAlertDialogWithText(int textRes){
                AlertDialogHelper.showAlertDialogWithText(YTAuthActivity.this, textRes);
            }

            @Override
            public void onError(Exception e, String msg) {
                // The error of a check that onStop cancelled, or that onStart has replaced, is
                // dropped: onStart runs the check again.
                if(stopped || task != accountInfoTask) return;
                // A null exception goes to the generic branch, which wipes stored data and shows
                // the sign-in error.
                if(e != null && accountInfoTask != null){
                    // Clearing the field marks this error as handled, so onStart will not rerun a
                    // check that has already failed.
                    accountInfoTask = null;
                    if (e instanceof UserRecoverableAuthIOException) {
                        // The exception carries an intent that asks the user to grant access; a
                        // RESULT_OK answer comes back as REQUEST_AUTHORIZATION and reruns
                        // checkLoginState.
                        startActivityForResult(((UserRecoverableAuthIOException) e).getIntent(), REQUEST_AUTHORIZATION);
                    } else {
                        // Every non-recoverable failure that has a message is logged as an app
                        // event, as "yt_" followed by the message, before it is classified below.
                        if(e.getMessage() != null)
                            OneLogUtils.createBuilder(OneLogUtils.Collectors.COLLECTOR, "app_event")
                                    .setCustom("param", "yt_" + e.getMessage()).build().log();
                        if(e.getMessage() != null && e.getMessage().startsWith("403 Forbidden")) {
                            String param = "youtube_403";
                            YTPrefs.clearData(YTAuthActivity.this);
                            // "403 Forbidden" is 13 characters long, so substring(13) drops
                            // exactly that prefix and Gson parses the rest of the message as a
                            // YTForbiddenError.
                            YTForbiddenError err = new Gson().fromJson(e.getMessage().substring(13), YTForbiddenError.class);
                            if(err != null) {
                                // Known reasons map to a log parameter and a dialog. For example,
                                // "liveStreamingNotEnabled" logs yt403_not_enabled and shows
                                // yt_not_enabled, while an unlisted reason R logs "yt_R" and
                                // reuses the insufficient-permissions text.
                                switch (err.getReason()){
                                    case "livePermissionBlocked":
                                        param = "yt403_live_blocked";
                                        showAlertDialogWithText(R.string.yt_live_blocked);
                                        break;
                                    case "insufficientLivePermissions":
                                        param = "yt403_insuff_perm";
                                        showAlertDialogWithText(R.string.yt_insf_permissions);
                                        break;
                                    case "liveStreamingNotEnabled":
                                        param = "yt403_not_enabled";
                                        showAlertDialogWithText(R.string.yt_not_enabled);
                                        break;
                                    case "userRequestsExceedRateLimit":
                                        param = "yt403_request_limit";
                                        showAlertDialogWithText(R.string.yt_live_limit);
                                        break;
                                    default:
                                        param = "yt_" + err.getReason();
                                        showAlertDialogWithText(R.string.yt_insf_permissions);
                                        break;
                                }
                            }
                            // If the body parses to null, param stays "youtube_403" and no dialog
                            // is shown, although the stored data has already been cleared.
                            OneLogUtils.createBuilder(OneLogUtils.Collectors.COLLECTOR, "app_login")
                                    .setCustom("param", param ).build().log();
                        }
                        // Other failures, such as a network error or a token the server no longer
                        // takes, keep the stored data; the dialog's OK closes the screen.
                        else showAlertDialogWithText(R.string.yt_auth_error);
                    }
                }
                else {
                    // The dialog's OK finishes the activity.
                    showAlertDialogWithText(R.string.yt_auth_error);
                    YTPrefs.clearData(YTAuthActivity.this);
                }
            }
        });
    }

    /**
     * After a stop, a task still referenced here is dropped and the check is run again (the first
     * start keeps the check onCreate began). The field is nulled
     * before onAccSelected creates a new one.
     */
    @Override
    protected void onStart() {
        // The new task's callback is delivered later on the main thread, so it cannot run until
        // this method has returned and stopped has been reset.
        if (stopped && accountInfoTask != null) {
            accountInfoTask = null;
            onAccSelected();
        }
        stopped = false;
        super.onStart();
    }

    @Override
    protected void onStop() {
        // The cancelled task still calls onError, but only after stopped is set, so that error is
        // ignored; accountInfoTask stays non-null so onStart knows to rerun the check.
        if(accountInfoTask != null) accountInfoTask.cancel();
        stopped = true;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // With the field null, any later onError sees a task mismatch and returns without touching
        // the finished activity.
        accountInfoTask = null;
        super.onDestroy();
    }

    private void chooseAccount() {
        String accountName = YTPrefs.getName(this);
        Log.d(TAG, "chooseAccount() called " + accountName);
        // A stored name skips the sign-in screen, but checkLoginState still requires a token and
        // clears everything if there is none.
        if (accountName != null){
            checkLoginState();
        } else {
            Intent intentLogin = new Intent(this, GoogleAuthActivity.class);
            startActivityForResult(intentLogin, REQUEST_ACCOUNT_PICKER);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For the Play services and authorization requests, a result other than RESULT_OK does
        // nothing more and leaves this screen open.
        switch (requestCode) {
            case REQUEST_GOOGLE_PLAY_SERVICES:
                if (resultCode == Activity.RESULT_OK) {
                    checkLoginState();
                }
                break;
            case REQUEST_ACCOUNT_PICKER:
                // Cancellation, missing extras or a missing "token" extra all finish the activity.
                if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                    Log.d(TAG, "onActivityResult: token received");
                    // The token from GoogleAuthActivity is saved before checkLoginState runs,
                    // because that check reads it back from YTPrefs.
                    String token = data.getStringExtra(GoogleAuthActivity.EXTRA_TOKEN);
                    if (token != null) {
                        YTPrefs.saveToken(this, token);
                        checkLoginState();
                    }
                    else finish();
                }
                else finish();
                break;
            case REQUEST_AUTHORIZATION:
                if (resultCode == Activity.RESULT_OK) {
                    // The successful login is logged before the check reruns with the access that
                    // was just granted.
                    OneLogUtils.loginSuccesful(Actions.login_youtube.name());
                    checkLoginState();
                }
                break;
        }
    }

    /**
     * Any status other than SUCCESS, whether or not the user can resolve it, counts as
     * unavailable.
     */
    private boolean isGooglePlayServicesAvailable() {
        final int connectionStatusCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        return connectionStatusCode == ConnectionResult.SUCCESS;
    }

    private void acquireGooglePlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(this);
        // A dialog appears only for errors the user can resolve; for any other error nothing is
        // shown and the flow stops here.
        if (apiAvailability.isUserResolvableError(connectionStatusCode)) {
            showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
        }
    }

    void showGooglePlayServicesAvailabilityErrorDialog(final int connectionStatusCode) {
        final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        // Whatever the user does in this dialog comes back to onActivityResult as
        // REQUEST_GOOGLE_PLAY_SERVICES.
        apiAvailability.getErrorDialog(this, connectionStatusCode, REQUEST_GOOGLE_PLAY_SERVICES).show();
    }

}
