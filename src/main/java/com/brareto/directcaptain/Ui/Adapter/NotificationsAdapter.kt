/*
 * Adapter for notification rows, with an optional retry row at the end. The view type is the
 * layout resource id itself, so onCreateViewHolder inflates viewType directly and picks the holder
 * by comparing it with item_retry. Delete clicks go to the listener set through
 * ParentRecyclerAdapter. Retry clicks go to the PaginationAdapterCallback given at construction.
 */
package com.brareto.directcaptain.Ui.Adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.brareto.directcaptain.Base.ParentRecyclerAdapter
import com.brareto.directcaptain.Base.ParentRecyclerViewHolder
import com.brareto.directcaptain.Listeners.PaginationAdapterCallback
import com.brareto.directcaptain.Models.notifications_model.NotificationModel
import com.brareto.directcaptain.R

/**
 * Notification rows; while retry is set, a last row offers to load the failed page again.
 */
class NotificationsAdapter(context: Context, data: ArrayList<NotificationModel>, layoutId: Int,
                           private val callback: PaginationAdapterCallback) :
    ParentRecyclerAdapter<NotificationModel>(context, data, layoutId) {
    /**
     * The activity's scroll listener reads this flag to hold back paging while the retry row is
     * shown.
     */
    var retry = false

    @SuppressLint("NotifyDataSetChanged")
    fun showRetry(show: Boolean) {
        retry = show
        notifyDataSetChanged()
    }

    /**
     * Example: 5 notifications with retry on give 6 rows, and the last of them is the retry row.
     */
    override fun getItemCount(): Int = data.size + if (retry) 1 else 0

    /**
     * Only the position just past the data gets the retry layout, and that position exists only
     * while retry is on; with 5 items it is position 5.
     */
    override fun getItemViewType(position: Int): Int = if (position == data.size) R.layout.item_retry else layoutId

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ParentRecyclerViewHolder {
        val view = LayoutInflater.from(mcontext).inflate(viewType, parent, false)
        return if (viewType == R.layout.item_retry) RetryHolder(view) else NotificationsHolder(view)
    }

    override fun onBindViewHolder(holder: ParentRecyclerViewHolder, position: Int) {
        if (holder is RetryHolder) {
            holder.retry.setOnClickListener { callback.retryPageLoad() }
            return
        }
        // Any holder that is not a RetryHolder is a NotificationsHolder, since onCreateViewHolder
        // creates only these two kinds.
        val myHolder = holder as NotificationsHolder
        val model = data[position]
        myHolder.title.text = model.title
        myHolder.message.text = model.message
        myHolder.date.text = model.date
        myHolder.delete.setOnClickListener {
            // A listener must be set before any delete is clicked, or the !! throws. The callback
            // receives the position the row was bound at.
            itemClickListener!!.onItemClick(myHolder.delete, position)
        }
    }

    class NotificationsHolder(itemView: View) : ParentRecyclerViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.txt_title)
        val message: TextView = itemView.findViewById(R.id.txt_message)
        val date: TextView = itemView.findViewById(R.id.txt_date)
        val delete: Button = itemView.findViewById(R.id.butt_delete)
    }

    class RetryHolder(itemView: View) : ParentRecyclerViewHolder(itemView) {
        val retry: Button = itemView.findViewById(R.id.butt_retry)
    }
}
