/*
 * Builds the intent a settings screen sends to an overlay service, starts that service under
 * Robolectric, and reads back the windows it added through the shadowed window manager.
 * settingsIntent also sets static state: the codec restriction, the projection manager, a cleared
 * rating singleton, the audio permission and a front camera. It must therefore run before start,
 * which creates the service, delivers one start command and runs the main looper for 100 ms.
 * windows, windowWith, windowKinds and params inspect the added views, and drag and tap feed them
 * synthetic touch sequences.
 */
package com.zenvatix.vkkast.overlay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.projection.MediaProjectionManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerImpl;

import com.zenvatix.mediaengine.StreamerTest;
import com.zenvatix.mediaengine.Streamer;
import com.zenvatix.vkkast.StreamConfig;
import com.zenvatix.vkkast.StreamData;
import com.zenvatix.vkkast.rate.AppRate;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/** Starts an overlay service as its settings screen does and reads its windows. */
public final class OverlayRun {

    /**
     * Holds static helpers only and is never instantiated.
     */
    private OverlayRun() {
    }

    /** The extras every settings screen sends: consent result, RTMP URL, title, toggles. */
    public static Intent settingsIntent(Class<? extends Service> service, StreamData data) {
        // Every step before the return changes state outside the intent, so tests that add their
        // own extras still need this call.
        Context context = RuntimeEnvironment.getApplication();
        // the screen-size stream goes out as RGBA frames: the host has no codec
        StreamConfig.restrictMediaCodecOnDevice(context);
        // Points Streamer's static projection manager field at this application's system service
        // before the overlay starts.
        Streamer.mMediaProjectionManager = context.getSystemService(MediaProjectionManager.class);
        // Clears AppRate's static singleton field so that rating state held there by an earlier
        // test does not reach this one.
        ReflectionHelpers.setStaticField(AppRate.class, "singleton", null);
        // Grants RECORD_AUDIO to the application so that audio capture is not refused by a
        // permission check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        // Registers one front camera at index 0 with orientation 270, so the service finds a
        // camera for its bubble; a second call replaces index 0.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, front);
        // Key spelling and case must match exactly, mixed-case ones included; the result code
        // RESULT_OK pairs with the consent intent, and the caller's StreamData carries its
        // toggles.
        return new Intent(context, service)
                .putExtra("param_perm_intent", StreamerTest.consentResult())
                .putExtra("param_perm_code", Activity.RESULT_OK)
                .putExtra("param_stream_url", "rtmp://live.test/app/overlay")
                .putExtra("PARAM_STREAM_NAME", "My stream")
                .putExtra("PARAM_STREAM_DATA", data);
    }

    /**
     * Creates the service, delivers one start command with flags 0 and start id 1, then runs 100
     * ms of looper time so that posted window additions happen before the caller inspects
     * anything.
     */
    public static <T extends Service> ServiceController<T> start(Class<T> service, Intent intent) {
        ServiceController<T> controller = Robolectric.buildService(service, intent).create().startCommand(0, 1);
        idle(100);
        return controller;
    }

    /**
     * Advances the paused main looper's clock by this amount and runs every task due within it;
     * later tasks keep waiting.
     */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The cast and the shadow extraction hold only under Robolectric; the result is a copy, so
     * windows added or removed later do not change it.
     */
    public static List<View> windows(Context service) {
        WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl shadow = Shadow.extract((WindowManagerImpl) wm);
        return new ArrayList<>(shadow.getViews());
    }

    /** The window holding the view with this id (the camera bubble holds R.id.ivAvatar). */
    public static View windowWith(Context service, int id) {
        // Returns the first window, in the shadow's order, whose subtree holds the id, or null
        // when none does.
        for (View v : windows(service)) {
            if (v.findViewById(id) != null) return v;
        }
        return null;
    }

    /** Counts the windows by kind: bubble, panel, comments, donation widgets, keep-screen-on. */
    public static String windowKinds(Context service, View panel, View comments) {
        // Every window is tested against every kind, so one window can raise several counts; panel
        // and comments match by identity, and comments count only while VISIBLE.
        int bubble = 0, panels = 0, comment = 0, widgets = 0, keepOn = 0;
        for (View v : windows(service)) {
            if (v.findViewById(com.zenvatix.vkkast.R.id.ivAvatar) != null) bubble++;
            if (v == panel) panels++;
            if (v == comments && v.getVisibility() == View.VISIBLE) comment++;
            if (v instanceof com.zenvatix.vkkast.donations.TouchWebView) widgets++;
            // Assumes every window carries WindowManager.LayoutParams; any other params type makes
            // the cast in params throw.
            if ((params(v).flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0) keepOn++;
        }
        // Tests compare this exact string, for example "bubble=1 panel=1 comments=0 widgets=0
        // keepOn=1", so the order and spacing must stay as they are.
        return "bubble=" + bubble + " panel=" + panels + " comments=" + comment + " widgets=" + widgets + " keepOn=" + keepOn;
    }

    /**
     * Valid only for a view added as a window; other layout params fail the cast.
     */
    public static WindowManager.LayoutParams params(View window) {
        return (WindowManager.LayoutParams) window.getLayoutParams();
    }

    /** A finger put on the view at (x, y), moved by (dx, dy) and lifted. */
    public static void drag(View v, float x, float y, float dx, float dy) {
        // Down at t, a move at t+400 to halfway, a move at t+500 to the full offset, and up at
        // t+600, all sharing downTime t; from (20,20) by (100,150) the path runs through (70,95)
        // to (120,170).
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    /**
     * A 50 ms press at the view-local point (20,20), short and still, so it reads as a tap rather
     * than a drag.
     */
    public static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, 20, 0));
    }

}
