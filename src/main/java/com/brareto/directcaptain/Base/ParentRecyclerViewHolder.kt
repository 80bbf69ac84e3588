/*
 * Open holder base, so one adapter can return several row holder types.
 */
package com.brareto.directcaptain.Base

import android.view.View
import androidx.recyclerview.widget.RecyclerView

open class ParentRecyclerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
