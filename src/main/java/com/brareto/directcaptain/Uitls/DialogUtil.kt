/*
 * Shows progress dialogs and returns them so the caller can dismiss them later. Both methods
 * return null and show nothing when the context is null or is a finishing activity.
 */
package com.brareto.directcaptain.Uitls

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import com.brareto.directcaptain.R

object DialogUtil {

    fun showMyProgressBar(context: Context?): Dialog? {
        // Showing a dialog on a finishing activity can fail with a bad window token, so no dialog
        // is made in that case.
        if (context == null || (context is Activity && context.isFinishing)) return null
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_progress)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Not cancelable, so only a dismiss by the caller closes it.
        dialog.setCancelable(false)
        dialog.show()
        return dialog
    }

    @Suppress("DEPRECATION")
    fun showProgressDialog(context: Context?, message: String?, cancelable: Boolean): ProgressDialog? {
        if (context == null || (context is Activity && context.isFinishing)) return null
        val dialog = ProgressDialog(context)
        dialog.setMessage(message)
        dialog.setCancelable(cancelable)
        dialog.show()
        return dialog
    }
}
