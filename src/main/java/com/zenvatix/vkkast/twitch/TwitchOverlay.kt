/*
 * Runs a Twitch stream as an overlay service built on the shared overlay base. Each start command
 * either tears the stream down, when the ACTION extra is ACTION_DESTROY, or builds the session
 * from the parceled StreamData. The control view callback toggles camera, mic, comments and
 * screen, stores each new state in streamData and logs a click. TwitchChat messages go to the
 * comments view and HUD on the UI thread, while a Handler loop polls the Twitch API every 15
 * seconds for the viewer count.
 */
package com.zenvatix.vkkast.twitch

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.view.View
import com.zenvatix.vkkast.R
import com.zenvatix.vkkast.StartActivity
import com.zenvatix.vkkast.StreamData
import com.zenvatix.vkkast.eventbus.OnGetCapturePermission
import com.zenvatix.vkkast.models.Comment
import com.zenvatix.vkkast.overlay.AbstractCommentsView
import com.zenvatix.vkkast.overlay.AbstractControlView
import com.zenvatix.vkkast.overlay.BaseCommentsView
import com.zenvatix.vkkast.overlay.BaseControlView
import com.zenvatix.vkkast.overlay.IControlView
import com.zenvatix.vkkast.statistics.onelog.Actions
import com.zenvatix.vkkast.statistics.onelog.OneLogPlace
import com.zenvatix.vkkast.statistics.onelog.OneLogUtils
import com.zenvatix.vkkast.twitch.api.ApiFactory
import com.zenvatix.vkkast.twitch.api.StreamInfo
import com.zenvatix.vkkast.youtube.AbstractOverlayService
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Сервис стрима twitch
 */
class TwitchOverlay : AbstractOverlayService() {

    /**
     * Holds the current toggle state. It is assigned only after init() runs, so it must not be
     * read before that point.
     */
    internal lateinit var streamData: StreamData
    private var viewersHandler: Handler? = null
    private var viewersRunnable: Runnable? = null
    internal lateinit var chatHelper: TwitchChat

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        val result = super.onStartCommand(intent, flags, startId)
        // This destroy path returns before init, so it skips the setup of streamData, chat and
        // polling below.
        if (intent.getStringExtra("ACTION") != null && intent.getStringExtra("ACTION").equals("ACTION_DESTROY", ignoreCase = true)) {
            stopStream()
            stopSelf()
            return Service.START_NOT_STICKY
        }
        init()
        showCameraToolTip()
        streamData = intent.getParcelableExtra("PARAM_STREAM_DATA")
        setCameraEnabled(streamData.isCameraEnabled)
        setMicEnabled(streamData.isMicEnabled)
        setCommentsEnabled(streamData.isCommentsEnabled)

        controlView.setCallback(object : IControlView.ControlViewCallback {
            override fun onCameraIconClick() {
                restartControlViewHideTimer()
                // The inverted value is applied first, and then the field is flipped, so the log
                // reads the new state. For example, with the camera on, this calls
                // setCameraEnabled(false), the field becomes false, and camera_off is logged.
                setCameraEnabled(!streamData.isCameraEnabled)
                streamData.isCameraEnabled = !streamData.isCameraEnabled
                OneLogUtils.uiClickWithPlace(OneLogPlace.overlay_twitch, if (streamData.isCameraEnabled) Actions.camera_on.name else Actions.camera_off.name)
            }

            override fun onMicIconClick() {
                restartControlViewHideTimer()
                setMicEnabled(!streamData.isMicEnabled)
                streamData.isMicEnabled = !streamData.isMicEnabled
                OneLogUtils.uiClickWithPlace(OneLogPlace.overlay_twitch, if (streamData.isMicEnabled) Actions.mic_on.name else Actions.mic_off.name)
            }

            override fun onCommentsIconClick() {
                restartControlViewHideTimer()
                // There is no separate flip here because the setCommentsEnabled override already
                // writes the field. The visibility and log below therefore read the new value.
                setCommentsEnabled(!streamData.isCommentsEnabled)
                commentsView?.also { it.visibility = if (streamData.isCommentsEnabled) View.VISIBLE else View.GONE }
                OneLogUtils.uiClickWithPlace(OneLogPlace.overlay_twitch, if (streamData.isCommentsEnabled) Actions.comments_on.name else Actions.comments_off.name)
            }

            override fun onPlayPauseStreamClick() {
                restartControlViewHideTimer()
                setScreenEnabled(!streamData.isScreenEnabled)
                streamData.isScreenEnabled = !streamData.isScreenEnabled
                OneLogUtils.uiClickWithPlace(OneLogPlace.overlay_twitch, if (streamData.isScreenEnabled) Actions.screen_on.name else Actions.screen_off.name)
            }

            override fun onStopStreamClick() {
                // Runs on the UI thread because stopStreamWithUI updates the control view.
                runOnUiThread {
                    OneLogUtils.uiClickWithPlace(OneLogPlace.overlay_twitch, Actions.stop_stream.name)
                    stopStreamWithUI()
                }
            }

            override fun onQuitClicked() {
                OneLogUtils.uiClickWithPlace(OneLogPlace.overlay_twitch, Actions.quit.name)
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
                OneLogUtils.uiClickWithPlace(OneLogPlace.overlay_twitch, Actions.start_new.name)
                // FLAG_ACTIVITY_NEW_TASK is needed when an activity is started from a Service
                // context rather than from another activity.
                val mainAppIntent = Intent(this@TwitchOverlay, StartActivity::class.java)
                mainAppIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(mainAppIntent)
                stopSelf()
            }

            override fun onAvatarSizeChanged(dpSize: Int) {
                changeAvatarSize(dpSize)
            }
        })
        controlView.hideLikes()
        initComments(streamData.isCommentsEnabled)
        initChat()
        // Wraps the permission result code and intent kept by the base in an
        // OnGetCapturePermission event and handles it directly. This happens only after comments
        // and chat are set up.
        onGetCapturePermissionEvent(OnGetCapturePermission(permissionResultCode, permissionIntent))
        startViewersRunnable()

        return result
    }

    /**
     * Logs stop_now, stops the stream, and then switches the control view into its stopped state.
     */
    fun stopStreamWithUI() {
        OneLogUtils.uiClickWithPlace(OneLogPlace.overlay_twitch, Actions.stop_now.name)
        stopStream()
        controlView.onStopStream()
    }

    /**
     * Помощник для чата twitch
     */
    private fun initChat() {
        chatHelper = TwitchChat(object : TwitchChat.TwitchCallback {
            override fun onConnected() {
            }

            override fun onDisconnected() {
            }

            override fun onMessage(comment: Comment) {
                runOnUiThread {
                    // The comments view also gets isOverlayVisible, while the HUD receives every
                    // message regardless.
                    commentsView?.addComment(comment, isOverlayVisible)
                    hudController.addComment(comment)
                }
            }
        })
        // Passes the client id, the saved token and the channel display name. Channel info must
        // already be stored in TwitchPrefs because it is force-unwrapped.
        chatHelper.init(getString(R.string.twitch_client_id), TwitchPrefs.getToken(this), TwitchPrefs.getChannelInfo(this)!!.displayName)
    }

    /**
     * The base stop runs first. Then the poll loop is halted and the chat is released, so no new
     * viewer requests are posted afterwards.
     */
    override fun stopStream() {
        super.stopStream()
        stopViewersRunnable()
        chatHelper.destroy()
    }

    /**
     * Запустим цикл обновления инфо о стриме
     * Это нужно для получения инфы о количестве зрителей
     */
    private fun startViewersRunnable() {
        // The channel id is read once, before the loop starts, so every poll reuses the same
        // value.
        val channelId = java.lang.Long.valueOf(TwitchPrefs.getChannelInfo(this@TwitchOverlay)!!.id)!!

        // A Handler created this way binds to the current thread's looper, which here is the
        // service's main thread. The runnable therefore runs there.
        viewersHandler = Handler()
        viewersRunnable = object : Runnable {
            override fun run() {
                // Clears any queued post so that at most one delayed poll is pending, even if run
                // fires while another post is still waiting.
                viewersHandler!!.removeCallbacksAndMessages(null)
                ApiFactory.getTwitchApi()
                        .getStreamInfo(getString(R.string.twitch_client_id), channelId)
                        .enqueue(object : Callback<StreamInfo> {
                            override fun onResponse(call: Call<StreamInfo>, response: Response<StreamInfo>) {
                                // The count is updated only when the body has a non-null stream.
                                // Every outcome, including a null body or a failure, reschedules
                                // only while isStarted, so the loop ends once streaming stops.
                                if (response.body() != null && response.body()!!.stream != null) {
                                    controlView.updateViewersCount(response.body()!!.viewersCount)
                                    if (isStarted) {
                                        viewersHandler!!.postDelayed(viewersRunnable, 15000)
                                    }
                                } else {
                                    if (isStarted) {
                                        viewersHandler!!.postDelayed(viewersRunnable, 15000)
                                    }
                                }
                            }

                            override fun onFailure(call: Call<StreamInfo>, t: Throwable) {
                                if (isStarted) {
                                    viewersHandler!!.postDelayed(viewersRunnable, 15000)
                                }
                            }
                        })
            }
        }
        // The first poll happens 15 seconds after start rather than immediately.
        viewersHandler!!.postDelayed(viewersRunnable, 15000)
    }

    /**
     * Останавливаем цикл обновления стрима
     */
    private fun stopViewersRunnable() {
        // Drops pending posts. A request already in flight can still complete, but its callback
        // reposts only while isStarted is true.
        viewersHandler!!.removeCallbacksAndMessages(null)
    }

    override fun setControlView(): AbstractControlView {
        return BaseControlView(this)
    }

    override fun provideCommentsView(): AbstractCommentsView {
        return BaseCommentsView(this)
    }

    /**
     * Mirrors the flag into streamData, so the initial call in onStartCommand and the comments
     * toggle share one source of state.
     */
    override fun setCommentsEnabled(commentsEnabled: Boolean) {
        super.setCommentsEnabled(commentsEnabled)
        streamData.isCommentsEnabled = commentsEnabled
    }
}
