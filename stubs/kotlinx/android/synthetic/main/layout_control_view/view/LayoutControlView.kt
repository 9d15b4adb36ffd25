// Stand-in for the kotlin-android-extensions synthetic view properties of layout
// layout_control_view (the plugin cannot run under Maven): one property per id the code uses.
package kotlinx.android.synthetic.main.layout_control_view.view

import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.zenvatix.vkkast.R

/**
 * Each property runs findViewById on every read and throws NullPointerException through !! when
 * the id is missing, where the plugin's synthetic property has a platform type and gives null
 * instead.
 */
val View.mainLayout: View get() = findViewById<View>(R.id.mainLayout)!!
val View.settingsLayout: View get() = findViewById<View>(R.id.settingsLayout)!!
val View.loadingLayout: View get() = findViewById<View>(R.id.loadingLayout)!!
val View.finishLayout: View get() = findViewById<View>(R.id.finishLayout)!!
val View.ivPauseStream: ImageView get() = findViewById<ImageView>(R.id.ivPauseStream)!!
val View.textPauseStream: TextView get() = findViewById<TextView>(R.id.textPauseStream)!!
val View.tvStreamTitle: TextView get() = findViewById<TextView>(R.id.tvStreamTitle)!!
val View.tvViewersCount: TextView get() = findViewById<TextView>(R.id.tvViewersCount)!!
val View.tvLikesCount: TextView get() = findViewById<TextView>(R.id.tvLikesCount)!!
val View.ivChat: ImageView get() = findViewById<ImageView>(R.id.ivChat)!!
val View.ivMic: ImageView get() = findViewById<ImageView>(R.id.ivMic)!!
val View.textMic: View get() = findViewById<View>(R.id.textMic)!!
val View.ivCamera: ImageView get() = findViewById<ImageView>(R.id.ivCamera)!!
val View.textCamera: View get() = findViewById<View>(R.id.textCamera)!!
val View.ivSettings: View get() = findViewById<View>(R.id.ivSettings)!!
val View.textSettings: View get() = findViewById<View>(R.id.textSettings)!!
val View.ivStopStream: View get() = findViewById<View>(R.id.ivStopStream)!!
val View.textStop: View get() = findViewById<View>(R.id.textStop)!!
val View.btn_back: View get() = findViewById<View>(R.id.btn_back)!!
val View.btnStartAgain: View get() = findViewById<View>(R.id.btnStartAgain)!!
val View.btnQuit: View get() = findViewById<View>(R.id.btnQuit)!!
val View.btnCancel: View get() = findViewById<View>(R.id.btnCancel)!!
val View.tvLoadingStatus: TextView get() = findViewById<TextView>(R.id.tvLoadingStatus)!!
val View.sbAvatarSize: SeekBar get() = findViewById<SeekBar>(R.id.sbAvatarSize)!!
val View.animationView: LottieAnimationView get() = findViewById<LottieAnimationView>(R.id.animationView)!!
