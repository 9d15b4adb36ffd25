/*
 * Bridges a native playback library, loaded when the class is first used, to Android views, audio
 * output and MediaCodec. The constructor opens the media natively. On the UI thread it then adds
 * either a SurfaceView or a GLView to the container, and it starts a one-second timer that logs
 * counters and applies pending layout. Decoded PCM enters through addAudioData and is played by an
 * AudioRender thread. YUV frames from addYUVData go straight to the GLView. H.264 packets from
 * addRawData feed a lazily created MediaCodec, whose output either renders to the SurfaceView or
 * is copied and handed to a VideoProcess thread. mInPlay gates these inputs, and release() tears
 * everything down on the UI thread.
 */
package com.zenvatix.mediaengine;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Process;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

/**
 *
 * API for FFMPEG & Android API's
 *
 */
public class Player {
	// public callback interface
	public interface IEventCallback {  
		/**
		 * Receives an event id, such as the PME_EVENT_* constants, with an event-specific code.
		 */
		void pmeEvent(int event, int data);
	};
	
	static private final String LOG = "Player";
	
	static {
		// Runs once at class initialization, so every native method below resolves against this
		// library.
		System.loadLibrary("ffmpeg_small");
	}
	
	// JNI methods
	public native int ffOpen(String fileName, boolean mediaCodec);
	public native void ffClose();
	public native boolean ffGetStopped();
	public native void ffPlay();
	public native void ffPause();
	public native void ffStop();
	public native void ffSeek(float pos);
	public native float ffGetDuration();
	public native int ffGetJBPackets();
	public native void ffSetVolume(float volume);
	
	public static void init() {
	}
	
	// return codes
	public static final int PME_FAIL = -1;
	public static final int PME_OK = 0;
	
	// events
	public static final int PME_EVENT_LATE = 0;
	public static final int PME_EVENT_OPEN = 1;
	public static final int PME_EVENT_STOP = 2;
	public static final int PME_EVENT_NEW_RESOLUTION = 3;
	
	// scale modes
	public static final int SCALE_IN = 0;
	public static final int SCALE_OUT = 1;
	public static final int SCALE_FULL = 2;
	
	// Android settings
	private GLView mGLView; // GL renderer
	private SurfaceView mSurfaceView; // HW decode
	private AudioRender mAudioRender;
	
	private MediaCodec mDecoder; // HW decoder
	private ByteBuffer[] mInputBuffers;
	
	/**
	 * Carries PCM buffers from addAudioData to the AudioRender thread, and also serves as the
	 * monitor for wait and notify between them.
	 */
	private BlockingQueue<byte[]> mAudioQueue = new LinkedBlockingQueue<byte[]>();
	/**
	 * Queue size sampled under the queue lock before each new buffer is added; the stats timer
	 * reads it from another thread.
	 */
	private volatile int mAudioQSize;
	
	/**
	 * Reused by every dequeueOutputBuffer call, so its size is valid only until the next call.
	 */
	private MediaCodec.BufferInfo mInfo = new MediaCodec.BufferInfo();
	/**
	 * Frames counted since the last timer tick; the timer logs it and resets it every second.
	 */
	private int mFrames;
	
	/**
	 * Holds decoded YUV frames for VideoProcess when MediaCodec output is not sent to a surface;
	 * addRawData keeps at most one waiting.
	 */
	private BlockingQueue<byte[]> mFramesQueue = new LinkedBlockingQueue<byte[]>();
	private VideoProcess mVideoProcess;
	
	private Activity mAct = null;
	private ViewGroup mVG = null;
	
	private IEventCallback mEventListener;
	private int mWidth, mHeight; // size of video frames
	
	private int mScaleMode = SCALE_IN;
	/**
	 * Sample frames per channel received since open or the last seek.
	 */
	private long mAudioPTS = 0;
	/**
	 * mAudioPTS in seconds, added to mSeekPos to give the playback position.
	 */
	private volatile float mAudioSec = 0;
	private float mSeekPos = 0; // correct pos after seek
	
	/**
	 * When false, the three data input methods drop what they receive.
	 */
	public volatile boolean mInPlay = false; // Playing or paused
	/**
	 * Set when the resolution changes and cleared by updateLayout once the surface has been
	 * resized.
	 */
	public volatile boolean mUpdateLayout = false;
	
	private boolean mOpened = false;
	
	private boolean mUseMediaCodec = false;
	private boolean mUseSurface = false;
	
	private Timer mTimer;
	
	
	/**
	 * Open media
	 * 
	 * @param act is activity used to run UI tasks
	 * @param vg is container of GLView to place  new view
	 * @param uri is url of media file
	 * @param useMediaCodec decode video with MediaCodec
	 * @param hwDecoder render MediaCodec output to a Surface
	 */
	public Player(Activity act, ViewGroup vg, String uri, boolean useMediaCodec, boolean hwDecoder) {
		mAct = act;
		mVG = vg;
		mAudioPTS = 0;
		
		mUseMediaCodec = useMediaCodec;
		mUseSurface = hwDecoder;
		
		// Surface output exists only on the MediaCodec path, so it is forced off otherwise.
		if (!mUseMediaCodec)
			mUseSurface = false;
		
		Log.i(LOG, "open: " + uri);
		// If opening fails, no view or timer is created, and play, pause and stop do nothing.
		mOpened = (ffOpen(uri, mUseMediaCodec) == PME_OK) ? true : false;
		if (!mOpened)
			return;
		
		// Blocks until the view is added, so getView() can return it as soon as the constructor
		// finishes.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mUseSurface) {
					mSurfaceView = new SurfaceView(mAct);
					mVG.addView(mSurfaceView);
				} else {
					mGLView = new GLView(mAct, false, false);
					mVG.addView(mGLView);
				}
			}
		});
		
		mTimer = new Timer();
		// Runs first after one second, then every second on the timer thread; the layout work is
		// posted to the UI thread because views must be changed there.
		mTimer.schedule( new TimerTask() {
			@Override
			public void run() {
				Log.i(LOG, "FPS: " + mFrames + " JB: " + ffGetJBPackets() + " AQ: "  + mAudioQSize);
				mFrames = 0;
                // Skips the post when no resize is pending or release() has already cleared the
                // activity.
                if ((!mUpdateLayout) || (mAct == null))
                	return;
                mAct.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateLayout();
					}
				});
			}
		}, 1000, 1000);
	}
	
	/**
	 * Runs r on the UI thread and waits for it through a latch counted down after r returns.
	 * Without an activity, r runs on the calling thread. When called from the UI thread,
	 * Activity.runOnUiThread runs r at once, so the wait does not block forever.
	 */
	public void runOnUiThread(Runnable r) {
		final CountDownLatch latch = new CountDownLatch(1);
		Runnable realR = new Runnable() {
			@Override
			public void run() {
				r.run();
				latch.countDown();
			}
		} ;
		if (mAct != null) {
			mAct.runOnUiThread(realR);
		} else {
			realR.run();
		}
		try {
			latch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns whichever view was created; this is null if opening failed.
	 */
	public View getView() {
		if (mUseSurface)
			return mSurfaceView;
		return mGLView;
	}
	
	/**
	 * Resizes only the GLView; the SurfaceView is sized by updateLayout.
	 */
	public void setSize(final int w, final int h) {
		if (mGLView != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mGLView.getLayoutParams().width = w;
					mGLView.getLayoutParams().height = h;
					mGLView.setLayoutParams(mGLView.getLayoutParams());
				}
			});
		}		
	}
	
	public void setBGColor(float r, float g, float b, float a) {
		if (mGLView != null) {
			mGLView.mGLRender.setBGColor(r, g, b, a);
		}
	}
	
	public void setRotation(int rot) {
		if (mGLView != null) {
			mGLView.mGLRender.setRotation(rot);
		}		
	}
	
	public void setScaleMode(int mode) {
		// Stored as well as forwarded, because updateLayout reads it for the SurfaceView.
		mScaleMode = mode;
		if (mGLView != null) {
			mGLView.mGLRender.setScaleMode(mode);
		}
	}
	
	public void setEventCallback(IEventCallback cb) {
		mEventListener = cb;
	}
	
	public void setShader(String frag, Bitmap bt[], String texName[], float[] consts) {
		if (mGLView != null) {
			mGLView.mGLRender.setShader(frag, bt, texName, consts);
		}
	}
	
	public void setShaderParams(String[] names, float[] values) {
		if (mGLView != null) {
			mGLView.mGLRender.setShaderParams(names, values);
		}		
	}
	
	public int getVideoWidth() {
		return mWidth;
	}

	public int getVideoHeight() {
		return mHeight;
	}
	
	/**
	 * Returns current playback position in seconds
	 */
	public float getPlaybackPosition() {
		// Seek target plus the audio received since then; after seek(10) and 44100 frames at 44100
		// Hz this gives 11.0.
		return mAudioSec + mSeekPos;
	}
	
	/**
	 * Returns duration of media in seconds
	 */
	public float getDuration() {
		return ffGetDuration();
	}
	
	public void setVolume(float volume) {
		ffSetVolume(volume);
	}
	
	public boolean isStopped() {
		return ffGetStopped();
	}
	
	public boolean play() {
		if (!mOpened)
			return false;
		mInPlay = true;
		ffPlay();
		return true;
	}
	
	public void pause() {
		if (!mOpened)
			return;
		mInPlay = false;
		ffPause();
	}
	
	public void stop() {
		if (!mOpened)
			return;
		mInPlay = false;
		ffStop();
	}
	
	public void seek(float seek) {
		// Negative targets are clamped to 0, and the audio counters restart so the position counts
		// from the new target.
		if (seek < 0)
			seek = 0;
		mSeekPos = seek;
		mAudioPTS = 0;
		mAudioSec = 0;
		ffSeek(seek);
	}
	
	/**
	 * Close media and destroy buffers 
	 */
	public void release() {
		// Cleared first so the input methods drop data while teardown runs.
		mInPlay = false;
		ffClose();
		
		// Blocks until the audio thread, views, video thread, decoder and timer are all torn down.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mAudioRender != null) {
					mAudioRender.release();
					mAudioRender = null;
				}
				if (mVG != null) {
					if (mGLView != null)
						mVG.removeView(mGLView);
					if (mSurfaceView != null)
						mVG.removeView(mSurfaceView);
				}
				
				if (mVideoProcess != null) {
					mVideoProcess.release();
					mVideoProcess = null;
				}
				
				if (mDecoder != null) {
					// The codec is stopped before it is released.
					mDecoder.stop();
					mDecoder.release();
					mDecoder = null;
				}
				
				// to GC
				mGLView = null;
				mVG = null;
				mAct = null;
				
				// Cancelling the timer stops any further layout posts to the activity that is
				// about to be cleared.
				if (mTimer != null) {
					mTimer.cancel();
					mTimer.purge();
					mTimer = null;
				}
				
				System.gc();
				Runtime.getRuntime().gc();				
			}
		});
	}
	
	/**
	 * Output thread to play decoded audio
	 */
	class AudioRender implements Runnable {
		/**
		 * Fixed at construction, from the values of the first addAudioData call.
		 */
		int mChannels, mSampleRate;
		private Thread mThread;
		/**
		 * Set by release() and checked at every loop pass, and again under the queue lock before
		 * waiting.
		 */
		volatile boolean mShouldExit = false;
		
		public AudioRender(int ch, int sr) {
			mChannels = ch;
			mSampleRate = sr;
			mThread = new Thread(this, "AudioRender");
			mThread.start();
		}
		
		/**
		 * Wakes the thread if it waits on an empty queue and joins it, so the AudioTrack is
		 * released before this returns; then it discards any queued buffers.
		 */
		public void release() {
			mShouldExit = true;
			synchronized(mAudioQueue) {
				mAudioQueue.notify();
			}
			try {
				mThread.join();
			} catch (InterruptedException e) {
			}
			mThread = null;
			mAudioQueue.clear();			
		}
		
		public void run() {
            AudioTrack audio;
            
            try {
            	Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            	
            	// Any channel count other than 1 is played as stereo.
            	final int channelCfg = (mChannels == 1) ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
            	// The minimum buffer is rounded up to a multiple of 4096 bytes; for example 7056
            	// becomes (7056+4095)/4096*4096 = 8192.
            	int minSize = AudioTrack.getMinBufferSize(mSampleRate, 
            			channelCfg, AudioFormat.ENCODING_PCM_16BIT);
            	// 4K align
            	minSize = (minSize + 4095) / (4096) * 4096; 
            	audio = new AudioTrack(AudioManager.STREAM_MUSIC, 
    					mSampleRate, 
    					channelCfg,
    					AudioFormat.ENCODING_PCM_16BIT, 
    					minSize, 
    					AudioTrack.MODE_STREAM);
            	Log.i(LOG, "audio buffer: " + minSize);
            	audio.play();
            	
            } catch (Exception e) {
            	// If the track cannot be created or started, the thread ends and queued audio is
            	// never played.
            	Log.i(LOG, "PlaybackThread: exception: " + e.toString());
            	return;
            }

            try {
            	Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            } catch (Exception e) {
            }
            while (!mShouldExit) {
                // A non-blocking take; an empty queue falls through to the guarded wait below.
                byte[] data = mAudioQueue.poll();
                if (data == null) {
                	// The producer and release() notify under the same lock, and the queue and
                	// mShouldExit are checked again under it, so neither can be missed before wait().
                	synchronized (mAudioQueue) {
                		try {
                			if (mAudioQueue.isEmpty() && !mShouldExit)
                				mAudioQueue.wait();
                		} catch (InterruptedException e) {
                		}
                	}
                	continue;
                }
                	
                // A streaming AudioTrack may accept fewer bytes than offered, so writing loops
                // until the buffer is used up; a zero or negative result abandons the rest of it.
                int bufPos = 0;
                int restSize = data.length;
        		while (restSize > 0) {
        			try {
        				int sz = audio.write(data, bufPos, restSize);
        				if (sz <= 0)
        					break;
        				restSize -= sz;
        				bufPos += sz;
        			} catch (Exception e) {
        				Log.i(LOG, "PlaybackThread: exception: " + e.toString());
        			}
        		}
            }
            // Reached only after release() sets the exit flag, so the track is freed on this
            // thread.
            audio.stop();
            audio.flush();
            audio.release();
		}
	}

	/**
	 * Add 16-bit PCM audio data to queue
	 * @param data PCM samples
	 * @param ch number of channels
	 * @param sampleRate sample rate in Hz
	 * @return number of buffers in queue
	 */
	public int addAudioData(byte[] data, int ch, int sampleRate) {
		// Audio that arrives while paused or stopped is dropped and does not advance the position.
		if (!mInPlay)
			return 0;
		
		// Converts bytes to sample frames; 4096 bytes of stereo audio gives 4096/2/2 = 1024.
		int duration = data.length / ch / 2; // WARNING: for 16 bits only
		mAudioPTS += duration;
		// For example, 1024 frames at 48000 Hz add about 0.0213 seconds.
		mAudioSec = (float)((double)mAudioPTS / sampleRate);
		
		// Created once, on the first data; later calls with a different ch or sampleRate do not
		// rebuild it.
		if (mAudioRender == null)
			mAudioRender = new AudioRender(ch, sampleRate);
		
		synchronized(mAudioQueue) {
			mAudioQSize = mAudioQueue.size();
			// Caps the queue at about 17 buffers to bound latency. The returned count is the size
			// before this call changed it.
			if (mAudioQSize > 16) {
				// drop oldest
				mAudioQueue.poll();
			}
			// The notify is made under the same lock as the consumer's checked wait, so the
			// wake-up is not lost.
			if (mAudioQueue.offer(data))
				mAudioQueue.notify();
			return mAudioQSize;
		}
	}
	
	/**
	 * Add data in YUV420 format
	 * 
	 * @param data frame data
	 * @param width, height of frame
	 */
	public void addYUVData(byte[] data, int width, int height) {
		// Ignored while not playing, and in surface mode, where no GLView exists; frames are
		// passed on the calling thread.
		if ((mInPlay) && (mGLView != null) && (data != null)) {
			mGLView.addFrame(data, width, height, false, false, false);
			mFrames++;
		}
	}
	
	/**
	 * Fits the SurfaceView to the video's aspect ratio within its current size and centres it with
	 * RelativeLayout rules; it runs on the UI thread.
	 */
	private void updateLayout() {
        if ((!mUpdateLayout) || (mSurfaceView == null))
        	return;
        
        int surfaceWidth, surfaceHeight;
        surfaceWidth = mSurfaceView.getWidth();
        surfaceHeight = mSurfaceView.getHeight();
        
        // The view has not been laid out yet, so the flag stays set and the next timer tick tries
        // again.
        if ((surfaceWidth <= 0) || (surfaceHeight <= 0))
        	return;
        
        int newWidth = surfaceWidth;
        // SCALE_FULL keeps the whole surface size
        if ((mScaleMode == SCALE_IN) || (mScaleMode == SCALE_OUT)) {
        	// Fits the video to the surface height first, keeping the aspect ratio.
        	newWidth = mWidth * surfaceHeight / mHeight;
        	boolean goodFit = false;
        	
        	if (mScaleMode == SCALE_IN)
        		goodFit = newWidth <= surfaceWidth;
        	else
        		goodFit = newWidth >= surfaceWidth;
        	
        	// Example: 1280x720 video on a 1080x1920 surface gives newWidth = 1280*1920/720 =
        	// 3413. SCALE_IN rejects this because it is wider than 1080, so the size becomes 1080
        	// by 720*1080/1280 = 607.
        	if (!goodFit) {
        		newWidth = surfaceWidth;
        		surfaceHeight = mHeight * newWidth / mWidth;
        	}
        }
        	
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(newWidth, surfaceHeight);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        	
        mSurfaceView.setLayoutParams(params);
        mUpdateLayout = false;
	}
	
	
	/**
	 * Thread passing decoded frames to GLView
	 */
	class VideoProcess implements Runnable {
		private Thread mThread;
		volatile boolean mShouldExit = false;
		
		public VideoProcess() {
			mThread = new Thread(this, "VideoProcess");
			mThread.start();
		}
		
		/**
		 * Wakes the waiting thread, joins it, then empties the queue.
		 */
		public void release() {
			mShouldExit = true;
			synchronized(mFramesQueue) {
				mFramesQueue.notify();
			}
			try {
				mThread.join();
			} catch (InterruptedException e) {
			}
			mThread = null;
			mFramesQueue.clear();
			mFramesQueue = null;
		}
		
		public void run() {
			while (!mShouldExit) {
				byte[] data = mFramesQueue.poll();
				if (data == null) {
                	synchronized (mFramesQueue) {
                		try {
                			if (mFramesQueue.isEmpty() && !mShouldExit)
                				mFramesQueue.wait();
                		} catch (InterruptedException e) {
                		}
                	}
                	continue;
				}

				// Each frame is drawn with the current mWidth and mHeight, not the size at the
				// time it was decoded.
				mGLView.addFrame(data, mWidth, mHeight, false, true, false);
			}
		}
	}
	
	/**
	 * Add H.264 data for HW decoder
	 * @param data encoded data
	 */
	public void addRawData(byte[] data, int width, int height, long pts) {
		if ((!mInPlay) || (data == null))
			return;
		
		// The first packet after opening always counts as a change, because both sizes start at 0.
		boolean sizeChanged = (mWidth != width) || (mHeight != height);
		mWidth = width;
		mHeight = height;
		
		if (sizeChanged) {
			Log.i(LOG, "new size: " + width + "x" + height);
			if (mEventListener != null)
				mEventListener.pmeEvent(PME_EVENT_NEW_RESOLUTION, 0);
			// The next timer tick resizes the SurfaceView for the new size.
			mUpdateLayout = true;
		}
				
		// The decoder is created lazily from this packet's size; later size changes reuse it.
		// Without a decoder the packet is dropped.
		if (mDecoder == null) {
			try {
				mDecoder = MediaCodec.createDecoderByType("video/avc");
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height); 
			// Surface output or YUV420 semi-planar byte output
			format.setInteger(MediaFormat.KEY_COLOR_FORMAT, mUseSurface ? 
					MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface : 
					MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
			// In surface mode the decoder draws into the SurfaceView's surface; otherwise it fills
			// byte buffers that are read back below.
			mDecoder.configure(format, 
					(mUseSurface) ? mSurfaceView.getHolder().getSurface() : null, 
					null, 0);
			mDecoder.start();
			// Fetched once after start, and indexed by the values dequeueInputBuffer returns.
			mInputBuffers = mDecoder.getInputBuffers();
			
			if (mVideoProcess == null) {
				mVideoProcess = new VideoProcess();
			}
		}
		
		// Waits up to 100000 microseconds (0.1 s) for a free input buffer; if none frees in time,
		// the packet is not queued.
		int inIndex = mDecoder.dequeueInputBuffer(100000);
		if (inIndex >= 0) {
			ByteBuffer buffer = mInputBuffers[inIndex];
			buffer.clear();
			buffer.put(data);
			mDecoder.queueInputBuffer(inIndex, 0, data.length, pts, 0);
		}

		// non-blocking poll for one decoded frame
		int outIndex = mDecoder.dequeueOutputBuffer(mInfo, 0);
		
		// Buffer or format change notices are consumed without further handling; the next packet
		// polls again.
		if ((outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) || (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED))
			return;
		// A negative result also means no frame is ready yet, so at most one frame is drained per
		// packet.
		if (outIndex < 0)
			return;

		mFrames++;
		if (mUseSurface) {
			// Passing true renders the buffer to the surface as it is returned.
			mDecoder.releaseOutputBuffer(outIndex, true);
		} else {
			// Copies mInfo.size bytes from position 0 so the codec buffer can be returned right
			// away.
			ByteBuffer buffer = mDecoder.getOutputBuffers()[outIndex];
			buffer.rewind();
			byte[] buf = new byte[mInfo.size];
			buffer.get(buf);
			mDecoder.releaseOutputBuffer(outIndex, false);
			synchronized(mFramesQueue) {
				// If a frame is still waiting, the new one is discarded and the consumer is only
				// woken again, so the queue never holds more than one frame.
				if (mFramesQueue.size() > 0) {
					mFramesQueue.notify();
				} else if (mFramesQueue.offer(buf)) {
					mFramesQueue.notify();
				}
			}
		}
	}
	
	// show last frame
	public void showLastFrame() {
		// Redraws with whatever frame the GLView already holds.
		if (mGLView != null)
			mGLView.requestRender();
	}

	/**
	 * Send event to host application
	 * 
	 * @param event event id
	 * @param param event code
	 */
	public void pmeEvent(int event, int param) {
		// Forwards to the listener set with setEventCallback; with no listener it only logs.
		Log.i(LOG, "event: " + event + " code: " + param );
		if (mEventListener != null)
			mEventListener.pmeEvent(event, param);
	}
}
