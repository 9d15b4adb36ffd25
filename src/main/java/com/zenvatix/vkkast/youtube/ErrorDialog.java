/*
 * Shows a borderless, title-less dialog that explains why streaming is denied, and the links in
 * its HTML message can be tapped. Closing it with the done button or in any other way also
 * finishes the hosting activity. ButterKnife binds the done button in onCreateView and releases it
 * in onDestroyView.
 */
package com.zenvatix.vkkast.youtube;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.zenvatix.vkkast.R;

public class ErrorDialog extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // The window feature request must come before the dialog's content is set, which is why it
        // runs ahead of inflating the layout.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        final View view = inflater.inflate(R.layout.dialog_yt_error, null);
        ButterKnife.bind(this, view);

        final Spanned text = Html.fromHtml(getString(R.string.yt_streaming_denied));
        final TextView tvError = view.findViewById(R.id.tvError);
        tvError.setText(text);
        // LinkMovementMethod makes the anchors in the HTML text respond to taps.
        tvError.setMovementMethod(LinkMovementMethod.getInstance());

        return view;
    }

    public void closeDialog() {
        super.getDialog().dismiss();
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        // API 24 and later take an explicit mode flag, and older versions fall back to the
        // one-argument call.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
                : Html.fromHtml(html);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The guard skips finish when the activity is missing or already destroyed.
        if(getActivity() != null && ! getActivity().isDestroyed()) {
            getActivity().finish();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.unbind(this);
    }

}
