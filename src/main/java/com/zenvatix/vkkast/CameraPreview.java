/*
 * A SurfaceView that opens one camera with the legacy Camera API, shows its preview on its own
 * surface and forwards each preview frame with its size to an ICameraCallback. init() opens and
 * configures the camera. The preview starts once both the camera is open and the surface exists:
 * init() starts it if surfaceCreated() already ran, otherwise surfaceChanged() does. Flags
 * mSurfaceCreated, mSurfaceSet and mCameraStarted track those steps, and surfaceDestroyed() and
 * releaseCamera() reset them. Errors go to an ICameraErrorCallback whose argument says whether an
 * error was already reported since init().
 */
package com.zenvatix.vkkast;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.orhanobut.logger.Logger;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private Camera mCamera;
    private SurfaceHolder mHolder;
    private volatile boolean mCameraStarted = false;
    private volatile boolean mSurfaceSet = false;
    private volatile boolean mSurfaceCreated = false;
    private boolean mWasError;
    private int mCameraOrientation;
    private ICameraErrorCallback errorListener;
    private ICameraCallback listener;
    private int mNumCameras;
    /**
     * Index of the first front camera, or -1 if none was found. It is never reset, so a later
     * init() reopens the camera picked first.
     */
    public int mFirstFrontCamera = -1;
    /**
     * Camera to open; stays 0, the first camera, when there is no front camera.
     */
    private int mCurrentCamera = 0;

    public CameraPreview(Context context) {
        super(context);
        mHolder = getHolder();
        mHolder.addCallback(this);
    }


    /**
     * Every constructor registers the holder callback, so surface callbacks arrive however the
     * view is made.
     */
    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        mHolder = getHolder();
        mHolder.addCallback(this);
    }

    public CameraPreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mHolder = getHolder();
        mHolder.addCallback(this);
    }

    public CameraPreview(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mHolder = getHolder();
        mHolder.addCallback(this);
    }

    /**
     * Does nothing while a preview runs. Opens the camera, asks for a 640x480 YV12 preview and
     * registers the frame and error callbacks. Any failure releases the camera and is reported to
     * errorListener.
     */
    public void init(ICameraErrorCallback errListener) {
        if(mCameraStarted)
            return;
        mWasError = false;
        errorListener = errListener;
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        try {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            mNumCameras = Camera.getNumberOfCameras();
            for(int i = 0; i < mNumCameras; i++) {
                Camera.getCameraInfo(i, cameraInfo);
                if(mFirstFrontCamera < 0 && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    mFirstFrontCamera = i;
                    mCurrentCamera = mFirstFrontCamera;
                    break;
                }
            }
            mCamera = Camera.open(mCurrentCamera);
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(mCurrentCamera, info);
            // Mounting angle of the opened camera, exposed through getCameraOrientation().
            mCameraOrientation = info.orientation;
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setPreviewFormat(ImageFormat.YV12);
            parameters.setPreviewSize(640, 480);
            // setParameters() throws if the device rejects the size or format, which lands in the
            // catch below.
            mCamera.setParameters(parameters);

            parameters = mCamera.getParameters();

            parameters.getPreviewSize();
            mCamera.setPreviewCallback(this);
            // On a camera error the listener is told, the severity flag is raised for later
            // reports, and the camera is released so init() can open it again.
            mCamera.setErrorCallback((i, camera) -> {
                Logger.e("CAM ERROR " + i);
                if (errorListener != null) {
                    errorListener.onError(mWasError);
                    mWasError = true;
                }
                releaseCamera();
            });
            // Attaches and starts only if surfaceCreated() already ran; otherwise surfaceChanged()
            // does it once the surface exists.
            if(mSurfaceCreated && !mSurfaceSet) {
                mCamera.setPreviewDisplay(mHolder);
                mSurfaceSet = true;
            }
            if(mSurfaceSet && !mCameraStarted) {
                mCamera.startPreview();
                mCameraStarted = true;
            }
        } catch (Exception e){
            e.printStackTrace();
            releaseCamera();
            if(errorListener != null) {
                errorListener.onError(mWasError);
                mWasError = true;
            }
        }
    }
    public void	surfaceCreated(SurfaceHolder holder) {
        Log.d("tag", "surfaceCreated");
        synchronized (this) {
            mSurfaceCreated = true;
        }
    }


    // restarts the preview on the changed surface
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        Log.d("TAG", "surfaceChanged");
        if (holder.getSurface() == null){
            // preview surface does not exist
            return;
        }

        // stop preview before making changes
        synchronized (this) {
            try {
                if (mCameraStarted && mCamera != null) {
                    mCamera.stopPreview();
                    mCameraStarted = false;
                }
            } catch (Exception e){
                // ignore: tried to stop a non-existent preview
            }

            // start preview with new settings
            try {
                // The holder is attached once per surface. If no camera is open yet, nothing
                // starts here and init() does it later, since mSurfaceSet stays false.
                if (!mSurfaceSet && mCamera != null) {
                    mCamera.setPreviewDisplay(mHolder);
                    mSurfaceSet = true;
                }
                if (!mCameraStarted && mCamera != null) {
                    // The frame callback is registered again on every restart of the preview.
                    mCamera.setPreviewCallback(this);
                    mCamera.startPreview();
                    mCameraStarted = true;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // stops the preview only; the camera is released by releaseCamera()
        Log.d("tag", "surfaceDestroyed");
        synchronized (this) {
            try {
                if (mCameraStarted && mCamera != null) {
                    mCamera.stopPreview();
                    mCameraStarted = false;
                }
            } catch (Exception e) {
                // ignore: tried to stop a non-existent preview
            }
            // Clearing both flags makes the next surface get attached again, by init() or
            // surfaceChanged().
            mSurfaceSet = false;
            mSurfaceCreated = false;
        }
    }

    public void	onPreviewFrame(byte[] data, Camera camera) {
        // called when processing a frame
        try {
            if (listener != null) {
                // The size is read from the camera parameters on every frame. Any failure,
                // including one from the listener, is reported with the current severity flag,
                // which is not raised here.
                Camera.Size s = camera.getParameters().getPreviewSize();
                listener.onGetFrame(data, s.width, s.height);
            }
        } catch (Exception e) {
            if(errorListener != null) {
                errorListener.onError(mWasError);
            }
        }
    }

    /**
     * Stops the preview, unregisters the frame callback and frees the camera, resetting the flags
     * so a later init() starts over. Does nothing if no camera is open.
     */
    public void	releaseCamera() {
        if (mCamera != null){
            Log.d("TAG", "releasing camera");
            mCamera.stopPreview();
            mCamera.setPreviewCallback(null);
            mCamera.release();        // release the camera for other applications
            mCamera = null;
            mSurfaceSet = false;
            mCameraStarted = false;
            Log.d("TAG", "done releasing camera");
        }
    }

    public void setErrorListener(ICameraErrorCallback errListener) {
        errorListener = errListener;
    }

    public interface ICameraErrorCallback {
        /**
         * isSevereError is true when an error from the camera or init() was already reported since
         * the last init().
         */
        void onError(boolean isSevereError);
    }

    public void setListener(ICameraCallback listener) {
        this.listener = listener;
    }

    public interface ICameraCallback {
        /**
         * data is the raw preview buffer in the format set by init(); width and height are the
         * current preview size.
         */
        void onGetFrame(byte[] data, int width, int height);
    }

    public int getCameraOrientation() {
        return this.mCameraOrientation;
    }
}
