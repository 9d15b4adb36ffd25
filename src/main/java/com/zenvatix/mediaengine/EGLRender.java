/*
 * Renders video frames decoded into a SurfaceTexture, or a still bitmap, into an encoder's window
 * surface with OpenGL ES 2, rotated by a set angle. One EGL context is shared by an offscreen
 * pbuffer, which is bound to latch each decoded frame into the external texture, and by a window
 * surface built from the Surface given to setSurface. A decoder writes to getDecodeSurface, and
 * each frame that arrives releases a semaphore permit. bindNextFrame consumes one permit and
 * updates the texture, then drawFrame or drawPause draws into the encoder surface, stamps the
 * presentation time and swaps. setSurface must run before the first draw, and release tears
 * everything down.
 */
package com.zenvatix.mediaengine;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;
import android.view.Surface;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * <h3>对解码出来的视频帧数据进行处理，包括旋转</h3>
 */
public class EGLRender implements SurfaceTexture.OnFrameAvailableListener {
    private static final String TAG = "EncodeDecodeSurface";
    private static final boolean VERBOSE = false;
    /**
     * RGBA8888 ES 2 config that the context, the pbuffer (through eglConfig) and the encoder
     * window surface are all created with.
     */
    private EGLConfig configEncoder;
    private EGLConfig eglConfig;
    private Surface inputSurface;
    /**
     * Rotation in degrees; odd multiples of 90 swap the pbuffer's width and height, and every draw
     * rotates by it.
     */
    private int rotation;
    private EGLDisplay mEGLDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext mEGLContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface mEGLSurface = EGL14.EGL_NO_SURFACE;
    private EGLSurface mEGLSurfaceEncoder = EGL14.EGL_NO_SURFACE;

    /**
     * Current pbuffer size, zero until the first recreateBufferSurface, which compares against it
     * before rebuilding.
     */
    private int surfaceWidth;
    private int surfaceHeight;

    private PauseRender mPauseRender;
    private STextureRender mTextureRender;
    /**
     * Counts frames the SurfaceTexture has signalled but bindNextFrame has not yet consumed;
     * starts with no permits.
     */
    private final Semaphore framesSemaphore = new Semaphore(0);
    private SurfaceTexture mSurfaceTexture;
    private Surface decodeSurface;
    /**
     * Shared transform, rebuilt before each draw and handed to whichever renderer draws.
     */
    private float[] mvpMatrix = new float[16];
    /**
     * Unrotated output size from the constructor; the viewport always uses it.
     */
    private int mWidth;
    private int mHeight;

    public EGLRender(int surfaceWidth, int surfaceHeight, Bitmap bitmap) {
        this.mWidth = surfaceWidth;
        this.mHeight = surfaceHeight;
        eglSetup();
        // The pbuffer must exist before makeCurrent binds it; mSurfaceTexture is still null here,
        // so its buffer size is set below instead.
        recreateBufferSurface();
        makeCurrent();

        // The texture is created while the context is current, which is why the renderers are
        // built only after makeCurrent.
        mTextureRender = new STextureRender();
        mTextureRender.surfaceCreated();
        mSurfaceTexture = new SurfaceTexture(mTextureRender.getTextureId());
        // Matches the texture's buffer to the pbuffer size just chosen.
        mSurfaceTexture.setDefaultBufferSize(this.surfaceWidth, this.surfaceHeight);
        mSurfaceTexture.setOnFrameAvailableListener(this);
        decodeSurface = new Surface(mSurfaceTexture);

        mPauseRender = new PauseRender();
        mPauseRender.setTextureImage(bitmap);
        mPauseRender.surfaceCreated();
    }

    private void eglSetup() {
        mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (mEGLDisplay == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("unable to get EGL14 display");
        }
        int[] version = new int[2];
        // Major and minor version are written into the two slots of one array.
        if (!EGL14.eglInitialize(mEGLDisplay, version, 0, version, 1)) {
            mEGLDisplay = null;
            throw new RuntimeException("unable to initialize EGL14");
        }

        // Only ES 2 is requested, so getConfig leaves the ES3 bit unset.
        configEncoder = getConfig(2);

        int[] attrib_list = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE
        };
        mEGLContext = EGL14.eglCreateContext(mEGLDisplay, configEncoder, EGL14.EGL_NO_CONTEXT, attrib_list, 0);
        checkEglError("eglCreateContext");
        if (mEGLContext == null) {
            throw new RuntimeException("null context");
        }
        eglConfig = configEncoder;
        if (this.mEGLSurface == null) {
            throw new RuntimeException("surface was null");
        }
    }

    /**
     * Stores the new angle and rebuilds the pbuffer for it, resizing the texture's buffer to
     * match.
     */
    void reconfigure(int rotation) {
        this.rotation = rotation;
        recreateBufferSurface();
    }

    private void recreateBufferSurface() {
        int width = this.mWidth;
        int height = this.mHeight;
        // Adding 3600 keeps the remainder non-negative for angles down to -3600; -90 gives 3510 %
        // 180 = 90 and 270 gives 3870 % 180 = 90, so both turn 1280x720 into 720x1280, while 180
        // gives 0 and keeps it.
        if (((rotation + 3600) % 180) == 90) {
            width = this.mHeight;
            height = this.mWidth;
        }
        // Returns without rebuilding when either dimension equals the current pbuffer size.
        if (width == this.surfaceWidth || height == surfaceHeight) {
            return;
        }

        if (mSurfaceTexture != null) {
            mSurfaceTexture.setDefaultBufferSize(width, height);
        }

        int[] surfaceAttribs = {
                EGL14.EGL_WIDTH, width,
                EGL14.EGL_HEIGHT, height,
                EGL14.EGL_NONE
        };
        // The old pbuffer is destroyed first; on the first call it is still EGL_NO_SURFACE and is
        // skipped.
        if (this.mEGLSurface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglDestroySurface(mEGLDisplay, mEGLSurface);
            checkEglError("eglDestroySurface");
        }
        mEGLSurface = EGL14.eglCreatePbufferSurface(mEGLDisplay, eglConfig, surfaceAttribs, 0);
        checkEglError("eglCreatePbufferSurface");
        surfaceWidth = width;
        surfaceHeight = height;

    }

    /**
     * Binds the pbuffer for drawing and reading; bindNextFrame calls this before updateTexImage,
     * which updates the texture of the context that is current.
     */
    public void makeCurrent() {
        if (!EGL14.eglMakeCurrent(mEGLDisplay, this.mEGLSurface, this.mEGLSurface, mEGLContext)) {
            checkEglError("eglMakeCurrent");
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    public Surface getDecodeSurface() {
        return decodeSurface;
    }

    /**
     * Asks EGL for at most one matching config; returns null when eglChooseConfig itself reports
     * failure.
     */
    private EGLConfig getConfig(int version) {
        int renderableType = EGL14.EGL_OPENGL_ES2_BIT;
        if (version >= 3) {
            renderableType |= EGLExt.EGL_OPENGL_ES3_BIT_KHR;
        }
        int[] attribList = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, renderableType,
                EGL14.EGL_NONE
        };

        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!EGL14.eglChooseConfig(mEGLDisplay, attribList, 0, configs, 0, configs.length, numConfigs, 0)) {
            Log.w(TAG, "unable to find RGB8888 / " + version + " EGLConfig");
            return null;
        }
        return configs[0];
    }

    /**
     * Turns any pending EGL error into a RuntimeException carrying its hex code; eglGetError also
     * clears that error.
     */
    private void checkEglError(String msg) {
        int error;
        if ((error = EGL14.eglGetError()) != EGL14.EGL_SUCCESS) {
            throw new RuntimeException(msg + ": EGL error: 0x" + Integer.toHexString(error));
        }
    }

    // 0 selects the pbuffer surface, anything else the encoder surface
    private void makeCurrent(int target) {
        if (target == 0) {
            if (!EGL14.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext)) {
                checkEglError("eglMakeCurrent");
                throw new RuntimeException("eglMakeCurrent failed");
            }
        } else {
            if (!EGL14.eglMakeCurrent(mEGLDisplay, this.mEGLSurfaceEncoder, this.mEGLSurfaceEncoder, mEGLContext)) {
                checkEglError("eglMakeCurrent");
                throw new RuntimeException("eglMakeCurrent failed");
            }
        }

    }

    /**
     * Stamps the next buffer swapped on the encoder surface with a time in nanoseconds, so it must
     * precede swapBuffers.
     */
    private void setPresentationTime(long presentationTimeNs) {
        EGLExt.eglPresentationTimeANDROID(mEGLDisplay, this.mEGLSurfaceEncoder, presentationTimeNs);
        checkEglError("eglPresentationTimeANDROID");
    }

    /**
     * Submits the drawn frame to the consumer of the encoder surface.
     */
    private boolean swapBuffers() {
        boolean result = android.opengl.EGL14.eglSwapBuffers(mEGLDisplay, this.mEGLSurfaceEncoder);
        checkEglError("eglSwapBuffers");
        return result;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // One permit per produced frame lets bindNextFrame wait with a timeout instead of polling.
        framesSemaphore.release();
    }

    private void drawImage() {
        updateRotationMatrix();
        mTextureRender.setMVPMatrix(mvpMatrix);
        GLES20.glViewport(0, 0, this.mWidth, this.mHeight);
        checkEglError("glViewport");
        mTextureRender.drawFrame();
    }

    /**
     * Waits up to timeout milliseconds for a permit; on timeout returns false and leaves the
     * texture as it was, otherwise latches the newest frame into the external texture with the
     * pbuffer current.
     */
    public boolean bindNextFrame(int timeout) throws InterruptedException {
        if (!framesSemaphore.tryAcquire(timeout, TimeUnit.MILLISECONDS)) {
            return false;
        } else {
            makeCurrent();
            mSurfaceTexture.updateTexImage();
            return true;
        }
    }

    /**
     * Draws the latched frame into the encoder surface, then converts microseconds to nanoseconds,
     * e.g. 33333 becomes 33333000, before swapping.
     */
    public void drawFrame(long presentationTimeUs) {
        makeCurrent(1);
        drawImage();
        setPresentationTime(presentationTimeUs * 1000L);
        swapBuffers();
    }

    public void drawPause(long presentationTimeUs) {
        makeCurrent(1);
        Matrix.setIdentityM(mvpMatrix, 0);
        // Scales y by width over height, e.g. 1280/720 is about 1.78, before rotating the still
        // image.
        Matrix.scaleM(mvpMatrix, 0, 1, (float) mWidth / mHeight, 1f);
        Matrix.rotateM(mvpMatrix, 0, -rotation, 0f, 0f, -1f);

        mPauseRender.setMVPMatrix(mvpMatrix);
        GLES20.glViewport(0, 0, mWidth, mHeight);
        checkEglError("glViewport");
        mPauseRender.drawPause();

        setPresentationTime(presentationTimeUs * 1000L);
        swapBuffers();
    }

    /**
     * Resets mvpMatrix to a pure rotation of rotation degrees about the z axis, with no aspect
     * scaling.
     */
    void updateRotationMatrix(){
        Matrix.setIdentityM(mvpMatrix, 0);
        Matrix.rotateM(mvpMatrix, 0, -rotation, 0f, 0f, -1f);
    }

    /**
     * Frees the encoder window surface, the pbuffer, the context and the display, then the decode
     * Surface and its SurfaceTexture.
     */
    public void release() {
        // Unbinds the context and surfaces before they are destroyed.
        EGL14.eglMakeCurrent(mEGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        if (this.mEGLSurfaceEncoder != EGL14.EGL_NO_SURFACE)
            EGL14.eglDestroySurface(mEGLDisplay, mEGLSurfaceEncoder);
        if (this.mEGLSurface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglDestroySurface(mEGLDisplay, mEGLSurface);
            checkEglError("eglDestroySurface");
        }
        EGL14.eglDestroyContext(mEGLDisplay, mEGLContext);
        EGL14.eglTerminate(mEGLDisplay);
        // The decode Surface and its SurfaceTexture are released only after EGL is terminated.
        decodeSurface.release();
        mSurfaceTexture.release();
    }

    /**
     * Passing the same Surface again returns without work; otherwise the previous encoder window
     * surface is destroyed and a new one is created on this Surface with configEncoder, and
     * drawFrame or drawPause need it in place.
     */
    public void setSurface(Surface surface) {
        if (surface == this.inputSurface)
            return;
        inputSurface = surface;
        int[] surfaceAttribs = {
                EGL14.EGL_NONE
        };
        if (this.mEGLSurfaceEncoder != null)
            android.opengl.EGL14.eglDestroySurface(mEGLDisplay, this.mEGLSurfaceEncoder);
        this.mEGLSurfaceEncoder = android.opengl.EGL14.eglCreateWindowSurface(mEGLDisplay, configEncoder, inputSurface, surfaceAttribs, 0);
        checkEglError("eglCreateWindowSurface");
        if (this.mEGLSurfaceEncoder == null) {
            throw new RuntimeException("surface was null");
        }

    }
}
