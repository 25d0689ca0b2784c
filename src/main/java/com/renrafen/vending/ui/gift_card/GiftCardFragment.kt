/*
 * Shows the gift cards in two pager tabs fed by GiftCardViewModel and turns a tap on a card into a
 * checkout. Each time the catalog LiveData posts, the pager and its tab mediator are rebuilt. A
 * paymentModes event opens a bottom sheet of ways to pay for the tapped card, and a bought event
 * moves the pager to the second tab. The child list fragments call buy, which asks the view model
 * for payment modes; the mode picked in the sheet goes back to the view model's buy.
 */
package com.renrafen.vending.ui.gift_card

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.renrafen.vending.R
import com.renrafen.vending.model.VmMode
import com.renrafen.vending.model.dto.ShoppingCatalogRetailerCard
import com.renrafen.vending.ui.adapter.GiftCardFragmentStateAdapter
import com.renrafen.vending.ui.base.BaseFragment
import com.renrafen.vending.ui.widget.bottomsheet.SelectVmModeBottomSheet
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.launch

/**
 * The gift cards on sale and those the user has bought, one tab each (GiftCardFragmentStateAdapter).
 * A tap on one on sale offers the ways to pay for it; once bought, it is listed in the second tab.
 */
@AndroidEntryPoint(BaseFragment::class)
class GiftCardFragment : Hilt_GiftCardFragment() {

    private val viewModel: GiftCardViewModel by viewModels()
    /**
     * Kept so the previous mediator can be detached before a new one is attached on the next
     * catalogue. It stays null until the first catalogue arrives.
     */
    private var tabs: TabLayoutMediator? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_gift_card, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        observeViewModel(viewModel)
        ViewCompat.requireViewById<Toolbar>(view, R.id.toolbar).setNavigationOnClickListener { requireActivity().finish() }
        val pager = ViewCompat.requireViewById<ViewPager2>(view, R.id.giftCardPager)
        // Every posted catalogue gets a fresh adapter, so the catalogue reloaded after a purchase
        // replaces the lists in both tabs.
        viewModel.catalog.observe(viewLifecycleOwner) { catalog ->
            pager.adapter = GiftCardFragmentStateAdapter(this, catalog.retailers.orEmpty(), catalog.userGiftCards.orEmpty())
            // Detaching first stops two mediators from driving the same TabLayout after a reload.
            tabs?.detach()
            // Position 0 is labelled as the catalogue and any other position as the bought cards,
            // matching the adapter's order of the two lists.
            tabs = TabLayoutMediator(ViewCompat.requireViewById<TabLayout>(view, R.id.giftCardTabs), pager) { tab, position ->
                tab.setText(if (position == 0) R.string.gift_card_catalog_tab else R.string.gift_card_bought_tab)
            }.also { it.attach() }
        }
        viewModel.paymentModes.observe(viewLifecycleOwner) { event ->
            event.contentIfNotHandledOrReturnNull?.let { (card, modes) -> showPaymentModes(card, modes) }
        }
        viewModel.bought.observe(viewLifecycleOwner) { event ->
            event.contentIfNotHandledOrReturnNull?.let { pager.currentItem = 1 }
        }
        // This runs in the fragment's own lifecycleScope rather than the view's. The load
        // therefore lives until the fragment is destroyed, not just its view.
        lifecycleScope.launch { viewModel.loadCatalog() }
    }

    /** A gift card on sale was tapped (GiftCardListFragment). */
    fun buy(card: ShoppingCatalogRetailerCard) {
        // This only fetches the modes. The sheet opens later, when paymentModes posts and its
        // observer in onViewCreated runs.
        lifecycleScope.launch { viewModel.getPaymentModes(card) }
    }

    private fun showPaymentModes(card: ShoppingCatalogRetailerCard, modes: List<VmMode>) {
        // lateinit lets the selection callback dismiss the sheet it belongs to, because the lambda
        // is created before the constructor returns the sheet.
        lateinit var sheet: SelectVmModeBottomSheet
        sheet = SelectVmModeBottomSheet(requireActivity(), { mode ->
            sheet.dismiss()
            // The activity is passed because the card payment step in the view model's buy needs
            // one.
            lifecycleScope.launch { viewModel.buy(requireActivity(), card, mode) }
        }, getString(R.string.gift_card_pay_title), card.retailerName) {}
        sheet.setVmModes(modes)
        sheet.show()
    }
}
