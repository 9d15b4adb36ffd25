/*
 * Drives the wizard that connects a donation-alerts widget. It uses the same Register, Copy and
 * GetURL steps as the goal wizard but shows them as three rounds, because the Create step is
 * passed over as soon as it is reached. The shared status field and updateView pick the visible
 * step. The user pastes a widget URL, parseURLComponents extracts the token and group_id, and
 * turnOnDonations checks the token, fetches donation data and, on success, stores the token, group
 * id, alerts URL and streamer URL through PrefsHelper. loadURL reads the stored alerts URL back to
 * choose between the connected and off states, and the connected label offers a confirmation
 * dialog that disconnects and wipes the stored data.
 */
package com.zenvatix.vkkast.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.orhanobut.logger.Logger;
import com.zenvatix.vkkast.R;
import com.zenvatix.vkkast.donations.DonationsInfoTask;
import com.zenvatix.vkkast.donations.PrefsHelper;
import com.zenvatix.vkkast.donations.TokenChecker;
import com.zenvatix.vkkast.statistics.onelog.Actions;
import com.zenvatix.vkkast.statistics.onelog.OneLogPlace;
import com.zenvatix.vkkast.statistics.onelog.OneLogUtils;

import java.net.MalformedURLException;
import java.net.URL;

import javax.annotation.Nullable;

public class DANewSettingsFragment extends DANewAbstract {

    /**
     * Every new instance starts at Register, before any view exists.
     */
    public DANewSettingsFragment() {
        status = Status.Register;
    }

    public static DANewSettingsFragment newInstance() {
        Bundle args = new Bundle();
        DANewSettingsFragment fragment = new DANewSettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Adds hiding boxToHide to the inherited register handling.
     */
    @Override
    protected void processRegister() {
        super.processRegister();
        boxToHide.setVisibility(View.GONE);
    }

    /**
     * Create has no screen here: the status moves one more place in the direction of the last move
     * (prev() when operation is Before, next() otherwise) and the view is redrawn, so the user
     * never stops on it.
     */
    @Override
    protected void processCreate() {
        if (operation == LastOperation.Before) {
            status = status.prev();
        } else {
            status = status.next();
        }
        updateView();
    }

    /**
     * Copy is this wizard's step two, so it lights round2 and loads the donats page.
     */
    @Override
    protected void processCopy() {
        super.processCopy();
        round2.setTextColor(getResources().getColor(R.color.dark_blue2));
        round2.setBackgroundResource(R.drawable.number_marker);
        webView.loadUrl(getString(R.string.donats));
        step.setText(R.string.step_two);
    }

    /**
     * GetURL is step three here and marks round3.
     */
    @Override
    protected void processGetURL() {
        super.processGetURL();
        round3.setTextColor(getResources().getColor(R.color.dark_blue2));
        round3.setBackgroundResource(R.drawable.number_marker);
        step.setText(R.string.step_three);
    }

    @Override
    protected void setRoundClickListener() {
        // при нажатии на шаг - перейти на него, анализируя текущий
        round1.setOnClickListener(v -> {
            // As in the goal wizard, tapping step one is ignored while on it and is refused with a
            // toast once registration is known.
            if (status == Status.Register) {
                return;
            }
            if (isAlreadyRegister) {
                Toast.makeText(getContext(), getString(R.string.donats_registrated), Toast.LENGTH_LONG).show();
            } else {
                status = Status.Register;
                updateView();
            }
        });
        // round2 and round3 map to Copy and GetURL, since Create has no round; both need
        // isStepsClickable and ignore taps on the current step.
        round2.setOnClickListener(v -> {
            if ((status != Status.Copy) && isStepsClickable) {
                status = Status.Copy;
                updateView();
            }
        });
        round3.setOnClickListener(v -> {
            if ((status != Status.GetURL) && isStepsClickable) {
                status = Status.GetURL;
                updateView();
            }
        });
    }

    @Override
    protected void loadURL() {
        // Returns early when detached, since PrefsHelper needs a context.
        if (getContext() == null) {
            return;
        }
        // A non-empty stored alerts URL means donations are connected; otherwise the off state is
        // shown.
        String donationsUrl = PrefsHelper.getDonationsUrl(getContext());
        etDAUrl.setText(donationsUrl);
        if (!donationsUrl.equalsIgnoreCase("")) {
            setDonationsOnState();
        } else {
            setDonationsOffState();
        }
    }

    @Override
    protected boolean isCorrectURL(String daUrl) {
        try {
            URL url = new URL(daUrl);
            // The prefix test sees the path plus the query, so /widget/alerts?group_id=5&token=x
            // passes if isCorrectHost accepts the host.
            return isCorrectHost(url) && url.getFile().startsWith("/widget/alerts");
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected @Nullable URLComponents parseURLComponents(String daUrl) {
        URLComponents components = new URLComponents();
        try {
            if (isCorrectURL(daUrl)) {
                URL url = new URL(daUrl);
                String query = url.getQuery();
                // No query means no token, so the URL is rejected.
                if (query == null) {
                    return null;
                }
                for (String s : query.split("&")) {
                    // A pair that does not split into exactly two parts, such as "token=" or
                    // "a=b=c", rejects the whole URL.
                    if (s.split("=").length != 2) {
                        return null;
                    }
                    String key = s.split("=")[0];
                    String value = s.split("=")[1];
                    Log.e("TAG", key);
                    if (key.equalsIgnoreCase("token")) {
                        components.setToken(value);
                    } else if (key.equalsIgnoreCase("group_id")) {
                        components.setId(value);
                    }
                }
                // The components may still lack a token or id; turnOnDonations checks both before
                // any network step.
                return components;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void turnOnDonations(@Nullable OnDACallback callback) {
        // An attempt already under way makes further calls return silently, without touching the
        // callback.
        if (tokenChecker != null || donationsInfoTask != null) {
            return;
        }
        String daUrl = etDAUrl.getText().toString();
        URLComponents components = parseURLComponents(daUrl);
        if (components == null || components.getToken() == null || components.getId() == null) {
            Toast.makeText(getContext(), getString(R.string.donations_url_error), Toast.LENGTH_SHORT).show();
            if (callback != null) {
                callback.onError();
            }
            return;
        }
        // The token check must succeed before the donation data is fetched, and only after both
        // succeed are preferences written.
        tokenChecker = new TokenChecker();
        tokenChecker.checkToken(components.getToken(), () -> {
            donationsInfoTask = new DonationsInfoTask();
            donationsInfoTask.getDonationsData(components.getToken(), item -> {
                // The task is cleared before the context check, so if the fragment was detached in
                // the meantime, later attempts are still unblocked while all writes and the
                // callback are skipped.
                donationsInfoTask = null;
                if (getContext() == null) {
                    return;
                }
                PrefsHelper.setDonationsToken(getContext(), components.getToken());
                PrefsHelper.setDonationsGroupId(getContext(), components.getId());
                PrefsHelper.setDonationsUrl(getContext(), daUrl);
                Logger.e("minA " + item.getMinDonationAmount() + " length " + item.getMaxMessageLength() + " url " + item.getDonationUrl());
                PrefsHelper.setDonationsStreamerUrl(getContext(), item.getDonationUrl());
                setDonationsOnState();
                Toast.makeText(getContext(), getString(R.string.donats_connected), Toast.LENGTH_LONG).show();
                OneLogUtils.uiClickWithPlace(OneLogPlace.da_settings, Actions.donations_on.name());
                if (callback != null) {
                    callback.onComplete();
                }
            }, () -> {
                Toast.makeText(getContext(), getString(R.string.donats_error), Toast.LENGTH_LONG).show();
                // The wipe runs only while attached, since PrefsHelper needs a context; it also
                // removes any earlier saved connection.
                if (getContext() != null) {
                    PrefsHelper.resetDonationsData(getContext());
                }
                donationsInfoTask = null;
                if (callback != null) {
                    callback.onError();
                }
            });
            // Cleared once getDonationsData returns; from then on, donationsInfoTask alone guards
            // against overlapping attempts.
            tokenChecker = null;
        }, () -> {
            OneLogUtils.uiClickWithPlace(OneLogPlace.da_settings, Actions.donations_error.name());
            if (getContext() != null) {
                PrefsHelper.resetDonationsData(getContext());
            }
            Toast.makeText(getContext(), getString(R.string.donats_url_error), Toast.LENGTH_SHORT).show();
            tokenChecker = null;
            if (callback != null) {
                callback.onError();
            }
        });
    }

    @Override
    protected void resetPrefs() {
        // Skipped when no activity is attached.
        if (getActivity() != null) {
            PrefsHelper.resetDonationsData(getActivity());
        }
    }

    @Override
    protected void setDonationsOnState() {
        // The URL field is locked while connected, and btnReady advances status via next().
        etDAUrl.setEnabled(false);
        etDAUrl.setClickable(false);
        btnReady.setClickable(true);
        btnReady.setOnClickListener(v -> {
            status = status.next();
            updateView();
        });
        connected.setVisibility(View.VISIBLE);
        connected.setTextColor(getResources().getColor(R.color.light_green));
        connected.setOnClickListener(v -> {
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
            alertDialog.setMessage(getString(R.string.turn_off_da_alert));
            // The dialog is non-cancelable, so only the two buttons close it; yes switches to the
            // off state and, when a context is present, wipes the stored data.
            alertDialog.setCancelable(false);
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes).toUpperCase(), (dialog, which) -> {
                dialog.dismiss();
                OneLogUtils.uiClickWithPlace(OneLogPlace.da_settings, Actions.donations_off.name());
                setDonationsOffState();
                if (getContext() != null) {
                    PrefsHelper.resetDonationsData(getContext());
                }
            });
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel).toUpperCase(), (dialog, which) -> dialog.dismiss());
            alertDialog.show();
        });
    }

    @Override
    protected OneLogPlace getPlace() {
        return OneLogPlace.da_settings;
    }

    @Override
    protected void setGetURLClickable() {
        // Restores round3's marker and full opacity, making step three look enabled.
        round3.setBackgroundResource(R.drawable.number_marker);
        round3.setAlpha(1f);
    }

    /**
     * Returns true only on the Copy step, for a host that passes isCorrectHost and a file that is
     * exactly /dashboard/alert-widget; unlike the prefix test in isCorrectURL, a query string
     * makes it fail.
     */
    @Override
    protected boolean isStatusAfterRegister(URL url) {
        return (status == Status.Copy) && isCorrectHost(url) && url.getFile().equals("/dashboard/alert-widget");
    }
}
