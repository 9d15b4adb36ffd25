/*
 * Drives a four-step wizard that connects a donation-goal widget. Each step (Register, Create,
 * Copy, GetURL) lights its numbered marker, round1 to round4, and loads the matching page or text,
 * while the shared status field and updateView decide which step is shown. The user pastes a
 * widget URL into etDAUrl. parseURLComponents pulls the token and id from it, and turnOnDonations
 * checks the token, then fetches donation data; only when both succeed does it store the token,
 * id, goal URL and streamer URL through PrefsHelper. loadURL reads the stored goal URL back to
 * switch between the connected and off states, and the connected label offers a confirmation
 * dialog that returns to the off state.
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

public class DANewGoalFragment extends DANewAbstract {

    /**
     * A new instance always starts at the Register step, because the inherited status field is set
     * before any view exists.
     */
    public DANewGoalFragment() {
        status = Status.Register;
    }

    /**
     * Passes an empty argument bundle, so the fragment carries no configuration beyond its class.
     */
    public static DANewGoalFragment newInstance() {
        Bundle args = new Bundle();
        DANewGoalFragment fragment = new DANewGoalFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void processRegister() {
        super.processRegister();
    }

    /**
     * Unlike the other steps, this does not call the inherited version, so step two only marks
     * round2 as active, loads the fundraising page and swaps in the step-two texts.
     */
    @Override
    protected void processCreate() {
        round2.setTextColor(getResources().getColor(R.color.dark_blue2));
        round2.setBackgroundResource(R.drawable.number_marker);
        webView.loadUrl(getString(R.string.fundraising));
        step.setText(R.string.step_two);
        topic.setText(R.string.topic_step2);
        annotation.setText(R.string.content_step2);
    }

    /**
     * Runs the inherited copy handling first, then marks round3 and reloads the fundraising page
     * under the step-three label.
     */
    @Override
    protected void processCopy() {
        super.processCopy();
        round3.setTextColor(getResources().getColor(R.color.dark_blue2));
        round3.setBackgroundResource(R.drawable.number_marker);
        webView.loadUrl(getString(R.string.fundraising));
        step.setText(R.string.step_three);
    }

    /**
     * Step four adds only the round4 marker and label on top of the inherited handling.
     */
    @Override
    protected void processGetURL() {
        super.processGetURL();
        round4.setTextColor(getResources().getColor(R.color.dark_blue2));
        round4.setBackgroundResource(R.drawable.number_marker);
        step.setText(R.string.step_four);
    }

    @Override
    protected void setRoundClickListener() {
        // при нажатии на шаг - перейти на него, анализируя текущий
        round1.setOnClickListener(v -> {
            // Tapping step one while already on it does nothing; once registration is known, going
            // back is refused with a toast instead of changing status.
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
        round2.setOnClickListener(v -> {
            // Steps two to four can be jumped to only while isStepsClickable is set, and tapping
            // the current step is ignored so the view is not rebuilt.
            if ((status != Status.Create) && isStepsClickable) {
                status = Status.Create;
                updateView();
            }
        });
        round3.setOnClickListener(v -> {
            if ((status != Status.Copy) && isStepsClickable) {
                status = Status.Copy;
                updateView();
            }
        });
        round4.setOnClickListener(v -> {
            if ((status != Status.GetURL) && isStepsClickable) {
                status = Status.GetURL;
                updateView();
            }
        });
    }

    @Override
    protected void loadURL() {
        // Any non-empty stored goal URL is shown in the field and treated as an active connection;
        // otherwise the screen falls back to the off state.
        String donationsUrl = PrefsHelper.getDonationsGoalUrl(getContext());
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
            return isCorrectHost(url) && url.getFile().startsWith("/widget/donation-goal");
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
                // A widget URL with no query carries no token, so it is rejected outright.
                if (query == null) {
                    return null;
                }
                for (String s : query.split("&")) {
                    // Each pair must split into exactly two parts: "a=b=c" gives three and
                    // "token=" gives one, because String.split drops the trailing empty part, and
                    // either case rejects the whole URL.
                    if (s.split("=").length != 2) {
                        return null;
                    }
                    String key = s.split("=")[0];
                    String value = s.split("=")[1];
                    Log.e("TAG", key);
                    // Keys match case-insensitively, unknown keys are skipped, and a repeated key
                    // keeps its last value; for example, "id=7&token=abc" yields id 7 and token
                    // abc.
                    if (key.equalsIgnoreCase("token")) {
                        components.setToken(value);
                    } else if (key.equalsIgnoreCase("id")) {
                        components.setId(value);
                    }
                }
                // A URL that lacks a token or id still returns components here; turnOnDonations
                // rejects it by checking both getters.
                return components;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void turnOnDonations(@Nullable OnDACallback callback) {
        // A non-null checker or task means a connection attempt is still running, so a second call
        // is dropped without calling the callback.
        if (tokenChecker != null || donationsInfoTask != null) {
            return;
        }
        String daUrl = etDAUrl.getText().toString();
        URLComponents components = parseURLComponents(daUrl);
        if (components == null || components.getId() == null || components.getToken() == null) {
            Toast.makeText(getContext(), getString(R.string.donations_url_error), Toast.LENGTH_SHORT).show();
            if (callback != null) {
                callback.onError();
            }
            return;
        }
        // The two stages run in order: the token is checked first, and only a valid token leads to
        // fetching the donation data.
        tokenChecker = new TokenChecker();
        tokenChecker.checkToken(components.getToken(), () -> {
            donationsInfoTask = new DonationsInfoTask();
            donationsInfoTask.getDonationsData(components.getToken(), item -> {
                // Preferences are written only after both stages succeed, so a failed attempt
                // never leaves a half-saved connection.
                PrefsHelper.setDonationsToken(getContext(), components.getToken());
                PrefsHelper.setDonationsId(getContext(), components.getId());
                PrefsHelper.setDonationsGoalUrl(getContext(), daUrl);
                Logger.e("minA " + item.getMinDonationAmount() + " length " + item.getMaxMessageLength() + " url " + item.getDonationUrl());
                PrefsHelper.setDonationsStreamerUrl(getContext(), item.getDonationUrl());
                setDonationsOnState();
                Toast.makeText(getContext(), getString(R.string.donats_connected), Toast.LENGTH_LONG).show();
                OneLogUtils.uiClickWithPlace(OneLogPlace.da_goal_settings, Actions.donations_on.name());
                // The task is cleared before the callback is notified, which lets the callback
                // start another attempt.
                donationsInfoTask = null;
                if (callback != null) {
                    callback.onComplete();
                }
            }, () -> {
                Toast.makeText(getContext(), getString(R.string.donats_error), Toast.LENGTH_LONG).show();
                // Either failure wipes the stored goal data, so any previously saved connection is
                // dropped as well.
                PrefsHelper.resetDonationsGoalData(getContext());
                donationsInfoTask = null;
                if (callback != null) {
                    callback.onError();
                }
            });
            // Cleared once getDonationsData returns, so from then on only donationsInfoTask guards
            // against a second attempt.
            tokenChecker = null;
        }, () -> {
            OneLogUtils.uiClickWithPlace(OneLogPlace.da_goal_settings, Actions.donations_error.name());
            Toast.makeText(getContext(), getString(R.string.donats_url_error), Toast.LENGTH_SHORT).show();
            PrefsHelper.resetDonationsGoalData(getContext());
            tokenChecker = null;
            if (callback != null) {
                callback.onError();
            }
        });
    }

    @Override
    protected void resetPrefs() {
        PrefsHelper.resetDonationsGoalData(getActivity());
    }

    @Override
    protected void setDonationsOnState() {
        // Locks the URL field so the connected URL cannot be edited; btnReady then simply advances
        // to the next step via status.next().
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
            alertDialog.setMessage(getString(R.string.turn_off_da_goal_alert));
            // The dialog cannot be dismissed by touching outside it, so only yes or cancel closes
            // it; yes switches to the off state and wipes the stored goal data.
            alertDialog.setCancelable(false);
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes).toUpperCase(), (dialog, which) -> {
                dialog.dismiss();
                OneLogUtils.uiClickWithPlace(OneLogPlace.da_goal_settings, Actions.donations_off.name());
                setDonationsOffState();
                PrefsHelper.resetDonationsGoalData(getContext());
            });
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel).toUpperCase(), (dialog, which) -> dialog.dismiss());
            alertDialog.show();
        });
    }

    @Override
    protected OneLogPlace getPlace() {
        return OneLogPlace.da_goal_settings;
    }

    @Override
    protected void setGetURLClickable() {
        // Makes step four look enabled by restoring its marker and full opacity.
        round4.setBackgroundResource(R.drawable.number_marker);
        round4.setAlpha(1f);
    }

    /**
     * Returns true only on the Create step, for a host that passes isCorrectHost and a file that
     * equals /dashboard/donation-goal exactly; unlike the prefix test in isCorrectURL, a query
     * string or trailing slash makes this fail.
     */
    @Override
    protected boolean isStatusAfterRegister(URL url) {
        return (status == Status.Create) && isCorrectHost(url) && url.getFile().equals("/dashboard/donation-goal");
    }
}
