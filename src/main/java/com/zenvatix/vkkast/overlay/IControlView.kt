/*
 * Contract between a stream control overlay and its owner: the owner pushes device toggles, the
 * title, counts and comments in, and the overlay reports user actions back through a registered
 * callback.
 */
package com.zenvatix.vkkast.overlay

import android.util.Log
import com.zenvatix.vkkast.models.Comment

interface IControlView {

    fun setMicEnabled(isEnabled: Boolean)
    fun setCameraEnabled(isEnabled: Boolean)
    fun setScreenEnabled(isEnabled: Boolean)
    fun setCommentsEnabled(isEnabled: Boolean)
    fun setStreamTitle(title: String?)
    fun onStopStream()
    fun setCallback(callback: ControlViewCallback)
    fun updateLikesCount(count: Int)
    fun hideLikes()
    fun updateViewersCount(count: Int)
    fun addComment(comment: Comment, isOverlayVisible: Boolean)
    fun addComments(comments: ArrayList<Comment>, isOverlayVisible: Boolean)

    /**
     * Implemented by the owner and passed in through setCallback.
     */
    interface ControlViewCallback {
        fun onQuitClicked()
        fun onStartAgainClicked()
        fun onPlayPauseStreamClick()
        fun onStopStreamClick()
        fun onCameraIconClick()
        fun closeCameraAndComents()
        fun onRestartControlViewHideTimer()
        fun onCommentsIconClick()
        fun onMicIconClick()

        fun onRateBackgroundClicked()

        // Has a default body that only logs the size, so implementers may leave it out.
        fun onAvatarSizeChanged(dpSize: Int) {
            Log.e("sdf", "onAvaChange $dpSize")
        }
    }
}
