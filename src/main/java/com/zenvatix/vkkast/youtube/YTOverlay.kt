/*
 * Runs a live-streaming overlay service whose stream is tied to a YouTube broadcast.
 * onStartCommand either tears the service down, or reads the broadcast ids and StreamData from the
 * intent, applies the camera, mic and comments flags and wires the control view's buttons. When
 * the base service reports the stream started, a SetActiveStatusTask activates the broadcast. Only
 * when that succeeds with an id does the overlay add a floating chat WebView and drop the loading
 * view. Stopping goes through stopStream, which ends the YouTube broadcast when a token and
 * broadcastId exist and then lets the base stop.
 */
package com.zenvatix.vkkast.youtube

import android.app.Service
import android.content.Intent
import android.graphics.PixelFormat
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.zenvatix.vkkast.R
import com.zenvatix.vkkast.StartActivity
import com.zenvatix.vkkast.StreamData
import com.zenvatix.vkkast.eventbus.OnGetCapturePermission
import com.zenvatix.vkkast.overlay.AbstractCommentsView
import com.zenvatix.vkkast.overlay.AbstractControlView
import com.zenvatix.vkkast.overlay.BaseControlView
import com.zenvatix.vkkast.overlay.IControlView
import com.zenvatix.vkkast.statistics.onelog.Actions
import com.zenvatix.vkkast.statistics.onelog.OneLogPlace
import com.zenvatix.vkkast.statistics.onelog.OneLogUtils
import com.zenvatix.vkkast.utils.injectCSS
import com.zenvatix.vkkast.utils.setDesktopMode
import com.zenvatix.vkkast.youtube.api.SetActiveStatusTask
import com.zenvatix.vkkast.youtube.api.StopLiveTask

import java.io.IOException

class YTOverlay : AbstractOverlayService() {

    companion object {
        /**
         * Intent extra keys read in onStartCommand; the stream data itself comes under the literal
         * key "PARAM_STREAM_DATA" instead.
         */
        val PARAM_BROADCAST_ID = "PARAM_BROADCAST_ID"
        val PARAM_BOUNDED_STREAM_ID = "PARAM_BOUNDED_STREAM_ID"
    }

    /**
     * Casts on each read, which holds while controlView is the BaseControlView returned by
     * setControlView.
     */
    private val baseControlView: BaseControlView
        get() {
            return controlView as BaseControlView
        }
    /**
     * Set from the intent in onStartCommand and passed with broadcastId to the activation task in
     * onStreamStarted; reading it before assignment throws.
     */
    private lateinit var boundedStreamId: String

    //     задача перевода трансляции в активный режим
    val broadcastStatusTask: SetActiveStatusTask = SetActiveStatusTask()

    /**
     * Holds the current toggle state and must be assigned before setCommentsEnabled is first
     * called, since that override writes into it.
     */
    internal lateinit var streamData: StreamData

    override fun provideCommentsView(): AbstractCommentsView? = null

    /**
     * Null until initComments inflates the chat, which happens only after activation succeeds, so
     * each use outside initComments checks for null.
     */
    var commentsWebContainer: View? = null

    /**
     * Keeps streamData in step with the base flag, so a caller toggling comments needs no second
     * write.
     */
    override fun setCommentsEnabled(status: Boolean) {
        super.setCommentsEnabled(status)
        streamData.isCommentsEnabled = status
    }

    /**
     * The destroy path returns START_NOT_STICKY so the system does not recreate the service; every
     * other path returns whatever the base onStartCommand returned.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        val notificationId = super.onStartCommand(intent, flags, startId)
        // Matches "ACTION_DESTROY" ignoring case; stopStream runs only if a stream was started,
        // then the service stops itself.
        if (intent.getStringExtra("ACTION") != null
                && intent.getStringExtra("ACTION").equals("ACTION_DESTROY", ignoreCase = true)) {
            if (isStarted) {
                stopStream()
            }
            stopSelf()
            return Service.START_NOT_STICKY
        } else {
            // Order matters here: streamData must be read before the three setters below, because
            // setCommentsEnabled writes back into it.
            init()
            broadcastId = intent.getStringExtra(PARAM_BROADCAST_ID)
            boundedStreamId = intent.getStringExtra(PARAM_BOUNDED_STREAM_ID)
            streamData = intent.getParcelableExtra("PARAM_STREAM_DATA") as StreamData
            setCameraEnabled(streamData.isCameraEnabled)
            setMicEnabled(streamData.isMicEnabled)
            setCommentsEnabled(streamData.isCommentsEnabled)

            controlView.setCallback(object : IControlView.ControlViewCallback {
                override fun onCameraIconClick() {
                    restartControlViewHideTimer()
                    // setCameraEnabled gets the negated old flag and then streamData is flipped, so
                    // both end on the same new value.
                    setCameraEnabled(!streamData.isCameraEnabled)
                    streamData.isCameraEnabled = !streamData.isCameraEnabled
                    OneLogUtils.uiClickWithPlace(OneLogPlace.overlay_youtube,
                            (if (streamData.isCameraEnabled) Actions.camera_on else Actions.camera_off).name)
                }

                override fun onMicIconClick() {
                    restartControlViewHideTimer()
                    setMicEnabled(!streamData.isMicEnabled)
                    streamData.isMicEnabled = !streamData.isMicEnabled
                    OneLogUtils.uiClickWithPlace(OneLogPlace.overlay_youtube,
                            (if (streamData.isMicEnabled) Actions.mic_on else Actions.mic_off).name)
                }

                override fun onCommentsIconClick() {
                    restartControlViewHideTimer()
                    // When canEnableComments is false, the click only restarts the hide timer and
                    // nothing is toggled or logged.
                    if (!streamData.canEnableComments) {
                        return
                    }
                    // Unlike the camera and mic handlers there is no second flip, because the
                    // setCommentsEnabled override already stores the new value; false becomes true
                    // once, not back to false.
                    setCommentsEnabled(!streamData.isCommentsEnabled)
                    // The container is absent until activation succeeds, so before that only the
                    // flag changes.
                    if (commentsWebContainer != null) {
                        commentsWebContainer!!.visibility = if (streamData.isCommentsEnabled) View.VISIBLE else View.GONE
                    }
                    OneLogUtils.uiClickWithPlace(OneLogPlace.overlay_youtube,
                            (if (streamData.isCommentsEnabled) Actions.comments_on else Actions.comments_off).name)
                }

                override fun onPlayPauseStreamClick() {
                    restartControlViewHideTimer()
                    // Same negate-then-flip pattern as the camera, applied to screen capture.
                    setScreenEnabled(!streamData.isScreenEnabled)
                    streamData.isScreenEnabled = !streamData.isScreenEnabled
                    OneLogUtils.uiClickWithPlace(OneLogPlace.overlay_youtube,
                            (if (streamData.isScreenEnabled) Actions.screen_on else Actions.screen_off).name)
                }

                override fun onStopStreamClick() {
                    // Posted to the UI thread so logging, the stop sequence and the control view
                    // update all run there.
                    runOnUiThread(Runnable {
                        OneLogUtils.uiClickWithPlace(OneLogPlace.overlay_youtube, Actions.stop_stream.name)
                        stopStreamWithUI()
                    })
                }

                override fun onQuitClicked() {
                    // Only records the click; nothing is stopped here.
                    OneLogUtils.uiClickWithPlace(OneLogPlace.overlay_youtube, Actions.quit.name)
                }

                override fun onRateBackgroundClicked() {
                    stopSelf()
                }

                override fun closeCameraAndComents() {
                    removeCameraAndComments()
                }

                override fun onRestartControlViewHideTimer() {
                    restartControlViewHideTimer()
                }

                override fun onStartAgainClicked() {
                    OneLogUtils.uiClickWithPlace(OneLogPlace.overlay_youtube, Actions.start_new.name)
                    val intent = Intent(this@YTOverlay, StartActivity::class.java)
                    // A Service context has no task of its own, so starting an activity from it
                    // needs FLAG_ACTIVITY_NEW_TASK; the overlay then stops itself.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                    stopSelf()
                }

                override fun onAvatarSizeChanged(dp: Int) {
                    this@YTOverlay.changeAvatarSize(dp)
                }

            })
            controlView.hideLikes()
            // With the callback and flags in place, feeds the stored permissionResultCode and
            // permissionIntent into onGetCapturePermissionEvent as if that event had just arrived.
            onGetCapturePermissionEvent(OnGetCapturePermission(permissionResultCode, permissionIntent))
        }
        return notificationId
    }


    override fun setControlView(): AbstractControlView {
        // The real controls in outView stay hidden behind a loading view showing the creating
        // status; onSuccess hides it after activation.
        val view = BaseControlView(this)
        view.outView.visibility = View.GONE
        view.showLoading()
        view.setLoadingStatus(getString(R.string.yt_creating_status))
        return view
    }


    override fun onStreamStarted() {
        super.onStreamStarted()
        Log.d("YouTubeLog", "onStreamStarted: пытаюсь начать стрим$broadcastId $boundedStreamId")
        // The loading view stays up until activation succeeds with a non-null id; a null id
        // shows the tooltip but leaves comments uninitialised and loading shown.
        broadcastStatusTask.setBroadcastStatus(YTPrefs.getToken(this), broadcastId, boundedStreamId, object : SetActiveStatusTask.StatusCallback<String?> {
            override fun onSuccess(activeBroadcastId: String?) {
                Log.d("YouTubeLog", "onStreamStarted: успешно")
                showCameraToolTip()
                if (activeBroadcastId != null) {
                    // Replacing broadcastId first means both the chat URL in initComments and
                    // StopLiveTask in stopStream use the id the task returned.
                    broadcastId = activeBroadcastId
                    initComments(streamData.isCommentsEnabled)
                    baseControlView.hideLoading()
                }
            }

            override fun onError(ex: Exception?, error: String?) {
                Log.d("YouTubeLog", "onStreamStarted: поражение(")
                // On failure the stream is stopped, which also tries to end the broadcast on
                // YouTube when a token and id exist.
                stopStream()
            }
        })
    }

    fun stopStreamWithUI() {
        // Cancels an activation request that is still running before stopping, then logs and tells
        // the control view the stream ended.
        if (broadcastStatusTask.isActive) {
            Log.e("YouTubeLog", "IS ACTIVE")
            broadcastStatusTask.cancel()
        }
        stopStream()
        OneLogUtils.uiClickWithPlace(OneLogPlace.overlay_youtube, Actions.stop_now.name)
        controlView.onStopStream()
    }

    override fun stopStream() {
        // The broadcast is ended only when both a token and broadcastId are present;
        // super.stopStream runs in every case.
        if (YTPrefs.getToken(this) != null) {
            if (broadcastId != null) StopLiveTask().stopBroadcast(YTPrefs.getToken(this), broadcastId)
        }
        super.stopStream()
    }

    override fun initComments(status: Boolean) {
        // Each call inflates a new container and replaces the stored reference.
        commentsWebContainer = LayoutInflater.from(this).inflate(R.layout.comments_webview, null)
        val wvComments = commentsWebContainer!!.findViewById<WebView>(R.id.wvComments)
        val vClose = commentsWebContainer!!.findViewById<ImageView>(R.id.vClose)
        vClose.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Closing hides the window and clears the flag, which through the override also
                // resets streamData.isCommentsEnabled.
                commentsWebContainer!!.visibility = View.GONE
                setCommentsEnabled(false)
            }
        })

        val vDrag = commentsWebContainer!!.findViewById<TextView>(R.id.vDrag)
        val webSettings = wvComments.settings
        webSettings.javaScriptEnabled = true
        wvComments.setDesktopMode()
        // The WebView stays invisible until the page finishes and youtube_chat.css is injected; if
        // injection throws IOException a toast shows and the chat stays invisible.
        wvComments.visibility = View.INVISIBLE
        wvComments.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                try {
                    wvComments.injectCSS(this@YTOverlay, "youtube_chat.css")
                    wvComments.visibility = View.VISIBLE
                } catch (e: IOException) {
                    Toast.makeText(this@YTOverlay, R.string.yt_chat_error, Toast.LENGTH_LONG).show()
                }
                super.onPageFinished(view, url)
            }
        }
        // The chat URL depends on broadcastId, which onSuccess has just replaced with the returned
        // id.
        wvComments.loadUrl(BaseControlView.BASE_CHAT_URL + broadcastId)
        // Touches on the drag handle go to onTouchComm along with the whole container, and its
        // result decides whether the event is consumed.
        vDrag.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                return onTouchComm(commentsWebContainer, event)
            }
        })
        // The window takes no key focus, and with FLAG_NOT_TOUCH_MODAL touches outside it reach
        // windows behind; the WRAP_CONTENT size is replaced just below.
        val paramsComments = WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT
        )
        paramsComments.gravity = Gravity.START or Gravity.TOP
        // Fixed at 250 by 270 dp and placed 90 dp below the top of the screen.
        paramsComments.width = dpToPx(250)
        paramsComments.height = dpToPx(270)
        // x is the screen width in pixels minus the window's 250 dp width, so the chat's right
        // edge meets the screen's.
        paramsComments.x = resources.displayMetrics.widthPixels - dpToPx(250)
        paramsComments.y = dpToPx(90)
        commentsWebContainer?.elevation = 1f
        wm.addView(commentsWebContainer, paramsComments)
        // Re-adding cameraLayout after the chat window puts the camera above it in z-order;
        // removeView requires cameraLayout to be attached to wm already.
        wm.removeView(cameraLayout)
        wm.addView(cameraLayout, cameraLayout!!.layoutParams)
        // The window is added even when comments are off, only hidden, so later toggles just
        // change its visibility.
        commentsWebContainer?.visibility = if (status) View.VISIBLE else View.GONE
    }

    override fun onDestroy() {
        // Removes the chat window only if it was created, and cancels the activation request
        // before the base teardown runs.
        if (commentsWebContainer != null) {
            wm.removeView(commentsWebContainer)
        }
        broadcastStatusTask.cancel()
        super.onDestroy()
    }
}
