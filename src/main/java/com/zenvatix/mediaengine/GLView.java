/*
 * An Android GLSurfaceView that hands raw frames, given as byte arrays with a width and height, to
 * a GLRender and draws only on demand. Setup picks an ES 2 config with 8-bit colour, optional
 * 8-bit alpha and no depth or stencil, installs the renderer and sets render-when-dirty, so each
 * added frame queues one redraw. The GL thread is paused and resumed with the window's visibility.
 */
package com.zenvatix.mediaengine;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public class GLView extends GLSurfaceView {
    /**
     * Receives every frame passed to addFrame and addFrameRGB; created in init.
     */
    public GLRender mGLRender;

    public GLView(Context context) {
        super(context);
        // The two framework constructors default to a non-translucent renderer with an alpha
        // channel in the surface.
        init(false, true);
    }

    public GLView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(false, true);
    }

    public GLView(Context context, boolean translucent, boolean useAlpha) {
        super(context);
        init(translucent, useAlpha);
    }

    private void init(boolean translucent, boolean useAlpha) {
        if (useAlpha) {
            // The holder gets a translucent format only when an alpha channel is requested.
            getHolder().setFormat(PixelFormat.TRANSLUCENT);
        }

        setEGLConfigChooser(new EGLConfigChooser(useAlpha));
        setDrawingCacheEnabled(false);
        setEGLContextClientVersion(2);
        mGLRender = new GLRender(translucent);
        setRenderer(mGLRender);
        // Frames are drawn only after requestRender, never continuously.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    /**
     * Forwards the frame and its three flags to GLRender, then queues one redraw.
     */
    public void addFrame(byte[] y, int w, int h, boolean canSkipRender, boolean canDrop, boolean canFlush) {
        mGLRender.addFrame(y, w, h, canSkipRender, canDrop, canFlush);
        requestRender();
    }

    public void addFrameRGB(byte[] rgb, int w, int h){
        mGLRender.addFrameRGB(rgb, w, h);
        requestRender();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        Log.i("Player", "onWindowVisibilityChanged " + visibility);
        // Pauses the GL thread when the window is hidden and resumes it once the window is visible
        // again.
        if (visibility == View.VISIBLE)
            onResume();
        else
            onPause();
        super.onWindowVisibilityChanged(visibility);
    }

    private class EGLConfigChooser implements GLSurfaceView.EGLConfigChooser {
        boolean mNeedAlpha;

        EGLConfigChooser(boolean useAlpha) {
            mNeedAlpha = useAlpha;
        }

        /**
         * Calls eglChooseConfig twice, first with no array to count matches and then to fetch
         * them; returns the first match, or null when none match.
         */
        @Override
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
            int[] attribList = new int[]{
                    EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL10.EGL_DEPTH_SIZE, 0,
                    EGL10.EGL_STENCIL_SIZE, 0,
                    EGL10.EGL_RED_SIZE, 8,
                    EGL10.EGL_GREEN_SIZE, 8,
                    EGL10.EGL_BLUE_SIZE, 8,
                    EGL10.EGL_ALPHA_SIZE, mNeedAlpha ? 8 : 0,
                    EGL10.EGL_NONE
            };
            int[] numConfig = new int[1];
            egl.eglChooseConfig(display, attribList, null, 0, numConfig);
            int configSize = numConfig[0];
            if (configSize == 0) {
                return null;
            }

            EGLConfig[] configs = new EGLConfig[configSize];
            egl.eglChooseConfig(display, attribList, configs, configSize, numConfig);
            return configs[0];
        }
    }
}
