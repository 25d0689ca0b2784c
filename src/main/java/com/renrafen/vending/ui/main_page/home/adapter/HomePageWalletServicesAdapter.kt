package com.renrafen.vending.ui.main_page.home.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renrafen.vending.R
import com.renrafen.vending.model.singlerow.WalletServicesRow

/**
 * The banners of the current wallet's services on the home page, one per row, each named by its
 * service. A tap hands the row to onClick.
 */
class HomePageWalletServicesAdapter(private val onClick: (WalletServicesRow) -> Unit) :
    RecyclerView.Adapter<HomePageWalletServicesAdapter.ServiceViewHolder>() {

    private val items = ArrayList<WalletServicesRow>()

    class ServiceViewHolder(val label: TextView) : RecyclerView.ViewHolder(label)

    fun submitItems(list: List<WalletServicesRow>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ServiceViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.holder_home_wallet_service, parent, false) as TextView
    )

    override fun onBindViewHolder(holder: ServiceViewHolder, position: Int) {
        val item = items[position]
        holder.label.text = item.getServiceDefinition()
        holder.label.setOnClickListener { onClick(item) }
    }

    override fun getItemCount() = items.size
}
