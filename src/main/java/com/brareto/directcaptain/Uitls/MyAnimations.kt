/*
 * Named screen transitions, each a pair of enter and exit animation resources handed to
 * overridePendingTransition. Two helpers show or hide a single view with an animation. The
 * transition helpers must be called right after startActivity or finish, because the override
 * applies to the transition just begun.
 */
package com.brareto.directcaptain.Uitls

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.animation.AnimationUtils
import androidx.annotation.AnimRes
import com.brareto.directcaptain.R

object MyAnimations {
    fun animateSlideLeft(context: Context) = transition(context, R.anim.slide_in_right, R.anim.slide_out_left)

    fun animateSlideRight(context: Context) = transition(context, R.anim.slide_in_left, R.anim.slide_out_right)

    fun animateSlideUp(context: Context) = transition(context, R.anim.slide_in_up, R.anim.slide_out_up)

    fun animateSlideDown(context: Context) = transition(context, R.anim.slide_in_down, R.anim.slide_out_down)

    fun animateDiagonal(context: Context) = transition(context, R.anim.diagonal_enter, R.anim.diagonal_exit)

    fun animateCard(context: Context) = transition(context, R.anim.card_enter, R.anim.card_exit)

    fun animateWindmill(context: Context) = transition(context, R.anim.windmill_enter, R.anim.windmill_exit)

    private fun transition(context: Context, @AnimRes enter: Int, @AnimRes exit: Int) {
        (context as Activity).overridePendingTransition(enter, exit)
    }

    fun openViewWithAnimation(context: Context, view: View, @AnimRes anim: Int) {
        // The view is made visible before the animation starts, so it is drawn while the animation
        // runs.
        view.visibility = View.VISIBLE
        view.startAnimation(AnimationUtils.loadAnimation(context, anim))
    }

    /**
     * The view is GONE as soon as this returns; its parent keeps drawing it while the animation
     * runs.
     */
    fun hideViewWithAnimation(context: Context, view: View, @AnimRes anim: Int) {
        view.startAnimation(AnimationUtils.loadAnimation(context, anim))
        view.visibility = View.GONE
    }
}
