/*
 * Shows a list of WelfareService items in a RecyclerView, one HolderAdditionalServiceBinding row
 * per item. onCreateViewHolder inflates a row, and onBindViewHolder hands the item at that
 * position to the holder's bind. bind fills in the product name, a remaining-amount line whose
 * format depends on welfareType, a recurrence section hosting a composable, and a stackable badge.
 * For card, credit and custom-price types it opens the default Realm to read the current wallet's
 * currency code for the symbol. Holders are recycled, so on every call bind sets the visibility of
 * each view it manages.
 */
package com.renrafen.vending.ui.additional_services.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.renrafen.vending.R
import com.renrafen.vending.databinding.HolderAdditionalServiceBinding
import com.renrafen.vending.persistence.dao.UserWalletDAO
import com.renrafen.vending.ui.additional_services.WelfareService
import com.renrafen.vending.ui.additional_services.common.composable.WelfareServiceDetailSetUpRecurrence
import com.renrafen.vending.util.WidgetUtil
import io.realm.Realm

/**
 * The DiffCallback instance passed here decides how submitList updates map onto row changes.
 */
class AdditionalServiceAdapter :
    ListAdapter<WelfareService, AdditionalServiceAdapter.AdditionalServiceVH>(AdditionalServiceAdapter.DiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdditionalServiceVH {
        // attachToParent is false because RecyclerView attaches the row view itself.
        val binding = HolderAdditionalServiceBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return AdditionalServiceVH(binding)
    }

    override fun onBindViewHolder(holder: AdditionalServiceVH, position: Int) {
        // getItem reads from the list most recently given to submitList, so position must lie
        // within that list.
        val item: WelfareService = getItem(position)
        holder.bind(item)
    }

    class AdditionalServiceVH(
        private val binding: HolderAdditionalServiceBinding,
    ) :
        RecyclerView.ViewHolder(
            binding.root
        ) {
            /**
             * Set at the start of each bind and holds the same object as model, so bind may read
             * from either.
             */
            private lateinit var item: WelfareService
            fun bind(model: WelfareService) {
                item = model
                // Null, empty and whitespace-only descriptions hide the name. INVISIBLE keeps the
                // row height stable, unlike GONE.
                if (!item.welfareProductDes.isNullOrBlank()) {
                    binding.productName.visibility = View.VISIBLE
                    binding.productName.text = item.welfareProductDes
                } else {
                    binding.productName.visibility = View.INVISIBLE
                }
                // The quantity view starts hidden. A null welfareType, or one not handled by the
                // when below, leaves it hidden.
                binding.quantity.visibility = View.GONE
                // A null welfareType skips the whole when, so the quantity view stays GONE.
                model.welfareType?.let { welfareType ->

                    val remainingQuantity = model.welfareProfileRemainingQuantity
                    when (welfareType) {
                        "WELFARE_CARD" -> {
                            if (remainingQuantity != null) {
                                // use closes the Realm when the block ends, even through
                                // return@let. The currency code is read inside the block, before
                                // the Realm is closed.
                                Realm.getDefaultInstance().use { realm ->
                                    val userWallet = UserWalletDAO.getCurrentWallet(realm)
                                    val walletCurrencyCode = userWallet.walletCurrencyCode
                                    val currencySymbol =
                                        WidgetUtil.getCurrencySymbolAsString(walletCurrencyCode)
                                    binding.quantity.visibility = View.VISIBLE
                                    val totalRemainingAmount =
                                        remainingQuantity.welfareProfileTotalAmount
                                    val remainingAmount =
                                        remainingQuantity.welfareProfileRemainingAmount
                                    // Both amounts are needed to build the ratio. The view was
                                    // made VISIBLE just above, so it is set back to GONE here.
                                    if (totalRemainingAmount == null || remainingAmount == null) {
                                        // This leaves only the let block: the recurrence and
                                        // stackable steps below still run. The quantity view is
                                        // hidden again and its text is not set.
                                        binding.quantity.visibility = View.GONE
                                        return@let
                                    }
                                    // String.format with "%.2f" uses the default locale, so the
                                    // decimal separator may be a comma. With remaining 12.5, total
                                    // 50 and symbol "€", the second line reads "12.50/50.00€ "
                                    // followed by the available text.
                                    val remainingAmountFormat = String.format(
                                        "%.2f",
                                        remainingAmount.toFloat()
                                    )
                                    val totalRemainingAmountFormat =
                                        String.format("%.2f", totalRemainingAmount.toFloat())
                                    binding.quantity.text =
                                        binding.root.context.getString(R.string.welfare_service_details_you_still_have) +
                                                "\n" +
                                                remainingAmountFormat +
                                                "/" +
                                                totalRemainingAmountFormat +
                                                currencySymbol +
                                                " " +
                                                binding.root.context.getString(R.string.welfare_service_details_available_text)
                                }
                            } else {
                                // Without remaining-quantity data no amount line is shown for this
                                // type.
                                binding.quantity.visibility = View.GONE
                            }
                        }
                        "DISCOUNT" -> {
                            // Discounts use no currency symbol and no Realm lookup.
                            if (remainingQuantity != null) {
                                binding.quantity.visibility = View.VISIBLE
                                val totalRemainingAmount =
                                    remainingQuantity.welfareProfileTotalAmount
                                val remainingAmount =
                                    remainingQuantity.welfareProfileRemainingAmount
                                if (totalRemainingAmount == null || remainingAmount == null) {
                                    binding.quantity.visibility = View.GONE
                                    return@let
                                }
                                // Amounts are joined through their default string form, with no
                                // rounding. Remaining 3 and total 10 give "3/10 " and then the
                                // discount text.
                                binding.quantity.text =
                                    binding.root.context.getString(R.string.welfare_service_details_you_still_have) + "\n" +
                                            remainingAmount + "/" +
                                            totalRemainingAmount + " " +
                                            binding.root.context.getString(R.string.welfare_service_details_discount_available_text)
                            } else {
                                binding.quantity.visibility = View.GONE
                            }
                        }
                        "WELFARE_CREDIT", "CUSTOM_PRICE" -> {
                            if (remainingQuantity != null) {
                                // Same Realm lookup as the card branch: the wallet's currency code
                                // is turned into a symbol through WidgetUtil.
                                Realm.getDefaultInstance().use { realm ->
                                    val userWallet = UserWalletDAO.getCurrentWallet(realm)
                                    val walletCurrencyCode = userWallet.walletCurrencyCode
                                    val currencySymbol =
                                        WidgetUtil.getCurrencySymbolAsString(walletCurrencyCode)
                                    binding.quantity.visibility = View.VISIBLE
                                    val totalRemainingAmount =
                                        remainingQuantity.welfareProfileTotalAmount
                                    val remainingAmount =
                                        remainingQuantity.welfareProfileRemainingAmount
                                    // Set back to GONE for the same reason as in the card branch,
                                    // and the shared steps below still run.
                                    if (totalRemainingAmount == null || remainingAmount == null) {
                                        binding.quantity.visibility = View.GONE
                                        return@let
                                    }
                                    // The text is built in parts because the leading label depends
                                    // on the type. CUSTOM_PRICE with remaining 4 and total 20
                                    // gives only "4.00/20.00" plus the symbol, a space and the
                                    // available text.
                                    val text = StringBuilder()
                                    // Custom price services show only the amounts, without the leading label
                                    if (item.welfareType != "CUSTOM_PRICE") {
                                        text.append(binding.root.context.getString(R.string.welfare_service_details_you_still_have))
                                        text.append("\n")
                                    }
                                    val formattedRemaining =
                                        String.format("%.2f", remainingAmount.toFloat())
                                    val formattedTotal =
                                        String.format("%.2f", totalRemainingAmount.toFloat())
                                    text.append(formattedRemaining)
                                    text.append("/")
                                    text.append(formattedTotal)
                                    // The symbol follows the total with no space, as in the card
                                    // branch.
                                    text.append(currencySymbol)
                                    text.append(" ")
                                    text.append(binding.root.context.getString(R.string.welfare_service_details_available_text))
                                    binding.quantity.text = text.toString()
                                }
                            } else {
                                binding.quantity.visibility = View.GONE
                            }
                        }
                        "FREE_VEND", "FREE_VEND_SUBSCRIPTION" -> {
                            // Free vends count products, so the values are shown without a
                            // currency symbol.
                            if (remainingQuantity != null) {
                                binding.quantity.visibility = View.VISIBLE
                                val totalRemainingAmount =
                                    remainingQuantity.welfareProfileTotalAmount
                                val remainingAmount =
                                    remainingQuantity.welfareProfileRemainingAmount
                                if (totalRemainingAmount == null || remainingAmount == null) {
                                    binding.quantity.visibility = View.GONE
                                    return@let
                                }
                                // A raw count ratio such as "2/5 ", followed by the
                                // products-available text.
                                binding.quantity.text =
                                    binding.root.context.getString(R.string.welfare_service_details_you_still_have) + "\n" +
                                            remainingAmount + "/" +
                                            totalRemainingAmount + " " +
                                            binding.root.context.getString(R.string.welfare_service_details_products_available_text)
                            } else {
                                binding.quantity.visibility = View.GONE
                            }
                        }
                        else -> {}
                    }
                }

                // These steps run for every item, whatever happened in the quantity block above.
                val recurrenceDetails = model.welfareProfileRecurrenceDetails
                if (recurrenceDetails != null) {
                    // The three recurrence views are shown and hidden together, so a recycled row
                    // never keeps only part of another item's section.
                    binding.recurrenceTime.visibility = View.VISIBLE
                    binding.recurrenceTimeDescription.visibility = View.VISIBLE
                    binding.hourTimeViewContainer.visibility = View.VISIBLE
                    // Each bind replaces the hosted composable content with one built from this
                    // item's recurrence details.
                    binding.hourTimeView.setContent {
                        WelfareServiceDetailSetUpRecurrence(recurrenceDetails)
                    }
                    // The recurrence type value is shown as it is, with no mapping to a label.
                    binding.recurrenceTimeDescription.text =
                        recurrenceDetails.welfareProfileRecurrenceType
                } else {
                    // The Compose content from an earlier bind is not cleared, but its container
                    // is hidden.
                    binding.recurrenceTime.visibility = View.GONE
                    binding.recurrenceTimeDescription.visibility = View.GONE
                    binding.hourTimeViewContainer.visibility = View.GONE
                }
                // The badge appears whenever a detail text exists. Its style depends only on
                // welfareProfileCumulative.
                if(item.welfareProfileDetail!=null){
                    binding.stackable.visibility = View.VISIBLE
                    // Only an explicit true gives the primary style. False and null both fall
                    // through to the yellow style.
                    if(item.welfareProfileCumulative==true){
                        binding.stackable.setBackgroundResource(R.drawable.bordered_primary_small_radius_alpha_10)
                        binding.stackableText.setTextColor(binding.root.context.resources.getColor(R.color.colorPrimary))
                    } else {
                        binding.stackable.setBackgroundResource(R.drawable.bordered_yellow_small_radius_alpha_10)
                        binding.stackableText.setTextColor(binding.root.context.resources.getColor(R.color.yellow))
                    }
                    // The detail text is set only in this branch. A hidden badge keeps whatever
                    // text it had before.
                    binding.stackableText.text = item.welfareProfileDetail
                } else {
                    binding.stackable.visibility = View.GONE
                }
            }
        }

    /**
     * Both checks use plain equality. An item whose fields changed therefore counts as a different
     * item, and DiffUtil reports a removal and an insertion rather than a change.
     */
    class DiffCallback : DiffUtil.ItemCallback<WelfareService>() {
        override fun areItemsTheSame(
            oldItem: WelfareService,
            newItem: WelfareService
        ): Boolean {
            // Equality here stands in for identity: no id field is compared.
            return oldItem == newItem
        }

        override fun areContentsTheSame(
            oldItem: WelfareService,
            newItem: WelfareService
        ): Boolean {
            // This is reached only for pairs that areItemsTheSame already found equal, so in that
            // case it returns true.
            return oldItem == newItem
        }

    }
}
