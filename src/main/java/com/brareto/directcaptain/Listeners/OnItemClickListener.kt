/*
 * Callback for a click on a view inside a row, given with that row's position.
 */
package com.brareto.directcaptain.Listeners

import android.view.View

interface OnItemClickListener {
    fun onItemClick(view: View?, position: Int)
}
