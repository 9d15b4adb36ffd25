/*
 * Lets the user connect a donation-goal widget by pasting its URL, and shows whether one is
 * connected. turnOnDonations checks the URL's host and path, pulls token and id from its query,
 * has TokenChecker verify the token, then has DonationsInfoTask fetch account data; only after
 * both succeed are the values saved through PrefsHelper and the view switched to its connected
 * state. The tokenChecker and donationsInfoTask fields mark work in flight, and each callback
 * clears its own field when it is done.
 */
package com.zenvatix.vkkast.settings;

import android.app.AlertDialog;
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

public class DAGoalFragment extends DAAbstract {

    TextView tvDonationLink1;
    TextView tvTurnOff;
    TextView tvDonationLink2;
    /**
     * Hides the inherited field of the same name; code in this class reads this one, and the
     * binder fills both with the same view.
     */
    EditText etDAUrl;
    Button btnAddDonations;

    public static DAGoalFragment newInstance() {
        Bundle args = new Bundle();
        DAGoalFragment fragment = new DAGoalFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dawidget, container, false);
        // Views must be bound before the calls below, which all read the bound fields.
        ButterKnife.bind(this, view);

        setUrlClickable(tvDonationLink1);
        setUrlClickable(tvDonationLink2);
        etDAUrl.setText(PrefsHelper.getDonationsGoalUrl(getContext()));

        // A saved non-empty goal URL means a connection was completed earlier, so the view opens
        // in the connected state.
        if (!PrefsHelper.getDonationsGoalUrl(getContext()).equalsIgnoreCase("")) {
            setDonationsOnState();
        } else {
            setDonationsOffState();
        }

        return view;
    }

    /**
     * Locks the URL field and turns the button into a disconnect control that asks for
     * confirmation first.
     */
    private void setDonationsOnState() {
        tvTurnOff.setVisibility(View.VISIBLE);
        etDAUrl.setEnabled(false);
        etDAUrl.setClickable(false);
        btnAddDonations.setText(R.string.connected);
        btnAddDonations.setTextColor(getResources().getColor(R.color.light_green));

        btnAddDonations.setOnClickListener(v -> {
            AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
            dialog.setMessage(getString(R.string.turn_off_da_goal_alert));
            dialog.setCancelable(false);
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, this.getString(R.string.yes).toUpperCase(), (dialogInterface, which) -> {
                dialogInterface.dismiss();
                OneLogUtils.uiClickWithPlace(OneLogPlace.da_goal_settings, Actions.donations_off.name());
                // Confirming switches the view back to the off state and wipes the stored goal
                // data.
                setDonationsOffState();
                PrefsHelper.resetDonationsGoalData(getContext());
            });
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, this.getString(R.string.cancel).toUpperCase(), (dialogInterface, which) -> {
                dialogInterface.dismiss();
            });
            dialog.show();
        });
    }

    /**
     * Also runs at view creation when nothing is saved; each time, it empties the field, resets
     * stored goal data and rewires the button to start a new attempt.
     */
    private void setDonationsOffState() {

        btnAddDonations.setText(R.string.to_plug_da);
        btnAddDonations.setTextColor(getResources().getColor(R.color.colorPrimary));
        tvTurnOff.setVisibility(View.INVISIBLE);
        etDAUrl.setEnabled(true);
        etDAUrl.setClickable(true);
        etDAUrl.setText("");
        PrefsHelper.resetDonationsGoalData(getActivity());

        btnAddDonations.setOnClickListener(v -> {
            turnOnDonations();
        });
    }

    /**
     * Replaces each URLSpan in the text with a CustomURLSpan over the same range, plus a white
     * background span; text that is not Spannable is left as is.
     */
    private void setUrlClickable(TextView textView) {

        CharSequence text = textView.getText();
        if (!(text instanceof Spannable)) {
            return;
        }

        int end = text.length();
        Spannable sp = (Spannable) text;
        // Spans and their positions are read from the original text, because clearSpans below
        // strips them, along with any other styling, only from the copy.
        URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
        SpannableStringBuilder style = new SpannableStringBuilder(text);
        style.clearSpans();
        for (URLSpan span : urls) {
            CustomURLSpan myURLSpan = new CustomURLSpan(span.getURL());
            BackgroundColorSpan color = new BackgroundColorSpan(getResources().getColor(R.color.white));
            style.setSpan(color, sp.getSpanStart(span), sp.getSpanEnd(span), 0);
            style.setSpan(myURLSpan, sp.getSpanStart(span), sp.getSpanEnd(span),
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        textView.setText(style);
    }

    /**
     * getFile returns the path together with the query, so a path such as
     * /widget/donation-goal?id=5&token=abc passes the prefix test; text that cannot be parsed as a
     * URL, such as one lacking a protocol, yields false.
     */
    protected boolean isCorrectURL(String url) {
        try {
            URL checkURL = new URL(url);

            return isCorrectHost(checkURL) && checkURL.getFile().startsWith("/widget/donation-goal");
        } catch (MalformedURLException e) {
            e.printStackTrace();

            return false;
        }
    }

    /**
     * Returns null for a rejected URL, a missing query, or any pair that does not split into
     * exactly two parts on '='; e.g. id=5&token=abc gives id 5 and token abc, while token=a=b
     * gives null. Names match ignoring case, and other names are skipped.
     */
    protected URLComponents parseURLComponents(String url) {
        URLComponents urlComponents = new URLComponents();

        try {
            if (!isCorrectURL(url)) {
                return null;
            }
            URL urlToToken = new URL(url);
            String query = urlToToken.getQuery();
            if (query == null) {
                return null;
            }

            for (String s : query.split("&")) {
                // String.split drops trailing empty parts, so a pair like id= also has length 1
                // and rejects the whole URL.
                if (s.split("=").length != 2) {
                    return null;
                }
                String param = s.split("=")[0];
                String value = s.split("=")[1];
                Log.e("TAG", param);
                if (param.equalsIgnoreCase("token")) {
                    urlComponents.setToken(value);
                } else if (param.equalsIgnoreCase("id")) {
                    urlComponents.setId(value);
                }
            }
            return urlComponents;
        } catch (MalformedURLException e) {
            e.printStackTrace();

            return null;
        }
    }

    @Override
    public void turnOnDonations() {
        // A new attempt is ignored while an earlier check or fetch is still running.
        if (tokenChecker == null && donationsInfoTask == null) {

            String url = etDAUrl.getText().toString();
            URLComponents urlComponents = parseURLComponents(url);

            // A parsed URL may still lack id or token, since parsing does not require either.
            if (urlComponents == null || urlComponents.getId() == null || urlComponents.getToken() == null) {
                Toast.makeText(getContext(), getString(R.string.donations_url_error), Toast.LENGTH_SHORT).show();
            } else {
                // Two-step chain: the token check must succeed before the data fetch starts.
                tokenChecker = new TokenChecker();
                tokenChecker.checkToken(urlComponents.getToken(),
                        () -> {
                            donationsInfoTask = new DonationsInfoTask();

                            donationsInfoTask.getDonationsData(urlComponents.getToken(),
                                    info -> {
                                        // Token, id and the typed URL are stored only here, after
                                        // both steps succeed; onCreateView later reads this URL to
                                        // choose the connected state.
                                        PrefsHelper.setDonationsToken(getContext(), urlComponents.getToken());
                                        PrefsHelper.setDonationsId(getContext(), urlComponents.getId());
                                        PrefsHelper.setDonationsGoalUrl(getContext(), url);
                                        Logger.e("minA " + info.getMinDonationAmount() + " length " + info.getMaxMessageLength() + " url " + info.getDonationUrl());
                                        PrefsHelper.setDonationsStreamerUrl(getContext(), info.getDonationUrl());
                                        setDonationsOnState();

                                        Toast.makeText(getContext(), getString(R.string.donats_connected), Toast.LENGTH_LONG).show();
                                        OneLogUtils.uiClickWithPlace(OneLogPlace.da_goal_settings, Actions.donations_on.name());
                                        donationsInfoTask = null;
                                    },
                                    () -> {
                                        Toast.makeText(getContext(), getString(R.string.donats_error), Toast.LENGTH_LONG).show();
                                        PrefsHelper.resetDonationsGoalData(getContext());
                                        donationsInfoTask = null;
                                    });
                            // Cleared after donationsInfoTask is assigned and the fetch is
                            // started, handing the in-flight marker over to the second step.
                            tokenChecker = null;
                        },
                        () -> {
                            OneLogUtils.uiClickWithPlace(OneLogPlace.da_goal_settings, Actions.donations_error.name());
                            Toast.makeText(getContext(), getString(R.string.donats_url_error), Toast.LENGTH_SHORT).show();
                            PrefsHelper.resetDonationsGoalData(getContext());
                            tokenChecker = null;
                        });

            }
        }
    }

    /**
     * Clickable link that logs the tap and then opens its URL with an ACTION_VIEW intent through
     * the enclosing fragment's startActivity.
     */
    public class CustomURLSpan extends ClickableSpan {
        private String url;

        CustomURLSpan(String url) {
            this.url = url;
        }

        @Override
        public void onClick(View widget) {
            OneLogUtils.uiClickWithPlace(OneLogPlace.da_goal_settings, Actions.da_url.name());

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        }
    }


}
