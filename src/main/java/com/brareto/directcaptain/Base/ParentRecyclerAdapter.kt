/*
 * Base adapter for lists that keeps the items, an item layout id and an optional click listener
 * for its subclasses. The row count is always the list's size. updateAll replaces the list
 * reference and then redraws every row.
 */
package com.brareto.directcaptain.Base

import android.annotation.SuppressLint
import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import com.brareto.directcaptain.Listeners.OnItemClickListener

/**
 * Subclasses inflate layoutId in onCreateViewHolder and bind data[position]; updateAll swaps in a
 * new list.
 */
abstract class ParentRecyclerAdapter<T>(
    protected val mcontext: Context,
    protected var data: ArrayList<T>,
    protected val layoutId: Int
) : RecyclerView.Adapter<ParentRecyclerViewHolder>() {
    /**
     * Stays null until setOnItemClickListener is called. Subclasses read it when a row's control
     * is clicked.
     */
    protected var itemClickListener: OnItemClickListener? = null

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        itemClickListener = listener
    }

    @SuppressLint("NotifyDataSetChanged")
    fun updateAll(data: ArrayList<T>) {
        this.data = data
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = data.size
}
