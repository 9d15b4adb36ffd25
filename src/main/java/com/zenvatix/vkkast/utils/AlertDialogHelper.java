/*
 * Shows a modal message from a string resource, with web addresses turned into tappable links;
 * pressing the confirm button closes the dialog and finishes the calling activity.
 */
package com.zenvatix.vkkast.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import com.zenvatix.vkkast.R;

public class AlertDialogHelper {
    public static void showAlertDialogWithText(Activity context, int resourceId) {
        // A destroyed activity can't host a dialog, so the method returns without showing
        // anything.
        if (context.isDestroyed()) {
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        SpannableString text = new SpannableString(context.getString(resourceId));
        Linkify.addLinks(text, Linkify.WEB_URLS);
        dialog.setMessage(text);
        // Because the dialog can't be cancelled, back or an outside tap can't dismiss it; the OK
        // button is the only way out, and it always ends the activity.
        dialog.setCancelable(false);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.ok).toUpperCase(), (dialog1, which) -> {
            dialog1.dismiss();
            context.finish();
        });
        dialog.show();
        //Make the textview clickable. Must be called after show()
        ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }
}
