/*
 * Window helper that lays the app's content out beneath a see-through status bar.
 */
package com.brareto.directcaptain.Uitls

import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.Window

object MyUtils {
    /**
     * Draws the content behind a transparent status bar.
     */
    fun setStatusBarTrans(window: Window) {
        // Below API 21 the window has no status bar colour to set, so nothing is changed.
        if (Build.VERSION.SDK_INT < 21) return
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        window.statusBarColor = Color.TRANSPARENT
    }
}
