/*
 * Owns the program and external texture for SurfaceTexture frames. It also holds static helpers
 * that GLRender and PauseRender use too: a direct float buffer builder, the shared quad draw, and
 * program creation with error logging. surfaceCreated must run in the current context before
 * drawFrame; until then getTextureId returns -1 and drawFrame draws nothing.
 */
package com.zenvatix.mediaengine;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws the external (OES) texture that a SurfaceTexture fills as a full-viewport quad, turned by
 * the MVP matrix. The GL context must be current on the calling thread.
 */
class STextureRender {
    private static final String TAG = "STextureRender";

    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTextureCoord = aTextureCoord;\n" +
            "}\n";

    /**
     * The extension directive must precede the other source lines and enables the
     * samplerExternalOES type; external textures cannot be sampled through sampler2D.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    // x, y, u, v of a triangle strip covering the viewport
    private static final float[] QUAD = {
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f,
    };

    /**
     * Unlike the quads of GLRender and PauseRender, v rises with y here, so texture row 0 maps to
     * the bottom of the quad.
     */
    private final FloatBuffer mQuad;
    private final float[] mMVPMatrix = new float[16];
    private int mProgram;
    /**
     * -1 until surfaceCreated generates the texture name.
     */
    private int mTextureId = -1;
    private int muMVPMatrixHandle, maPositionHandle, maTextureHandle;

    STextureRender() {
        mQuad = asFloatBuffer(QUAD);
        Matrix.setIdentityM(mMVPMatrix, 0);
    }

    int getTextureId() {
        return mTextureId;
    }

    void setMVPMatrix(float[] matrix) {
        // Copies the 16 values; the caller keeps ownership of its array.
        System.arraycopy(matrix, 0, mMVPMatrix, 0, 16);
    }

    /** Creates the program and the external texture. */
    void surfaceCreated() {
        mProgram = createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        maPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
        maTextureHandle = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
        muMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");

        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        mTextureId = textures[0];
        // External textures use the GL_TEXTURE_EXTERNAL_OES target, so binding and parameters go
        // there and not to GL_TEXTURE_2D.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    void drawFrame() {
        // A failed build leaves mProgram at 0, and the frame is then skipped entirely, not even
        // cleared.
        if (mProgram == 0)
            return;
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(mProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);
        drawQuad(mQuad, maPositionHandle, maTextureHandle, muMVPMatrixHandle, mMVPMatrix);
        // Leaves unit 0 with no external texture bound.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
    }

    /**
     * Shared draw for all three renderers. Each vertex holds x, y, u, v, so both attributes use a
     * 16-byte stride, with positions from float 0 and texture coordinates from float 2. The caller
     * must have bound its program and textures first.
     */
    static void drawQuad(FloatBuffer quad, int position, int texCoord, int mvpHandle, float[] mvp) {
        quad.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(position);
        // Moving the position shifts where GL starts reading texture coordinates; the next call
        // resets it to 0.
        quad.position(2);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glUniformMatrix4fv(mvpHandle, 1, false, mvp, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Disabling the arrays leaves no attribute enabled for the next renderer in the same
        // context.
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
    }

    static FloatBuffer asFloatBuffer(float[] data) {
        // GL reads vertex data from native memory, so the buffer must be direct and in the
        // platform's byte order, 4 bytes per float.
        FloatBuffer fb = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Rewound so reads start at the first value.
        fb.put(data).position(0);
        return fb;
    }

    /** Returns 0 when a shader does not compile or the program does not link. */
    static int createProgram(String vertexSource, String fragmentSource) {
        // Both stages are compiled before the check, so failures in either are logged.
        int vertex = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragment = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (vertex == 0 || fragment == 0)
            return 0;
        int program = GLES20.glCreateProgram();
        if (program == 0)
            return 0;
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "link failed: " + GLES20.glGetProgramInfoLog(program));
            // A failed link deletes the program, so callers only ever get 0 or a linked program.
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        if (shader == 0)
            return 0;
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // The compile log goes to logcat with the shader type, and the failed shader name is
        // released.
        if (compiled[0] == 0) {
            Log.e(TAG, "shader " + type + " failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }
}
