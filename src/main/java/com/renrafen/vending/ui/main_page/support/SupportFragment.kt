/*
 * Shows the support tab: a fragment that fills up to three tutorial cards, opens the FAQ, report,
 * delete-profile and report-history screens, and styles the report card by wallet state. When the
 * view is created, the view model is reset and initialized, and it is initialized again on each
 * resume. The tutorial list arrives through the setTutorialCards observer and goes to
 * setUpTutorial, which filters it into specialTutorial; setUpCards and setCard then fill the fixed
 * card slots from that list. specialTutorial is shared state: both the card slots and the
 * all-arguments click read it. All view access goes through the binding, which exists only between
 * onCreateView and onDestroyView.
 */
package com.renrafen.vending.ui.main_page.support

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.renrafen.vending.R
import com.renrafen.vending.SmartVendingApplication
import com.renrafen.vending.databinding.SupportFragmentBinding
import com.renrafen.vending.manager.analytics.AnalyticsManager
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.persistence.dao.UserWalletDAO
import com.renrafen.vending.ui.common_composable.cards.SupportHistoryCard
import com.renrafen.vending.ui.new_support_tab.model.TutorialListModel
import com.renrafen.vending.ui.support_requests_history.SupportHistoryManager
import com.renrafen.vending.ui.support_requests_history.SupportRequestHistoryActivity
import com.renrafen.vending.util.FormatUtil
import com.renrafen.vending.util.ViewUtil
import com.renrafen.vending.ui.base.BaseFragment
import dagger.hilt.android.AndroidEntryPoint
import io.realm.Realm
import kotlinx.coroutines.launch

/**
 * Hilt generates Hilt_SupportFragment as a subclass of BaseFragment, so this class inherits
 * BaseFragment through it and gets its dependencies injected.
 */
@AndroidEntryPoint(BaseFragment::class)
class SupportFragment : Hilt_SupportFragment() {
    private var _binding: SupportFragmentBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView. The observers are tied to
     * viewLifecycleOwner, so they stop with the view before the binding is cleared.
     */
    private val binding get() = _binding!!
    private val viewModel: SupportViewModel by viewModels()
    /**
     * Elapsed-realtime timestamp of the last accepted history click. Starting at 0 lets the first
     * click through.
     */
    private var mLastClickTime: Long = 0

    /**
     * Holds the tutorials left after FAQ and PROMO entries are dropped. Each setUpTutorial call
     * replaces it, and setUpCards and the all-arguments click read it.
     */
    var specialTutorial = mutableListOf<TutorialListModel.TutorialModel>()

    companion object {
        // These are the tutorial type strings that setCard matches against tutorialType. A type
        // not listed here leaves the card's layout defaults in place.
        private const val ONLINE_RECHARGE = "ONLINE_RECHARGE"
        private const val GIFT_CARD = "GIFT_CARD"
        private const val EDENRED_VOUCHER = "EDENRED_VOUCHER"
        private const val CONNECTION = "CONNECTION"
        private const val CALL_FRIEND = "CALL_FRIEND"
        private const val PAGO_PA = "PAGO_PA"
        private const val ECOMMERCE = "ECOMMERCE"
        private const val PROMO = "PROMO"
        private const val STARS = "STARS"
        private const val FRIDGE = "FRIDGE"
        private const val ARG_TYPES_LIST = "tutorial_types_list"

        // Returns a fresh fragment with no arguments bundle.
        fun newInstance(): SupportFragment = SupportFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        _binding = SupportFragmentBinding.inflate(inflater, container, false)
        ViewUtil.enableDisableTouchInView(requireActivity(), true)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the binding so the fragment stops referencing the destroyed view hierarchy.
        _binding = null
    }

    override fun onResume() {
        super.onResume()
        AnalyticsManager.getInstance(context).trackOnBoardingWalletPermissionMarketing(activity)
        // Runs on every return to the foreground, so the view model data is reloaded each time. On
        // first display it runs after onViewCreated has already called initialize.
        initialize()
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        AnalyticsManager.getInstance(context).trackOnBoardingWalletPermissionMarketing(
            activity
        )

        // The report model is reset before initialize starts loading.
        viewModel.resetReportModel()

        initialize()

        setupListeners()

        observeViewModel()

        // setUpUi runs last and reads the delete date, the current wallet and the ticket history
        // once per view creation, not on resume.
        setUpUi()

    }

    fun setUpTutorial(list: TutorialListModel?) {
        val list = list?.tutorialList

        // Example: types [FAQ, STARS, PROMO, FRIDGE] leave [STARS, FRIDGE]. A null tutorialList
        // keeps filteredList null, and specialTutorial becomes empty.
        val filteredList =
            list?.filterNot { (it.tutorialType == "FAQ") || (it.tutorialType == "PROMO") }

        specialTutorial = filteredList?.toMutableList()
            ?: mutableListOf()

        // A non-null list shows the FAQ entry even when every item was filtered out. A null list
        // leaves the entry's visibility unchanged.
        if (filteredList != null) {
            binding.faqContainer.visibility = View.VISIBLE
        }

        // With no cards left after filtering, the category title and all card slots stay hidden.
        binding.SearchCategoryText.visibility = View.GONE
        binding.card1.visibility = View.GONE
        binding.card2.visibility = View.GONE
        binding.card3.visibility = View.GONE
        binding.LineSeparator1.visibility = View.GONE
        binding.LineSeparator2.visibility = View.GONE
        binding.LineSeparator3.visibility = View.GONE
        binding.tutorialAllArgumentsContainer.visibility = View.GONE
        // Trace: with specialTutorial = [STARS, FRIDGE], the title becomes visible and
        // setUpCards(2) shows card1, card2 and the first separator.
        if (specialTutorial.isNotEmpty()) {
            binding.SearchCategoryText.visibility = View.VISIBLE

            val tutorialNumber = specialTutorial.size

            if (tutorialNumber > 0) {
                setUpCards(tutorialNumber)
            }
        }
    }

    private fun setCard(
        container: ConstraintLayout,
        image: ImageView,
        text: TextView,
        type: String
    ) {
        // The card is made visible before the type check. An unknown type therefore still shows a
        // card, with the layout's default text and image and no new click listener.
        container.visibility = View.VISIBLE

        when (type) {

            ONLINE_RECHARGE -> {
                text.text = getString(R.string.online_recharge_tutorial_card_text)
                image.setImageResource(R.drawable.arg_option_card)
                container.setOnClickListener {
                    findNavController().navigate(SupportFragmentDirections.goToOnlineRechargeTutorial())
                }
            }

            GIFT_CARD -> {
                text.text = getString(R.string.gift_card_banner_title)
                image.setImageResource(R.drawable.ic_arg_welfare_coupon_big_icon)
                container.setOnClickListener {
                    findNavController().navigate(SupportFragmentDirections.goToGiftCardTutorial())
                }
            }

            EDENRED_VOUCHER -> {
                text.text = getString(R.string.er_tutorial_how_to_help_title)
                image.setImageResource(R.drawable.mp_edenred_icon)
                container.setOnClickListener {
                    findNavController().navigate(SupportFragmentDirections.goToMealVouchersTutorial())
                }
            }

            CONNECTION -> {
                text.text = getString(R.string.connection_tutorial_card_text)
                image.setImageResource(R.drawable.mp_modulo_nfc_card_tutorial)
                container.setOnClickListener {
                    findNavController().navigate(SupportFragmentDirections.goToConnectionTutorial())
                }
            }

            CALL_FRIEND -> {
                text.text = getString(R.string.call_friend_tutorial_card_text)
                image.setImageResource(R.drawable.ic_mp_invite_friends)
                container.setOnClickListener {
                    findNavController().navigate(SupportFragmentDirections.goToCallFriendTutorial())
                }
            }

            PAGO_PA -> {
                text.text = getString(R.string.pago_pa_name)
                image.setImageResource(R.drawable.mp_pagopa_pehi_icon)
                container.setOnClickListener {
                    findNavController().navigate(SupportFragmentDirections.goToPagoPaTutorial())
                }

            }

            ECOMMERCE -> {
                text.text = getString(R.string.shop_online_catalogue_toolbar_title)
                image.setImageResource(R.drawable.mp_shop_online_big_list)
                container.setOnClickListener {
                    findNavController().navigate(SupportFragmentDirections.goToEcommerceTutorial())
                }

            }

            PROMO -> {
                text.text = getString(R.string.notification_channel_promo)
                image.setImageResource(R.drawable.arg_option_promo)
                container.setOnClickListener {
                    findNavController().navigate(SupportFragmentDirections.goToPromoTutorial())
                }
            }

            STARS -> {
                text.text = getString(R.string.loyalty)
                image.setImageResource(R.drawable.mp_stars_tutorial_card)
                container.setOnClickListener {
                    findNavController().navigate(SupportFragmentDirections.goToLoyaltyTutorial())
                }
            }

            FRIDGE -> {
                text.text = getString(R.string.fridge_tutorial_card_text)
                image.setImageResource(R.drawable.arg_generalvm_big_icon)
                container.setOnClickListener {
                    findNavController().navigate(SupportFragmentDirections.goToFridgeTutorial())
                }
            }
        }
    }

    private fun setUpCards(number: Int) {
        when (number) {
            1 -> {
                // A null tutorialType becomes the string "null", which matches no branch in
                // setCard.
                val s = specialTutorial[0]?.tutorialType.toString()

                setCard(binding.card1, binding.card1image, binding.card1name, s)

            }

            2 -> {
                binding.LineSeparator1.visibility = View.VISIBLE

                val s = specialTutorial[0]?.tutorialType.toString()

                setCard(binding.card1, binding.card1image, binding.card1name, s)

                val s2 = specialTutorial[1]?.tutorialType.toString()

                setCard(binding.card2, binding.card2image, binding.card2name, s2)
            }

            3 -> {
                binding.LineSeparator1.visibility = View.VISIBLE
                binding.LineSeparator2.visibility = View.VISIBLE

                val s = specialTutorial[0]?.tutorialType.toString()

                setCard(binding.card1, binding.card1image, binding.card1name, s)

                val s2 = specialTutorial[1]?.tutorialType.toString()

                setCard(binding.card2, binding.card2image, binding.card2name, s2)

                val s3 = specialTutorial[2]?.tutorialType.toString()

                setCard(binding.card3, binding.card3image, binding.card3name, s3)
            }

            else -> {
                // With four or more tutorials, only the first three get cards; the all-arguments
                // entry and the third separator become visible to reach the rest.
                binding.tutorialAllArgumentsContainer.visibility = View.VISIBLE
                binding.LineSeparator1.visibility = View.VISIBLE
                binding.LineSeparator2.visibility = View.VISIBLE
                binding.LineSeparator3.visibility = View.VISIBLE

                val s = specialTutorial[0]?.tutorialType.toString()

                setCard(binding.card1, binding.card1image, binding.card1name, s)

                val s2 = specialTutorial[1]?.tutorialType.toString()

                setCard(binding.card2, binding.card2image, binding.card2name, s2)

                val s3 = specialTutorial[2]?.tutorialType.toString()

                setCard(binding.card3, binding.card3image, binding.card3name, s3)

            }
        }
    }


    private fun observeViewModel() {

        super.observeViewModel(viewModel)

        // Only non-null content from the event is applied; a null event or null content leaves the
        // cards as they are.
        viewModel.setTutorialCards.observe(viewLifecycleOwner) {
            it?.getContentIfNotHandledOrReturnNull()?.let { list ->
                setUpTutorial(list)
            }
        }

        viewModel.backToHome.observe(viewLifecycleOwner) { event ->
            event?.getContentIfNotHandledOrReturnNull()?.let {
                // Leaves the support tab for the homePage destination when the view model signals
                // it.
                findNavController().navigate(R.id.homePage)
            }
        }

    }

    private fun initialize() {
        // Launched in the fragment's lifecycleScope, so the suspending initialize is cancelled
        // when the fragment is destroyed.
        lifecycleScope.launch() {
            viewModel.initialize()
        }
    }

    private fun setUpUi() {
        // If a delete date is present, the subtitle shows it formatted into the dated string;
        // otherwise the generic subtitle is shown.
        if (UserDAO.getDeleteAccountDate() != null) {
            val dateString =
                UserDAO.getDeleteAccountDate()

            binding.deleteProfileSubtitle.text = String.format(
                getString(R.string.delete_profile_page_subtitle_with_date),
                FormatUtil.getFormatStringForUpdateNotificationDetail(dateString!!)
            )

        } else {
            binding.deleteProfileSubtitle.text = getString(R.string.delete_profile_card_subtitle)
        }

        // The default Realm instance stays open while the wallet name is read, and use closes it
        // when the block ends, even on an exception.
        Realm.getDefaultInstance().use { realm ->

            val categoryName = UserWalletDAO.getWalletNameOfCurrentWallet()

            // A non-empty wallet name enables the report card in full colors. A null or empty one
            // disables it and applies the 40/45 color resource variants.
            if (!categoryName.isNullOrEmpty()) {
                binding.reportCard.isEnabled = true
                binding.reportCard.backgroundTintList =
                    SmartVendingApplication.appContext.getColorStateList(R.color.white)
                binding.reportImageCard.imageTintList =
                    SmartVendingApplication.appContext.getColorStateList(R.color.colorPrimary)
                binding.reportName.setTextColor(SmartVendingApplication.appContext.getColorStateList(R.color.colorPrimaryDark))
                binding.reportSubName.setTextColor(SmartVendingApplication.appContext.getColorStateList(R.color.black))
            } else {
                binding.reportCard.isEnabled = false
                binding.reportCard.backgroundTintList =
                    SmartVendingApplication.appContext.getColorStateList(R.color.white45)
                binding.reportImageCard.imageTintList =
                    SmartVendingApplication.appContext.getColorStateList(R.color.colorPrimary40)
                binding.reportName.setTextColor(SmartVendingApplication.appContext.getColorStateList(R.color.colorPrimaryDark40))
                binding.reportSubName.setTextColor(SmartVendingApplication.appContext.getColorStateList(R.color.black45))
            }
        }

        // The history section appears only when the wallet has ticket history. Its composable card
        // routes clicks through openReportHistory's one-second guard.
        if (SupportHistoryManager.wallethasTicketHistory()) {
            binding.supportHistoryContainer.visibility = View.VISIBLE

            binding.historyCard.setContent {
                SupportHistoryCard(
                    onCardClick = {
                        openReportHistory()
                    }
                )
            }
        } else {
            binding.supportHistoryContainer.visibility = View.GONE
        }
    }

    private fun setupListeners() {

        binding.reportCard.setOnClickListener {
            findNavController().navigate(
                SupportFragmentDirections.goToSelectReportFragment()
            )
        }

        binding.deleteProfileCard.setOnClickListener {
            findNavController().navigate(
                SupportFragmentDirections.goToDeleteProfile()
            )
        }

        binding.faqContainer.setOnClickListener {
            // Navigates only when the view model returns a list; if it returns null, the tap does
            // nothing.
            viewModel.returnTutorialList()?.let { list ->
                findNavController().navigate(
                    SupportFragmentDirections.goToSupportFaq(list)
                )
            }
        }

        binding.tutorialAllArgumentsContainer.setOnClickListener {

            if (specialTutorial != null) {
                // Passes the filtered list wrapped in a new TutorialListModel, so the
                // all-arguments page gets no FAQ or PROMO entries.
                findNavController().navigate(
                    SupportFragmentDirections.goToAllArgumentPage(TutorialListModel(specialTutorial))
                )
            }
        }
    }

    private fun openReportHistory() {
        // Ignore repeated clicks within one second
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return
        }
        // Only accepted clicks update the timestamp. For example, a click at 5000 ms is accepted,
        // one at 5600 ms is dropped (600 < 1000), and one at 6100 ms is accepted (1100 ≥ 1000).
        mLastClickTime = SystemClock.elapsedRealtime()

        // The history opens as a separate activity through an explicit Intent, not through
        // findNavController like the other destinations here.
        startActivity(Intent(requireContext(), SupportRequestHistoryActivity::class.java))
    }

}
