/*
 * Shows break areas in a RecyclerView, one row per area with a title and an optional description,
 * and can report taps on a row to a listener. onCreateViewHolder inflates a row and hands the
 * listener to the holder once. onBindViewHolder passes the area at that position to bind, which
 * also stores it as the holder's current item. The click handler therefore reports the area the
 * row shows now, not the one it showed when the holder was created.
 */
package com.renrafen.vending.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.renrafen.vending.databinding.HolderBreakAreaBinding
import com.renrafen.vending.util.network.models.BreakStatusResponse

/**
 * The adapter only reads this list by position and size; it never changes it or sends change
 * notifications.
 */
class BreakAreaAdapter(
    private val areaList: List<BreakStatusResponse.BreakAreasData.BreakArea>,
    val listener : BreakAreaItemClickListener? = null
) : RecyclerView.Adapter<BreakAreaAdapter.BreakAreaVH>() {

    interface BreakAreaItemClickListener {
        fun onItemClick(item: BreakStatusResponse.BreakAreasData.BreakArea)
    }

    class BreakAreaVH(private val binding: HolderBreakAreaBinding, listener : BreakAreaItemClickListener?) : RecyclerView.ViewHolder(binding.root) {

        lateinit var item : BreakStatusResponse.BreakAreasData.BreakArea

        init {
            // The click listener is attached once per holder, and only when a listener was given;
            // with a null listener, rows get no click handler.
            listener?.let { l ->
                binding.root.setOnClickListener {
                    l.onItemClick(item)
                }
            }
        }

        fun bind(item: BreakStatusResponse.BreakAreasData.BreakArea) {
            this.item = item
            binding.areaTitleTxt.text = item.breakAreaTitle
            binding.areaDescriptionTxt.text = item.breakAreaDescription
            // A null or empty description is hidden so it takes no space. VISIBLE is set again in
            // the other branch because a recycled holder may still be GONE from an earlier item.
            if (item.breakAreaDescription.isNullOrEmpty()) {
                binding.areaDescriptionTxt.visibility = View.GONE
            } else binding.areaDescriptionTxt.visibility = View.VISIBLE
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BreakAreaVH {
        val inflater = LayoutInflater.from(parent.context)
        val binding = HolderBreakAreaBinding.inflate(inflater, parent, false)
        return BreakAreaVH(binding, listener)
    }

    override fun onBindViewHolder(holder: BreakAreaVH, position: Int) {
        holder.bind(areaList[position])
    }

    override fun getItemCount(): Int = areaList.size


}
