/*
 * Shows one gift card's detail screen. The fragment inflates a view binding, wires the card button
 * and toolbar, then renders what the view model publishes. The two expiry observers each fill one
 * label and hide the other. The card update draws the card in Compose, using the current wallet's
 * currency symbol read from Realm, and fills the profile list from the card's welfare mappings.
 * The binding exists only between onCreateView and onDestroyView, so all view access must happen
 * inside that window.
 */
package com.renrafen.vending.ui.additional_services.detail.gift_card

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isInvisible
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import com.renrafen.vending.R
import com.renrafen.vending.databinding.FragmentWelfareServiceGiftCardDetailBinding
import com.renrafen.vending.persistence.dao.UserWalletDAO
import com.renrafen.vending.ui.activity.MainPageActivity
import com.renrafen.vending.ui.additional_services.WelfareService
import com.renrafen.vending.ui.additional_services.adapter.AdditionalServiceAdapter
import com.renrafen.vending.ui.additional_services.common.composable.WelfareServiceGiftCard
import com.renrafen.vending.ui.gift_card.GiftCardActivity
import com.renrafen.vending.util.WidgetUtil
import dagger.hilt.android.AndroidEntryPoint
import io.realm.Realm

@AndroidEntryPoint
class WelfareServiceGiftCardDetailFragment : Hilt_WelfareServiceGiftCardDetailFragment() {

    private var _binding: FragmentWelfareServiceGiftCardDetailBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView; the observers use
     * viewLifecycleOwner, so they stop before _binding is cleared.
     */
    private val binding get() = _binding!!

    /**
     * Created once per fragment, so the same adapter survives view recreation and is attached to
     * profiles again on each card update.
     */
    private val additionalServicesAdapter by lazy { AdditionalServiceAdapter() }

    private val viewModel: WelfareServiceGiftCardDetailViewModel by viewModels()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {

        _binding = FragmentWelfareServiceGiftCardDetailBinding.inflate(inflater, container, false)

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The fragment can outlive its view, so dropping the binding releases the destroyed view
        // hierarchy.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setUpUi()
        initialize()
        observeViewModel()
    }

    override fun onResume() {
        super.onResume()

        // initialize runs on view creation and again on every resume, so anything added there must
        // tolerate repeated calls.
        initialize()
    }

    private fun initialize() {
    }

    private fun setUpUi() {
        binding.cardButton.setOnClickListener {
            // The result is delivered to the hosting activity, not to this fragment, under the
            // request code MainPageActivity.GIFT_CARD_SECTION.
            requireActivity().startActivityForResult(
                Intent(requireActivity(), GiftCardActivity::class.java), MainPageActivity.GIFT_CARD_SECTION
            )
        }


        with(binding.toolbar) {
            setNavigationOnClickListener { findNavController().popBackStack() }
        }
    }

    private fun observeViewModel() {
        // Registers the base class's observers for this view model before the screen-specific ones
        // below.
        super.observeViewModel(viewModel)

        // Hides the expired-date label and formats the value into the remaining-time title; the
        // next observer does the reverse for an already expired card.
        viewModel.expireDate.observe(viewLifecycleOwner) { dateValue ->
            binding.expiredDate.isInvisible = true
            binding.expireTimeTitle.text =
                String.format(getString(R.string.welfare_service_details_expires_in), dateValue)
        }

        viewModel.expiredDate.observe(viewLifecycleOwner) { dateValue ->
            binding.expireTimeTitle.isInvisible = true
            binding.expiredDate.text =
                String.format(getString(R.string.welfare_service_details_expired_date), dateValue)
        }

        viewModel.messageText.observe(viewLifecycleOwner) { message ->
            binding.howItWorksDescription.text = message
        }

        viewModel.activateButton.observe(viewLifecycleOwner) { activate ->
            binding.cardButton.isEnabled = activate
        }

        viewModel.updateCard.observe(viewLifecycleOwner) { card ->

            Realm.getDefaultInstance().use { realm ->
                val wallet = UserWalletDAO.getCurrentWallet(realm)
                val currency = WidgetUtil.getCurrencySymbolAsString(wallet.walletCurrencyCode)

                binding.card.apply {
                    setContent {
                        WelfareServiceGiftCard(
                            card!!,
                            currency!!,
                        )
                    }
                }
            }
            // Each welfare mapping is copied field for field into a WelfareService row.
            additionalServicesAdapter.submitList(
                card.welfareServiceMapping?.map { welfareServiceMapping ->
                    WelfareService(
                        welfareType = welfareServiceMapping.welfareType,
                        welfareProfileRemainingQuantity = welfareServiceMapping.welfareProfileRemainingQuantity,
                        welfareProfileRecurrenceDetails = welfareServiceMapping.welfareProfileRecurrenceDetails,
                        welfareProductCod = welfareServiceMapping.welfareProductCod,
                        welfareProductDes = welfareServiceMapping.welfareProductDes,
                        welfareProfileCumulative = welfareServiceMapping.welfareProfileCumulative,
                        welfareProfileDetail = welfareServiceMapping.welfareProfileDetail
                    )
                }
            )
            binding.profiles.apply {
                setAdapter(additionalServicesAdapter)
            }

            // Forces a full rebind of the list after the new items are submitted.
            additionalServicesAdapter.notifyDataSetChanged()
        }
    }

}
