/*
 * Ties the order-display dialog to an animator's lifecycle. When the animation starts, it reveals
 * the order layout with a slide-up and hides MainActivity's bottom bar and floating button. When
 * the animation ends, it closes the dialog, restores those controls, resets MainActivity.tripId to
 * 0, cancels HomeFragment's animator and clears the map.
 */
package com.brareto.directcaptain.Ui.Fragment

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Dialog
import android.util.Log
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import com.brareto.directcaptain.R
import com.brareto.directcaptain.Ui.Activity.MainActivity

class DisplayOrderAnimatorListener(private val dialog: Dialog, private val homeFragment: HomeFragment) :
    AnimatorListenerAdapter() {

    override fun onAnimationStart(animation: Animator) {
        super.onAnimationStart(animation)
        // The GONE check makes the reveal and slide-up run only once, so later starts while the
        // layout is already visible change nothing.
        if (dialog.findViewById<LinearLayout>(R.id.layout_displayOrder).visibility == View.GONE) {
            Log.e("<<<<<<<<<<", "<<<GONE")
            dialog.findViewById<LinearLayout>(R.id.layout_displayOrder).visibility = View.VISIBLE
            dialog.findViewById<LinearLayout>(R.id.layout_displayOrder).startAnimation(
                AnimationUtils.loadAnimation(
                    homeFragment.activity,
                    R.anim.slide_up_dialog
                )
            )
            MainActivity.bottomBar!!.visibility = View.GONE
            MainActivity.floatButton!!.visibility = View.GONE
        }


    }

    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)
        // Android calls onAnimationEnd after a cancel as well as after a natural finish, so this
        // cleanup runs in both cases.
        dialog.dismiss()
        dialog.cancel()
        MainActivity.bottomBar!!.visibility = View.VISIBLE
        MainActivity.floatButton!!.visibility = View.VISIBLE
        // Setting tripId to 0 marks that no trip is shown anymore.
        MainActivity.tripId.value = 0
        if (homeFragment.animator != null)
            homeFragment.animator?.cancel()
        homeFragment.mapGoogle.clear()

    }


}
