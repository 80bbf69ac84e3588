/*
 * Binds each message's content into a TextView, using one of two inflated layouts. The view type
 * is picked per position from that message. Every swapData redraws all rows.
 */
package com.brareto.directcaptain.Ui.Adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brareto.directcaptain.Models.Message
import com.brareto.directcaptain.R

/**
 * Own messages (sender "you") and the other party's use different rows. swapData copies the list,
 * so later changes to the caller's list show only after the next swap.
 */
class ChatAdapter : RecyclerView.Adapter<ChatAdapter.ChatHolder>() {
    private var messages: List<Message> = emptyList()

    @SuppressLint("NotifyDataSetChanged")
    fun swapData(data: List<Message>) {
        messages = ArrayList(data)
        notifyDataSetChanged()
    }

    /**
     * The match is exact and case-sensitive. Any other sender, for example "You", gets the
     * other-party row.
     */
    override fun getItemViewType(position: Int): Int = if (messages[position].sender == "you") OWN else OTHER

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChatHolder {
        // Both layouts must contain txt_message, because ChatHolder looks the view up by that id.
        val layout = if (viewType == OWN) R.layout.item_chat_you else R.layout.item_chat_other
        return ChatHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false))
    }

    override fun onBindViewHolder(holder: ChatHolder, position: Int) {
        holder.message.text = messages[position].content
    }

    override fun getItemCount(): Int = messages.size

    class ChatHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val message: TextView = itemView.findViewById(R.id.txt_message)
    }

    companion object {
        private const val OWN = 1
        private const val OTHER = 0
    }
}
