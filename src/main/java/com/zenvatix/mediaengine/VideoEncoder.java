/*
 * Wraps an Android MediaCodec H.264 encoder that takes frames either as byte arrays or through an
 * input Surface. Byte-array frames are cropped natively and queued with the audio clock as their
 * timestamp. drain() pulls encoded output, rebases its timestamps against getAudioPTS() and hands
 * each packet to the native addFrameRAW. changeBitrate() and requestKeyFrame() only record a
 * change; reconfigure() applies it by draining, releasing and rebuilding the codec. Callers must
 * call start() after construction before feeding frames, and release() when done.
 */
package com.zenvatix.mediaengine;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;

public class VideoEncoder {
    public static final String MIME_TYPE_AVC = "video/avc"; // H.264 Advanced Video
    private static final String TAG = VideoEncoder.class.getCanonicalName();
    private final MediaCodec.BufferInfo videoBufferInfo;
    /**
     * Counters updated in drain(): packets passed to addFrameRAW, packets it rejected with a
     * negative result, and timestamp resyncs.
     */
    public int mEncodedFrames = 0, mSendFails = 0, mDesyncs = 0;
    private int imageWidth;
    private int imageHeight;
    private int frameRate;
    private int bitrate;
    private int keyframeInterval;
    private MediaCodec videoEncoder;
    private boolean keyFrameRequested;
    /**
     * Target bitrate set by changeBitrate(). It is volatile so a value written on one thread is
     * seen by the thread that calls reconfigure(), which copies it into bitrate.
     */
    private volatile int newBitRate;
    private boolean mUseSurface = false;
    private Surface inputSurface;
    /**
     * Codec timestamp that maps to video time zero. Zero means unset, and restart() does not reset
     * it. drain() shifts it whenever video time is pulled back to the audio clock.
     */
    private long mStartPresentationTimeUs = 0;
    private volatile int rotation;
    /**
     * Microsecond time of the previous output buffer, reused by config and end-of-stream buffers
     * and by the resync branch in drain().
     */
    private long last_vpts;
    /**
     * Last millisecond timestamp passed to addFrameRAW, kept so sent timestamps keep increasing.
     */
    private long lastPtsMS;
    private final boolean isCpuArchArm64 = Util.isCpuArchArm64();

    public VideoEncoder(int imageWidth, int imageHeight, int frameRate, int bitrate, int keyframeInterval, boolean useSurface) {
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.frameRate = frameRate;
        this.bitrate = bitrate;
        this.newBitRate = bitrate;
        this.keyframeInterval = keyframeInterval;
        this.mUseSurface = useSurface;
        initVideoCodec();
        videoBufferInfo = new MediaCodec.BufferInfo();
    }

    public void changeBitrate(int reportedBr) {
        float change = (float) (reportedBr - this.newBitRate) / reportedBr;
        // The change is measured against the reported value. With newBitRate 1000000 and
        // reportedBr 1050000, change is 50000/1050000 ≈ 0.048, under 0.07, so the target stays.
        // 1100000 gives ≈ 0.091 and is taken.
        if (Math.abs(change) < 0.07) {
            Log.i(TAG, "Not updating bitrate: " + this.newBitRate + "=>" + reportedBr);
            return;
        }
        this.newBitRate = reportedBr;
    }

    /**
     * Restarts only when the target bitrate differs from the configured one or a key frame was
     * asked for. A restart builds a new codec, which begins a new stream.
     */
    public void reconfigure() {
        if (this.bitrate != this.newBitRate || this.keyFrameRequested) {
            String msg = keyFrameRequested ? "key frame requested" : ("br " + this.bitrate + "=>" + this.newBitRate);
            Log.i(TAG, "Encoder restart: " + msg);
            // initVideoCodec() reads bitrate, so it has to be updated before restart().
            this.bitrate = this.newBitRate;
            this.keyFrameRequested = false;
            this.restart();
        }
    }

    /**
     * Drains with end of stream so buffered output is still sent, then releases the codec and
     * surface and builds and starts a new codec with the current settings.
     */
    private void restart() {
        if (videoEncoder != null) {
            try {
                // Drain errors are dropped so the codec is still released and rebuilt.
                drain(true);
            } catch (Exception e) {
            }
            try {
                videoEncoder.release();
            } catch (Exception e) {
                Log.w(TAG, "Exception while releasing encoder", e);
            }
            videoEncoder = null;
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
        // When mUseSurface is set, the old input surface is released and a new one created, so
        // callers must fetch getInputSurface() again after a restart.
        initVideoCodec();
        // initVideoCodec() only configures, so the rebuilt codec is started here, unlike the first
        // one, which waits for start().
        videoEncoder.start();
    }

    public void requestKeyFrame() {
        this.keyFrameRequested = true;
    }

    /**
     * Must be called once after construction; restart() starts rebuilt codecs by itself.
     */
    public void start() {
        videoEncoder.start();
    }

    /**
     * Stops and releases the codec and the input surface, logging errors rather than throwing. It
     * nulls both, so a second call does nothing.
     */
    public void release() {
        if (videoEncoder != null) {
            try {
                videoEncoder.stop();
            } catch (Exception e) {
                Log.e(TAG, "Failed to stop video encoder", e);
            }
            try {
                videoEncoder.release();
            } catch (Exception e) {
                Log.e(TAG, "Failed to release video encoder", e);
            }
            videoEncoder = null;
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
    }

    /**
     * Native: returns the bytes to queue for this orientation; addVideoFrame queues exactly its
     * length.
     */
    public native byte[] cropFrame(byte[] data, int orientation);

    // a negative result means the frame was not sent
    public native int addFrameRAW(ByteBuffer data, int offset, int size, long timeMS, int flags, int rotation);

    /**
     * Native clock compared in drain() against microsecond codec times; used both as the input
     * timestamp and as the reference video output is aligned to.
     */
    public native long getAudioPTS();

    // create and configure the H.264 encoder; a failure is thrown to the caller
    private void initVideoCodec() {
        try {
            videoEncoder = MediaCodec.createEncoderByType(MIME_TYPE_AVC);
            // create a video format
            MediaFormat videoFormat = MediaFormat.createVideoFormat(MIME_TYPE_AVC, imageWidth, imageHeight);
            // set video bitrate
            videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            // Constant bitrate is requested only on API 21 and above, where capabilities can be
            // queried, and only if the codec reports support. Otherwise the codec's default mode
            // stays.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (videoEncoder.getCodecInfo().getCapabilitiesForType(MIME_TYPE_AVC)
                        .getEncoderCapabilities()
                        .isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR)) {
                    videoFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo
                            .EncoderCapabilities.BITRATE_MODE_CBR);
                }
            }

            // set the frame rate of the video
            videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            // With byte-array input the codec expects YUV420 semi-planar data, so cropFrame()
            // output has to be in that layout.
            videoFormat.setInteger(
                    MediaFormat.KEY_COLOR_FORMAT,
                    mUseSurface ?
                            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface :
                            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);

            // set the interval of keyframes
            videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyframeInterval);

            // repeat the previous frame when the surface delivers no new one for 500 ms
            if (mUseSurface) {
                videoFormat.setInteger(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 500000);
            }

            Log.i(TAG, "initVideoCodec: format=" + videoFormat);

            // The input surface can only be created after configure() and before start().
            videoEncoder.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            if (mUseSurface) {
                inputSurface = videoEncoder.createInputSurface();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // release() drops any half-built codec before the failure is rethrown, leaving the
            // object without a codec.
            release();
            throw new IllegalStateException("video encoder setup failed", e);
        }
    }

    /**
     * Uses a zero timeout, so when no input buffer is free it returns false at once and the frame
     * is dropped.
     */
    public boolean addVideoFrame(byte[] data, int orientation) {
        int inputBufferId = videoEncoder.dequeueInputBuffer(0);
        if (inputBufferId >= 0) {
            long presentationTimeUs = getAudioPTS();
            byte[] resized = cropFrame(data, orientation);
            ByteBuffer inputBuffer = videoEncoder.getInputBuffer(inputBufferId);
            // The cropped frame must fit in the codec's input buffer, or put() throws
            // BufferOverflowException.
            inputBuffer.put(resized);
            videoEncoder.queueInputBuffer(inputBufferId, 0, resized.length, presentationTimeUs, 0);
            return true;
        }
        return false;
    }

    /**
     * Read in drain() for each sent packet. It is volatile so a change from another thread applies
     * to the next packet.
     */
    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    /**
     * Takes every output buffer ready now without waiting and returns at INFO_TRY_AGAIN_LATER.
     * With endOfStream it first signals end of input, which MediaCodec accepts only for a
     * surface-input codec.
     */
    public void drain(boolean endOfStream) {
        if (endOfStream)
            videoEncoder.signalEndOfInputStream();

        while (true) {
            int outputBufferId = videoEncoder.dequeueOutputBuffer(videoBufferInfo, 0);
            if (outputBufferId == MediaCodec.INFO_TRY_AGAIN_LATER) {
                break;
            }

            if (outputBufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // nothing to do for a format change
            } else if (outputBufferId >= 0) {
                long ptsUs = 0;
                // The first output buffer of any kind fixes the time origin, since zero marks it
                // unset.
                if (0 == mStartPresentationTimeUs) {
                    mStartPresentationTimeUs = videoBufferInfo.presentationTimeUs;
                }
                ByteBuffer encodedData = videoEncoder.getOutputBuffer(outputBufferId);
                // Config and end-of-stream buffers get no new time and reuse the previous
                // packet's.
                ptsUs = last_vpts;
                if ((videoBufferInfo.flags & (MediaCodec.BUFFER_FLAG_CODEC_CONFIG | MediaCodec.BUFFER_FLAG_END_OF_STREAM)) == 0) {
                    long vpts = videoBufferInfo.presentationTimeUs - mStartPresentationTimeUs;
                    long apts = getAudioPTS();
                    long d = apts - vpts;
                    // More than 10 s apart, video time is reset to the audio clock. Example: apts
                    // 30000000 and vpts 15000000 give d = 15 s. The origin moves so this frame is
                    // sent at 30000000, and later frames count on from there.
                    if (Math.abs(d) > 10 * 1000 * 1000) {
                        Log.i(TAG, "desync: apts=" + apts + " vpts=" + vpts + " prTime=" + videoBufferInfo.presentationTimeUs + " size=" + videoBufferInfo.size + " flags=" + videoBufferInfo.flags);
                        mStartPresentationTimeUs = videoBufferInfo.presentationTimeUs - apts;
                        mDesyncs++;
                        ptsUs = apts; // resync to the audio clock
                    } else if (Math.abs(d) > 0.8 * 1000 * 1000) {
                        // heuristic
                        Log.i(TAG, "desync: apts=" + apts + " vpts=" + vpts + " prTime=" + videoBufferInfo.presentationTimeUs + " size=" + videoBufferInfo.size + " flags=" + videoBufferInfo.flags);
                        // Between 0.8 s and 10 s apart, video behind audio snaps to audio, but
                        // video ahead is pulled back only to 1 ms after the previous packet.
                        // Example: last_vpts 5000000, vpts 6000000 and apts 5100000 give d =
                        // -900000, so apts becomes 5001000 and is sent.
                        if (vpts > apts) {
                            apts = last_vpts + 1000;
                        }
                        mStartPresentationTimeUs = videoBufferInfo.presentationTimeUs - apts;
                        mDesyncs++;
                        ptsUs = apts; // resync to the audio clock
                    } else {
                        ptsUs = vpts;
                    }
                }

                // Empty buffers and the end-of-stream buffer are not sent, but each dequeued
                // buffer is still released below.
                if (encodedData.remaining() > 0 && (videoBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
                    long ptsMS = ptsUs / 1000;
                    // A time equal to the last one, or less than 1 s behind it, is bumped to
                    // last+1, so 33 then 33 becomes 33 then 34. A jump back of 1 s or more, as
                    // after a resync, is sent as is.
                    if (ptsMS <= lastPtsMS && lastPtsMS - ptsMS < 1000) {
                        ptsMS = lastPtsMS + 1; // fix dups
                    }
                    lastPtsMS = ptsMS;
                    // Rotation is brought into 0..359 for values down to -3600. For example, -90
                    // gives 3510 % 360 = 270.
                    if (addFrameRAW(encodedData, encodedData.position(), encodedData.remaining(), ptsMS, videoBufferInfo.flags, (rotation + 3600) % 360) < 0)
                        mSendFails++;
                    // Counted whether or not the send succeeded.
                    mEncodedFrames++;
                }
                // Released without rendering once addFrameRAW returns, so the native side must be
                // finished with the buffer by then.
                videoEncoder.releaseOutputBuffer(outputBufferId, false);
                last_vpts = ptsUs;
            }
        }
    }

    /**
     * Null unless built with useSurface, and null after release().
     */
    public Surface getInputSurface() {
        return inputSurface;
    }
}
