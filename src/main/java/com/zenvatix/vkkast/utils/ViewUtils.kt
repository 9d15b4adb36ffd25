/*
 * Two 300 ms slide animations along the vertical axis. One moves a view from one height above its
 * place down into position and shows it as it starts. The other moves the view up by its height
 * and sets its visibility only when the move ends. Both read measuredHeight, so they act on a view
 * that has already been measured.
 */
package com.zenvatix.vkkast.utils

import android.animation.Animator
import android.view.View

fun View.slideInFromTop() {
    // Starts one measured height above its laid-out position. If the view isn't measured yet,
    // measuredHeight is 0 and the view just appears without moving.
    translationY = -measuredHeight.toFloat()
    animate().setDuration(300)
        .setListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator?) {
                // Visibility is set when the animation starts, so the view is shown during the
                // whole slide.
                this@slideInFromTop.visibility = View.VISIBLE
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationEnd(animation: Animator?) {
            }

            override fun onAnimationRepeat(animation: Animator?) {
            }
        })
        .translationY(0f)
}

fun View.slideOutFromTop(makeInvisible: Boolean = true) {
    animate().setDuration(300)
        .setListener(object : Animator.AnimatorListener {
            override fun onAnimationEnd(animation: Animator?) {
                // With makeInvisible false the view stays VISIBLE, just shifted up by its height.
                // INVISIBLE keeps its layout space.
                this@slideOutFromTop.visibility = if (makeInvisible) View.INVISIBLE else View.VISIBLE
                loge(msg = "VISIBILITY ${this@slideOutFromTop.visibility}")
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationRepeat(animation: Animator?) {
            }

            override fun onAnimationStart(animation: Animator?) {
            }
        })
        .translationY(-measuredHeight.toFloat())
}
