/*
 * Loads the wallet's privacy text from the server when the view is created and shows it as HTML
 * under the brand title. Accepting first makes walletId the current wallet for the stored user,
 * then sends the acceptance together with the bleName argument. Only after a successful answer is
 * the local privacy record for that brand updated and the flow moved on. Both requests are added
 * to disposables, and a failure of either shows the full-screen generic error.
 */
package com.renrafen.vending.ui.onboarding.sale_point_privacy_policy

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.activityViewModels
import com.renrafen.vending.R
import com.renrafen.vending.manager.multiwallet.MultiWalletManager
import com.renrafen.vending.model.dto.WalletPrivacyAndTermsModel
import com.renrafen.vending.persistence.dao.PrivacyAndTermsDAO
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.ui.fragment.BaseFragment
import com.renrafen.vending.ui.onboarding.search_sale_point.SearchSalePointViewModel
import com.renrafen.vending.util.network.SmartVendingClient
import dagger.hilt.android.AndroidEntryPoint
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Privacy policy of the sale point's wallet (walletId, named walletBrand), a step of the
 * onboarding: accepting it makes the wallet the user's current one and sends the acceptance; the
 * onboarding then reaches the main page, and a new wallet's step opened from outside it
 * (notFromOnboarding) closes with RESULT_OK.
 */
@AndroidEntryPoint(BaseFragment::class)
class SalePointPrivacyPolicyFragment : Hilt_SalePointPrivacyPolicyFragment() {

    /**
     * Activity-scoped, so it is shared with any other screen of the activity that uses
     * activityViewModels; only goToMainPageActivity is used here.
     */
    private val searchViewModel: SearchSalePointViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_sale_point_privacy_policy, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = requireArguments()
        // walletId is required; a missing argument throws here, before any request is made.
        val walletId = args.getString("walletId")!!
        ViewCompat.requireViewById<TextView>(view, R.id.salePointPrivacyTitle).text = args.getString("walletBrand")
        // The request runs on the io scheduler and its result arrives on the main thread, as the
        // text view needs; a null content shows as empty text.
        disposables.add(SmartVendingClient.getPrivacyPolicy(requireContext(), walletId)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ ViewCompat.requireViewById<TextView>(view, R.id.salePointPrivacyText).text = HtmlCompat.fromHtml(it.content ?: "", 0) },
                { showFullScreenGenericError() }))
        ViewCompat.requireViewById<View>(view, R.id.salePointPrivacyAccept).setOnClickListener { accept(walletId, args) }
    }

    private fun accept(walletId: String, args: Bundle) {
        // Only the acceptance flag is set on the model that is sent.
        val privacy = WalletPrivacyAndTermsModel().apply { isLegalContentAccepted = true }
        MultiWalletManager.saveCurrentWalletWithUserId(walletId, UserDAO.getUserId(), null)
        disposables.add(SmartVendingClient.updateWalletPrivacy(requireContext(), privacy, args.getString("bleName"), walletId)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({
                // The local record changes only once the server has taken the acceptance.
                PrivacyAndTermsDAO.updateWalletPrivacyByBrand(privacy, walletId)
                // A missing flag reads as false, which takes the onboarding path to the main page.
                if (args.getBoolean("notFromOnboarding")) {
                    requireActivity().setResult(Activity.RESULT_OK)
                    requireActivity().finish()
                } else searchViewModel.goToMainPageActivity(requireContext(), requireActivity())
            }, { showFullScreenGenericError() }))
    }
}
