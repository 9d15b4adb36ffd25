/*
 * An overlay control panel that inflates two layouts into itself and moves between panels (main
 * controls, settings, loading, and finish with an optional rating prompt) using sliding
 * animations. Icon and label clicks are passed on to a ControlViewCallback given through
 * setCallback. Many paths dereference that callback with !!, so it must be set before those
 * actions can happen. The outView field holds the panel now shown: each swap slides it out and
 * then reassigns it, and canBeHidden decides from it. The avatar size comes from a seek bar offset
 * by a minimum dp value and is saved to shared preferences when leaving settings.
 */
package com.zenvatix.vkkast.overlay

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.LabeledIntent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.StrictMode
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.RatingBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import com.zenvatix.vkkast.R
import com.zenvatix.vkkast.models.Comment
import com.zenvatix.vkkast.rate.AppRate
import com.vk.sdk.VKUIHelper

import kotlinx.android.synthetic.main.layout_control_view.view.*
import kotlinx.android.synthetic.main.rank_dialog.view.*

open class BaseControlView : AbstractControlView {

    // Null until setCallback runs; before that, safe-call listeners do nothing, while the !! paths
    // throw.
    internal var controlViewCallback: IControlView.ControlViewCallback? = null

    // Set to mainLayout at the end of initializeViews and reassigned by every swap, so it always
    // names the panel that the last swap brought in.
    lateinit var outView: View

    // Created only in showFinishedLayout when the rating prompt is shown; the rating listener
    // posts the delayed store launch on it and clears it.
    protected lateinit var rateHandler: Handler

    // The seek bar runs from 0 to 150 and stands for 30 to 180 dp; the default progress of 50
    // means 80 dp.
    private val maxAvatarDpSize = 180
    private val minAvatarDpSize = 30
    private val initialAvatarProgress = 50

    // Shared preferences file name and key for the saved seek bar progress, not the dp value.
    val PREF_UI_CONTROL = "uicntrl"
    val AVATAR_SIZE_PROGRESS = "avatar_size_progress"

    // Every constructor inflates before wiring listeners, because initializeViews reaches child
    // views that exist only after inflation.
    constructor(context: Context) : super(context) {
        inflateLayout(context)
        initializeViews()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inflateLayout(context)
        initializeViews()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        inflateLayout(context)
        initializeViews()
    }


    // The rank dialog layout is added first and the control layout second, so the control views
    // come later in this view's child order.
    protected fun inflateLayout(context: Context) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.rank_dialog, this)
        inflater.inflate(R.layout.layout_control_view, this)

    }


    // Reports the current size at once, so the receiver does not wait for a seek bar move;
    // progress 50 gives 30 + 50 = 80 dp.
    override fun setCallback(callback: IControlView.ControlViewCallback) {
        controlViewCallback = callback
        callback.onAvatarSizeChanged(sbAvatarSize.progress + minAvatarDpSize)
    }




    // Each icon and its text label share one handler, so tapping either one does the same thing.
    protected open fun initializeViews() {
        ivPauseStream.setOnClickListener { controlViewCallback?.onPlayPauseStreamClick() }
        textPauseStream.setOnClickListener { controlViewCallback?.onPlayPauseStreamClick() }
        ivChat.setOnClickListener { onChatClick() }
        ivMic.setOnClickListener { onMicClick() }
        textMic.setOnClickListener { onMicClick() }
        ivCamera.setOnClickListener { onCameraClick() }
        textCamera.setOnClickListener { onCameraClick() }
        ivSettings.setOnClickListener { showSettings() }
        textSettings.setOnClickListener { showSettings() }
        ivStopStream.setOnClickListener { onStopStreamClick() }
        textStop.setOnClickListener { onStopStreamClick() }
        // Saves the progress before leaving settings, so setupAvatarProgressBar restores it the
        // next time the view is built.
        btn_back.setOnClickListener {
            val editor = context.getSharedPreferences(PREF_UI_CONTROL, Context.MODE_PRIVATE).edit()
            editor.putInt(AVATAR_SIZE_PROGRESS, sbAvatarSize.progress)
            editor.apply()
            // Slides out whatever outView names, which is normally settingsLayout when this button
            // is reached.
            swapHorizontally(outView, mainLayout)
        }

        btnStartAgain.setOnClickListener { onStartAgainClick() }
        btnQuit.setOnClickListener { onQuitClick() }
        btnCancel.setOnClickListener { onCancelWhileLoadingClick() }
        // Swallows clicks so they don't reach the views below the loading screen
        loadingLayout!!.setOnClickListener {  }


        setupAvatarProgressBar()


        // Set last, so the first swap starts from the main controls.
        outView = mainLayout
    }


    override fun setCommentsEnabled(isEnabled: Boolean) {
        Log.d("YouTubelog", "setCommentsEnabled() called with: isEnabled = [$isEnabled]")
        ivChat.setImageResource(if (isEnabled) R.drawable.ic_comments_orange else R.drawable.ic_comments_orange_off)
    }

    override fun setCameraEnabled(isEnabled: Boolean) {
        ivCamera.setImageResource(if (isEnabled) R.drawable.ic_camera_yellow else R.drawable.ic_camera_yellow_off)
    }

    override fun setMicEnabled(isEnabled: Boolean) {
        ivMic.setImageResource(if (isEnabled) R.drawable.ic_mic_pink else R.drawable.ic_mic_pink_off)
    }

    override fun setScreenEnabled(isEnabled: Boolean) {
        // While the screen is enabled the button offers pause; while disabled it shows play and
        // the resume label.
        ivPauseStream.setImageResource(if (isEnabled) R.drawable.ic_pause else R.drawable.ic_play)
        textPauseStream.text = resources.getString(if (isEnabled) R.string.pause_stream else R.string.resume_stream)

    }

    override fun onStopStream() {
        showFinishedLayout()
    }

    fun setLoadingStatus(status: String) {

        tvLoadingStatus.text = status
    }

    private fun onMicClick() {
        controlViewCallback?.onMicIconClick()
    }

    private fun onCameraClick() {
        controlViewCallback?.onCameraIconClick()
    }


    private fun onChatClick() {
        controlViewCallback?.onCommentsIconClick()
    }

    private fun onStopStreamClick() {
        controlViewCallback?.onStopStreamClick()
    }


    // Closes camera and comments first, then cancels any running property animation and, if the
    // panel was hidden, makes it visible again with translationY reset so the finish screen is on
    // screen.
    fun showFinishedLayout() {
        controlViewCallback!!.closeCameraAndComents()
        val rate = AppRate.with(context)
        this.animate().cancel()
        if (visibility == View.INVISIBLE) {
            visibility = View.VISIBLE
            translationY = 0f
        }
        // When the rate conditions are met, the prompt is marked as shown at once, so later stream
        // ends do not show it again until those conditions change.
        if (rate.isMeetsConditions) {
            rate.setShowed()
            swapLeftFadeIn(outView, finishLayout, rateLayout)
            rateHandler = Handler()
            val ratingBar = rateLayout?.findViewById<RatingBar>(R.id.dialog_ratingbar)
            val sendFeedBack = rateLayout?.findViewById<Button>(R.id.btn_send_mail)
            val questionText = rateLayout?.findViewById<TextView>(R.id.rank_dialog_text)
            // Each rating change removes any pending store launch, so only the last high rating
            // that stays in place for 1.5 s opens the store.
            ratingBar?.setOnRatingBarChangeListener { _, rating, _ ->
                rateHandler.removeCallbacksAndMessages(null)
                // A rating under 4, such as 3.5, asks for feedback by mail; 4 or higher hides the
                // mail button and schedules the store instead.
                if (rating < 4) {
                    questionText?.setText(R.string.feedback_toplay_question)
                    sendFeedBack?.visibility = View.VISIBLE
                    sendFeedBack?.setOnClickListener {
                        // The float rating is truncated, so 3.5 puts three stars in the subject.
                        sendMailFeedback(context, rating.toInt())
                        controlViewCallback!!.onRateBackgroundClicked()
                        rate.setRated()

                    }

                } else {
                    sendFeedBack?.visibility = View.INVISIBLE
                    questionText?.setText(R.string.rate_toplay_question)


                    // Runs 1500 ms after the rating, unless another rating change clears it first.
                    rateHandler.postDelayed({
                        val intent = IntentHelper.createIntentForGooglePlay(context)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(intent)
                        controlViewCallback!!.onRateBackgroundClicked()
                        rate.setRated()

                    }, 1500)

                }
            }
        } else {
            swapHorizontally(outView, finishLayout)
        }
    }


    fun showLoading() {
        swapHorizontally(outView, loadingLayout)
        animationView.playAnimation()
    }

    fun showSettings() {
        controlViewCallback!!.onRestartControlViewHideTimer()
        swapHorizontally(outView, settingsLayout)
    }

    fun hideLoading() {
        swapHorizontally(outView, mainLayout)
        controlViewCallback!!.onRestartControlViewHideTimer()
        animationView.cancelAnimation()
    }

    private fun onStartAgainClick() {
        controlViewCallback!!.onStartAgainClicked()
    }

    private fun onQuitClick() {
        controlViewCallback!!.onQuitClicked()
        controlViewCallback!!.onRateBackgroundClicked()

    }

    // Like swapHorizontally, but a third view fades in beside the incoming one and is made VISIBLE
    // only when its fade ends.
    private fun swapLeftFadeIn(out: View?, finishView: View?, rateView: View?) {
        // Slides left by the view's own width as measured now; out and finishView must be non-null
        // or the !! throws.
        val slideOut = TranslateAnimation(0.0f, -out!!.width.toFloat(), 0.0f, 0.0f)
        slideOut.duration = 500
        slideOut.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
                out.visibility = View.GONE

            }

            override fun onAnimationStart(animation: Animation) {
            }

        })
        out.startAnimation(slideOut)

        val rateFadeIn = AlphaAnimation(0.0f, 1.0f)
        rateFadeIn.interpolator = DecelerateInterpolator()
        rateFadeIn.duration = 500
        rateFadeIn.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
                rateView?.visibility = View.VISIBLE
            }

            override fun onAnimationStart(animation: Animation) {
            }

        })

        val finishSlideIn = TranslateAnimation(finishView!!.width.toFloat(), 0.0f, 0.0f, 0.0f)
        finishSlideIn.duration = 500
        finishSlideIn.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
            }

            override fun onAnimationStart(animation: Animation) {
                finishView.visibility = View.VISIBLE
            }

        })


        finishView.startAnimation(finishSlideIn)
        rateView?.startAnimation(rateFadeIn)
        // outView names the finish view at once, so a swap started within the 500 ms moves on
        // from it.
        outView = finishView
    }

    // Finds the activities that handle a mailto SENDTO intent, then builds an explicit ACTION_SEND
    // text intent for each one, so the chooser lists only mail apps while the intent still carries
    // a recipient and subject.
    internal fun sendMailFeedback(c: Context, rate: Int) {
        // Installs a VM policy built from an empty builder before the activity launch.
        val builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())

        // Start with email explicitly.
        val emailUriString = "mailto:"
        val emailUri = Uri.parse(emailUriString)
        val emailIntent = Intent(
                Intent.ACTION_SENDTO, emailUri)
        val pkgManager = c.packageManager
        val resInfo = pkgManager.queryIntentActivities(
                emailIntent,
                PackageManager.GET_RESOLVED_FILTER)
        val intentList: MutableList<LabeledIntent> = ArrayList<LabeledIntent>()
        for (resolveInfo in resInfo) {
            val packageName = resolveInfo.activityInfo.packageName

            val intent = Intent()
            intent.`package` = packageName
            intent.component = ComponentName(packageName, resolveInfo.activityInfo.name)
            // Notice "ACTION_SEND" is used here, not "ACTION_SENDTO"
            intent.action = Intent.ACTION_SEND
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf<String>("feedback@mail.example"))
            // The subject is the review string, a space, and one star per rating point; a rating
            // of 0 adds no stars.
            intent.putExtra(Intent.EXTRA_SUBJECT, c.getString(R.string.review) + " " + "★".repeat(rate))
            intentList.add(
                    LabeledIntent(intent, packageName, resolveInfo.loadLabel(pkgManager), resolveInfo.icon))
        }
        try {
            // The last collected intent becomes the chooser's main target and the rest go in as
            // initial intents. With no mail app, removeAt(-1) throws, and the catch shows a toast.
            val openInChooser = Intent.createChooser(intentList.removeAt(intentList.size - 1), c.getString(R.string.send_mail))
            if (intentList.isNotEmpty()) {
                val extraIntents: Array<LabeledIntent> = intentList.toTypedArray()
                openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents)
            }
            openInChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            c.startActivity(openInChooser)
        } catch (e: Exception) {
            // Also reached when the chooser cannot be started; the toast uses the VK SDK's
            // application context.
            Toast.makeText(VKUIHelper.getApplicationContext(), c.getText(R.string.send_feedback), Toast.LENGTH_SHORT).show();
        }

    }

    // Hides the loading panel right away without animation, then handles the cancel as a stream
    // stop.
    private fun onCancelWhileLoadingClick() {
        loadingLayout!!.visibility = View.GONE
        controlViewCallback!!.onStopStreamClick()
    }

    // Slides the current view out to the left while the new one slides in from the right
    private fun swapHorizontally(out: View?, inView: View?) {
        // The outgoing view becomes GONE only when its slide ends, so for 500 ms both views are
        // drawn.
        val slideOut = TranslateAnimation(0F, -out!!.width.toFloat(), 0F, 0F)
        slideOut.duration = 500
        slideOut.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
                out.visibility = View.GONE

            }

            override fun onAnimationStart(animation: Animation) {
            }

        })
        out.startAnimation(slideOut)


        // The incoming view starts one width to the right and becomes VISIBLE when its slide
        // starts.
        val slideIn = TranslateAnimation(inView!!.width.toFloat(), 0F, 0F, 0F)
        slideIn.duration = 500
        slideIn.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
            }

            override fun onAnimationStart(animation: Animation) {
                inView.visibility = View.VISIBLE
            }

        })
        inView.startAnimation(slideIn)
        // canBeHidden and later swaps rely on outView naming the view being shown; it is updated
        // at once, so a swap started before this animation ends moves on from inView.
        outView = inView
    }

    // The range and saved progress are set before the listener is attached, so restoring the value
    // does not reach the callback, which may still be null here.
    private fun setupAvatarProgressBar() {
        sbAvatarSize.max = maxAvatarDpSize - minAvatarDpSize
        sbAvatarSize.progress = context.getSharedPreferences(PREF_UI_CONTROL, Context.MODE_PRIVATE).getInt(AVATAR_SIZE_PROGRESS, initialAvatarProgress)

        sbAvatarSize.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Any progress change restarts the hide timer so the overlay stays up while the
                // user drags.
                controlViewCallback!!.onRestartControlViewHideTimer()
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // The size is reported only on release; progress 120 gives 150 dp.
                controlViewCallback?.onAvatarSizeChanged(seekBar!!.progress + minAvatarDpSize)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }
        })
    }

    // From settings, the back button is triggered (which saves the size and returns to main) and
    // true is returned; the main panel returns true; loading, finish and other panels return
    // false.
    override fun canBeHidden(): Boolean {
        if (outView == settingsLayout) {
            btn_back.callOnClick()
            return true
        }
        return outView == mainLayout
    }

    override fun addComment(comment: Comment, isOverlayVisible: Boolean) {

    }

    override fun addComments(comments: ArrayList<Comment>, isOverlayVisible: Boolean) {

    }

    override fun setStreamTitle(title: String?) {
        tvStreamTitle.text = title
    }

    override fun updateViewersCount(count: Int) {
        // The count is passed as a format argument to the string resource.
        tvViewersCount.text = resources.getString(R.string.viewers_count, count)
    }

    override fun updateLikesCount(count: Int) {
        tvLikesCount.text = resources.getString(R.string.likes_count, count)
    }

    override fun hideLikes() {
        tvLikesCount.visibility = View.GONE
    }

    companion object {

        val BASE_CHAT_URL = "https://www.youtube.com/live_chat?v="
    }



}
