/*
 * Drives the main home screen: the user's credit, wallet title and logo, gift and promo counters,
 * a carousel of wallet service banners, and alerts for Bluetooth, GPS and NFC that are off. The
 * fragment mostly reacts to HomePageViewModel LiveData in observeViewModel, and its own actions go
 * back through the view model or open other activities and navigation destinations. onViewCreated
 * wires listeners and observers once per view, while onResume redraws the wallet-dependent layout
 * and reloads services, credit and counters each time the screen returns. Wallet data is read from
 * Realm through UserWalletDAO, each time in a short-lived instance closed by use. A service banner
 * tap goes through onItemClick and the view model, then comes back as a proceedWithBanner event
 * that proceedAfterBannerClick routes to a screen.
 */
package com.renrafen.vending.ui.main_page.home

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import coil.ImageLoader
import coil.decode.SvgDecoder
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.binaryfork.spanny.Spanny
import com.renrafen.vending.R
import com.renrafen.vending.SmartVendingApplication
import com.renrafen.vending.databinding.HomePageFragmentBinding
import com.renrafen.vending.manager.TutorialManager
import com.renrafen.vending.manager.analytics.AnalyticsManager
import com.renrafen.vending.manager.multiwallet.MultiWalletManager
import com.renrafen.vending.model.singlerow.RowItem
import com.renrafen.vending.model.singlerow.WalletRowItem
import com.renrafen.vending.model.singlerow.WalletServicesRow
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.persistence.dao.UserWalletDAO
import com.renrafen.vending.ui.activity.BreakBookingActivity
import com.renrafen.vending.ui.activity.MainPageActivity
import com.renrafen.vending.ui.activity.SlideTutorialActivity
import com.renrafen.vending.ui.adapter.MultiWalletSheetAdapter
import com.renrafen.vending.ui.additional_services.AdditionalServicesActivity
import com.renrafen.vending.ui.base.BaseFragment
import com.renrafen.vending.ui.ecommerce_hq.ECommerceHQActivity
import com.renrafen.vending.ui.fridge.FridgeActivity
import com.renrafen.vending.ui.fridge_reservation.FridgeReservationActivity
import com.renrafen.vending.ui.gift_card.GiftCardActivity
import com.renrafen.vending.ui.main_page.Flavour
import com.renrafen.vending.ui.main_page.HomePageUtil
import com.renrafen.vending.ui.main_page.home.adapter.HomePageWalletServicesAdapter
import com.renrafen.vending.ui.main_page.home.adapter.PagerDecorator
import com.renrafen.vending.ui.otp_foodstamps.OtpActivity
import com.renrafen.vending.ui.pagopa_payment.PagoPaServiceActivity
import com.renrafen.vending.ui.scan_vending_point.ScanVendingPointActivity
import com.renrafen.vending.ui.shop_online.ShopOnlineActivity
import com.renrafen.vending.ui.survey.SurveyBottomSheet
import com.renrafen.vending.ui.utils.Alert
import com.renrafen.vending.ui.widget.bottomsheet.BottomSheetListDialog
import com.renrafen.vending.ui.widget.custom.CustomTypefaceSpan
import com.renrafen.vending.ui.widget.dialogs.AlertDialogManager
import com.renrafen.vending.util.FormatUtil
import com.renrafen.vending.util.NetworkConnectionMonitor
import com.renrafen.vending.util.OSUtils
import com.renrafen.vending.util.Screens
import com.renrafen.vending.util.ViewUtil
import com.renrafen.vending.util.WidgetUtil
import com.renrafen.vending.util.images.CoilUtil
import com.renrafen.vending.util.logger.EventsLog
import com.renrafen.vending.util.logger.LoggableEvents
import com.renrafen.vending.util.logger.logdatamodel.ConnectionButtonData
import com.renrafen.vending.util.logger.logdatamodel.SwitchWalletType
import dagger.hilt.android.AndroidEntryPoint
import io.realm.Realm
import kotlinx.coroutines.launch

/**
 * Hilt fragment that also acts as the listener of the wallet-switch bottom sheet, so the sheet's
 * dismissal reaches onDismiss and clears the showBottomSheet guard.
 */
@AndroidEntryPoint(BaseFragment::class)
class HomePageFragment : Hilt_HomePageFragment(), BottomSheetListDialog.OnBottomSheetListDialogListener {
    /**
     * View binding backing field: set in onCreateView and cleared in onDestroyView, so it is null
     * whenever no view exists.
     */
    private var _binding: HomePageFragmentBinding? = null
    /**
     * Assigned in onViewCreated. setRVDecorator reads it from the servicesList observer, which
     * LiveData only runs once the view lifecycle is started, so it is always set by then.
     */
    private lateinit var pageDecorator: PagerDecorator
    private lateinit var dividerDecorator: DividerItemDecoration
    /**
     * Shared debounce timestamp for the connect, recharge and QR buttons and for banner taps, so a
     * tap on any of them blocks the others for one second.
     */
    private var mLastClickTime: Long = 0
    /**
     * Set by setMainWalletTitle when a brand logo is shown instead of the title text;
     * setMultiWalletButton reads it to pick which of the two arrow icons to show.
     */
    private var isLogoDisplayed: Boolean = false
    /**
     * Guards against opening a second wallet-switch sheet; set when a sheet is shown and cleared
     * on item selection or dismissal.
     */
    private var showBottomSheet = false
    /**
     * Non-null view of _binding; any access between onDestroyView and the next onCreateView
     * throws, so only view-lifecycle code should use it.
     */
    private val binding get() = _binding!!
    private val viewModel: HomePageViewModel by viewModels()
    /**
     * Created on first use (onAttach touches it first); taps on a banner call back into
     * onItemClick.
     */
    private val servicesAdapter: HomePageWalletServicesAdapter by lazy {
        HomePageWalletServicesAdapter(::onItemClick)
    }
    /**
     * Display names of the three adapters, read from resources in onViewCreated and inserted into
     * the adapter-state subtitle messages.
     */
    private var bleAdapterString: String = ""
    private var nfcAdapterString: String = ""
    private var gpsAdapterString: String = ""
    /**
     * Always overwritten with Flavour.Matipay by initialize, and later by the currentFlavour
     * observer; it decides the light or dark styling below.
     */
    private var currentAppFlavour: Flavour = Flavour.Generic
    /**
     * Flavours drawn on a light background, which get dark text, dark icons and a light status bar
     * instead of the default light-on-dark styling.
     */
    private var flavoursLightBg = arrayOf(Flavour.Matipay, Flavour.Coven)
    /**
     * Screen tracker: track() runs on each view creation, the click counters grow in
     * proceedAfterBannerClick, and onStop flushes time and counters.
     */
    private var homeTracking = Screens.HomePage

    companion object {
        const val SENDING_GIFT_N: String = "N"
        const val SENDING_GIFT_Y: String = "Y"
        const val POINT_COUNTER_Y: String = "Y"
        const val POINT_COUNTER_N: String = "N"

        const val DELETE_USER_CONFIRMED: String = "CONFIRMED"
        const val DELETE_USER_CANCELED: String = "CANCELED"
    }

    /**
     * the bleLauncherRequest retrieve the result of the launch ble request
     */
    private var bleLaucherRequest = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // The callback runs for any result of the Bluetooth enable request. RESULT_OK with GPS
        // available starts the machine search; in every other case the connection activity opens
        // with the same two flags.
        it?.let {
            if (it.resultCode == Activity.RESULT_OK) {
                if (viewModel.hasGps(requireContext()))
                    viewModel.searchVM(requireContext(), requireActivity())
                else viewModel.goToConnectionActivity(true, false, requireActivity())
            } else
                viewModel.goToConnectionActivity(true, false, requireActivity())
        }
    }

    /**
     * the locationPermissionRequest retrieve the result of the ask permission request
     */
    private var locationPermissionRequest = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        if (permissions[Manifest.permission.ACCESS_FINE_LOCATION] == true) {
            // Fine location granted: if Bluetooth is already on, search right away; otherwise ask
            // to enable it, and bleLaucherRequest then decides between search and the connection
            // activity.
            if (viewModel.checkBlueToothStatus()) {
                viewModel.searchVM(requireContext(), requireActivity())
            } else {
                bleLaucherRequest.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
            }
        } else {
            // Fine location denied: no search starts from here. With Bluetooth on, the connection
            // activity opens directly; with it off, the enable request runs first, and its
            // callback still searches if hasGps reports GPS.
            if (viewModel.checkBlueToothStatus()) {
                viewModel.goToConnectionActivity(true, false, requireActivity())
            } else {
                bleLaucherRequest.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
            }
        }
    }

    /**
     * First this method  is called automatically.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sets the flavour before any view exists, so setUpUi in onViewCreated already sees the
        // light-background styling decision.
        initialize()
    }

    /**
     * Secondo, support methods, than
     * onViewCreated is called automatically.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        _binding = HomePageFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onStop() {
        // Flushes the time spent on the page and the two banner click counters every time the
        // screen stops being visible.
        super.onStop()
        homeTracking.trackTimeElapsedOnPage()
        homeTracking.trackPagoPaBannerClick()
        homeTracking.trackEcommerceBannerClick()
    }

    override fun onResume() {
        super.onResume()
        // The resume path redraws everything that depends on the current wallet, since the wallet,
        // credit or permissions may have changed while another screen was open.
        initialize()
        // Paired with stopCheckIfEnable in onPause, so the periodic check runs only while the
        // screen is resumed.
        viewModel.startCheckIfEnabled()
        viewModel.setCreditAmount()
        viewModel.handleGiftCounter()
        viewModel.checkNewCreditNotifications(requireActivity())
        setupHomePageView()
        loadServices()
        // Network calls run only once the autologin has been performed
        handleHomePageNetworkCall()

        handleQrCodeEnabled()
        // Logs permission status when the user has no activated wallet or when
        // UserDAO.getMinLogPriority() is 3 or lower; otherwise no permission log is sent on
        // resume.
        if (UserWalletDAO.activatedWalletsSize() < 1 || UserDAO.getMinLogPriority() <= 3) viewModel.logUserPermissionStatus(
            requireActivity()
        )
        // Checked on every resume, so a returning user can be offered the survey as soon as the
        // screen comes back.
        viewModel.checkPagoPaCancelSurvey()
    }

    override fun onPause() {
        super.onPause()
        viewModel.stopCheckIfEnable()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        val window = requireActivity().window
        // Assigns the layout flags without SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, undoing the light
        // status bar that setUpUi sets for light flavours before the host activity shows other
        // content.
        window.statusBarColor = Color.TRANSPARENT
        window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        // Released after the window reset, because the binding must not outlive the view.
        _binding = null
    }

    /**
     * Third, superclass methods, than this method is called.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Counts one home page view for each view creation; the elapsed time it starts is reported
        // in onStop.
        homeTracking.track()
        binding.apply {
            AnalyticsManager.getInstance(context)
                .trackOnBoardingWalletPermissionMarketing(activity)
            // Steps run in order: flavour, listeners, observers, then the flavour-dependent UI.
            // Observers registered here do not fire until the view is started, so the adapter
            // strings and pageDecorator set below are ready before any observer reads them.
            initialize()
            setupListeners()
            observeViewModel()
            setUpUi()
            bleAdapterString = getString(R.string.main_page_bottom_subtitle_bluetooth_adapter)
            nfcAdapterString = getString(R.string.main_page_bottom_subtitle_nfc_adapter)
            gpsAdapterString = getString(R.string.main_page_bottom_subtitle_gps_adapter)
            pageDecorator = PagerDecorator.newInstance(requireContext())

            // A transparent divider gives spacing between banners. It is added once per view,
            // while pageDecorator is removed and re-added on every list update.
            dividerDecorator = DividerItemDecoration(requireContext(), LinearLayoutManager.HORIZONTAL)
            dividerDecorator.setDrawable(this@HomePageFragment.resources.getDrawable(R.drawable.transparent_divider))
            servicesBanner.addItemDecoration(dividerDecorator)
        }
    }

    /**
     * Refreshes the notification dot and the promo preview
     * once the main activity has performed the autologin.
     */
    private fun handleHomePageNetworkCall() {
        (activity as? MainPageActivity)?.let {
            // Before autologin no network call is made; the dot and promo preview are loaded here
            // on a later resume, once the activity reports the autologin as done.
            if (it.hasAutologinBeenPerformed) {
                refreshNotificationDot()
                getPromoPreview()
            }
        }
    }

    /** Shows the QR code button only when it is enabled for the user */
    fun handleQrCodeEnabled() {
        if (UserDAO.getQrCodeEnabled()) {
            binding.qrCodeContainer.visibility = View.VISIBLE
        } else {
            binding.qrCodeContainer.visibility = View.GONE
        }
    }

    /**
     * Public wrappers that run each view-model call in lifecycleScope, so the work is cancelled if
     * the fragment is destroyed before it ends.
     */
    fun setCreditAmount() {
        lifecycleScope.launch {
            viewModel.setCreditAmount()
        }
    }

    fun setHandleGiftCounter() {
        lifecycleScope.launch {
            viewModel.handleGiftCounter()
        }
    }

    fun refreshNotificationDot() {
        lifecycleScope.launch {
            viewModel.refreshNotificationDot()
        }
    }

    fun getPromoPreview() {
        lifecycleScope.launch {
            viewModel.getPromoPreview()
        }
    }

    private fun setUpUi() {
        // The flavour is checked once per view creation; a later currentFlavour value only affects
        // code run afterwards, such as the bell icon and title colour.
        if (currentAppFlavour in flavoursLightBg) {
            val binding = binding
            val window = requireActivity().window
            // The light status bar flag turns status bar icons dark, so they stay readable on the
            // light background drawn by patternBg.
            window.decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
            window.statusBarColor = ContextCompat.getColor(
                requireContext(),
                R.color.transparent
            )
            binding.patternBg.setImageDrawable(
                this@HomePageFragment.resources.getDrawable(
                    R.drawable.mp_shape_bg_light
                )
            )
            binding.creditAmount.setTextColor(
                this@HomePageFragment.resources.getColor(
                    R.color.darkGray
                )
            )
            binding.creditCurrency.setTextColor(
                this@HomePageFragment.resources.getColor(
                    R.color.darkGray
                )
            )
            binding.rechargeText.setTextColor(
                this@HomePageFragment.resources.getColor(
                    R.color.colorPrimary
                )
            )
            // Buttons, arrows, bell and wallet icon all switch to their dark variants so they
            // contrast with the light background.
            binding.rechargeContainer.setBackgroundResource(R.drawable.bordered_primary_bg)

            binding.chooseWallet.setImageDrawable(
                this@HomePageFragment.resources.getDrawable(
                    R.drawable.mp_arrow_down_dark
                )
            )
            binding.chooseWalletWhenText.setImageDrawable(
                this@HomePageFragment.resources.getDrawable(
                    R.drawable.mp_arrow_down_dark
                )
            )
            binding.notificationIcon.setImageDrawable(
                this@HomePageFragment.resources.getDrawable(
                    R.drawable.mp_notification_icon_bell_dark
                )
            )
            binding.walletImage.setImageDrawable(
                this@HomePageFragment.resources.getDrawable(
                    R.drawable.arg_option_wallet
                )
            )
        }

        // A pending deletion date replaces the subtitle with a banner. For example, a stored date
        // string of epoch milliseconds is turned into a Long and formatted into the
        // delete_profile_banner text; tapping the banner opens the delete flow.
        if (UserDAO.getDeleteAccountDate() != null) {
            binding.subtitleText.visibility = View.GONE
            binding.deletionContainer.visibility = View.VISIBLE
            binding.deletionText.text = String.format(
                getString(R.string.delete_profile_banner),
                FormatUtil.getFormatStringForUpdateNotificationDetail(
                    UserDAO.getDeleteAccountDate()!!.toLong()
                )
            )
        } else {
            binding.subtitleText.visibility = View.VISIBLE
            binding.deletionContainer.visibility = View.GONE
        }
    }

    /**
     * Picks one of four bell drawables: light-background or default flavour, times whether a new
     * notification exists.
     */
    private fun setUpNotificationBellIcon(newNotification: Boolean) {
        binding.notificationIcon.apply {
            if (currentAppFlavour in flavoursLightBg) {
                when (newNotification) {
                    true -> {
                        setImageDrawable(
                            resources.getDrawable(
                                R.drawable.mp_notification_icon_bell_dark_active
                            )
                        )
                    }

                    false -> {
                        setImageDrawable(
                            resources.getDrawable(
                                R.drawable.mp_notification_icon_bell_dark
                            )
                        )
                    }
                }
            } else {
                when (newNotification) {
                    true -> {
                        setImageDrawable(
                            resources.getDrawable(R.drawable.mp_notification_icon_bell_active)
                        )
                    }

                    false -> {
                        setImageDrawable(
                            resources.getDrawable(R.drawable.ic_mp_notification_icon_bell)
                        )
                    }
                }
            }
        }
    }

    private fun setupListeners() {
        binding.apply {
            connectBtn.setOnClickListener {
                // Debounce: with mLastClickTime at 5000 ms, a tap at 5600 ms is dropped (600 <
                // 1000) and the timestamp stays 5000, so a tap at 6100 ms goes through.
                SystemClock.elapsedRealtime().let {
                    if (it - mLastClickTime < 1000)
                        return@setOnClickListener
                    mLastClickTime = SystemClock.elapsedRealtime()
                }
                // Clears any previous manual connection state before logging the tap and starting
                // a new search.
                viewModel.resetManualConnectionModel()
                EventsLog.logEvent(
                    LoggableEvents.Events.CONNECTION_BUTTON,
                    ConnectionButtonData(UserWalletDAO.getCurrentWalletBrand())
                )
                // The session log is only sent when the network monitor reports a connection;
                // offline taps keep the log locally.
                if (NetworkConnectionMonitor.Network.isConnected()) EventsLog.sendSessionLogToServer(
                    SmartVendingApplication.appContext
                )
                // Trigger the vending machine search through the main activity
                if (requireActivity() is MainPageActivity) {
                    // The search itself is owned by MainPageActivity; under any other host
                    // activity the tap only resets, logs and sends the log.
                    val onSearchVM = (requireActivity() as MainPageActivity).OnSearchVMEvent()
                    (requireActivity() as MainPageActivity).onClickSearchVMEvent(
                        onSearchVM
                    )
                }
            }
            rechargeContainer.setOnClickListener {
                SystemClock.elapsedRealtime().let {
                    if (it - mLastClickTime < 1000)
                        return@setOnClickListener
                    mLastClickTime = SystemClock.elapsedRealtime()
                }
                viewModel.handleRechargeButton(requireActivity())
            }

            qrCodeContainer.setOnClickListener {
                SystemClock.elapsedRealtime().let {
                    if (it - mLastClickTime < 1000)
                        return@setOnClickListener
                    mLastClickTime = SystemClock.elapsedRealtime()
                }

                // Flags the view model before opening the scanner, which goes in with the default
                // "HOME" origin.
                viewModel.setPagoPaEnabled()
                goToQrCodeActivity()
            }

            notificationIcon.setOnClickListener {
                goToNotificationActivity()
            }

            // All four entries open the same wallet sheet, since either the arrow or the title
            // text or logo may be the visible element.
            chooseWallet.setOnClickListener { showBottomSheetMenu() }
            chooseWalletWhenText.setOnClickListener { showBottomSheetMenu() }
            mainAppImage.setOnClickListener { showBottomSheetMenu() }
            mainAppTitle.setOnClickListener { showBottomSheetMenu() }

            freeVendCard.setOnClickListener { goToFreeVendFragment() }

            discountsCard.setOnClickListener {
                val action = HomePageFragmentDirections.goToPromoFragment()
                findNavController().navigate(action)
            }
            deletionContainer.setOnClickListener {
                // Navigates only while the home page is the current destination, so a second quick
                // tap after navigation has begun does nothing.
                if (findNavController().currentDestination != null && findNavController().currentDestination!!.id == R.id.homePage) {
                    val navDirections = HomePageFragmentDirections.deleteNavigation()
                    findNavController().navigate(navDirections)
                }
            }
        }
    }

    private fun observeViewModel() {
        // Lets BaseFragment attach its shared observers before this screen's own ones.
        super.observeViewModel(viewModel)
        viewModel.apply {
            // The view model starts both system requests by posting the input; the launchers'
            // callbacks above handle the outcome.
            launchBleLauncherRequest.observe(viewLifecycleOwner, bleLaucherRequest::launch)
            launchLocationPermissionRequest.observe(
                viewLifecycleOwner,
                locationPermissionRequest::launch
            )
            // The triple is passed to WidgetUtil as it is; the currency symbol is drawn separately
            // by setCurrencySymbol.
            setCreditAmountInfo.observe(viewLifecycleOwner) { amountTriple ->
                WidgetUtil.setTextViewCurrencyNoSymbol(
                    binding.creditAmount, amountTriple.first,
                    amountTriple.second, amountTriple.third
                )
            }
            // Pair of (free vend count, visibility); the count text is always written, even when
            // the badge is hidden.
            setFreeVendCounterLayoutInfo.observe(viewLifecycleOwner) {
                binding.freeVendNumber.visibility = it.second
                binding.itemAmount.text = it.first.toString()
            }
            showBanner.observe(viewLifecycleOwner) {
                // The event is consumed without changing the UI
                it.getContentIfNotHandledOrReturnNull()
            }
            // Single-use event: a non-empty survey list shows the sheet in banner mode, and its
            // dismissal reloads services so the banner list can reflect the survey. The sheet is
            // shown only while the fragment is added.
            showSurvey.observe(viewLifecycleOwner) {
                it.getContentIfNotHandledOrReturnNull()?.let { surveyList ->
                    if (surveyList.isNotEmpty()) {
                        surveyUtils.mode = "BANNER"
                        surveyUtils.setDismissCallBack {
                            loadServices()
                        }
                        if (isAdded) SurveyBottomSheet(requireActivity()).show(
                            childFragmentManager,
                            tag
                        )
                    }
                }
            }
            // Pair of (promo count, visibility); the count text is only updated when the badge is
            // visible, so a hidden badge keeps its last number.
            setPromoCounterLayoutInfo.observe(viewLifecycleOwner) {
                binding.discountNumber.visibility = it.second
                if (it.second == View.VISIBLE) {
                    binding.discountAmount.text = it.first.toString()
                }
            }
            servicesList.observe(viewLifecycleOwner) { services ->
                servicesAdapter.submitItems(services)
                // If there is one element in recycler
                // We should set RV params in a different way
                // We must handle those actions at each reload of list
                setUpRecycle(servicesAdapter)
                // The layout manager is replaced on every list update: one banner gets a manager
                // that refuses horizontal scrolling, two or more get a scrolling one.
                if (services.size == 1) {
                    handleRecyclerWithOneElement()
                } else {
                    handleRecyclerWithMoreElements()
                }
                // Re-attached after the manager swap so paging and decorations match the new list.
                setRVDecorator()
            }
            // Bit mask of adapters that are off: 1 Bluetooth, 2 GPS, 4 NFC, as the visibilities
            // passed below show. For example, 5 sets bits 1 and 4, skips the triple and the pairs
            // with 2, and matches the Bluetooth plus NFC pair message.
            notifyAdapterStateChange.observe(viewLifecycleOwner) {
                val stringToDisplay = if (
                    it and 1 != 0 &&
                    it and 2 != 0 &&
                    it and 4 != 0
                ) {
                    resources.getString(
                        R.string.main_page_bottom_subtitle_first_part_no_triple_adapter,
                        bleAdapterString,
                        gpsAdapterString,
                        nfcAdapterString,
                    )
                } else if (it and 1 != 0 && it and 2 != 0) {
                    resources.getString(
                        R.string.main_page_bottom_subtitle_first_part_no_double_adapter,
                        bleAdapterString,
                        gpsAdapterString,
                    )
                } else if (it and 4 != 0 && it and 2 != 0) {
                    resources.getString(
                        R.string.main_page_bottom_subtitle_first_part_no_double_adapter,
                        gpsAdapterString,
                        nfcAdapterString,
                    )
                } else if (it and 4 != 0 && it and 1 != 0) {
                    resources.getString(
                        R.string.main_page_bottom_subtitle_first_part_no_double_adapter,
                        bleAdapterString,
                        nfcAdapterString,
                    )
                } else if (it and 4 != 0) {
                    resources.getString(
                        R.string.main_page_bottom_subtitle_first_part_no_single_adapter_nfc,
                        nfcAdapterString
                    )
                } else if (it and 1 != 0) {
                    resources.getString(
                        R.string.main_page_bottom_subtitle_first_part_no_single_adapter,
                        bleAdapterString
                    )
                } else if (it and 2 != 0) {
                    resources.getString(
                        R.string.main_page_bottom_subtitle_first_part_no_single_adapter,
                        gpsAdapterString
                    )
                } else {
                    // Mask 0 means every adapter is on: the normal wallet subtitle is restored,
                    // and the empty string keeps configureAdapterStateChangeUi from overwriting
                    // it. restartCheck is false here because this code runs in answer to the check
                    // itself.
                    Realm.getDefaultInstance().use { realm -> setSubtitleTextWhenNoWallet(realm, restartCheck = false) }
                    ""
                }
                // Each alert icon is shown only when its bit is set, whatever message was chosen
                // above.
                configureAdapterStateChangeUi(
                    if (it and 1 != 0) View.VISIBLE else View.GONE,
                    if (it and 2 != 0) View.VISIBLE else View.GONE,
                    if (it and 4 != 0) View.VISIBLE else View.GONE,
                    stringToDisplay
                )
            }
            newNotification.observe(viewLifecycleOwner) {
                setUpNotificationBellIcon(it)
            }
            currentFlavour.observe(viewLifecycleOwner) {
                // Only stores the flavour; nothing is redrawn here, so it takes effect the next
                // time flavour-dependent code runs.
                currentAppFlavour = it
            }
            openDiscountsAndPromo.observe(viewLifecycleOwner) {
                it.getContentIfNotHandledOrReturnNull()?.let {
                    val action = HomePageFragmentDirections.goToPromoFragment()
                    findNavController().navigate(action)
                }
            }
            promoCounter.observe(viewLifecycleOwner) {
                // Sends the received counter back to the view model, which turns it into
                // setPromoCounterLayoutInfo for the badge above.
                viewModel.handlePromoCounter(it)
            }
            promoPreviews.observe(viewLifecycleOwner) {
                // The promo preview itself is shown by MainPageActivity; under any other host
                // activity the response is ignored.
                if (requireActivity() is MainPageActivity) {
                    (requireActivity() as MainPageActivity).handlePromoPreviewResponse(it)
                }
            }
            proceedWithBanner.observe(viewLifecycleOwner) { it ->
                it.getContentIfNotHandledOrReturnNull()?.let {
                    // Second half of a banner tap: onItemClick asks the view model, and the row it
                    // sends back here is routed to its screen.
                    proceedAfterBannerClick(it)
                }
            }
            // Loading is shown by the host, and the cast assumes the host is MainPageActivity.
            showLoadingNew.observe(viewLifecycleOwner) { it ->
                it.getContentIfNotHandledOrReturnNull()?.let {
                    (activity as MainPageActivity).showLoading(it)
                }
            }
        }
    }

    private fun handleRecyclerWithOneElement() {
        binding.servicesBanner.layoutManager =
            object : LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false) {
                // A single banner does not scroll
                override fun canScrollHorizontally(): Boolean = false
            }
        // Decoration offsets are cached per item, so they are recomputed for the new layout
        // manager.
        binding.servicesBanner.invalidateItemDecorations()
    }

    private fun handleRecyclerWithMoreElements() {
        binding.servicesBanner.layoutManager =
            object : LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false) {
                override fun canScrollHorizontally(): Boolean = true
            }
        binding.servicesBanner.invalidateItemDecorations()
    }

    private fun configureAdapterStateChangeUi(
        bleVisibility: Int,
        gpsVisibility: Int,
        nfcVisibility: Int,
        stringToDisplay: String
    ) {
        binding.apply {
            // The whole peripherals strip is shown if at least one adapter alert is visible and
            // hidden when all three are gone.
            periphContainer.visibility =
                if (bleVisibility == View.VISIBLE || gpsVisibility == View.VISIBLE || nfcVisibility == View.VISIBLE) View.VISIBLE else View.GONE
            bleAlert.visibility = bleVisibility
            gpsAlert.visibility = gpsVisibility
            nfcAlert.visibility = nfcVisibility
            // Only the adapter message is set in semi-bold; the "off" suffix after the space keeps
            // the normal font.
            if (stringToDisplay.isNotEmpty()) subtitleText.text = Spanny(
                stringToDisplay,
                CustomTypefaceSpan(ResourcesCompat.getFont(requireContext(), R.font.gilroy_semi_bold))
            )
                .append(" ")
                .append(getString(R.string.main_page_bottom_subtitle_second_part_off))
        }
    }

    private fun setSubtitleTextWhenNoWallet(realm: Realm, restartCheck: Boolean = true) {
        // The check is stopped and started again so it restarts from now, except from the check's
        // own answer (its restart would answer at once, without end). The subtitle itself only
        // depends on whether a current wallet exists.
        if (restartCheck) viewModel.apply {
            stopCheckIfEnable()
            startCheckIfEnabled()
        }
        val currentWallet = UserWalletDAO.getCurrentWallet(realm)
        binding.subtitleText.apply {
            if (currentWallet != null) {
                // With a wallet the subtitle reads first part, the wallet name in semi-bold, then
                // second part; without one it reads both parts with no name.
                text = Spanny(getString(R.string.main_page_bottom_subtitle_first_part))
                    .append(" ")
                    .append(
                        currentWallet.getWalletName().toString(),
                        CustomTypefaceSpan(
                            ResourcesCompat.getFont(requireContext(), R.font.gilroy_semi_bold)
                        )
                    )
                    .append(" ")
                    .append(getString(R.string.main_page_bottom_subtitle_second_part))
            } else text = Spanny(getString(R.string.main_page_bottom_subtitle_first_part))
                .append(" ")
                .append(getString(R.string.main_page_bottom_subtitle_second_part))
        }
    }

    private fun setUpRecycle(adapter: HomePageWalletServicesAdapter) {
        // The adapter is set again on every list update, together with the layout manager swap in
        // the servicesList observer.
        adapter.notifyDataSetChanged()
        binding.servicesBanner.adapter = adapter
    }

    private fun handleWalletName() {
        val walletNameOfCurrentWallet = UserWalletDAO.getWalletNameOfCurrentWallet()
        binding.mainAppTitle.text =
            if (!walletNameOfCurrentWallet.isNullOrEmpty()) walletNameOfCurrentWallet?.uppercase() else getString(
                R.string.app_name
            ).uppercase()
    }

    private fun setupHomePageView() {
        // setMainAppLayout runs setMainWalletTitle through lifecycleScope.launch, which dispatches
        // immediately on the main thread and has no suspension, so isLogoDisplayed is already
        // updated when setMultiWalletButton reads it.
        setMainAppLayout()
        setCurrencySymbol()
        setMultiWalletButton()
    }

    private fun setRVDecorator() {
        // A new snap helper on each update; the fling listener is cleared first because attaching
        // a PagerSnapHelper to a RecyclerView that already has one throws IllegalStateException.
        val snapHelper = PagerSnapHelper()
        binding.apply {
            if (servicesBanner.adapter != null) {
                servicesBanner.onFlingListener = null
                snapHelper.attachToRecyclerView(servicesBanner)
                // Removing before adding keeps exactly one pager decoration, however many times
                // the list reloads.
                servicesBanner.removeItemDecoration(pageDecorator)
                servicesBanner.addItemDecoration(pageDecorator)
            }
        }
    }

    private fun setMainAppLayout() {
        lifecycleScope.launch { setMainWalletTitle() }
        // The subtitle is written here and again inside setMainWalletTitle; with no current wallet
        // the gift and promo cards are also disabled and dimmed.
        Realm.getDefaultInstance().use { realm ->
            val currentWallet = UserWalletDAO.getCurrentWallet(realm)
            binding.subtitleText.apply {
                if (currentWallet != null) {
                    text = Spanny(getString(R.string.main_page_bottom_subtitle_first_part))
                        .append(" ")
                        .append(
                            currentWallet.getWalletName().toString(),
                            CustomTypefaceSpan(
                                ResourcesCompat.getFont(
                                    requireContext(),
                                    R.font.gilroy_semi_bold
                                )
                            )
                        )
                        .append(" ")
                        .append(getString(R.string.main_page_bottom_subtitle_second_part))
                    enableButtonsAndSetAlpha()
                } else {
                    text = Spanny(getString(R.string.main_page_bottom_subtitle_first_part))
                        .append(" ")
                        .append(getString(R.string.main_page_bottom_subtitle_second_part))
                    disableButtonsAndSetAlpha()
                }
            }
        }
        // The machine image visibility comes from HomePageUtil based on the screen's display
        // ratio.
        binding.vmImage.visibility = HomePageUtil.getDisplayRatioThenShowImage(requireContext())
    }

    /**
     * Dims the gift and promo areas to 60% and turns off both card and button clicks, so no free
     * vend or promo screen can open without a wallet.
     */
    private fun disableButtonsAndSetAlpha() {
        binding.apply {
            // Set Alpha of gift container
            freeVendContainer.alpha = 0.6f
            discountContainter.alpha = 0.6f
            // disable giftCard card view
            freeVendCard.apply {
                isClickable = false
                isEnabled = false
            }
            freeVendButton.isClickable = false
            freeVendButton.isEnabled = false
            // disable pointPromo card view
            discountsCard.apply {
                isClickable = false
                isEnabled = false
            }
            discountButton.isClickable = false
            discountButton.isEnabled = false
        }
    }

    /**
     * Restores full opacity and clicks on the recharge, gift and promo controls once a current
     * wallet exists.
     */
    private fun enableButtonsAndSetAlpha() {
        binding.apply {
            rechargeContainer.apply {
                alpha = 1F
                isClickable = true
                isEnabled = true
            }
            // Set Alpha of gift container
            freeVendContainer.alpha = 1F
            discountContainter.alpha = 1F
            // enable giftCard card view
            freeVendCard.apply {
                isClickable = true
                isEnabled = true
            }
            freeVendButton.isClickable = true
            freeVendButton.isEnabled = true
            // enable pointPromo card view
            discountsCard.apply {

                isClickable = true
                isEnabled = true
            }
            discountButton.isClickable = true
            discountButton.isEnabled = true
        }
    }

    private fun setMainWalletTitle() {
        Realm.getDefaultInstance().use { realm ->
            binding.apply {
                val currentWallet = UserWalletDAO.getCurrentWallet(realm)
                // Brand logos are only loaded when the network monitor reports a connection;
                // offline the title text is always used.
                if (NetworkConnectionMonitor.Network.isConnected()) {
                    if (currentWallet != null) {
                        val displayMetrics = requireContext().resources.displayMetrics
                        // The logo or title is capped at 60% of the screen width; on a 1080 px
                        // wide screen that is 648 px.
                        val width: Float = displayMetrics.widthPixels * 0.6F
                        val walletBrandLogoUrl = currentWallet.getWalletBrandLogoUrl()
                        if (walletBrandLogoUrl != null) { // logo is not null
                            isLogoDisplayed = true
                            mainAppTitle.visibility = View.INVISIBLE
                            chooseWalletWhenText.visibility = View.INVISIBLE
                            mainAppImage.visibility = View.VISIBLE
                            chooseWallet.visibility = View.VISIBLE
                            mainAppImage.maxWidth = width.toInt()
                            // Only "PNG" and "SVG" are handled; any other result leaves the image
                            // view visible but loads nothing into it.
                            when (HomePageUtil.checkImageExtension(walletBrandLogoUrl)) {
                                "PNG" -> {
                                    mainAppImage.scaleType =
                                        ImageView.ScaleType.FIT_CENTER
                                    CoilUtil.loadPngImageNoPlaceholder(
                                        mainAppImage.context,
                                        binding.mainAppImage,
                                        walletBrandLogoUrl
                                    )
                                }

                                "SVG" -> {
                                    mainAppImage.scaleType =
                                        ImageView.ScaleType.CENTER_INSIDE
                                    // A new loader with disk and memory caches disabled is built
                                    // for each SVG, so the logo is fetched again on every refresh.
                                    // SvgDecoder is needed because Coil does not decode SVG by
                                    // default.
                                    val imageLoader = ImageLoader.Builder(requireContext())
                                        .crossfade(true)
                                        .diskCachePolicy(CachePolicy.DISABLED)
                                        .memoryCachePolicy(CachePolicy.DISABLED)
                                        .build()
                                    val request = ImageRequest.Builder(requireContext())
                                        .data(walletBrandLogoUrl)
                                        .decoderFactory(SvgDecoder.Factory())
                                        .target(binding.mainAppImage)
                                        .build()
                                    lifecycleScope.launch { imageLoader.execute(request) }
                                }
                            }
                        } else { // logo is null
                            // Without a logo, the text title and its arrow take the place of the
                            // image and its arrow.
                            isLogoDisplayed = false
                            mainAppImage.visibility = View.INVISIBLE
                            chooseWallet.visibility = View.INVISIBLE
                            chooseWalletWhenText.visibility = View.VISIBLE
                            mainAppTitle.maxWidth = width.toInt()
                            if (currentAppFlavour in flavoursLightBg) {
                                mainAppTitle.setTextColor(resources.getColor(R.color.darkGray))
                            }
                            mainAppTitle.visibility = View.VISIBLE
                            mainAppTitle.text =
                                if (currentWallet.getWalletName() != null) currentWallet.getWalletName() else getString(
                                    R.string.app_name
                                )
                        }
                    } else { // no wallet has been associated
                        // No current wallet: the app name is shown and the image is GONE, so it
                        // takes no space.
                        if (currentAppFlavour in flavoursLightBg) {
                            mainAppTitle.setTextColor(resources.getColor(R.color.darkGray))
                        }
                        mainAppTitle.text = getString(R.string.app_name)
                        mainAppImage.visibility = View.GONE
                    }

                } else { // no network connection
                    if (currentAppFlavour in flavoursLightBg) {
                        mainAppTitle.setTextColor(resources.getColor(R.color.darkGray))
                    }
                    mainAppTitle.visibility = View.VISIBLE
                    // Offline fallback: the wallet name if the wallet has a non-empty one,
                    // otherwise the app name.
                    mainAppTitle.text =
                        if (currentWallet != null) if (!currentWallet.getWalletName()
                                .isNullOrEmpty()
                        ) currentWallet.getWalletName() else getString(R.string.app_name) else getString(
                            R.string.app_name
                        )
                    mainAppImage.visibility = View.GONE
                }
                // Called with the default restartCheck = true, so every title refresh also
                // restarts the adapter check from now.
                setSubtitleTextWhenNoWallet(realm)
            }
        }
    }

    private fun setCurrencySymbol() {
        Realm.getDefaultInstance().use { realm ->
            val currentWallet = UserWalletDAO.getCurrentWallet(realm)
            binding.apply {
                // A wallet shows its currency code as text through WidgetUtil; no wallet shows a
                // generic currency image instead.
                if (currentWallet != null) {
                    creditCurrency.visibility = View.VISIBLE
                    creditCurrencyImg.visibility = View.GONE
                    WidgetUtil.setCurrencySymbol(
                        creditCurrency,
                        currentWallet.getWalletCurrencyCode()
                    )
                } else {
                    creditCurrency.visibility = View.GONE
                    creditCurrencyImg.visibility = View.VISIBLE
                }
            }
        }
    }

    private fun setMultiWalletButton() {
        Realm.getDefaultInstance().use { realm ->
            val otherActiveWallets = UserWalletDAO.getOtherActiveWallets(realm)
            binding.apply {
                // Only the arrow beside the visible title form is used. It appears when at least
                // one other active wallet exists and is GONE otherwise; the unused arrow is
                // INVISIBLE so it keeps its space.
                if (isLogoDisplayed) {
                    chooseWalletWhenText.visibility = View.INVISIBLE
                    chooseWallet.visibility = if (otherActiveWallets.size >= 1) View.VISIBLE else View.GONE
                } else {
                    chooseWallet.visibility = View.INVISIBLE
                    chooseWalletWhenText.visibility = if (otherActiveWallets.size >= 1) View.VISIBLE else View.GONE
                }
            }
        }
    }

    fun showBottomSheetMenu() {
        // The sheet opens only with more than one activated wallet and a current wallet; otherwise
        // the tap does nothing.
        if (UserWalletDAO.activatedWalletsSize() > 1) {
            Realm.getDefaultInstance().use { realm ->
                if (UserWalletDAO.getCurrentWallet(realm) != null) {
                    val allActiveUserWallet = UserWalletDAO.getAllActiveUserWallet(realm)
                    val walletListSorted: MutableList<RowItem>? = mutableListOf()
                    val currentWallet = UserWalletDAO.getCurrentWallet(realm)
                    // Lists every active wallet except the current brand, sorted by name. For
                    // example, with three active wallets the sheet shows the two that are not
                    // current.
                    allActiveUserWallet.filter { it.getWalletBrand() != currentWallet.getWalletBrand() }
                        .sortedBy { it.getWalletName() }.forEach { walletItem ->
                            walletItem?.apply {
                                walletListSorted?.add(
                                    WalletRowItem(
                                        getWalletBrand(),
                                        getWalletName()
                                    )
                                )
                            }
                        }
                    val switchWalletBottomSheet = BottomSheetListDialog(
                        requireContext(),
                        R.string.title_bottom_sheet_choose_wallet,
                        this
                    )
                    // Drops the request if a sheet is already open; the flag is cleared by an item
                    // tap or by onDismiss.
                    if (!showBottomSheet) {
                        showBottomSheet = true
                        val multiWalletSheetAdapter = walletListSorted?.let {
                            MultiWalletSheetAdapter(
                                it,
                                object : MultiWalletSheetAdapter.MultiWalletClickListener<RowItem> {
                                    override fun onSheetItemClick(item: RowItem) {
                                        AnalyticsManager.getInstance(requireContext())
                                            .logFirebaseOnBoardingWalletSelect((item as WalletRowItem).getWalletBrand())
                                        showBottomSheet = false
                                        switchWalletBottomSheet.dismiss()
                                        // Logs the choice, closes the sheet, then switches the
                                        // current wallet for the logged-in user.
                                        refreshHomeAfterWalletChange(
                                            item.getWalletBrand(),
                                            UserDAO.getLoggedUserId()
                                        )
                                    }
                                },
                                requireActivity()
                            )
                        }
                        if (multiWalletSheetAdapter != null) {
                            switchWalletBottomSheet.showMultiWallet(multiWalletSheetAdapter)
                        }
                    }
                }
            }
        }
    }

    fun refreshHomeAfterWalletChange(walletBrand: String, loggedUserId: String) {
        // The switch is saved first, so every refresh after it reads the newly selected wallet.
        MultiWalletManager.saveCurrentWalletWithUserId(
            walletBrand,
            loggedUserId,
            false,
            SwitchWalletType.USER_CHANGE_WALLET,
            activity,
            true
        )
        // Credit, gift counter, services, title and promo preview are reloaded because each
        // depends on the current wallet.
        viewModel.setCreditAmount()
        viewModel.handleGiftCounter()
        // Update Services
        loadServices()
        lifecycleScope.launch {
            setMainWalletTitle()
            // We need to reload promopreview banner Uri
            viewModel.getPromoPreview()
        }
    }

    /**
     * Reloads services, the wallet image and name, the multi-wallet arrows and the promo preview
     * without switching the wallet.
     */
    fun refreshImageAndServices() {
        // Update Services
        loadServices()
        lifecycleScope.launch {
            // We need to reload image and name of current wallet
            setMainWalletTitle()
            setMultiWalletButton()
            // We need to reload promopreview banner Uri
            viewModel.getPromoPreview()
        }
    }

    private fun goToQrCodeActivity(serviceSelected: String? = null) {
        // The scanner origin defaults to "HOME"; banners pass "FRIDGE" or "PAY_WITH_QR" instead.
        viewModel.qrCodeUtils.iscalledFrom = serviceSelected ?: "HOME"
        val intent = Intent(requireActivity(), ScanVendingPointActivity::class.java)
        // Started from the activity, so the result goes to MainPageActivity, not to this
        // fragment's onActivityResult.
        requireActivity().startActivityForResult(intent, MainPageActivity.SCAN_QRCODE_SECTION)
    }

    private fun goToNotificationActivity() {
        // Same current-destination guard as the deletion banner, so a repeated tap does not
        // navigate twice.
        if (findNavController().currentDestination != null && findNavController().currentDestination!!.id == R.id.homePage) {
            val directions = HomePageFragmentDirections.goToNotificationFragment()
            findNavController().navigate(directions)
        }
    }

    private fun goToFreeVendFragment() {
        // If the user has no free vends show the no-gift screen, otherwise open the free vend fragment
        val allFreeVendNum = UserDAO.getAllFreeVendNum()
        // A null count still opens the free vend fragment; only a count of exactly 0 shows the
        // no-gift screen.
        if (allFreeVendNum != null && allFreeVendNum.toInt() == 0)
            viewModel.showNoGiftFullScreen(requireActivity())
        else {
            val directions = HomePageFragmentDirections.goToFreeVendFragment()
            findNavController().navigate(directions)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The first access creates the lazy adapter; the refresh covers any items it already
        // holds.
        servicesAdapter.notifyDataSetChanged()
    }

    override fun onDismiss() {
        // Called by BottomSheetListDialog when the sheet closes without a choice, so the next tap
        // can open it again.
        showBottomSheet = false
    }

    fun loadServices() {
        // The services arrive later through the servicesList observer; the current wallet, which
        // may be null, is read from a Realm instance that use closes once the request is made.
        servicesAdapter.notifyDataSetChanged()
        Realm.getDefaultInstance().use { realm ->
            val currentWallet = UserWalletDAO.getCurrentWallet(realm)
            viewModel.getWalletServices(currentWallet)
        }
        servicesAdapter.notifyDataSetChanged()
    }

    internal fun onItemClick(item: WalletServicesRow) {
        // Uses the same one-second debounce and shared timestamp as the home buttons.
        SystemClock.elapsedRealtime().let {
            if (it - mLastClickTime < 1000)
                return
            mLastClickTime = SystemClock.elapsedRealtime()
        }
        lifecycleScope.launch {
            // The application context is passed so the lookup does not hold this fragment's
            // activity.
            viewModel.getServices(SmartVendingApplication.appContext, item)
        }
    }

    private fun proceedAfterBannerClick(item: WalletServicesRow) {
        // Routes by the row's service definition string; a definition not listed here does
        // nothing.
        when (item.getServiceDefinition()) {
            "MATIPAY_OTP_VERIFY", "ASSIOPAY", "GASNET" -> goToOtpActivity(
                true, MainPageActivity.FROM_RECHARGE_OTP,
                if (item.getServiceDefinition() == "ASSIOPAY") "ASSIOPAY" else if (item.getServiceDefinition() == "GASNET") "GASNET" else null
            )

            "FRIDGE_CATALOG" -> goToFridgeCatalog()
            "STARS" -> goToLoyalty()
            "TAKE5" -> goToTake5()
            "MATIPAY_SHOP_ONLINE" -> goToShopOnlineActivity()
            "GIFT_CARD" -> goToGiftCardSection()
            "EDENRED" -> viewModel.handleRechargeButton(requireActivity(), "EDENRED")
            "MICRO_MARKET" -> goToQrCodeActivity("FRIDGE")
            "FRIDGE_RESERVATION" -> goToFridgeReservationActivity()
            "OTP_GENERATE" -> goToOtpActivity(false, MainPageActivity.FROM_GENERATE_OTP)
            "SURVEY" -> showSurvey()
            "PAGOPA" -> {
                homeTracking.apply {
                    // Counts taps during the visit; onStop reports the counter through
                    // trackPagoPaBannerClick.
                    homeBannerClickCounter += 1
                }
                goToPagoPa()
            }
            "ECOMMERCE" -> {
                homeTracking.apply {
                    // Counts taps during the visit; onStop reports the counter through
                    // trackEcommerceBannerClick.
                    homeBannerEcommerceClickCounter += 1
                }
                goToEcommerceHQ()
            }
            "PAY_WITH_QR" -> goToQrCodeActivity("PAY_WITH_QR")
            "ADDITIONAL_SERVICES" -> goToAdditionalServices()
            "FRIDGE_OFFICE_RESERVATION_ORDER" -> goToFridgeReservationOrderDetailV2()

            "FRIDGE_OFFICE_RESERVATION" -> goToFridgeReservationActivity()
        }
    }

    private fun goToFridgeReservationOrderDetailV2() {
        val intent = Intent(requireContext(), FridgeReservationActivity::class.java)
        // The same activity is used for the reservation service; this extra asks it to open the
        // order detail instead.
        intent.putExtra("FRIDGE_ORDER_DETAIL_V2", true)
        startActivity(intent)
    }

    private fun goToShopOnlineActivity() {
        // Started from the activity, so the SHOP_ONLINE_SECTION result goes to MainPageActivity.
        requireActivity().startActivityForResult(
            Intent(requireContext(), ShopOnlineActivity::class.java),
            MainPageActivity.SHOP_ONLINE_SECTION
        )
    }

    private fun goToFridgeReservationActivity() {
        startActivity(
            Intent(
                requireContext(),
                FridgeReservationActivity::class.java
            )
        )
    }

    private fun goToAdditionalServices() {
        startActivity(AdditionalServicesActivity.getNavigationIntent(requireActivity()))
    }

    private fun goToOtpActivity(rechargeType: Boolean, requestCode: Int, serviceSelected: String? = null) {
        val intent = Intent(requireContext(), OtpActivity::class.java).apply {
            putExtra("EXTRAS_RECHARGE_OTP", rechargeType)
            putExtra("SERVICE_SELECTED", serviceSelected)
        }
        // Started from the fragment, so the result comes back to this fragment's onActivityResult,
        // which does not act on OTP request codes.
        startActivityForResult(intent, requestCode)
    }

    private fun goToFridgeCatalog() {
        val intent = FridgeActivity.getFridgeIntent(requireActivity(), null, null)
        // The extra marks the catalog as opened from a service banner; the result comes back to
        // this fragment.
        intent.putExtra("MODE_SERVICE_SELECTED_KEY", true)
        startActivityForResult(intent, MainPageActivity.FRIDGE_PRODUCT_LIST_SECTION)
    }

    private fun goToLoyalty() {
        // First-access handling lives in MainPageActivity; offline, an alert with a close button
        // is shown instead.
        if (OSUtils.hasInternetConnection(requireActivity())) {
            if (requireActivity() is MainPageActivity)
                (requireActivity() as MainPageActivity).checkLoyaltyFirstAccess()
        } else {
            ViewUtil.enableDisableTouchInViewOnUIThread(requireActivity(), true)
            AlertDialogManager.showNewAlertDialog(
                requireActivity(),
                Alert.FullscreenWithMessage(
                    R.string.notice_dialog_title, getString(R.string.error_no_internet_connection), R.string.generic_close, null, null, null,
                )
            )
        }

    }

    private fun goToTake5() {
        val currentUserId = UserDAO.getUserId()
        // The tutorial is shown at most once per user, because it is marked as shown before it
        // starts. Later taps go straight to the booking activity.
        if (TutorialManager.shouldShowTutorial(currentUserId!!, "TAKE5")) {
            TutorialManager.setTutorialShown(currentUserId, "TAKE5")
            ViewUtil.enableDisableTouchInView(requireActivity(), true)
            if (OSUtils.hasInternetConnection(requireContext())) {
                val intent = Intent(requireActivity(), SlideTutorialActivity::class.java)
                intent.putExtra("SCREEN_TYPE", "TAKE5_TUTORIAL")
                // Started for a result, so canceling the tutorial opens the booking activity
                // through onActivityResult.
                startActivityForResult(intent, MainPageActivity.FROM_TAKE5_TUTORIAL_SERVICE)
            } else
                AlertDialogManager.showNewAlertDialog(requireActivity(),
                    Alert.FullscreenWithMessage(
                        R.string.notice_dialog_title,
                        getString(R.string.error_no_internet_connection),
                        R.string.generic_close,
                        null,
                        null,
                        null
                    )
                )
        } else startActivityForResult(Intent(activity, BreakBookingActivity::class.java), 9345)
    }

    private fun goToGiftCardSection() {
        // Result goes to MainPageActivity under GIFT_CARD_SECTION.
        requireActivity().startActivityForResult(
            Intent(requireActivity(), GiftCardActivity::class.java),
            MainPageActivity.GIFT_CARD_SECTION
        )
    }

    private fun goToPagoPa() {
        requireActivity().startActivity(
            Intent(
                requireActivity(),
                PagoPaServiceActivity::class.java
            )
        )
    }

    private fun goToEcommerceHQ() {
        requireActivity().startActivityForResult(
            Intent(requireActivity(), ECommerceHQActivity::class.java),
            135
        )
    }

    private fun showSurvey() {
        lifecycleScope.launch {
            // Fetches banner-mode surveys; the showSurvey observer displays the sheet when the
            // list is non-empty.
            viewModel.getSurveyList("BANNER", null)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a canceled tutorial is handled here: it opens the booking activity with the same
        // request code as the direct path in goToTake5.
        if (requestCode == MainPageActivity.FROM_TAKE5_TUTORIAL_SERVICE && resultCode == Activity.RESULT_CANCELED) {
            startActivityForResult(Intent(activity, BreakBookingActivity::class.java), 9345)
        }
    }

    private fun goToSelectedServices() {
    }

    private fun initialize() {
        currentAppFlavour = Flavour.Matipay
    }

}
