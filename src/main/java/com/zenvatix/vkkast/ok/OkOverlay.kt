/*
 * Runs the overlay service for a live stream and its chat. onStartCommand either stops everything
 * on a destroy action or reads the chat server, login key, stream data and streamer id from the
 * intent. It then wires the control-view buttons, which flip camera, mic, comments and screen,
 * store each new state in streamData and log a click. startStream builds the comments view and
 * opens the chat through chatHelper with this service as listener, and incoming text messages
 * become Comment objects for the comments view and HUD. streamData and streamerId are lateinit, so
 * every callback that reads them depends on onStartCommand having set them first.
 */
package com.zenvatix.vkkast.ok

import android.content.Intent
import android.view.View

import com.zenvatix.vkkast.ACTION
import com.zenvatix.vkkast.ACTION_DESTROY
import com.zenvatix.vkkast.PARAM_CHAT_SERVER
import com.zenvatix.vkkast.PARAM_SOCKET_LOGIN_KEY
import com.zenvatix.vkkast.PARAM_STREAMER_ID
import com.zenvatix.vkkast.PARAM_STREAM_DATA
import com.zenvatix.vkkast.StartActivity
import com.zenvatix.vkkast.StreamData
import com.zenvatix.vkkast.eventbus.OnGetCapturePermission
import com.zenvatix.vkkast.models.Comment
import com.zenvatix.vkkast.ok.chat.NetworkExecutor
import com.zenvatix.vkkast.ok.chat.player.PlayerDataFragment
import com.zenvatix.vkkast.ok.chat.websocket.WMessage
import com.zenvatix.vkkast.ok.chat.websocket.WMessageCall
import com.zenvatix.vkkast.ok.chat.websocket.WMessageKaraokeReq
import com.zenvatix.vkkast.ok.chat.websocket.WMessageLogin
import com.zenvatix.vkkast.ok.chat.websocket.WMessageNamesRes
import com.zenvatix.vkkast.ok.chat.websocket.WMessageOrientation
import com.zenvatix.vkkast.ok.chat.websocket.WMessageText
import com.zenvatix.vkkast.ok.chat.websocket.WUser
import com.zenvatix.vkkast.ok.chat.websocket.typing.TypingType
import com.zenvatix.vkkast.overlay.AbstractCommentsView
import com.zenvatix.vkkast.overlay.BaseCommentsView
import com.zenvatix.vkkast.overlay.BaseControlView
import com.zenvatix.vkkast.overlay.IControlView
import com.zenvatix.vkkast.statistics.onelog.Actions
import com.zenvatix.vkkast.statistics.onelog.OneLogPlace
import com.zenvatix.vkkast.statistics.onelog.OneLogUtils
import com.zenvatix.vkkast.utils.SaveSessionHelper
import com.zenvatix.vkkast.youtube.AbstractOverlayService

class OkOverlay : AbstractOverlayService(), PlayerDataFragment.Listener {

    /**
     * Built with the service and used by createSocketConnection and stopStream; its constructor
     * arguments are fixed literals.
     */
    internal val chatHelper = PlayerDataFragment(true, 0, false, "73", 0L, NetworkExecutor.executor)
    /**
     * Set from the intent in onStartCommand and read by every control callback as the current
     * toggle state; reading it before that throws UninitializedPropertyAccessException.
     */
    internal lateinit var streamData: StreamData
    internal lateinit var streamerId: String

    /**
     * Kept from the last start intent until startStream hands them to chatHelper.init; null if the
     * extras are absent.
     */
    private var chatServer: String? = null
    private var loginKey: String? = null

    override fun setControlView(): BaseControlView = BaseControlView(this)

    override fun provideCommentsView(): AbstractCommentsView? = BaseCommentsView(this)

    /**
     * Writes the new state into streamData after the base class applies it, so later taps flip
     * from the stored value.
     */
    override fun setCommentsEnabled(isEnabled: Boolean) {
        super.setCommentsEnabled(isEnabled)
        streamData.isCommentsEnabled = isEnabled
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        val code: Int = super.onStartCommand(intent, flags, startId)
        // A destroy request returns before any field is read from the intent, so the rest of this
        // method runs only for start intents.
        if (intent.getStringExtra(ACTION) != null) {
            if (intent.getStringExtra(ACTION).equals(ACTION_DESTROY, ignoreCase = true)) {
                stopStream()
                stopSelf()
                return START_NOT_STICKY
            }
        }
        chatServer = intent.getStringExtra(PARAM_CHAT_SERVER)
        loginKey = intent.getStringExtra(PARAM_SOCKET_LOGIN_KEY)
        // Both stream data and streamer id are required: these fields are non-null, so a missing
        // extra fails at assignment.
        streamData = intent.getParcelableExtra(PARAM_STREAM_DATA)
        streamerId = intent.getStringExtra(PARAM_STREAMER_ID)

        init()

        showCameraToolTip()


        // Applies the stored camera and mic states before the controls can change them.
        setCameraEnabled(streamData.isCameraEnabled)
        setMicEnabled(streamData.isMicEnabled)


        controlView.setCallback(object : IControlView.ControlViewCallback {
            override fun onCameraIconClick() {
                restartControlViewHideTimer()
                // The flipped value is applied first and then stored, so the log shows the new
                // state; for example, camera true becomes setCameraEnabled(false), is stored as
                // false and logs camera_off.
                setCameraEnabled(!streamData.isCameraEnabled)

                streamData.isCameraEnabled = !streamData.isCameraEnabled

                OneLogUtils.uiClickWithPlace(OneLogPlace.overlay_ok, if (streamData.isCameraEnabled) Actions.camera_on.name else Actions.camera_off.name)
            }

            override fun onMicIconClick() {
                restartControlViewHideTimer()
                setMicEnabled(!streamData.isMicEnabled)
                streamData.isMicEnabled = !streamData.isMicEnabled

                OneLogUtils.uiClickWithPlace(OneLogPlace.overlay_ok, if (streamData.isMicEnabled) Actions.mic_on.name else Actions.mic_off.name)
            }

            override fun onCommentsIconClick() {
                restartControlViewHideTimer()
                // setCommentsEnabled already stores the flipped value in streamData, so no
                // separate flip follows and the visibility check below sees the new state.
                setCommentsEnabled(!streamData.isCommentsEnabled)
                commentsView?.visibility = if (streamData.isCommentsEnabled) View.VISIBLE else View.GONE

                OneLogUtils.uiClickWithPlace(OneLogPlace.overlay_ok, (if (streamData.isCommentsEnabled) Actions.comments_on else Actions.comments_off).name)
            }

            override fun onPlayPauseStreamClick() {
                restartControlViewHideTimer()
                setScreenEnabled(!streamData.isScreenEnabled)

                streamData.isScreenEnabled = !streamData.isScreenEnabled

                OneLogUtils.uiClickWithPlace(OneLogPlace.overlay_ok, if (streamData.isScreenEnabled) Actions.screen_on.name else Actions.screen_off.name)
            }

            override fun onStopStreamClick() {
                // Posted to the UI thread because stopStreamWithUI updates the control view; the
                // streamer id is saved after the stream stops.
                runOnUiThread {
                    OneLogUtils.uiClickWithPlace(OneLogPlace.overlay_ok, Actions.stop_stream.name)

                    stopStreamWithUI()


                    SaveSessionHelper.saveOkGroup(this@OkOverlay, streamerId)
                }
            }

            override fun onQuitClicked() {
                OneLogUtils.uiClickWithPlace(OneLogPlace.overlay_ok, Actions.quit.name)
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

            // Opens StartActivity in a new task, which a service context needs in order to start
            // an activity, then ends this service.
            override fun onStartAgainClicked() {
                OneLogUtils.uiClickWithPlace(OneLogPlace.overlay_ok, Actions.start_new.name)

                val intent = Intent(this@OkOverlay, StartActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
                stopSelf()
            }

            override fun onAvatarSizeChanged(dpSize: Int) {
                changeAvatarSize(dpSize)
            }
        })
        controlView.hideLikes()

        // Passes the stored permission result straight to the capture-permission handler instead
        // of waiting for an event.
        onGetCapturePermissionEvent(OnGetCapturePermission(permissionResultCode, permissionIntent))

        return code
    }

    override fun onCreate() {
        super.onCreate()
    }

    /**
     * Reached from the stop button, so one click logs both stop_stream and stop_now before the
     * stream and chat are torn down and the controls switch to their stopped state.
     */
    fun stopStreamWithUI() {
        OneLogUtils.uiClickWithPlace(OneLogPlace.overlay_ok, Actions.stop_now.name)

        stopStream()

        controlView.onStopStream()

    }

    /**
     * Adds chat teardown to the base stop; the destroy action also reaches this.
     */
    override fun stopStream() {
        super.stopStream()
        chatHelper.destroy()
    }

    /**
     * Depends on chatServer and loginKey having been set by onStartCommand; the listener is
     * registered after init.
     */
    private fun createSocketConnection() {
        chatHelper.init("123", chatServer, loginKey)
        chatHelper.addListener(this)
    }

    /**
     * The comments view is built before the socket opens, so it exists when the first messages
     * come in.
     */
    override fun startStream(streamUrl: String) {
        super.startStream(streamUrl)
        initComments(streamData.isCommentsEnabled)
        createSocketConnection()
    }

    /**
     * Listener callbacks with empty bodies are events this overlay ignores.
     */
    override fun handleInvalidOrientation(orientation: Int) {}

    override fun setCanWrite(status: PlayerDataFragment.CommentingStatus) {}

    /**
     * Re-applies the stored comments setting once chat login succeeds; messagesBlocked is not
     * used.
     */
    override fun onLoggedIn(messagesBlocked: Boolean, message: WMessageLogin) {
        setCommentsEnabled(streamData.isCommentsEnabled)
    }

    override fun onNoChat() {}

    override fun onChatClosed() {}

    override fun onViewersUpdated(names: WMessageNamesRes) {}

    override fun onViewerStateChanged(user: WUser, connected: Boolean) {}

    override fun onOrientation(o: WMessageOrientation) {}

    override fun onUserTyping(type: TypingType) {}

    override fun onStreamContinue() {}

    override fun onStreamPause() {}

    override fun onStreamScreened() {}

    /**
     * Only text messages are shown and other kinds are dropped. The date is 0 and there are no
     * attachments, so each comment carries just the text, the author's full name and the avatar;
     * the HUD always gets the comment, while the comments view only does if it exists.
     */
    override fun onMessageAdded(message: WMessage) {
        if (message is WMessageText) {
            val comment = Comment(message.text, message.user.fullName, message.user.avatarUrl, 0, null, null)
            commentsView?.addComment(comment, isOverlayVisible)
            hudController.addComment(comment)
        }
    }

    override fun onResetMessages(visibleMessages: MutableList<WMessage>) {}

    override fun onOnlinesCountUpdated(onlines: Int, anonymViewers: Int) {
        // onlines already counts the anonymous viewers.
        controlView.updateViewersCount(onlines)
    }

    override fun onLikesReceived(count: Int) {
        controlView.updateLikesCount(count)
    }

    override fun onSongStateUpdate(message: WMessageKaraokeReq) {}

    /**
     * Stores camera-off after the base handling, so the next camera tap asks for true and turns it
     * on again.
     */
    override fun onCameraError() {
        super.onCameraError()
        streamData.isCameraEnabled = false
    }

    override fun onCall(call: WMessageCall) {}
}
