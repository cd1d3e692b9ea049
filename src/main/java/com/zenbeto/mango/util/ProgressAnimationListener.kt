/*
 * Animation listener that reports "ok" one second after the animation starts; the other callbacks
 * do nothing.
 */
package com.zenbeto.mango.util

import android.animation.Animator
import com.zenbeto.mango.core.wegdit.loadingview.RoundProgressBar

class ProgressAnimationListener(
    private val progressBar: RoundProgressBar,
    private val listener: PayStateListener
) : Animator.AnimatorListener {
    override fun onAnimationRepeat(animation: Animator?) {
    }

    override fun onAnimationEnd(animation: Animator?) {
    }

    override fun onAnimationCancel(animation: Animator?) {
    }

    override fun onAnimationStart(animation: Animator?) {
        // Posted on the progress bar, so it still fires if the animation is cancelled.
        progressBar.postDelayed({
            listener.onPayState("ok")
        }, 1000)
    }
}
