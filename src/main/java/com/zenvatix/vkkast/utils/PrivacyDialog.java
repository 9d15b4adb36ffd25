/*
 * A dialog that lets the user pick who can see a stream, showing two rows for OK and three for
 * YOUTUBE from one layout. newInstance stores the target, the current privacy and whether the
 * owner is a user in the arguments Bundle. onCreateView hides the title, binds views and calls
 * setupOptions, which fills in texts and icons and marks the current choice. Each row handler
 * reports its value to the listener, logs OK-target clicks through OneLogUtils, and leaves exactly
 * one radio button checked. Without setListener, a choice is only shown, not reported.
 */
package com.zenvatix.vkkast.utils;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.zenvatix.vkkast.R;
import com.zenvatix.vkkast.statistics.onelog.Actions;
import com.zenvatix.vkkast.statistics.onelog.OneLogPlace;
import com.zenvatix.vkkast.statistics.onelog.OneLogUtils;

public class PrivacyDialog extends DialogFragment {

    public static final String ARG_SETTINGS_FOR = "ARG_SETTINGS_FOR";
    public static final String ARG_PRIVACY = "ARG_PRIVACY";
    public static final String ARG_IS_USER = "ARG_IS_USER";

    /**
     * Callback that receives each selection; the row handlers decide which value each row sends.
     */
    public interface IChangePrivacy {
        void onPrivacySelected(MoviePrivacy newPrivacy);
    }

    public enum SettingsFor {
        OK, YOUTUBE
    }

    /**
     * Four values but three rows: the private row covers both FRIENDS and PRIVATE when marking the
     * current choice, and it sends FRIENDS.
     */
    public enum MoviePrivacy {
        PUBLIC, FRIENDS, UNLISTED, PRIVATE
    }

    TextView tvShare;

    ImageView ivPublic;
    TextView tvPublic;
    TextView tvPublicHint;
    RadioButton cbPublic;

    RelativeLayout itemPublic;

    ImageView ivMiddle;
    TextView tvMiddle;
    TextView tvMiddleHint;
    RadioButton cbMiddle;

    RelativeLayout itemMiddle;

    ImageView ivPrivate;
    TextView tvPrivate;
    TextView tvPrivateHint;
    RadioButton cbPrivate;

    RelativeLayout itemPrivate;

    Button btnDone;

    private IChangePrivacy listener;

    /**
     * The values go in a Bundle rather than fields so they survive the system recreating the
     * fragment.
     */
    public static PrivacyDialog newInstance(SettingsFor forWhat, MoviePrivacy currentPrivacy, boolean isUser) {
        PrivacyDialog fragment = new PrivacyDialog();
        Bundle args = new Bundle();
        args.putSerializable(ARG_SETTINGS_FOR, forWhat);
        args.putSerializable(ARG_PRIVACY, currentPrivacy);
        args.putBoolean(ARG_IS_USER, isUser);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The window is adjusted before the layout is inflated; requestWindowFeature has to run
        // before the dialog's content is set.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        View v = inflater.inflate(R.layout.dialog_ok_privacy, null);
        // ButterKnife.bind fills the view fields through PrivacyDialog$$ViewBinder, and
        // setupOptions right after depends on them being set.
        ButterKnife.bind(this, v);
        setupOptions();
        return v;
    }

    private void setupOptions() {
        // All three values come from the Bundle written by newInstance, so the dialog has to be
        // created through newInstance.
        SettingsFor forWhat = (SettingsFor) getArguments().getSerializable(ARG_SETTINGS_FOR);
        MoviePrivacy currentPrivacy = (MoviePrivacy) getArguments().getSerializable(ARG_PRIVACY);
        boolean isUser = getArguments().getBoolean(ARG_IS_USER);

        // Switching on an enum throws NullPointerException when the value is null, so a target
        // must have been given.
        switch (forWhat) {
            case OK:
                ivPublic.setImageDrawable(getResources().getDrawable(R.drawable.ic_planet));
                tvPublic.setText(R.string.public_access);
                tvPublicHint.setText(R.string.public_access_ok);

                // OK has no middle row; its second visible row is the private row, whose hint
                // depends on isUser, e.g. false picks the subscribers text.
                itemMiddle.setVisibility(View.GONE);

                ivPrivate.setImageDrawable(getResources().getDrawable(R.drawable.ic_friends));
                tvPrivate.setText(R.string.friends);
                if (isUser)
                    tvPrivateHint.setText(R.string.friends_ok);
                else
                    tvPrivateHint.setText(R.string.subs_ok);
                break;

            case YOUTUBE:
                ivPublic.setImageDrawable(getResources().getDrawable(R.drawable.ic_planet));
                tvPublic.setText(R.string.public_access);
                tvPublicHint.setText(R.string.public_access_yt);

                ivMiddle.setImageDrawable(getResources().getDrawable(R.drawable.ic_unlisted_access));
                // Made visible explicitly, so the three-row form does not depend on the layout's
                // default visibility.
                itemMiddle.setVisibility(View.VISIBLE);
                tvMiddle.setText(R.string.unlisted_access);
                tvMiddleHint.setText(R.string.unlisted_access_yt);

                ivPrivate.setImageDrawable(getResources().getDrawable(R.drawable.ic_private_access));
                tvPrivate.setText(R.string.private_access);
                tvPrivateHint.setText(R.string.private_access_yt);
                break;
        }

        // The current value goes through the same handlers as a tap, so a listener that is already
        // set receives it and OK targets log a click. A null privacy leaves every radio button
        // unchecked.
        if (currentPrivacy == MoviePrivacy.PUBLIC) {
            onPublicClick();
        }
        else if (currentPrivacy == MoviePrivacy.UNLISTED) {
            onMiddleClick();
        }
        else if ((currentPrivacy == MoviePrivacy.FRIENDS)||(currentPrivacy == MoviePrivacy.PRIVATE)) {
            onPrivateClick();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.unbind(this);
    }

    /**
     * Order: notify the listener, log for OK, then check this row and uncheck the other two, so
     * exactly one stays checked.
     */
    public void onPublicClick() {
        if (listener != null) {
            listener.onPrivacySelected(MoviePrivacy.PUBLIC);
        }
        SettingsFor forWhat = (SettingsFor) getArguments().getSerializable(ARG_SETTINGS_FOR);
        if (forWhat == SettingsFor.OK) {
            OneLogUtils.uiClickWithPlace(OneLogPlace.settings_ok, Actions.ok_stream_stream_public.name());
        }
        cbPublic.setChecked(true);
        cbMiddle.setChecked(false);
        cbPrivate.setChecked(false);
    }

    /**
     * No logging here, unlike the other two rows; setupOptions shows this row only for YOUTUBE.
     */
    public void onMiddleClick() {
        if (listener != null) {
            listener.onPrivacySelected(MoviePrivacy.UNLISTED);
        }
        cbPublic.setChecked(false);
        cbMiddle.setChecked(true);
        cbPrivate.setChecked(false);
    }

    public void onPrivateClick() {
        if (listener != null) {
            // Reports FRIENDS whichever target the dialog was built for.
            listener.onPrivacySelected(MoviePrivacy.FRIENDS);
        }
        SettingsFor forWhat = (SettingsFor) getArguments().getSerializable(ARG_SETTINGS_FOR);
        if (forWhat == SettingsFor.OK) {
            OneLogUtils.uiClickWithPlace(OneLogPlace.settings_ok, Actions.ok_stream_private.name());
        }
        cbPublic.setChecked(false);
        cbMiddle.setChecked(false);
        cbPrivate.setChecked(true);
    }

    public void closeDialog() {
        // Dismisses without sending anything, because each row tap has already notified the
        // listener.
        super.getDialog().dismiss();
    }

    public void setListener(IChangePrivacy listener) {
        this.listener = listener;
    }
}
