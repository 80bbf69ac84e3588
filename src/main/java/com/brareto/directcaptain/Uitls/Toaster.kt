/*
 * Holds a context and forwards messages to CommonUtil.makeToast.
 */
package com.brareto.directcaptain.Uitls

import android.content.Context

class Toaster(private val mContext: Context) {
    fun makeToast(msg: String?) {
        CommonUtil.makeToast(mContext, msg)
    }
}
