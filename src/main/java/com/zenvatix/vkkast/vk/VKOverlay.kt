/*
 * Service that runs the overlay for a VK live stream. On start it reads the video, post, group and
 * stream settings from the intent and applies the camera, mic and comment toggles. It then wires
 * the control panel's buttons and starts a data provider that feeds comments, viewer counts and
 * like counts into the views. Toggle state lives in streamData, so the UI and the base service see
 * the same values. An ACTION_DESTROY intent or the stop button stops the base stream and the
 * provider, and sends a video.stopStreaming request to VK.
 */
package com.zenvatix.vkkast.vk

import android.content.Intent
import android.view.View
import com.zenvatix.vkkast.StartActivity
import com.zenvatix.vkkast.StreamData
import com.zenvatix.vkkast.eventbus.OnGetCapturePermission
import com.zenvatix.vkkast.models.Comment
import com.zenvatix.vkkast.models.IOnGetData
import com.zenvatix.vkkast.overlay.AbstractCommentsView
import com.zenvatix.vkkast.overlay.BaseCommentsView
import com.zenvatix.vkkast.overlay.BaseControlView
import com.zenvatix.vkkast.overlay.IControlView
import com.zenvatix.vkkast.statistics.onelog.Actions
import com.zenvatix.vkkast.statistics.onelog.OneLogPlace
import com.zenvatix.vkkast.statistics.onelog.OneLogUtils
import com.zenvatix.vkkast.utils.SaveSessionHelper
import com.zenvatix.vkkast.youtube.AbstractOverlayService
import com.vk.sdk.api.VKParameters
import com.vk.sdk.api.VKRequest
import java.util.Locale

class VKOverlay : AbstractOverlayService() {

    /**
     * This is null until setupDataProvider runs, which is why stopStream checks it.
     */
    private var dataProvider: VkDataProvider? = null

    /**
     * Holds -1 when the start intent lacks the extra.
     */
    private var videoId: Long = 0
    private var postId: Long = 0

    /**
     * A value beginning with '-' makes stopStream send the request for that group.
     */
    internal var groupId: String? = null
    /**
     * The intent must carry PARAM_STREAM_DATA. If the extra is missing, assigning it throws.
     */
    private lateinit var streamData: StreamData

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {

        // super runs first, so the base service handles the intent before the destroy check and
        // the setup below.
        val returnValue = super.onStartCommand(intent, flags, startId)

        // A destroy request stops here and doesn't read the other extras.
        if (intent.getStringExtra("ACTION") != null && intent.getStringExtra("ACTION").equals("ACTION_DESTROY", ignoreCase = true)) {
            stopStream()
            stopSelf()
            return START_NOT_STICKY
        }

        videoId = intent.getLongExtra("PARAM_VIDEO_ID", -1)
        postId = intent.getLongExtra("PARAM_POST_ID", -1)
        streamData = intent.getParcelableExtra("PARAM_STREAM_DATA")
        groupId = intent.getStringExtra("PARAM_GROUP_ID")
        init()
        showCameraToolTip()
        // Applies the state carried in by streamData to the overlay.
        setCameraEnabled(streamData.isCameraEnabled)
        setMicEnabled(streamData.isMicEnabled)
        setCommentsEnabled(streamData.isCommentsEnabled)


        controlView.setCallback(object : IControlView.ControlViewCallback {
            override fun onCameraIconClick() {
                restartControlViewHideTimer()
                // The overlay is switched to the new value before streamData is flipped, so the
                // logged action names the new state.
                setCameraEnabled(!streamData.isCameraEnabled)
                streamData.isCameraEnabled = !streamData.isCameraEnabled
                OneLogUtils.uiClickWithPlace(OneLogPlace.overlay_vk,
                        if (streamData.isCameraEnabled) Actions.camera_on.name else Actions.camera_off.name)
            }

            override fun onMicIconClick() {
                restartControlViewHideTimer()
                setMicEnabled(!streamData.isMicEnabled)
                streamData.isMicEnabled = !streamData.isMicEnabled
                OneLogUtils.uiClickWithPlace(OneLogPlace.overlay_vk,
                        if (streamData.isMicEnabled) Actions.mic_on.name else Actions.mic_off.name)
            }

            override fun onCommentsIconClick() {
                restartControlViewHideTimer()
                // The override below also writes streamData, so no separate flip is needed and the
                // next line sees the new value.
                setCommentsEnabled(!streamData.isCommentsEnabled)
                commentsView?.visibility = if (streamData.isCommentsEnabled) View.VISIBLE else View.GONE
                OneLogUtils.uiClickWithPlace(OneLogPlace.overlay_vk,
                        if (streamData.isCommentsEnabled) Actions.comments_on.name else Actions.comments_off.name)
            }

            override fun onPlayPauseStreamClick() {
                restartControlViewHideTimer()
                setScreenEnabled(!streamData.isScreenEnabled)
                streamData.isScreenEnabled = !streamData.isScreenEnabled
                OneLogUtils.uiClickWithPlace(OneLogPlace.overlay_vk,
                        if (streamData.isScreenEnabled) Actions.screen_on.name else Actions.screen_off.name)
            }

            override fun onStopStreamClick() {
                runOnUiThread {
                    OneLogUtils.uiClickWithPlace(OneLogPlace.overlay_vk, Actions.stop_stream.name)
                    stopStreamWithUI()
                    // The leading '-' is dropped, as stopStream does for group ids. A null groupId
                    // saves null.
                    SaveSessionHelper.saveVkGroup(this@VKOverlay, groupId?.removePrefix("-"))
                }

            }

            override fun onQuitClicked() {
                OneLogUtils.uiClickWithPlace(OneLogPlace.overlay_vk, Actions.quit.name)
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
                OneLogUtils.uiClickWithPlace(OneLogPlace.overlay_vk, Actions.start_new.name)
                // An activity started from a service context needs NEW_TASK.
                val i = Intent(this@VKOverlay, StartActivity::class.java)
                i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(i)
                stopSelf()
            }

            override fun onAvatarSizeChanged(dpSize: Int) {
                changeAvatarSize(dpSize)
            }
        })

        // Replays the capture permission that the base service holds, as if the event had just
        // arrived.
        onGetCapturePermissionEvent(OnGetCapturePermission(permissionResultCode, permissionIntent))
        // The provider starts after the callback is set. Its comments and counts then go to views
        // that are already wired.
        setupDataProvider()
        initComments(streamData.isCommentsEnabled)
        return returnValue
    }

    private fun setupDataProvider() {
        dataProvider = VkDataProvider(object : IOnGetData {
            override fun onGetNewComments(newComments: ArrayList<Comment>) {
                // New comments go both to the comments view, if one exists, and to the HUD queue.
                commentsView?.addComments(newComments, isOverlayVisible)
                hudController.addCommentsToQueue(newComments)
            }

            override fun onGetViewers(viewers: Int) {
                controlView.updateViewersCount(viewers)
            }

            override fun onGetLikes(likes: Int) {
                controlView.updateLikesCount(likes)
            }
        })
        // The ids are passed as read from the intent, -1 if they were missing.
        dataProvider!!.setGroupId(groupId)
        dataProvider!!.setPostId(postId)
        dataProvider!!.videoId = videoId
        dataProvider!!.start()
    }

    fun stopStreamWithUI() {
        stopStream()
        OneLogUtils.uiClickWithPlace(OneLogPlace.overlay_vk, Actions.stop_now.name)
        controlView.onStopStream()
    }

    override fun stopStream() {
        super.stopStream()
        // dataProvider is null if the service stops before setupDataProvider has run.
        if (dataProvider != null) {
            dataProvider!!.stop()
        }
        var params = VKParameters()
        // groupId has to be non-null and non-empty here, or the index throws. Only a leading '-'
        // adds group_id; otherwise the parameters stay empty.
        if (groupId!![0] == '-') {
            // For example, "-123" gives group_id "123".
            val group = groupId!!.substring(1)
            params = VKParameters.from("group_id", group)
        }

        val name = String.format(Locale.US, "%s.%s", "video", "stopStreaming")
        val request = VKRequest(name, params, null)

        // The listener overrides nothing, so the response isn't acted on.
        request.executeWithListener(object : VKRequest.VKRequestListener() {})
    }

    override fun onCameraError() {
        super.onCameraError()
        // Keeps the toggle in step with the failure, so the next camera tap turns the camera back
        // on.
        streamData.isCameraEnabled = false
    }

    override fun setControlView(): BaseControlView = BaseControlView(this)

    override fun provideCommentsView(): AbstractCommentsView? {
        return BaseCommentsView(this)
    }

    /**
     * Each caller, the comments button included, keeps streamData in sync through this override.
     */
    override fun setCommentsEnabled(isEnabled: Boolean) {
        super.setCommentsEnabled(isEnabled)
        streamData.isCommentsEnabled = isEnabled
    }
}
