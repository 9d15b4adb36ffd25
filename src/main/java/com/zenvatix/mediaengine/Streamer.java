/*
 * Coordinates five threads around shared volatile flags. The caller starts and stops capture; a
 * video thread paces screen frames to the target rate and encodes them or hands them to the native
 * library; an audio thread reads the microphone in real time; a timer thread reports rates and
 * desyncs each second; the handler thread runs posted work and projection callbacks. Calls go
 * requestScreenCapture, setCaptureRequestParams, startScreenCapture, then startPublishing.
 * mCapturing keeps both loops alive and mPublishing decides whether their data is sent.
 */
package com.zenvatix.mediaengine;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Streams the screen and the microphone. The screen comes from a MediaProjection VirtualDisplay;
 * with MediaCodec it is encoded by VideoEncoder, fed either through EGLRender (decodeFromSurface)
 * or as RGBA frames; without MediaCodec the native library encodes the RGBA frames itself. The
 * microphone is read with AudioRecord. Encoded video and PCM audio go to the native library, which
 * publishes them to the RTMP URL given to startPublishing. Control calls run on the caller's
 * thread; postRunnable runs work on the streamer's own thread.
 */
public class Streamer {
    /**
     * Called once a second on the timer thread with frame counts since the previous report;
     * failures is the running total from the encoder or native library, not a difference.
     */
    public interface IFPSCallback {
        void onFPSUpdate(long cameraFPS, long filteredFPS, long encodedFPS, int failures);
    }

    /**
     * Called on whichever thread raised the event: the one calling startScreenCapture or
     * startPublishing, the handler thread for projection stops, the video thread for encoder
     * errors and the timer thread for desyncs. data is the native result for EVENT_CONNECT_FAILED,
     * the consent result code or 0 for EVENT_CAPTURE_ERROR, and the total desync count for
     * EVENT_DESYNC.
     */
    public interface IEventCallback {
        void onStreamEvent(int event, int data);
    }

    // events
    public static final int EVENT_CONNECTED = 1;
    public static final int EVENT_CONNECT_FAILED = 2;
    public static final int EVENT_ENCODER_ERROR = 3;
    public static final int EVENT_CAPTURE_ERROR = 4;
    public static final int EVENT_DESYNC = 5;

    /** Set by the activity that asks for the capture consent. */
    public static MediaProjectionManager mMediaProjectionManager;

    static {
        // If the library cannot load, class initialisation fails and no Streamer can be made.
        System.loadLibrary("ffmpeg_small");
    }

    private static final String TAG = "Streamer";
    /**
     * Mono 16-bit at this rate is 88,200 bytes a second, the figure audioLoop paces against.
     */
    private static final int SAMPLE_RATE = 44100;
    /**
     * In bytes: 1,024 mono samples, about 23 ms at this rate.
     */
    private static final int AUDIO_CHUNK = 2048;
    private static final int KEYFRAME_INTERVAL = 2;
    /**
     * Bounds for the bitrate videoLoop derives from size and frame rate.
     */
    private static final int MIN_BITRATE = 900_000;
    private static final int MAX_BITRATE = 3_500_000;
    /**
     * Created under the app's files directory and passed to nativeOpen.
     */
    private static final String OUTPUT_DIR = "streams";

    /**
     * A negative result means the stream could not be opened; startPublishing reports it.
     */
    private native int nativeOpen(String url, String folder, int width, int height, int fps, int sampleRate, int channels);
    private native void nativeClose();
    // a negative result means the data was not sent
    private native int nativeAddAudio(byte[] pcm, int size);
    /**
     * Used only without MediaCodec; a negative result counts as not sent.
     */
    private native int nativeAddFrame(byte[] rgba, int width, int height, int rotation);
    private native long nativeGetVideoFrames();
    private native int nativeGetSendFails();

    private final Context mContext;
    private final HandlerThread mThread;
    private final Handler mHandler;

    /**
     * Both are read when videoLoop starts, so changes apply from the next capture.
     */
    private boolean mUseMediaCodec = true;
    private boolean mDecodeFromSurface = true;
    /**
     * Read by the video thread every pass, so a change lands within one frame.
     */
    private volatile int mRotation;
    private volatile IFPSCallback mFpsCallback;
    private volatile IEventCallback mEventCallback;

    /**
     * Replaced by the real density in requestScreenCapture.
     */
    private int mDensityDpi = DisplayMetrics.DENSITY_DEFAULT;
    private int mResultCode;
    private Intent mResultData;
    private MediaProjection mMediaProjection;
    private MediaProjection.Callback mProjectionCallback;

    private int mWidth, mHeight, mFps;
    private boolean mAllowMetaRotation;
    /**
     * Created and released by the video thread and read by the timer thread, which takes a local
     * copy before use.
     */
    private volatile VideoEncoder mEncoder;
    private Thread mVideoThread, mAudioThread;
    private Timer mFpsTimer;
    /**
     * Written by caller threads and polled by the loops; volatile makes changes visible without
     * locks.
     */
    private volatile boolean mCapturing, mPublishing, mReleased;
    private volatile boolean mMute, mPaused;
    /**
     * Incremented only on the video thread and read by the timer thread.
     */
    private volatile long mCapturedFrames, mFilteredFrames;
    /**
     * Touched only by reportFps on the timer thread, and reset by startScreenCapture before the
     * timer starts.
     */
    private long mLastCaptured, mLastFiltered, mLastEncoded;
    private int mLastDesyncs;

    public Streamer(Context context) {
        mContext = context;
        // This thread runs postRunnable work and projection callbacks until release.
        mThread = new HandlerThread("Streamer");
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
    }

    public void setUseMediaCodec(boolean useMediaCodec, boolean decodeFromSurface) {
        mUseMediaCodec = useMediaCodec;
        mDecodeFromSurface = decodeFromSurface;
    }

    /** Degrees; sent as metadata when the capture allows meta rotation, else drawn. */
    public void setRotation(int rotation) {
        mRotation = rotation;
    }

    public void setFpsCallback(IFPSCallback callback) {
        mFpsCallback = callback;
    }

    public void setEventCallback(IEventCallback callback) {
        mEventCallback = callback;
    }

    /** Takes the screen density for the virtual display. */
    public void requestScreenCapture(WindowManager wm) {
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        if (metrics.densityDpi > 0)
            mDensityDpi = metrics.densityDpi;
        // Static, so a manager already set by the consent activity is kept.
        if (mMediaProjectionManager == null)
            mMediaProjectionManager = (MediaProjectionManager) mContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    /** The result of the capture consent screen. */
    public void setCaptureRequestParams(int resultCode, Intent data) {
        mResultCode = resultCode;
        mResultData = data;
    }

    /**
     * Starts the capture, the encoder and the recorder. Nothing is sent before startPublishing
     * succeeds. Sizes are rounded down to even numbers.
     */
    public void startScreenCapture(int fps, int height, int width, boolean allowMetaRotation) {
        if (mReleased)
            return;
        // A second start first tears down the running capture, so threads and projections are
        // never doubled.
        if (mCapturing)
            stopScreenCapture();
        // At least 1, so frameUs in videoLoop never divides by zero.
        mFps = Math.max(1, fps);
        // Clearing the low bit rounds down to even: 721 becomes 720.
        mWidth = width & ~1;
        mHeight = height & ~1;
        mAllowMetaRotation = allowMetaRotation;

        // Built from the stored consent result; without a manager or with a refused consent there
        // is nothing to capture.
        mMediaProjection = mMediaProjectionManager == null ? null
                : mMediaProjectionManager.getMediaProjection(mResultCode, mResultData);
        if (mMediaProjection == null) {
            Log.e(TAG, "no media projection for result " + mResultCode);
            sendEvent(EVENT_CAPTURE_ERROR, mResultCode);
            return;
        }
        mProjectionCallback = new MediaProjection.Callback() {
            @Override
            public void onStop() {
                // stopScreenCapture clears mCapturing before stopping the projection, so only a
                // stop from elsewhere is reported.
                if (mCapturing)
                    sendEvent(EVENT_CAPTURE_ERROR, 0);
            }
        };
        mMediaProjection.registerCallback(mProjectionCallback, mHandler);

        // Counters restart so the first report covers only this capture.
        mCapturedFrames = mFilteredFrames = 0;
        mLastCaptured = mLastFiltered = mLastEncoded = 0;
        mLastDesyncs = 0;
        // Set before the threads start, since both loops exit as soon as they see it false.
        mCapturing = true;
        mVideoThread = new Thread(new Runnable() {
            @Override
            public void run() {
                videoLoop();
            }
        }, "StreamerVideo");
        mAudioThread = new Thread(new Runnable() {
            @Override
            public void run() {
                audioLoop();
            }
        }, "StreamerAudio");
        mVideoThread.start();
        mAudioThread.start();
        // every second, like Player's frame counter
        mFpsTimer = new Timer("StreamerFPS");
        // First report after one second, then every second.
        mFpsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                reportFps();
            }
        }, 1000, 1000);
    }

    /**
     * Opens the RTMP URL in the native library; call it on the streamer's thread (postRunnable).
     * Reports EVENT_CONNECTED or EVENT_CONNECT_FAILED.
     */
    public boolean startPublishing(String url) {
        // Publishing needs a running capture, because nativeOpen uses the size and rate
        // startScreenCapture fixed.
        if (mReleased || !mCapturing)
            return false;
        File dir = new File(mContext.getFilesDir(), OUTPUT_DIR);
        dir.mkdirs();
        // One channel, matching the mono AudioRecord in audioLoop.
        int res = nativeOpen(url, dir.getAbsolutePath(), mWidth, mHeight, mFps, SAMPLE_RATE, 1);
        if (res < 0) {
            Log.e(TAG, "publish failed: " + res);
            sendEvent(EVENT_CONNECT_FAILED, res);
            return false;
        }
        // From here the video and audio loops start passing their data on.
        mPublishing = true;
        sendEvent(EVENT_CONNECTED, 0);
        return true;
    }

    public void postRunnable(Runnable r) {
        mHandler.post(r);
    }

    /** Stops capture and publishing; the streamer can start a new capture afterwards. */
    public void stopScreenCapture() {
        // Flags are cleared first so both loops leave on their next check.
        mPublishing = false;
        mCapturing = false;
        if (mFpsTimer != null) {
            mFpsTimer.cancel();
            mFpsTimer = null;
        }
        // Each join waits at most three seconds.
        joinQuietly(mVideoThread);
        joinQuietly(mAudioThread);
        mVideoThread = null;
        mAudioThread = null;
        // Closed after the loops were joined, so unless a join timed out they no longer add data.
        nativeClose();
        // mCapturing is already false, so stopping the projection here raises no event.
        if (mMediaProjection != null) {
            mMediaProjection.unregisterCallback(mProjectionCallback);
            mMediaProjection.stop();
            mMediaProjection = null;
        }
    }

    /** Stops everything and ends the streamer's thread; later calls do nothing. */
    public void release() {
        if (mReleased)
            return;
        // Set first so later start calls return at once.
        mReleased = true;
        stopScreenCapture();
        // quitSafely lets posted work already due finish before the thread ends.
        mThread.quitSafely();
    }

    public void setMuteSound(boolean mute) {
        mMute = mute;
    }

    /** While paused the pause picture is sent instead of the screen. */
    public void setStreamPaused(boolean paused) {
        mPaused = paused;
    }

    private void sendEvent(int event, int data) {
        // Read once into a local so a concurrent setEventCallback cannot null it between check and
        // call.
        IEventCallback cb = mEventCallback;
        if (cb != null)
            cb.onStreamEvent(event, data);
    }

    /**
     * Turns running counters into per-second deltas: 300 captured at the last report and 330 now
     * gives 30.
     */
    private void reportFps() {
        if (!mCapturing)
            return;
        VideoEncoder encoder = mEncoder;
        long captured = mCapturedFrames;
        long filtered = mFilteredFrames;
        // Without a MediaCodec encoder, the native library's own counters are used.
        long encoded = encoder != null ? encoder.mEncodedFrames : nativeGetVideoFrames();
        int failures = encoder != null ? encoder.mSendFails : nativeGetSendFails();
        IFPSCallback cb = mFpsCallback;
        if (cb != null)
            cb.onFPSUpdate(captured - mLastCaptured, filtered - mLastFiltered, encoded - mLastEncoded, failures);
        mLastCaptured = captured;
        mLastFiltered = filtered;
        mLastEncoded = encoded;
        // Reported only when the encoder's desync count grew since the last report.
        if (encoder != null && encoder.mDesyncs > mLastDesyncs) {
            mLastDesyncs = encoder.mDesyncs;
            sendEvent(EVENT_DESYNC, mLastDesyncs);
        }
    }

    /**
     * Sets up the encoder and the virtual display's target surface, then loops once per frame
     * slot: apply rotation changes, wait for or read the newest screen image, and, when a slot
     * falls due and publishing is on, send the screen or the pause picture and drain the encoder.
     * Everything it created is released in finally.
     */
    private void videoLoop() {
        boolean surfaceMode = mUseMediaCodec && mDecodeFromSurface;
        EGLRender render = null;
        ImageReader reader = null;
        VirtualDisplay display = null;
        try {
            if (mUseMediaCodec) {
                // Pixels times rate over ten, clamped: 1280x720 at 30 fps gives 2,764,800; 720x480
                // at 15 fps gives 518,400, raised to 900,000.
                int bitrate = Math.max(MIN_BITRATE, Math.min(MAX_BITRATE, mWidth * mHeight / 10 * mFps));
                mEncoder = new VideoEncoder(mWidth, mHeight, mFps, bitrate, KEYFRAME_INTERVAL, surfaceMode);
                mEncoder.start();
            }
            Bitmap pause = loadPausePicture();
            Surface target;
            byte[] pauseFrame = null;
            // In surface mode EGLRender draws the screen straight into the encoder's input
            // surface; otherwise frames are copied out as RGBA bytes.
            if (surfaceMode) {
                render = new EGLRender(mWidth, mHeight, pause);
                render.setSurface(mEncoder.getInputSurface());
                target = render.getDecodeSurface();
            } else {
                // Two images, so acquireLatestImage can move to the newest while another is still
                // held.
                reader = ImageReader.newInstance(mWidth, mHeight, PixelFormat.RGBA_8888, 2);
                target = reader.getSurface();
                // The pause picture is converted once here, not on every paused frame.
                pauseFrame = fitToFrame(pause, mWidth, mHeight);
            }
            display = mMediaProjection.createVirtualDisplay(TAG, mWidth, mHeight, mDensityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, target, null, null);

            // At 30 fps one slot is 33,333 µs.
            long frameUs = 1000000L / mFps;
            long next = nowUs();
            // -1 matches no rotation, so the first pass always configures encoder and renderer.
            int applied = -1;
            boolean fresh = false;
            byte[] screen = null;
            while (mCapturing) {
                int rotation = mRotation;
                // With meta rotation the encoder carries the angle and nothing is turned when
                // drawn; otherwise the encoder gets 0 and the picture itself is turned.
                if (rotation != applied) {
                    applied = rotation;
                    if (mEncoder != null)
                        mEncoder.setRotation(mAllowMetaRotation ? rotation : 0);
                    if (render != null)
                        render.reconfigure(mAllowMetaRotation ? 0 : rotation);
                }
                int drawRotation = mAllowMetaRotation ? 0 : rotation;
                long now = nowUs();
                if (render != null) {
                    // Waits for a new screen frame at most until the next slot is due, and never
                    // less than 1 ms.
                    int waitMs = (int) Math.max(1, (next - now) / 1000);
                    if (render.bindNextFrame(waitMs)) {
                        mCapturedFrames++;
                        fresh = true;
                    }
                } else {
                    // The newest image replaces screen, so the next due slot sends the latest
                    // frame.
                    byte[] frame = readImage(reader);
                    if (frame != null) {
                        screen = frame;
                        mCapturedFrames++;
                        fresh = true;
                    }
                }
                now = nowUs();
                // Before the slot is due the loop keeps collecting frames; bindNextFrame already
                // waited in surface mode, so only reader mode sleeps.
                if (now < next) {
                    if (render == null)
                        Thread.sleep(Math.max(1, (next - now) / 1000));
                    continue;
                }
                next += frameUs;
                // After falling more than one slot behind, the schedule restarts from now instead
                // of firing a burst: at 30 fps a 100 ms stall sets next to now + 33,333 µs.
                if (now - next > frameUs)
                    next = now + frameUs;
                // Without publishing, frames are still taken and counted as captured, but nothing
                // is drawn or sent.
                if (!mPublishing)
                    continue;
                boolean paused = mPaused;
                if (render != null) {
                    if (paused) {
                        // The pause picture is drawn on every due slot, so the stream keeps its
                        // frame rate while paused.
                        render.drawPause(now);
                        mFilteredFrames++;
                    } else if (fresh) {
                        render.drawFrame(now);
                        mFilteredFrames++;
                    }
                } else {
                    // While paused the prepared pause bytes go out every slot; otherwise only a
                    // frame that arrived since the last slot is sent.
                    byte[] frame = paused ? pauseFrame : (fresh ? screen : null);
                    if (frame != null) {
                        boolean sent = mEncoder != null ? mEncoder.addVideoFrame(frame, drawRotation)
                                : nativeAddFrame(frame, mWidth, mHeight, drawRotation) >= 0;
                        if (sent)
                            mFilteredFrames++;
                    }
                }
                // Cleared on every due slot, so each screen frame is sent at most once.
                fresh = false;
                if (mEncoder != null)
                    mEncoder.drain(false);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag cleared by the catch.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            Log.e(TAG, "video failed", e);
            // Errors after stopScreenCapture has begun are not reported.
            if (mCapturing)
                sendEvent(mUseMediaCodec ? EVENT_ENCODER_ERROR : EVENT_CAPTURE_ERROR, 0);
        } finally {
            // The display is released first, so it stops writing into surfaces freed just after.
            if (display != null)
                display.release();
            if (render != null)
                render.release();
            if (reader != null)
                reader.close();
            if (mEncoder != null) {
                mEncoder.release();
                // Cleared so reportFps falls back to the native counters.
                mEncoder = null;
            }
        }
    }

    /**
     * Opens the microphone as mono 16-bit PCM and sends 2,048-byte chunks while capturing. When
     * the microphone is unavailable it produces silence at the same rate, so the audio timeline
     * never stops.
     */
    private void audioLoop() {
        AudioRecord record = null;
        try {
            int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // The buffer is at least the platform minimum and at least four chunks.
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, AUDIO_CHUNK * 4));
            // An uninitialised record is released and treated like a missing microphone.
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                record.release();
                record = null;
            } else {
                record.startRecording();
            }
        } catch (Exception e) {
            // without the microphone, silence keeps the audio clock going
            Log.e(TAG, "no audio record", e);
            record = null;
        }
        byte[] buf = new byte[AUDIO_CHUNK];
        long start = nowUs();
        long bytes = 0;
        try {
            while (mCapturing) {
                // With no record the whole chunk counts as read and is zero-filled below.
                int n = record != null ? record.read(buf, 0, buf.length) : buf.length;
                // An error or empty read waits 5 ms instead of spinning.
                if (n <= 0) {
                    Thread.sleep(5);
                    continue;
                }
                // Muting zeroes the data but still sends it, keeping the audio clock running.
                if (record == null || mMute)
                    Arrays.fill(buf, 0, n, (byte) 0);
                if (mPublishing)
                    nativeAddAudio(buf, n);
                // a source that returns faster than real time is held to it
                bytes += n;
                // Time covered by the bytes so far minus time elapsed: after 100 chunks, 204,800
                // bytes cover about 2,322 ms, so if only 2,000 ms passed the loop sleeps about 322
                // ms.
                long aheadUs = bytes * 1000000L / (SAMPLE_RATE * 2) - (nowUs() - start);
                if (aheadUs > 1000)
                    Thread.sleep(aheadUs / 1000);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            if (record != null) {
                try {
                    // stop throws if recording never started; the record is released either way.
                    record.stop();
                } catch (IllegalStateException e) {
                    Log.w(TAG, "audio stop", e);
                }
                record.release();
            }
        }
    }

    /**
     * Falls back to a black bitmap of the capture size, at least 2x2, when the resource cannot be
     * decoded.
     */
    private Bitmap loadPausePicture() {
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_pause_stream);
        } catch (RuntimeException e) {
            Log.w(TAG, "no pause picture", e);
        }
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(Math.max(2, mWidth), Math.max(2, mHeight), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.BLACK);
        }
        return bitmap;
    }

    /** The picture scaled to fit, centred on black, as RGBA bytes of width x height. */
    private static byte[] fitToFrame(Bitmap picture, int width, int height) {
        // Nearest-neighbour scaling: each output pixel inside the fitted box takes the source
        // pixel at the same relative position.
        int pw = picture.getWidth(), ph = picture.getHeight();
        int[] src = new int[pw * ph];
        picture.getPixels(src, 0, pw, 0, 0, pw, ph);
        // Example: a 200x100 picture in 1280x720 gives scale min(6.4, 7.2) = 6.4, a 1280x640 box
        // at x0 = 0, y0 = 40, with black bars above and below.
        float scale = Math.min((float) width / pw, (float) height / ph);
        int dw = Math.max(1, (int) (pw * scale)), dh = Math.max(1, (int) (ph * scale));
        int x0 = (width - dw) / 2, y0 = (height - dh) / 2;
        byte[] out = new byte[width * height * 4];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int o = (y * width + x) * 4;
                int c = Color.BLACK;
                // The min calls keep source indices inside the picture when rounding reaches its
                // edge.
                if (x >= x0 && x < x0 + dw && y >= y0 && y < y0 + dh)
                    c = src[Math.min(ph - 1, (y - y0) * ph / dh) * pw + Math.min(pw - 1, (x - x0) * pw / dw)];
                out[o] = (byte) Color.red(c);
                out[o + 1] = (byte) Color.green(c);
                out[o + 2] = (byte) Color.blue(c);
                // Alpha is always opaque, whatever the picture's own alpha.
                out[o + 3] = (byte) 0xff;
            }
        }
        return out;
    }

    /** The newest screen image as tightly packed RGBA, or null when none arrived. */
    private byte[] readImage(ImageReader reader) {
        // Takes only the newest queued image and drops older ones, so a slow loop does not fall
        // behind.
        Image image = reader.acquireLatestImage();
        if (image == null)
            return null;
        try {
            Image.Plane plane = image.getPlanes()[0];
            ByteBuffer buffer = plane.getBuffer();
            // Rows may be padded past width * 4 bytes, so each row is copied from its own stride
            // offset into a packed array.
            int rowStride = plane.getRowStride();
            byte[] out = new byte[mWidth * mHeight * 4];
            for (int y = 0; y < mHeight; y++) {
                buffer.position(y * rowStride);
                buffer.get(out, y * mWidth * 4, mWidth * 4);
            }
            return out;
        } finally {
            // Closed in finally so the reader's two image slots are never all held.
            image.close();
        }
    }

    private static long nowUs() {
        // Monotonic clock, unaffected by wall-clock changes.
        return System.nanoTime() / 1000;
    }

    private static void joinQuietly(Thread t) {
        // Joining the current thread would wait on itself, so that case returns at once.
        if (t == null || t == Thread.currentThread())
            return;
        try {
            t.join(3000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
