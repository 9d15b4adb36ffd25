/*
 * Drives a step-by-step screen that guides the user through registering on a donation site inside
 * an embedded WebView and then entering a widget URL. The status field holds the current step;
 * button, back-key and page-load handlers change it and call updateView, which resets the widgets
 * through setVisible, applies the step's process method and re-expands the bottom sheet.
 * DonationWebViewClient inspects each page start on the site and, by host and path, advances a
 * step, resets to registration or marks registration as done. Subclasses supply the create step,
 * URL checks and parsing, turning donations on and off, and the logging place, while onStop
 * cancels any pending token check or info task.
 */
package com.zenvatix.vkkast.settings;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import butterknife.ButterKnife;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.zenvatix.vkkast.R;
import com.zenvatix.vkkast.donations.DonationsInfoTask;
import com.zenvatix.vkkast.donations.TokenChecker;
import com.zenvatix.vkkast.statistics.onelog.Actions;
import com.zenvatix.vkkast.statistics.onelog.OneLogPlace;
import com.zenvatix.vkkast.statistics.onelog.OneLogUtils;

import java.net.MalformedURLException;
import java.net.URL;

import javax.annotation.Nullable;

public abstract class DANewAbstract extends Fragment {

    // Views are bound by DANewAbstract$$ViewBinder
    TextView step;
    TextView topic;
    TextView annotation;
    EditText etDAUrl;
    WebView webView;
    LinearLayout dialog;
    View btnStop;
    View btnNext;
    View btnReady;

    TextView tvDonationLink2;

    ProgressBar progressBar;
    LinearLayout llBottomSheet;
    LinearLayout top;
    FrameLayout bgBottomSheet;

    TextView round1;
    TextView round2;
    TextView round3;
    TextView round4;
    ConstraintLayout boxToHide;
    ImageView contentView;

    TextView connected;
    TextView btnFastEnd;
    LinearLayout buffer;
    TextView link;

    /**
     * Both task references are cancelled and cleared in onStop, and dropped without cancelling in
     * onStart.
     */
    @Nullable
    protected TokenChecker tokenChecker;
    @Nullable
    protected DonationsInfoTask donationsInfoTask;

    /**
     * Gates the Next button listener; setStepsClickable keeps this flag in step with the faded
     * look of steps 2 to 4.
     */
    protected boolean isStepsClickable = true;
    /**
     * Set once a site page other than the root starts loading, and cleared again by
     * setOnRegistration; it decides whether steps past the first are unlocked.
     */
    protected boolean isAlreadyRegister = false;
    /**
     * When true, a back press on the main page leaves the screen (status Back) instead of moving
     * one step back.
     */
    private boolean isPrevStop = false;

    protected Status status;
    /**
     * Starts as the site's start address, then holds the WebView URL after each updateView;
     * onBackPressed compares against it to choose between web history and step navigation.
     */
    private String currentMainPage;
    /**
     * Only ever set to Next in this class, by the Next button.
     */
    protected LastOperation operation;
    protected BottomSheetBehavior bottomSheetBehavior;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // ButterKnife.bind must run before any field below is used, since every view field stays
        // null until then.
        View v = inflater.inflate(R.layout.donations_settings_layout, container, false);
        ButterKnife.bind(this, v);
        // Enter in the URL field acts like pressing Ready once: the press runs it, the release is
        // only consumed.
        etDAUrl.setOnKeyListener((v1, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    btnReady.callOnClick();
                }
                return true;
            }
            return false;
        });
        // Must precede updateView, because updateView calls lightOff, which needs
        // bottomSheetBehavior.
        bottomSheetSettings();
        currentMainPage = getString(R.string.donation_site);
        // JavaScript is enabled and the custom client keeps navigation inside this WebView, so the
        // site's pages run in place.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new DonationWebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // Mirrors load progress (0 to 100) onto the bar; DonationWebViewClient shows and
                // hides the bar on page start and finish.
                progressBar.setProgress(progress);
            }
        });
        setUrlClickable(tvDonationLink2);
        btnStop.setOnClickListener(view -> {
            // Back is the terminal step: updateView finishes the hosting activity for it.
            status = Status.Back;
            updateView();
        });
        // Moves one step along the Status order; while steps are locked the press does nothing,
        // which is how registration gates the rest of the flow.
        btnNext.setOnClickListener(view -> {
            if (isStepsClickable) {
                status = status.next();
                operation = LastOperation.Next;
                updateView();
            }
        });
        // Toggles the sheet between expanded and collapsed; the top strip and the annotation text
        // reuse this by calling callOnClick.
        contentView.setOnClickListener(view -> {
            if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            } else {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        bgBottomSheet.setOnClickListener(view -> {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        });
        top.setOnClickListener(view -> {
            contentView.callOnClick();
        });
        btnFastEnd.setOnClickListener(view -> {
            // Skips the intermediate steps and goes straight to URL entry, then lets the subclass
            // adjust clickability for that step.
            status = Status.GetURL;
            updateView();
            setGetURLClickable();
        });
        // The annotation is clickable only on the register step, where it toggles the sheet; if
        // the WebView is not on the site's root page, all WebView cookies are dropped and the
        // start page is reloaded.
        annotation.setOnClickListener(view -> {
            if (status == Status.Register) {
                contentView.callOnClick();
            }
            if (!isMainRegisterPage()) {
                CookieManager.getInstance().removeAllCookies(null);
                webView.loadUrl(getString(R.string.donation_site));
            }
        });
        etDAUrl.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Ready is clickable only while the URL field holds text; clearing the field locks
                // it again.
                if (editable.length() != 0) {
                    btnReady.setClickable(true);
                } else {
                    btnReady.setClickable(false);
                }
            }
        });
        // Subclass hook for the step number circles, set before the first draw.
        setRoundClickListener();
        // Draws the initial step; status must already be set, since switching on a null enum
        // throws.
        updateView();
        return v;
    }

    protected void updateView() {
        // Handlers can fire after the fragment is detached, when resources and the activity are
        // gone, so the redraw is skipped then.
        if (!isAdded()) return;
        // Resets all widgets to a common baseline first; each process method then changes only
        // what its step needs.
        setVisible();
        switch (status) {
            case Register: {
                processRegister();
                break;
            }
            case Create: {
                processCreate();
                break;
            }
            case Copy: {
                processCopy();
                break;
            }
            case GetURL: {
                processGetURL();
                break;
            }
            case Back: {
                FragmentActivity a = getActivity();
                if (a != null) {
                    a.finish();
                }
                break;
            }
        }
        // Taken after the step's own loadUrl call, so the step's page becomes the reference for
        // later back presses.
        currentMainPage = webView.getUrl();
        lightOff();
        llBottomSheet.invalidate();
        llBottomSheet.requestLayout();
    }

    private void lightOff() {
        // Expands the sheet and applies full dimming at once instead of waiting for onSlide
        // callbacks.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        lightChange(1);
    }

    /**
     * Maps the sheet offset to the arrow turn and the backdrop dimming. For example offset 1 gives
     * 180 degrees and alpha 0.4, offset 0.5 gives 90 degrees and 0.2, and offset 0 gives 0 and
     * fully clear.
     */
    private void lightChange(float slideOffset) {
        contentView.setRotation(slideOffset * 180f);
        float alpha = slideOffset * 0.4f;
        bgBottomSheet.setAlpha(alpha);
    }

    protected void setVisible() {

        connected.setVisibility(View.INVISIBLE);
        // Step 1 shows the passed background once registration is done; otherwise it looks like
        // the other steps.
        if (!isAlreadyRegister) {
            round1.setTextColor(getResources().getColor(R.color.white));
            round1.setBackgroundResource(R.drawable.selector_ripple_round);
        } else {
            round1.setBackgroundResource(R.drawable.number_passed);
            round1.setTextColor(getResources().getColor(R.color.white));
        }
        round2.setTextColor(getResources().getColor(R.color.white));
        round2.setBackgroundResource(R.drawable.selector_ripple_round);
        round3.setTextColor(getResources().getColor(R.color.white));
        round3.setBackgroundResource(R.drawable.selector_ripple_round);
        round4.setTextColor(getResources().getColor(R.color.white));
        round4.setBackgroundResource(R.drawable.selector_ripple_round);
        // After the ripple backgrounds, so locked steps keep their locked background.
        setStepsClickable(isAlreadyRegister);
        // Only processRegister turns this back on, so the annotation reacts to taps on the
        // register step alone.
        annotation.setClickable(false);
        bgBottomSheet.setVisibility(View.VISIBLE);
        btnFastEnd.setVisibility(View.GONE);
        dialog.setVisibility(View.GONE);
        btnNext.setVisibility(View.VISIBLE);
        btnReady.setVisibility(View.INVISIBLE);
        buffer.setVisibility(View.GONE);
        isPrevStop = false;
    }


    /**
     * Steps in display order; next and prev depend on this declaration order, so reordering
     * constants changes the flow.
     */
    protected enum Status {
        Register,
        Create,
        Copy,
        GetURL,
        Back;

        /**
         * Cached once because values() returns a new array on each call.
         */
        private static Status[] vals = values();

        /**
         * Wraps at the end: GetURL (3) gives Back (4), and Back gives (4+1)%5 = 0, Register.
         */
        public Status next() {
            return vals[(this.ordinal() + 1) % vals.length];
        }

        /**
         * Adding the length before the modulo keeps the index non-negative: Register gives
         * (0+5-1)%5 = 4, Back, so stepping back from the first step closes the screen.
         */
        public Status prev() {
            return vals[(this.ordinal() + vals.length - 1) % vals.length];
        }

    }

    /**
     * Holds the id and token returned by parseURLComponents.
     */
    public class URLComponents {
        /**
         * Non-static inner class, so an instance needs an enclosing fragment.
         */
        String id;
        String token;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }
    }


    protected enum LastOperation {
        Next,
        Before
    }

    protected abstract void processCreate();

    /**
     * Hides the URL dialog and shows step 3 texts; the page and buttons stay as setVisible left
     * them.
     */
    protected void processCopy() {
        dialog.setVisibility(View.INVISIBLE);
        topic.setText(R.string.topic_step3);
        annotation.setText(R.string.content_step3);
    }

    /**
     * Locks steps 2 to 4 again even after registration, so Next only opens once onPageStarted sees
     * the dashboard path.
     */
    protected void processRegister() {
        round1.setTextColor(getResources().getColor(R.color.dark_blue2));
        round1.setBackgroundResource(R.drawable.number_marker);
        setStepsClickable(false);
        topic.setText(R.string.topic_step1);
        step.setText(R.string.step_one);
        annotation.setText(R.string.content_step1);
        annotation.setClickable(true);
        webView.loadUrl(getString(R.string.donation_site));
        btnFastEnd.setVisibility(View.VISIBLE);
    }

    protected void processGetURL() {
        // Stops any page in progress and forces the bar full, then hides the WebView behind the
        // URL dialog; onPageFinished keeps it hidden on this step.
        webView.stopLoading();
        progressBar.setProgress(progressBar.getMax());
        webView.setVisibility(View.INVISIBLE);
        dialog.setVisibility(View.VISIBLE);
        topic.setText(R.string.topic_step4);
        annotation.setText(R.string.content_step4);
        btnNext.setVisibility(View.INVISIBLE);
        btnReady.setVisibility(View.VISIBLE);
        // Subclass hook that fills or prepares the URL entry for this step.
        loadURL();
    }


    protected abstract void setGetURLClickable();

    protected abstract void setRoundClickListener();

    protected abstract void loadURL();

    protected void setDonationsOffState() {
        connected.setVisibility(View.INVISIBLE);
        // Offers the clipboard text as a one-tap paste only if its first item passes the subclass
        // URL check.
        ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = null;
        if (clipboardManager != null) {
            clip = clipboardManager.getPrimaryClip();
        }
        ClipData.Item item = clip != null ? clip.getItemAt(0) : null;
        if (item != null && item.getText() != null && isCorrectURL(item.getText().toString())) {
            buffer.setVisibility(View.VISIBLE);
            link.setText(clip.getItemAt(0).getText());
        }
        // Starts locked with an empty field; the text watcher unlocks Ready once the user types or
        // pastes.
        btnReady.setClickable(false);
        etDAUrl.setEnabled(true);
        etDAUrl.setClickable(true);
        etDAUrl.setText("");
        buffer.setOnClickListener(view -> {
            etDAUrl.setText(link.getText());
            buffer.setVisibility(View.INVISIBLE);
        });
        // Subclass hook that clears stored settings for the off state, before the Ready handler is
        // set.
        resetPrefs();
        // On success the flow advances through the Next button, which only moves while steps are
        // unlocked; on error only the spinner is hidden and the step stays.
        btnReady.setOnClickListener(view -> {
            progressBar.setVisibility(View.VISIBLE);
            turnOnDonations(new OnDACallback() {
                @Override
                public void onComplete() {
                    btnNext.callOnClick();
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onError() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        });
    }


    protected abstract void resetPrefs();

    protected abstract boolean isCorrectURL(String url);

    protected abstract URLComponents parseURLComponents(String url);

    protected abstract void setDonationsOnState();

    /**
     * Result of turnOnDonations: exactly one of the two is expected per attempt, and both paths
     * hide the spinner.
     */
    public interface OnDACallback {
        void onComplete();

        void onError();
    }

    public abstract void turnOnDonations(@Nullable OnDACallback callback);

    protected void bottomSheetSettings() {
        // The sheet cannot be hidden, only collapsed or expanded, and the backdrop is shown in
        // every state but collapsed.
        bottomSheetBehavior = BottomSheetBehavior.from(llBottomSheet);
        bottomSheetBehavior.setHideable(false);
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View view, int i) {
                if (i == BottomSheetBehavior.STATE_COLLAPSED) {
                    bgBottomSheet.setVisibility(View.GONE);
                } else {
                    bgBottomSheet.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onSlide(View view, float slideOffset) {
                lightChange(slideOffset);
            }
        });
        // Starts collapsed, though the first updateView expands it again through lightOff.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

    }


    /**
     * Non-static so onClick can call the fragment's startActivity.
     */
    public class CustomURLSpan extends ClickableSpan {
        private String url;
        private OneLogPlace place;

        CustomURLSpan(String url, OneLogPlace place) {
            this.url = url;
            this.place = place;
        }

        @Override
        public void onClick(View widget) {
            // Logs the click with the subclass's place before opening the link in an outside
            // viewer.
            OneLogUtils.uiClickWithPlace(place, Actions.da_url.name());
            Intent i = new Intent(Intent.ACTION_VIEW);
            // Needed when the start does not come from an activity task; opens the link as its own
            // task.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setData(Uri.parse(url));
            startActivity(i);
        }
    }

    /**
     * Replaces each link span in the text with a white background and a logging CustomURLSpan over
     * the same range; text that is not Spannable is left as it is.
     */
    protected void setUrlClickable(TextView tv) {
        CharSequence text = tv.getText();
        if (text instanceof Spannable) {
            int end = text.length();
            Spannable sp = (Spannable) text;
            URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
            SpannableStringBuilder style = new SpannableStringBuilder(text);
            // All spans are cleared from the copy, so only the spans added in the loop remain;
            // start and end positions are read from the original.
            style.clearSpans();
            for (URLSpan url : urls) {
                CustomURLSpan myURLSpan = new CustomURLSpan(url.getURL(), getPlace());
                style.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.white)), sp.getSpanStart(url), sp.getSpanEnd(url), 0);
                // EXCLUSIVE_INCLUSIVE lets the link grow with text inserted at its end but not at
                // its start.
                style.setSpan(myURLSpan, sp.getSpanStart(url), sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            tv.setText(style);
        }
    }


    protected abstract OneLogPlace getPlace();

    /**
     * First walks back through WebView history while off the step's main page; with no history
     * left it reloads the start page through the annotation handler. On the main page it changes
     * the step instead.
     */
    public void onBackPressed() {
        if (!webView.getUrl().equals(currentMainPage)) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                annotation.callOnClick();
            }
        } else {
            // A step back from the first step would wrap to Back anyway; isPrevStop forces Back
            // from other steps too.
            if (isPrevStop) {
                status = Status.Back;
            } else {
                status = status.prev();
            }
            updateView();
        }
    }

    protected class DonationWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returns false for every non-null URL, so links load inside this WebView rather than
            // an outside browser.
            return url == null;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);
            // On the URL step the WebView stays hidden behind the dialog even when a late page
            // finishes.
            if (status != Status.GetURL) {
                view.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageStarted(WebView view, String mURL, Bitmap favicon) {
            progressBar.setVisibility(View.VISIBLE);
            try {
                URL url = new URL(mURL);
                // Reaching the dashboard while on the register step unlocks the steps and
                // advances. getFile includes any query, so a dashboard path with a query such as
                // ?a=1 does not match.
                DANewAbstract.this.setOnNextStep(status == Status.Register && isCorrectHost(url) && url.getFile().equals("/dashboard"));
                // Landing on the site root from any later step resets the flow to registration.
                DANewAbstract.this.setOnRegistration(status != Status.Register && isCorrectHost(url) && url.getFile().equals("/"));
                // The first site page seen that is not the root marks registration as done and
                // redraws once. On the register step the redraw is skipped, since it would only
                // reload the start page over the page the user is opening.
                if (!isAlreadyRegister && isCorrectHost(url) && !isMainRegisterPage()) {
                    isAlreadyRegister = true;
                    if (status != Status.Register) {
                        updateView();
                    }
                }
                // Leaving the root page clears the stop flag; the check below may set it again.
                if (!isMainRegisterPage()) {
                    isPrevStop = false;
                }
                // The subclass check covers pages that count as done with registration; a back
                // press there closes the screen.
                if ((status == Status.Register && isMainRegisterPage()) || isStatusAfterRegister(url)) {
                    isPrevStop = true;
                }
            } catch (MalformedURLException e) {
                // A URL the parser rejects skips all step logic but still lets the page load.
                e.printStackTrace();
            }
            super.onPageStarted(view, mURL, favicon);
        }
    }

    protected abstract boolean isStatusAfterRegister(URL url);

    protected boolean isCorrectHost(URL url) {
        // The .ru host must match exactly, while the two .com hosts match by prefix.
        return url.getHost().equals("www.donationalerts.ru") || url.getHost().startsWith("www.donationalerts.com") || (url.getHost().startsWith("www.widget.donationalerts.com"));
    }

    private boolean isMainRegisterPage() {
        try {
            // Reads the WebView's current URL, so the answer follows whatever page it reports at
            // call time.
            URL url = new URL(webView.getUrl());
            return isCorrectHost(url) && url.getFile().equals("/");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onStart() {
        // References left from before are dropped without being cancelled; onStop is where
        // cancelling happens.
        if (tokenChecker != null || donationsInfoTask != null) {
            this.tokenChecker = null;
            this.donationsInfoTask = null;
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        if (this.tokenChecker != null) {
            // Cancel before clearing, so the running task is stopped and not just forgotten.
            this.tokenChecker.cancel();
            this.tokenChecker = null;
        }
        if (this.donationsInfoTask != null) {
            this.donationsInfoTask.cancel();
            this.donationsInfoTask = null;
        }
        super.onStop();
    }

    private void setOnRegistration(boolean onMainPage) {
        if (onMainPage) {
            status = Status.Register;
            // Clearing the flag and all WebView cookies makes the next non-root site page count as
            // a fresh registration.
            isAlreadyRegister = false;
            CookieManager.getInstance().removeAllCookies(null);
            updateView();
        }
    }

    /**
     * Locked steps use a plain background at half opacity; unlocked ones get the ripple background
     * at full opacity, and the Next button follows the same opacity.
     */
    protected void setStepsClickable(boolean clickable) {
        isStepsClickable = clickable;
        float alpha;
        if (!clickable) {
            alpha = 0.5f;
            round2.setBackgroundResource(R.drawable.da_step_number_bg);
            round3.setBackgroundResource(R.drawable.da_step_number_bg);
            round4.setBackgroundResource(R.drawable.da_step_number_bg);
        } else {
            alpha = 1.0f;
            round2.setBackgroundResource(R.drawable.selector_ripple_round);
            round3.setBackgroundResource(R.drawable.selector_ripple_round);
            round4.setBackgroundResource(R.drawable.selector_ripple_round);
        }
        round2.setAlpha(alpha);
        round3.setAlpha(alpha);
        round4.setAlpha(alpha);
        btnNext.setAlpha(alpha);
    }

    private void setOnNextStep(boolean onNextPage) {
        if (onNextPage) {
            // Unlocking must come first, since the Next listener ignores presses while steps are
            // locked.
            setStepsClickable(true);
            btnNext.callOnClick();
        }

    }

}
