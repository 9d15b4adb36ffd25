/*
 * Draws one still picture, the pause image, as a full quad over a black clear through a plain 2D
 * texture program. setTextureImage and setMVPMatrix only store values. surfaceCreated must run
 * with the context current before drawPause, because it builds the program and uploads the bitmap
 * held at that moment.
 */
package com.zenvatix.mediaengine;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import java.nio.FloatBuffer;

/**
 * Draws the pause picture as a textured quad, placed by the MVP matrix. The GL context must be
 * current on the calling thread.
 */
class PauseRender {
    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTextureCoord = aTextureCoord;\n" +
            "}\n";

    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    // bitmap rows run top to bottom, so v is flipped
    private static final float[] QUAD = {
            -1f, -1f, 0f, 1f,
            1f, -1f, 1f, 1f,
            -1f, 1f, 0f, 0f,
            1f, 1f, 1f, 0f,
    };

    /**
     * Same layout and flipped v as GLRender's quad, so the bitmap's top row appears at the top.
     */
    private final FloatBuffer mQuad = STextureRender.asFloatBuffer(QUAD);
    private final float[] mMVPMatrix = new float[16];
    /**
     * Read only in surfaceCreated; a bitmap set later is not shown until surfaceCreated runs
     * again.
     */
    private Bitmap mBitmap;
    /**
     * Zero until surfaceCreated, or after a failed build, which makes drawPause do nothing.
     */
    private int mProgram;
    private int mTextureId;
    private int muMVPMatrixHandle, maPositionHandle, maTextureHandle;

    PauseRender() {
        Matrix.setIdentityM(mMVPMatrix, 0);
    }

    /** Uploaded in surfaceCreated. */
    void setTextureImage(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    void setMVPMatrix(float[] matrix) {
        // Copies the 16 values, so the caller may keep changing its array.
        System.arraycopy(matrix, 0, mMVPMatrix, 0, 16);
    }

    void surfaceCreated() {
        mProgram = STextureRender.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        maPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
        maTextureHandle = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
        muMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");

        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        mTextureId = textures[0];
        // Binds the new texture, so texImage2D below fills it.
        GLRender.initTexture(mTextureId);
        // Without a bitmap the texture stays empty.
        if (mBitmap != null)
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmap, 0);
    }

    void drawPause() {
        if (mProgram == 0)
            return;
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(mProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);
        STextureRender.drawQuad(mQuad, maPositionHandle, maTextureHandle, muMVPMatrixHandle, mMVPMatrix);
        // Leaves unit 0 with no 2D texture bound after the draw.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }
}
