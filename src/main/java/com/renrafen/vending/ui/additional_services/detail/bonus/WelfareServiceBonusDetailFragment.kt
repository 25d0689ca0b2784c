/*
 * Shows a bonus welfare service's detail screen (expiry line, how-it-works text, a Compose card
 * and a list of welfare profiles), filled from LiveData on the view model. onViewCreated wires the
 * toolbar's back action, then subscribes to the view model. The binding exists only between
 * onCreateView and onDestroyView, so every observer is tied to viewLifecycleOwner and stops before
 * the binding is cleared.
 */
package com.renrafen.vending.ui.additional_services.detail.bonus

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import com.renrafen.vending.R
import com.renrafen.vending.databinding.FragmentWelfareServiceBonusDetailBinding
import com.renrafen.vending.persistence.dao.UserWalletDAO
import com.renrafen.vending.ui.additional_services.WelfareService
import com.renrafen.vending.ui.additional_services.adapter.AdditionalServiceAdapter
import com.renrafen.vending.ui.additional_services.common.composable.WelfareServiceBonusDetailCard
import com.renrafen.vending.util.WidgetUtil
import dagger.hilt.android.AndroidEntryPoint
import io.realm.Realm

@AndroidEntryPoint
class WelfareServiceBonusDetailFragment : Hilt_WelfareServiceBonusDetailFragment() {

    private val viewModel: WelfareServiceBonusDetailViewModel by viewModels()

    private var _binding: FragmentWelfareServiceBonusDetailBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, when _binding is null.
     */
    private val binding get() = _binding!!
    private val additionalServicesAdapter: AdditionalServiceAdapter by lazy { AdditionalServiceAdapter() }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentWelfareServiceBonusDetailBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding here keeps the fragment from holding the destroyed view hierarchy.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setUpUi()
        initialize()
        observeViewModel()
    }

    private fun observeViewModel() {

        super.observeViewModel(viewModel)

        // While not yet expired, the remaining time goes into expireTimeTitle and expiredDate is
        // hidden; the observer below does the reverse for an expired bonus.
        viewModel.expireDate.observe(viewLifecycleOwner){
            binding.expiredDate.visibility = View.INVISIBLE
            binding.expireTimeTitle.text = String.format(getString(R.string.welfare_service_details_expires_in), it)
        }
        viewModel.expiredDate.observe(viewLifecycleOwner){
            binding.expireTimeTitle.visibility = View.INVISIBLE
            binding.expiredDate.text = String.format(getString(R.string.welfare_service_details_expired_date), it)
        }

        viewModel.messageText.observe(viewLifecycleOwner){
            binding.howItWorksDescription.text = it
        }

        viewModel.updateCard.observe(viewLifecycleOwner){
            // The body runs only when this call returns non-null.
            it.getContentIfNotHandledOrReturnNull()?.let {
                binding.title.text = getString(R.string.welfare_service_details_bonus_title)
                binding.card.setContent {
                    // A Realm instance is opened inside the composition only to read the current
                    // wallet's currency code, and use closes it when the block returns.
                    Realm.getDefaultInstance().use { realm ->
                        WelfareServiceBonusDetailCard(
                            it,
                            WidgetUtil.getCurrencySymbolAsString(
                                UserWalletDAO.getCurrentWallet(realm).walletCurrencyCode
                            )!!
                        )
                    }
                }
                // Each mapping entry is copied field by field into a WelfareService; a null
                // mapping passes null to submitList.
                additionalServicesAdapter.submitList(it.welfareServiceMapping?.map { it ->
                    WelfareService(
                        welfareType = it.welfareType,
                        welfareProfileRemainingQuantity = it.welfareProfileRemainingQuantity,
                        welfareProfileRecurrenceDetails = it.welfareProfileRecurrenceDetails,
                        welfareProductCod = it.welfareProductCod,
                        welfareProductDes = it.welfareProductDes,
                        welfareProfileCumulative = it.welfareProfileCumulative,
                        welfareProfileDetail = it.welfareProfileDetail
                    )
                })

                binding.profiles.apply {
                    adapter = additionalServicesAdapter
                }
                additionalServicesAdapter.notifyDataSetChanged()
            }
        }


    }

    private fun setUpUi() {
        binding.toolbar.apply {
            setNavigationOnClickListener {
                // Back navigation pops this screen off the navigation back stack.
                findNavController().popBackStack()
            }
        }
    }

    private fun initialize() {}


}
