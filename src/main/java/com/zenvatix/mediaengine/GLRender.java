/*
 * Takes YV12 or RGB frames pushed from any thread and keeps only the latest copy under one lock.
 * On the GL thread it uploads that copy into three luminance textures, or one RGB texture, and
 * draws one quad through a fragment shader built around the caller's code. Setters only record
 * state and raise flags. onDrawFrame consumes those flags under the lock, rebuilding program and
 * textures when the shader changed and uploading when a frame waits, then draws outside the lock
 * from a snapshot. onSurfaceChanged supplies the view size that both the matrix and iResolution
 * depend on.
 */
package com.zenvatix.mediaengine;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer behind GLView. Frames come as planar YUV 4:2:0 in YV12 order (Y, then V, then U, as
 * the camera delivers them) or as packed RGB; they are drawn turned, mirrored and scaled to the
 * view through a fragment shader. The shader is written Shadertoy style: it defines
 * {@code void mainImage(out vec4 fragColor, in vec2 fragCoord)} and may use iResolution, varTC,
 * tex2D(vec2) for the frame colour, the textures it was given by name and, when constants are
 * given, iConsts[]. An empty shader draws the frame as it is. Setters may be called from any
 * thread; GL work happens on the GL thread.
 */
public class GLRender implements GLSurfaceView.Renderer {
    /**
     * Passes each corner's texture coordinate through as varTC, which tex2D and the caller's code
     * sample with, and places the quad with uMVPMatrix, which updateMatrix rebuilds every draw.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTextureCoord;\n" +
            "varying vec2 varTC;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    varTC = aTextureCoord;\n" +
            "}\n";

    /**
     * Used by wrapShader when the caller's shader is blank or whitespace, so the frame is drawn
     * unchanged.
     */
    private static final String PASS_THROUGH =
            "void mainImage(out vec4 fragColor, in vec2 fragCoord) { fragColor = tex2D(varTC); }\n";

    // x, y, u, v; rows of a frame run top to bottom, so v is flipped
    private static final float[] QUAD = {
            -1f, -1f, 0f, 1f,
            1f, -1f, 1f, 1f,
            -1f, 1f, 0f, 0f,
            1f, 1f, 1f, 0f,
    };

    /**
     * When false, onDrawFrame forces the clear alpha to 1, so an alpha given to setBGColor only
     * matters for a translucent view.
     */
    private final boolean mTranslucent;
    /**
     * Built once; STextureRender.drawQuad reads it at float offsets 0 and 2 with a 16-byte stride.
     */
    private final FloatBuffer mQuad = STextureRender.asFloatBuffer(QUAD);
    private final float[] mMVPMatrix = new float[16];
    /**
     * Every field from the background colour to mFlush is read and written only while holding this
     * lock, by setters on any thread and by onDrawFrame on the GL thread.
     */
    private final Object mLock = new Object();

    // state shared with the GL thread, guarded by mLock
    private float mBgR, mBgG, mBgB, mBgA = 1f;
    /**
     * updateMatrix compares it with SCALE_IN and SCALE_FULL; any other value takes the SCALE_OUT
     * branch.
     */
    private int mScaleMode = Player.SCALE_IN;
    /**
     * Kept in 0..359 by setRotation; only 90 and 270 swap the frame's width and height in
     * updateMatrix.
     */
    private int mRotation;
    private boolean mMirror;
    private int mShaderOrientation;
    private String mFragment = "";
    private Bitmap[] mBitmaps;
    private String[] mTextureNames;
    /**
     * Never null and owned here, since setShader clones it, so its length can size the iConsts
     * declaration.
     */
    private float[] mConsts = new float[0];
    /**
     * Filled by setShaderParams and never cleared in this class, so values survive later setShader
     * calls and go to every new program.
     */
    private final Map<String, Float> mParams = new HashMap<>();
    /**
     * Starts true so the first onDrawFrame builds a program even if setShader was never called.
     */
    private boolean mShaderChanged = true;
    /**
     * One buffer reused across frames of equal byte length; putFrame copies into it, so callers
     * may reuse their arrays at once.
     */
    private byte[] mFrame;
    private int mFrameWidth, mFrameHeight;
    private boolean mFrameRGB;
    /**
     * True while a copied frame waits for upload; onDrawFrame clears it, and putFrame checks it
     * when canDrop is set.
     */
    private boolean mFrameReady;
    private boolean mFlush;

    // GL thread only
    private int mProgram;
    /**
     * Unit 0 holds Y or the whole RGB frame, unit 1 U and unit 2 V, matching the texY, texU and
     * texV samplers.
     */
    private final int[] mPlaneTextures = new int[3];
    private int[] mBitmapTextures = new int[0];
    /**
     * Zero until onSurfaceChanged runs, which keeps onDrawFrame from drawing and updateMatrix from
     * dividing by a zero height.
     */
    private int mViewWidth, mViewHeight;
    /**
     * Non-null once a frame has been uploaded into the current context; onSurfaceCreated resets it
     * so nothing is drawn with textures from a lost context.
     */
    private byte[] mUploaded;

    public GLRender(boolean translucent) {
        mTranslucent = translucent;
        // A translucent view starts with a transparent background until setBGColor says otherwise.
        if (translucent)
            mBgA = 0f;
    }

    public void setBGColor(float r, float g, float b, float a) {
        synchronized (mLock) {
            mBgR = r;
            mBgG = g;
            mBgB = b;
            mBgA = a;
        }
    }

    /** Player.SCALE_IN fits the frame, SCALE_OUT fills the view, SCALE_FULL stretches it. */
    public void setScaleMode(int mode) {
        synchronized (mLock) {
            mScaleMode = mode;
        }
    }

    /** Degrees, any multiple of 90 (for example 450 turns like 90). */
    public void setRotation(int degrees) {
        synchronized (mLock) {
            // Normalises negative and large values: -90 gives ((-90 % 360) + 360) % 360 = 270.
            mRotation = ((degrees % 360) + 360) % 360;
        }
    }

    public void setMirror(boolean mirror) {
        synchronized (mLock) {
            mMirror = mirror;
        }
    }

    /** The display rotation (Surface.ROTATION_*); fragCoord given to the shader is turned back by it. */
    public void setShaderOrientation(int orientation) {
        synchronized (mLock) {
            // Keeps the low two bits, so the value is always 0 to 3, the cases main() in
            // wrapShader handles; 5 becomes 1.
            mShaderOrientation = orientation & 3;
        }
    }

    /**
     * Only records inputs and flags a rebuild; the bitmaps are uploaded and the shader compiled at
     * the next onDrawFrame. Only the first min(bt.length, texNames.length) pairs are used.
     */
    public void setShader(String frag, Bitmap[] bt, String[] texNames, float[] consts) {
        synchronized (mLock) {
            mFragment = frag == null ? "" : frag;
            mBitmaps = bt;
            mTextureNames = texNames;
            mConsts = consts == null ? new float[0] : consts.clone();
            mShaderChanged = true;
        }
    }

    /** Sets float uniforms of the shader by name. */
    public void setShaderParams(String[] names, float[] values) {
        synchronized (mLock) {
            // Pairs names and values by index up to the shorter array; null names are skipped and
            // a repeated name keeps the last value.
            for (int i = 0; i < Math.min(names.length, values.length); i++) {
                if (names[i] != null)
                    mParams.put(names[i], values[i]);
            }
        }
    }

    /**
     * A YV12 frame. With canDrop a frame that arrives while the previous one is still waiting is
     * dropped; otherwise it replaces it. canSkipRender lets a frame that is not whole be skipped
     * instead of drawn. canFlush makes the GL thread flush after drawing it.
     */
    public void addFrame(byte[] data, int w, int h, boolean canSkipRender, boolean canDrop, boolean canFlush) {
        // Bytes of a YV12 frame with chroma planes of rounded-up half size; for 5x3 that is 15 + 2
        // * 3 * 2 = 27.
        int size = w * h + 2 * ((w + 1) / 2) * ((h + 1) / 2);
        // Only when canSkipRender is set is a short array rejected here.
        if (data == null || w <= 0 || h <= 0 || (canSkipRender && data.length < size))
            return;
        putFrame(data, w, h, false, canDrop, canFlush);
    }

    /** A frame of packed 8-bit RGB. */
    public void addFrameRGB(byte[] rgb, int w, int h) {
        if (rgb == null || w <= 0 || h <= 0 || rgb.length < w * h * 3)
            return;
        putFrame(rgb, w, h, true, false, false);
    }

    private void putFrame(byte[] data, int w, int h, boolean rgb, boolean canDrop, boolean canFlush) {
        synchronized (mLock) {
            // With canDrop, a frame arriving before the GL thread took the previous one is
            // discarded, so the waiting frame wins.
            if (canDrop && mFrameReady)
                return;
            // Reallocates only when the byte length changes, as with a new resolution or a switch
            // between YV12 and RGB.
            if (mFrame == null || mFrame.length != data.length)
                mFrame = new byte[data.length];
            System.arraycopy(data, 0, mFrame, 0, data.length);
            mFrameWidth = w;
            mFrameHeight = h;
            mFrameRGB = rgb;
            mFrameReady = true;
            // The flush choice of the latest frame is the one onDrawFrame uses, even if that frame
            // replaced an earlier one.
            mFlush = canFlush;
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A new context owns none of the earlier texture names, so the plane textures are
        // generated and configured again.
        GLES20.glGenTextures(3, mPlaneTextures, 0);
        for (int t : mPlaneTextures)
            initTexture(t);
        synchronized (mLock) {
            // Forces buildProgram on the next draw, recreating program and bitmap textures in this
            // context; clearing mUploaded stops drawing until putFrame delivers a new frame.
            mShaderChanged = true;
            mUploaded = null;
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        mViewWidth = width;
        mViewHeight = height;
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        boolean flush;
        int frameWidth, frameHeight, rotation, scaleMode, orientation;
        boolean mirror, rgb;
        float[] consts;
        Map<String, Float> params;
        // The program build and the upload run inside the lock because they read the shader inputs
        // and frame buffer that setters replace; the rest of the draw uses the local copies taken
        // here.
        synchronized (mLock) {
            GLES20.glClearColor(mBgR, mBgG, mBgB, mTranslucent ? mBgA : 1f);
            if (mShaderChanged) {
                buildProgram();
                mShaderChanged = false;
            }
            if (mFrameReady) {
                upload();
                mFrameReady = false;
            }
            flush = mFlush;
            frameWidth = mFrameWidth;
            frameHeight = mFrameHeight;
            rgb = mFrameRGB;
            rotation = mRotation;
            scaleMode = mScaleMode;
            mirror = mMirror;
            orientation = mShaderOrientation;
            consts = mConsts;
            // Copied so setShaderParams can change the map while the uniforms are set outside the
            // lock.
            params = new HashMap<>(mParams);
        }
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // With no program (compile or link failed), no frame yet or no view size, only the
        // background colour shows.
        if (mProgram == 0 || mUploaded == null || mViewWidth == 0 || mViewHeight == 0)
            return;

        GLES20.glUseProgram(mProgram);
        // The plane textures stay on units 0 to 2 for both frame kinds; an RGB frame fills only
        // unit 0.
        for (int i = 0; i < 3; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mPlaneTextures[i]);
        }
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "texY"), 0);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "texU"), 1);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "texV"), 2);
        // Bitmap textures take units 3 and up, in the same order as the sampler names wrapShader
        // declared.
        for (int i = 0; i < mBitmapTextures.length; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mBitmapTextures[i]);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, mTextureNames[i]), 3 + i);
        }
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "isRGB"), rgb ? 1 : 0);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "iOrientation"), orientation);
        GLES20.glUniform3f(GLES20.glGetUniformLocation(mProgram, "iResolution"), mViewWidth, mViewHeight, 1f);
        // The program is rebuilt in the same locked block whenever setShader ran, so consts.length
        // equals the declared iConsts size.
        if (consts.length > 0)
            GLES20.glUniform1fv(GLES20.glGetUniformLocation(mProgram, "iConsts"), consts.length, consts, 0);
        // A name the shader does not declare gets location -1, and GL ignores uniform calls at -1.
        for (Map.Entry<String, Float> p : params.entrySet())
            GLES20.glUniform1f(GLES20.glGetUniformLocation(mProgram, p.getKey()), p.getValue());

        // Rebuilt each frame from the snapshot, since rotation, mirror, scale mode, frame size or
        // view size may have changed.
        updateMatrix(frameWidth, frameHeight, rotation, scaleMode, mirror);
        STextureRender.drawQuad(mQuad,
                GLES20.glGetAttribLocation(mProgram, "aPosition"),
                GLES20.glGetAttribLocation(mProgram, "aTextureCoord"),
                GLES20.glGetUniformLocation(mProgram, "uMVPMatrix"), mMVPMatrix);
        if (flush)
            GLES20.glFlush();
    }

    /** Turns the quad by the rotation, mirrors it and scales it to the view by the scale mode. */
    private void updateMatrix(int frameWidth, int frameHeight, int rotation, int scaleMode, boolean mirror) {
        float fw = frameWidth, fh = frameHeight;
        if (rotation == 90 || rotation == 270) {
            fw = frameHeight;
            fh = frameWidth;
        }
        float sx = 1f, sy = 1f;
        // SCALE_FULL leaves the quad covering the whole view, whatever the aspect.
        if (scaleMode != Player.SCALE_FULL) {
            float frameAspect = fw / fh;
            float viewAspect = (float) mViewWidth / mViewHeight;
            // Example: a 1280x720 frame in a 1080x1920 view with SCALE_IN gives frameAspect 1.78
            // and viewAspect 0.5625, so the frame is wider and sy = 0.5625 / 1.78 = 0.32, a band
            // about 607 pixels high; SCALE_OUT would set sx = 3.16 and crop the sides instead.
            boolean wider = frameAspect > viewAspect;
            // SCALE_IN keeps the whole frame inside, SCALE_OUT covers the whole view
            if (wider == (scaleMode == Player.SCALE_IN))
                sy = viewAspect / frameAspect;
            else
                sx = frameAspect / viewAspect;
        }
        // scaleM then rotateM makes the matrix scale times rotation, so each vertex is turned
        // first and then scaled along the view's axes; the mirror flips x on screen after the
        // turn.
        Matrix.setIdentityM(mMVPMatrix, 0);
        Matrix.scaleM(mMVPMatrix, 0, mirror ? -sx : sx, sy, 1f);
        // a turned full-view quad still covers the view; the scale above restores the aspect
        Matrix.rotateM(mMVPMatrix, 0, -rotation, 0f, 0f, 1f);
    }

    private void upload() {
        // Called from onDrawFrame with mLock held, so mFrame and the frame size cannot change
        // under it.
        byte[] frame = mFrame;
        int w = mFrameWidth, h = mFrameHeight;
        if (mFrameRGB) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mPlaneTextures[0]);
            // RGB rows of w * 3 bytes are often not a multiple of 4, the default unpack alignment.
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, w, h, 0,
                    GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(frame, 0, w * h * 3));
        } else {
            // Chroma planes are half size rounded up, matching the size formula in addFrame.
            int cw = (w + 1) / 2, ch = (h + 1) / 2;
            uploadPlane(mPlaneTextures[0], frame, 0, w, h);
            // YV12: V plane before U
            uploadPlane(mPlaneTextures[2], frame, w * h, cw, ch);
            // For 5x3 the V plane starts at byte 15 and the U plane at 15 + 3 * 2 = 21.
            uploadPlane(mPlaneTextures[1], frame, w * h + cw * ch, cw, ch);
        }
        mUploaded = frame;
    }

    private static void uploadPlane(int texture, byte[] data, int offset, int w, int h) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        // Plane widths such as 3 bytes are not multiples of 4, so byte alignment keeps each row
        // read from its right offset.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        // slice() gives a buffer whose position 0 is the plane's first byte and whose limit is the
        // plane size.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, w, h, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(data, offset, w * h).slice());
    }

    /** Binds a 2D texture and sets linear filtering and edge clamping. */
    static void initTexture(int texture) {
        // Leaves the texture bound, which callers rely on when uploading image data right after.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    /**
     * Runs on the GL thread with mLock held and replaces the program and every bitmap texture
     * together, so names, textures and shader declarations always come from one setShader call.
     */
    private void buildProgram() {
        if (mProgram != 0)
            GLES20.glDeleteProgram(mProgram);
        if (mBitmapTextures.length > 0)
            GLES20.glDeleteTextures(mBitmapTextures.length, mBitmapTextures, 0);
        // Only index pairs present in both arrays become textures; a missing array means none.
        int count = mBitmaps == null || mTextureNames == null ? 0 : Math.min(mBitmaps.length, mTextureNames.length);
        mBitmapTextures = new int[count];
        if (count > 0)
            GLES20.glGenTextures(count, mBitmapTextures, 0);
        for (int i = 0; i < count; i++) {
            initTexture(mBitmapTextures[i]);
            // Uploads into the texture that initTexture just bound.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmaps[i], 0);
        }
        // mProgram becomes 0 when compile or link fails, and onDrawFrame then only clears.
        mProgram = STextureRender.createProgram(VERTEX_SHADER, wrapShader(mFragment, mTextureNames, count, mConsts.length));
    }

    /** Puts the Shadertoy-style code into a whole GLSL ES 2.0 fragment shader. */
    static String wrapShader(String frag, String[] textureNames, int textureCount, int constCount) {
        StringBuilder sb = new StringBuilder();
        sb.append("precision mediump float;\n")
                .append("varying vec2 varTC;\n")
                .append("uniform vec3 iResolution;\n")
                .append("uniform int iOrientation;\n")
                .append("uniform int isRGB;\n")
                .append("uniform sampler2D texY;\n")
                .append("uniform sampler2D texU;\n")
                .append("uniform sampler2D texV;\n");
        // Each name goes into the source as written, so it must be a valid GLSL identifier not
        // already used by the wrapper.
        for (int i = 0; i < textureCount; i++)
            sb.append("uniform sampler2D ").append(textureNames[i]).append(";\n");
        // Skipped for zero constants, because GLSL ES has no zero-length arrays.
        if (constCount > 0)
            sb.append("uniform float iConsts[").append(constCount).append("];\n");
        // tex2D returns an opaque colour: an RGB frame is read straight from unit 0, otherwise the
        // Y, U and V samples are converted to RGB and clamped to 0..1. main() turns gl_FragCoord
        // back by iOrientation before calling mainImage; with orientation 1 in a 100x200 view,
        // (10, 20) becomes (20, 90).
        sb.append("vec4 tex2D(vec2 tc) {\n")
                .append("    if (isRGB == 1) return vec4(texture2D(texY, tc).rgb, 1.0);\n")
                .append("    float y = 1.164 * (texture2D(texY, tc).r - 0.0625);\n")
                .append("    float u = texture2D(texU, tc).r - 0.5;\n")
                .append("    float v = texture2D(texV, tc).r - 0.5;\n")
                .append("    return vec4(clamp(vec3(y + 1.596 * v, y - 0.391 * u - 0.813 * v, y + 2.018 * u), 0.0, 1.0), 1.0);\n")
                .append("}\n")
                .append(frag.trim().isEmpty() ? PASS_THROUGH : frag).append('\n')
                .append("void main() {\n")
                .append("    vec2 fc = gl_FragCoord.xy;\n")
                .append("    if (iOrientation == 1) fc = vec2(fc.y, iResolution.x - fc.x);\n")
                .append("    else if (iOrientation == 2) fc = iResolution.xy - fc;\n")
                .append("    else if (iOrientation == 3) fc = vec2(iResolution.y - fc.y, fc.x);\n")
                .append("    mainImage(gl_FragColor, fc);\n")
                .append("}\n");
        return sb.toString();
    }
}
