/*
 * Shows a web page in an overlay window with a transparent background and JavaScript enabled, and
 * builds the window parameters that place it. Every constructor ends in init, so the background
 * and the JavaScript setting apply however the view is created. setOn switches visibility and
 * keeps the flag readable through isOn. getBaseLayoutParams returns the LayoutParams a caller
 * passes to WindowManager when it adds the view.
 */
package com.zenvatix.vkkast.donations;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

/**
 * Donation widget page shown in its own overlay window. The page draws on a transparent
 * background and touches pass through it to the apps below.
 */
public class TouchWebView extends WebView {

    /**
     * Starts true, matching the VISIBLE state of a new view.
     */
    private boolean on = true;

    public TouchWebView(Context context) {
        super(context);
        init();
    }

    public TouchWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TouchWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setBackgroundColor(Color.TRANSPARENT);
        getSettings().setJavaScriptEnabled(true);
    }

    public boolean isOn() {
        return on;
    }

    /**
     * Off hides the widget; its page keeps running so it shows the current state when turned on.
     */
    public void setOn(boolean on) {
        this.on = on;
        setVisibility(on ? View.VISIBLE : View.GONE);
    }

    /**
     * Window parameters for a widget at (x, y) px from the top left, width by height px.
     */
    public static WindowManager.LayoutParams getBaseLayoutParams(int x, int y, int width, int height) {
        // Below Android O, overlays use TYPE_SYSTEM_ALERT. From O onward, apps must use
        // TYPE_APPLICATION_OVERLAY for such windows.
        int type = Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
                : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        // FLAG_NOT_FOCUSABLE leaves key focus with the app below. PixelFormat.TRANSLUCENT lets the
        // transparent page background show through.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                width,
                height,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        // x and y are measured from the gravity edge, so TOP|LEFT makes them plain offsets. For
        // example, x=20, y=40 puts the window 20 px right of the left edge and 40 px down, counted
        // from the full screen because of FLAG_LAYOUT_IN_SCREEN.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = x;
        params.y = y;
        return params;
    }
}
