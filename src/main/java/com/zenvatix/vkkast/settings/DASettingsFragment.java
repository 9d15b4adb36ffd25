/*
 * Lets the user connect a donation-alerts widget by pasting its URL, validates it, and switches
 * the screen between connected and disconnected states. onCreateView binds the views, restyles the
 * two link texts and picks a state from the stored URL. turnOnDonations parses the URL into a
 * token and group id, then chains two asynchronous steps: TokenChecker validates the token, and on
 * success DonationsInfoTask fetches donation data, after which token, id, URL and streamer URL are
 * saved. The inherited tokenChecker and donationsInfoTask fields act as in-flight markers: an
 * attempt starts only when both are null, and each callback clears its own field.
 */
package com.zenvatix.vkkast.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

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

public class DASettingsFragment extends DAAbstract {
    /**
     * View fields are package-visible so the binder in this package can assign them; they are set
     * by ButterKnife.bind in onCreateView and nulled on unbind.
     */
    TextView tvDonationLink1;
    TextView tvTurnOff;
    TextView tvDonationLink2;

    EditText etDAUrl;
    Button btnAddDonations;

    /**
     * Attaches an empty argument Bundle, so getArguments() returns that bundle rather than null;
     * nothing is put in it.
     */
    public static DASettingsFragment newInstance() {

        Bundle args = new Bundle();

        DASettingsFragment fragment = new DASettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dasettings, container, false);
        ButterKnife.bind(this, view);

        // Binding must come first because these calls read the bound views' text.
        setUrlClickable(tvDonationLink1);
        setUrlClickable(tvDonationLink2);

        // Prefills the field with the stored URL so the connected state shows what was saved.
        if (getContext() != null) {
            etDAUrl.setText(PrefsHelper.getDonationsUrl(getContext()));
        }

        // A non-empty stored URL selects the connected state; otherwise setDonationsOffState runs,
        // which also empties the field just filled and resets stored donation data.
        if (!PrefsHelper.getDonationsUrl(getContext()).equalsIgnoreCase("")) {
            setDonationsOnState();
        } else {
            setDonationsOffState();
        }

        return view;
    }

/** проверяем, что урл ведет на корректный хост DA и на /widget/alerts */
    @Override protected boolean isCorrectURL(String donationsURL) {
        try {
            URL url = new URL(donationsURL);
            return isCorrectHost(url) && url.getFile().startsWith("/widget/alerts");
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns null if the URL fails isCorrectURL, has no query, or any parameter is not exactly
     * key=value; other keys are ignored and token and group_id match case-insensitively. Example:
     * token=abc&group_id=42&x=1 gives token abc and id 42, while token=abc&flag gives null because
     * flag splits into one part, and token= also gives null since split drops the trailing empty
     * piece. A repeated key overwrites the earlier value; missing keys leave fields unset for the
     * caller to check.
     */
    @Override protected URLComponents parseURLComponents(String donationsURL) {
        URLComponents components = new URLComponents();
        /** /widget/alerts?token=<token>&group_id=<id>&... */
        try {
            if (!isCorrectURL(donationsURL)) return null;

            URL url = new URL(donationsURL);
            String query = url.getQuery();
            if (query == null) return null;
            String[] params = query.split("&");
            for (String param : params) {
                if (param.split("=").length == 2) {
                    String key = param.split("=")[0];
                    String value = param.split("=")[1];
                    Log.e("TAG", key);
                    if (key.equalsIgnoreCase("token")) {
                        components.setToken(value);
                    } else if (key.equalsIgnoreCase("group_id")) {
                        components.setId(value);
                    }
                } else {
                    return null;
                }
            }
            return components;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Does nothing while a check or fetch is in flight; the URL text is read once and captured by
     * the callbacks, so edits made during the requests do not change what is saved.
     */
    @Override public void turnOnDonations() {
        if (tokenChecker == null && donationsInfoTask == null) {
            String donationsURL = etDAUrl.getText().toString();
            URLComponents components = parseURLComponents(donationsURL);
            // Both token and group_id are required, so a URL carrying only a token is rejected
            // before any network step.
            if (components == null || components.getToken() == null || components.getId() == null) {
                Toast.makeText(getContext(), getString(R.string.donations_url_error), Toast.LENGTH_SHORT).show();
                return;
            }
            // tokenChecker is assigned before checkToken starts, closing the guard so a second tap
            // during the check is ignored.
            tokenChecker = new TokenChecker();
            tokenChecker.checkToken(components.getToken(),
                    () -> {
                        // donationsInfoTask is set before tokenChecker is cleared at the end of
                        // this callback, so the two guard fields are never both null between the
                        // steps.
                        donationsInfoTask = new DonationsInfoTask();
                        donationsInfoTask.getDonationsData(
                                components.getToken(),
                                donationsInfoAnswer -> {
                                    // Data is saved and the UI switched only while the fragment is
                                    // attached; the in-flight marker is cleared in either case so
                                    // another attempt can start.
                                    if (getContext() != null) {
                                        PrefsHelper.setDonationsToken(getContext(), components.getToken());
                                        PrefsHelper.setDonationsGroupId(getContext(), components.getId());
                                        PrefsHelper.setDonationsUrl(getContext(), donationsURL);
                                        Logger.e("minA " + donationsInfoAnswer.getMinDonationAmount() + " length " + donationsInfoAnswer.getMaxMessageLength() + " url " + donationsInfoAnswer.getDonationUrl());
                                        PrefsHelper.setDonationsStreamerUrl(getContext(), donationsInfoAnswer.getDonationUrl());
                                        setDonationsOnState();
                                        Toast.makeText(getContext(), getString(R.string.donats_connected), Toast.LENGTH_LONG).show();
                                        OneLogUtils.uiClickWithPlace(OneLogPlace.da_settings, Actions.donations_on.name());
                                    }
                                    donationsInfoTask = null;
                                },
                                () -> {
                                    Toast.makeText(getContext(), getString(R.string.donats_error), Toast.LENGTH_LONG).show();
                                    // A failed fetch clears any stored donation data, so a
                                    // half-finished connection leaves nothing behind.
                                    if (getContext() != null) PrefsHelper.resetDonationsData(getContext());
                                    donationsInfoTask = null;
                                });
                        tokenChecker = null;
                    },
                    () -> {
                        // A rejected token logs an error event, clears stored data and reopens the
                        // guard.
                        OneLogUtils.uiClickWithPlace(OneLogPlace.da_settings, Actions.donations_error.name());
                        if (getContext() != null) PrefsHelper.resetDonationsData(getContext());
                        Toast.makeText(getContext(), getString(R.string.donats_url_error), Toast.LENGTH_SHORT).show();
                        tokenChecker = null;
                    }
            );
        }
    }

    /**
     * Locks the URL field and repurposes the button: a click now opens a non-cancelable
     * confirmation instead of connecting, and only its positive button disconnects.
     */
    private void setDonationsOnState() {
        tvTurnOff.setVisibility(View.VISIBLE);
        etDAUrl.setEnabled(false);
        etDAUrl.setClickable(false);
        btnAddDonations.setText(R.string.connected);
        btnAddDonations.setTextColor(getResources().getColor(R.color.light_green));
        btnAddDonations.setOnClickListener(v -> {
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
            alertDialog.setMessage(getString(R.string.turn_off_da_alert));
            alertDialog.setCancelable(false);
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes).toUpperCase(), (dialog, which) -> {
                dialog.dismiss();
                OneLogUtils.uiClickWithPlace(OneLogPlace.da_settings, Actions.donations_off.name());
                setDonationsOffState();
                if (getContext() != null) PrefsHelper.resetDonationsData(getContext());
            });
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel).toUpperCase(), (dialog, which) -> dialog.dismiss());

            alertDialog.show();
        });
    }

    /**
     * Restores an editable, empty URL field and points the button back to turnOnDonations; it also
     * erases stored donation data whenever an activity is present, including when called from
     * onCreateView.
     */
    private void setDonationsOffState() {
        btnAddDonations.setText(R.string.to_plug_da);
        btnAddDonations.setTextColor(getResources().getColor(R.color.colorPrimary));
        tvTurnOff.setVisibility(View.INVISIBLE);
        etDAUrl.setEnabled(true);
        etDAUrl.setClickable(true);
        etDAUrl.setText("");

        if (getActivity() != null) PrefsHelper.resetDonationsData(getActivity());
        btnAddDonations.setOnClickListener(v -> turnOnDonations());
    }

/** заменяет гиперссылки в тексте на CustomURLSpan с белым фоном */
    private void setUrlClickable(TextView view) {
        CharSequence text = view.getText();
        if (text instanceof Spannable) {
            int end = text.length();
            Spannable sp = (Spannable) (text);
            URLSpan[] currentSpans = sp.getSpans(0, end, URLSpan.class);

            SpannableStringBuilder ssb = new SpannableStringBuilder(text);
            ssb.clearSpans();

            // Start and end are read from sp because the builder's spans were cleared; the
            // original URLSpans are not re-added, so clicks go only to the custom span.
            for (URLSpan span : currentSpans) {
                CustomURLSpan urlSpan = new CustomURLSpan(span.getURL());
                ssb.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.white)), sp.getSpanStart(span), sp.getSpanEnd(span), 0);
                ssb.setSpan(urlSpan, sp.getSpanStart(span), sp.getSpanEnd(span), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            view.setText(ssb);
        }
    }

    /**
     * Inner rather than static because onClick uses the fragment's startActivity; it logs a click
     * event and opens its URL with an ACTION_VIEW intent.
     */
    public class CustomURLSpan extends ClickableSpan {
        private String url;

        CustomURLSpan(String url) {
            this.url = url;
        }

        @Override public void onClick(View widget) {
            OneLogUtils.uiClickWithPlace(OneLogPlace.da_settings, Actions.da_url.name());
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        }
    }
}
