/*
 * Shows a list of CarModel items in rows inflated from the layout id passed to the constructor,
 * each row holding the brand and model joined by a space and the car number. onCreateViewHolder
 * wraps every row in CapCarsHolder, which onBindViewHolder fills and wires to itemClickListener.
 */
package com.brareto.directcaptain.Ui.Adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView

import com.brareto.directcaptain.Base.ParentRecyclerAdapter
import com.brareto.directcaptain.Base.ParentRecyclerViewHolder
import com.brareto.directcaptain.Models.CarModel
import com.brareto.directcaptain.R

class CapCarsAdapter(context: Context, data: ArrayList<CarModel>, layoutId: Int) :
    ParentRecyclerAdapter<CarModel>(context, data, layoutId) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ParentRecyclerViewHolder {
        val view = LayoutInflater.from(mcontext).inflate(layoutId, parent, false)
        return CapCarsHolder(view)
    }

    override fun onBindViewHolder(
        holder: ParentRecyclerViewHolder,
        @SuppressLint("RecyclerView") position: Int
    ) {
        // The cast holds because onCreateViewHolder only ever creates CapCarsHolder.
        val myHolder = holder as CapCarsHolder
        val model = data[position]
        // For example, brand "Kia" and model "Rio" display as "Kia Rio".
        myHolder.carName.text = model.brand +" "+model.model
        myHolder.carNum.text = model.carNumber
        myHolder.itemView.setOnClickListener {
            // itemClickListener must be set before any tap, or the !! throws.
            itemClickListener!!.onItemClick(holder.itemView, position)
        }



    }

    /**
     * The inflated layout must contain these three ids.
     */
    class CapCarsHolder(itemView: View) : ParentRecyclerViewHolder(itemView) {
        val carName: TextView = itemView.findViewById(R.id.txt_carName)
        val carNum: TextView = itemView.findViewById(R.id.txt_carNum)
        val likeCar: ImageView =itemView.findViewById(R.id.butt_like)as AppCompatImageView
    }
}
