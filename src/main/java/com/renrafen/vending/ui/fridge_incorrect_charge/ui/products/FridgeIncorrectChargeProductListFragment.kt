/*
 * Shows the products of a fridge transaction as a selectable list so the user can report which
 * ones were charged incorrectly, then sends the report. The rows come either from a "productList"
 * parcelable argument or from the view model's shared productList state, with any scanned or added
 * product placed first and a QR-scan tile placed last. Each row tap toggles the product's tag in
 * fridgeOptionClicked, adds or subtracts its price in fridgeOptionAmount, and mirrors the change
 * into the shared tags, fridgeOptionClickedAddedFromScan and prices. The send button is enabled
 * only when at least one tag is selected and, if the note is mandatory, the note is non-empty.
 * Back, toolbar-up and a successful send all clear that shared state before leaving, so the next
 * visit starts with no selection.
 */
package com.renrafen.vending.ui.fridge_incorrect_charge.ui.products

import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.renrafen.vending.R
import com.renrafen.vending.databinding.FragmentFridgeIncorrectChargeProductListBinding
import com.renrafen.vending.ui.automatic_reports.product_dispensing.adapter.TransactionDetailAdapter
import com.renrafen.vending.ui.automatic_reports.product_dispensing.model.TransactionDetailModel
import com.renrafen.vending.ui.automatic_reports.product_dispensing.model.TransactionReportsModel
import com.renrafen.vending.ui.base.BaseFragment
import com.renrafen.vending.ui.fridge_incorrect_charge.models.QrCodeScanTagModel
import com.renrafen.vending.ui.transaction_history.models.BaseTransactionHistoryModel
import com.renrafen.vending.ui.widget.dialogs.AlertDialogManager
import com.renrafen.vending.util.network.models.FridgeSoldProducts
import dagger.hilt.android.AndroidEntryPoint
import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.coroutines.launch

/**
 * The annotation argument names BaseFragment as the real superclass behind
 * Hilt_FridgeIncorrectChargeProductListFragment, which is where the inherited
 * observeViewModel(viewModel) call comes from.
 */
@AndroidEntryPoint(BaseFragment::class)
class FridgeIncorrectChargeProductListFragment : Hilt_FridgeIncorrectChargeProductListFragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView, so binding throws if it is read outside
     * that window.
     */
    private var _binding: FragmentFridgeIncorrectChargeProductListBinding? = null
    internal val binding get() = _binding!!

    internal val viewModel: FridgeIncorrectChargeProductListViewModel by viewModels()
    private val args: FridgeIncorrectChargeProductListFragmentArgs by navArgs()
    /**
     * Time of the last accepted row tap on the elapsedRealtime clock, used by onItemDetailClick to
     * ignore taps that come within 500 ms of it.
     */
    private var mLastClickTime: Long = 0
    private var itemClickedList = emptyList<TransactionReportsModel>().toMutableList()
    private var optionList = emptyList<BaseTransactionHistoryModel>().toMutableList()
    private var optionClicked = ""
    /**
     * Session token of the most recently selected row; any deselection sets it back to null.
     */
    private var productSessionToken: Long? = null
    private var transactionsId: Long? = null
    /**
     * Set whenever the list is rebuilt and passed to the scanner screen when the QR tile is
     * tapped.
     */
    private var transactionIdTemp: String? = null

    private var isDetailElementChecked = false

    /**
     * Copied from the last tapped row, and set to true when a scanned product is added; it decides
     * whether an empty note keeps the send button disabled.
     */
    private var isNoteMandatory = false
    private var tempOtp: BaseTransactionHistoryModel? = null

    /**
     * Lazy, so one adapter instance is kept across view recreations; rows report taps through
     * onItemDetailClick.
     */
    private val adapterDetail by lazy { TransactionDetailAdapter(::onItemDetailClick) }

    /**
     * Product tags currently selected on this screen; the send button stays disabled while it is
     * empty.
     */
    private val fridgeOptionClicked = ArrayList<String?>()
    private val tags = ArrayList<String?>()
    /**
     * Running total of the selected rows' prices, at scale 2. Example: selecting 1.50 and then
     * 2.25 gives 3.75, and deselecting the 1.50 row leaves 2.25.
     */
    private var fridgeOptionAmount = BigDecimal(0.0).setScale(2, RoundingMode.HALF_UP)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // attachToRoot is false because the fragment manager attaches the returned root view
        // itself.
        _binding = FragmentFridgeIncorrectChargeProductListBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // init runs first so the view model is initialised before its LiveData is observed and
        // before any listener can fire.
        init()
        observeViewModel()
        setUpListeners()
    }

    override fun onResume() {
        super.onResume()
        // The list is rebuilt on every resume, so coming back from the scanner screen picks up any
        // scanned or added product held in the shared productList.
        setUpDetailRecycle(adapterDetail)
        refreshSendReportButton()
    }

    override fun onPause() {
        super.onPause()

    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }


    private fun init() {
        binding.sendReportBtn.visibility = View.VISIBLE
        binding.transactionLayout.visibility = View.GONE
        binding.detailCardRecycler.visibility = View.VISIBLE
        binding.constraintLayout4.visibility = View.VISIBLE
        binding.sendReportBtn.visibility = View.VISIBLE
        binding.detailLayout.visibility = View.VISIBLE
        binding.thanksForReportSubtitle.text = getString(R.string.select_unauth_fridge_products)
        // Passes the device's locale date format and its 12/24-hour time format to the view model.
        if(context!=null) viewModel.initialize(
            android.text.format.DateFormat.getDateFormat(requireContext()),
            android.text.format.DateFormat.getTimeFormat(requireContext())
        )
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The fragment is passed as lifecycle owner, so this callback is active only while the
        // fragment is started and is removed when the fragment is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                // Clears the shared selection, tags and prices so the next visit shows nothing
                // preselected. With the FROM_REPORT extra it also resets the amount and note and
                // pops back within the navigation graph; without it, the whole activity closes.
                override fun handleOnBackPressed() {
                    (viewModel.productList).scannedOrdAddedProduct = null
                    viewModel.provideProductList().enableNotesIfProductsIsNotPresent = false
                    viewModel.provideProductList().fridgeProductList?.forEach { products ->
                        products.isChecked = false
                    }
                    viewModel.productList.tags = ArrayList()
                    viewModel.productList.fridgeOptionClickedAddedFromScan = ArrayList()
                    viewModel.productList.prices = LinkedHashMap()

                    if(requireActivity().intent.hasExtra("FROM_REPORT")){
                        fridgeOptionAmount = BigDecimal(0.0).setScale(2, RoundingMode.HALF_UP)
                        binding.valueNote.text.clear()
                        findNavController().popBackStack()
                    }else{
                        requireActivity().finish()
                    }
                }
            })
    }

    private fun observeViewModel() {
        // Lets the base fragment attach its own observers for this view model before the
        // screen-specific ones below.
        super.observeViewModel(viewModel)
        viewModel.run {
            successfullySent.observe(viewLifecycleOwner) {
                // The body runs only when contentIfNotHandledOrReturnNull yields a value.
                it.contentIfNotHandledOrReturnNull?.let { _ ->
                    binding.toolbar.navigationIcon = null
                    viewModel.provideProductList().enableNotesIfProductsIsNotPresent = false
                    viewModel.provideProductList().fridgeProductList?.forEach { products ->
                        products.isChecked = false
                    }
                    viewModel.productList.fridgeOptionClickedAddedFromScan = ArrayList()
                    (viewModel.productList).tags = ArrayList()
                    (viewModel.productList).prices = LinkedHashMap()
                    viewModel.productList.scannedOrdAddedProduct = null


                    if(requireActivity().intent.hasExtra("FROM_REPORT")){
                        fridgeOptionAmount = BigDecimal(0.0).setScale(2, RoundingMode.HALF_UP)
                        binding.valueNote.text.clear()
                    }

                    AlertDialogManager.showFullScreenCheckDialog(
                        requireActivity(),
                        R.string.report_success_alert_title,
                        getString(R.string.report_success_alert_label),
                        R.string.generic_got_it_button,
                        {
                            // When the activity was opened with FROM_CONNECTION, this sets
                            // closeReceiptIfFromReports on the shared productList before the
                            // activity finishes.
                            if (requireActivity().intent.hasExtra("FROM_CONNECTION"))
                                viewModel.productList.closeReceiptIfFromReports = true
                            requireActivity().finish()
                        },
                    )
                }
            }
            backNavigation.observe(viewLifecycleOwner) {
                requireActivity().finish()
            }
        }
    }

    private fun setUpListeners() {

        binding.apply {
            // Counter for the note length, refreshed on every text change; it only displays the
            // count and does not limit the text.
            maxCharTv.text = "0/180"
            // Toolbar-up does the same reset and exit as the system back callback in onAttach.
            toolbar.setNavigationOnClickListener {
                viewModel.provideProductList().enableNotesIfProductsIsNotPresent = false
                viewModel.provideProductList().fridgeProductList?.forEach { products ->
                    products.isChecked = false
                }
                viewModel.productList.scannedOrdAddedProduct = null
                viewModel.productList.tags = ArrayList()
                viewModel.productList.fridgeOptionClickedAddedFromScan = ArrayList()
                viewModel.productList.prices = LinkedHashMap()

                if(requireActivity().intent.hasExtra("FROM_REPORT")){
                    fridgeOptionAmount = BigDecimal(0.0).setScale(2, RoundingMode.HALF_UP)
                    binding.valueNote.text.clear()
                    findNavController().popBackStack()
                }else{
                    requireActivity().finish()
                }
            }
            valueNote.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int,
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // When enableNotesIfProductsIsNotPresent is set, a non-empty note alone
                    // enables sending; otherwise the usual rule in refreshSendReportButton
                    // applies.
                    if (viewModel.provideProductList().enableNotesIfProductsIsNotPresent)
                        sendReportBtn.isEnabled = !s.isNullOrEmpty() && s.isNotEmpty()
                    else {
                        refreshSendReportButton()
                    }
                    maxCharTv.text = "${s?.length}" + "/180"
                }
                override fun afterTextChanged(s: Editable?) {

                }

            })

            sendReportBtn.setOnClickListener {
                // The flag is cleared before sending, so later note edits fall back to the rule
                // that also requires a selection.
                viewModel.provideProductList().enableNotesIfProductsIsNotPresent = false
                // Runs in the fragment's lifecycleScope, so the send is cancelled if the fragment
                // is destroyed.
                lifecycleScope.launch { sendReport(this@FridgeIncorrectChargeProductListFragment) }
            }
        }
    }

    /**
     * Enabled only if at least one tag is selected and the note is optional or non-empty. Example:
     * one row selected, note mandatory and note empty gives a disabled button.
     */
    private fun refreshSendReportButton() {
        binding.run {
            sendReportBtn.isEnabled =
                fridgeOptionClicked.isNotEmpty() && (!isNoteMandatory || valueNote.text.length > 0)
        }
    }


    /**
     * Builds the row models from one of two sources and submits them together with a trailing
     * QR-scan tile. If the "productList" argument has entries, those rows are used; otherwise the
     * shared fridgeProductList is used, with a scanned or added product prepended and counted as
     * selected.
     */
    private fun setUpDetailRecycle(detailAdapter: TransactionDetailAdapter) {
        var scannedModel: TransactionDetailModel? = null
        val newList = if(requireArguments().getParcelableArray("productList") != null && requireArguments().getParcelableArray("productList")?.isNotEmpty() == true){
            // Hands the argument products to the view model as well, so its product list matches
            // what is shown.
            viewModel.inflateProductList(
               requireArguments().getParcelableArray("productList")?.map { it as FridgeSoldProducts }?.toTypedArray()!!
            )
            requireArguments().getParcelableArray("productList")?.map {
                it as FridgeSoldProducts
                // This is assigned once per element, so transactionIdTemp ends up holding the last
                // product's transaction id.
                transactionIdTemp =  "${it.transactionId}"
                // Rows built from the argument start unchecked and always show the absolute value
                // of the price.
                TransactionDetailModel(
                    "${it.transactionId}",
                    it.productDes ?: "",
                    true,
                    isChecked = false,
                    isNoteMandatory = true,
                    it.productTag,
                    it.productImgUrl,
                    it.productPrice?.abs(),
                    sessionToken = it.sessionToken ?: viewModel.provideSessionToken(),
                    isFromScan = it.isFromScan
            )
        }

        }else{
            args.let { args ->
                scannedModel = if(viewModel.productList.scannedOrdAddedProduct != null && !viewModel.productList.alreadyContained) {
                    val scannedOrdAddedProduct =  viewModel.productList.scannedOrdAddedProduct!!
                    transactionIdTemp = "${scannedOrdAddedProduct.transactionId}"
                    TransactionDetailModel(
                        "${scannedOrdAddedProduct.transactionId}",
                        "${scannedOrdAddedProduct.productDes}",
                        true,
                        isChecked = scannedOrdAddedProduct.isChecked,
                        isNoteMandatory = true,
                        productTag = "${scannedOrdAddedProduct.productTag}",
                        productImageUrl = "${scannedOrdAddedProduct.productImgUrl}",
                        productPrice = scannedOrdAddedProduct.productPrice?.abs(),
                        sessionToken = scannedOrdAddedProduct.sessionToken ?: viewModel.provideSessionToken(),
                        isFromScan = scannedOrdAddedProduct.isFromScan
                    ).also {
                        isNoteMandatory = true
                        viewModel.productList.tags?.add(scannedOrdAddedProduct.productTag!!)
                        viewModel.productList.fridgeOptionClickedAddedFromScan?.add(scannedOrdAddedProduct.productTag!!)
                        // Prices are stored with a sign: scanned products are stored as they are
                        // and added ones are negated. Example: an added product priced 2.50 is
                        // stored as -2.5.
                        if(scannedOrdAddedProduct.isFromScan) {
                            viewModel.productList.prices?.put(scannedOrdAddedProduct.productTag!!, scannedOrdAddedProduct.productPrice?.toDouble() ?: 0.0)
                        } else {
                            viewModel.productList.prices?.put(scannedOrdAddedProduct.productTag!!, scannedOrdAddedProduct.productPrice?.toDouble()?.times(-1.0) ?: 0.0)
                        }
                        // This copies every tag recorded in fridgeOptionClickedAddedFromScan that
                        // is not already selected, not only the tag just scanned.
                        fridgeOptionClicked.addAll(viewModel.productList.fridgeOptionClickedAddedFromScan!!.distinct().filterNot { fridgeOptionClicked.contains(it) })
                        fridgeOptionAmount =
                            fridgeOptionAmount.add(
                                (scannedOrdAddedProduct.productPrice ?: BigDecimal(0.0).setScale(2, RoundingMode.HALF_UP))
                            )
                        detailAdapter.notifyDataSetChanged()
                    }
                }else{
                    null
                }
                viewModel.provideProductList().fridgeProductList?.let { fridgeProducts ->
                    transactionIdTemp = args?.optionClicked ?: "${viewModel.provideProductList().transactionId ?: 0L}"
                    // Unlike the argument branch, these rows keep each product's own checked state
                    // and its price without taking the absolute value.
                    fridgeProducts.toMutableList().map {
                        TransactionDetailModel(
                            args?.optionClicked ?: "",
                            it.productDes ?: "",
                            true,
                            isChecked = it.isChecked,
                            isNoteMandatory = true,
                            it.productTag,
                            it.productImgUrl,
                            it.productPrice,
                            sessionToken = it.sessionToken ?: viewModel.provideSessionToken(),
                            isFromScan = it.isFromScan
                        )
                    }
                }
            }
        }

        // Rows without a productTag are dropped because the tag is the selection key, and
        // onItemDetailClick dereferences it with !!.
        var filteredList: MutableList<TransactionDetailModel>? = newList?.filter { it.productTag != null }?.toMutableList()

        // The newly scanned or added product goes on top of the list, unless it is already there
        scannedModel?.let { model ->
            val deque = ArrayDeque<TransactionDetailModel>()
            filteredList?.forEach { deque.add(it) }
            // Putting the scanned row first with addFirst makes it the top row. If
            // fridgeProductList was null, the list becomes just this one row.
            if (!viewModel.productList.alreadyContained) {
                deque.addFirst(model)
            }
            val updatedList = deque.toMutableList()
            filteredList = updatedList
            // Turns the merged rows back into FridgeSoldProducts, keeping their checked state, and
            // hands them to viewModel.inflateProductList.
            val products = updatedList.map {
                FridgeSoldProducts(
                    it.productTag,
                    it.title,
                    it.productImageUrl,
                    it.productPrice,
                    null,
                    it.sessionToken,
                    null,
                    it.isChecked ?: false,
                    it.isFromScan
                )
            }.toTypedArray()
            detailAdapter.notifyDataSetChanged()
            viewModel.inflateProductList(products)
        }

        val list: MutableList<BaseTransactionHistoryModel>? = filteredList?.toMutableList()

        // The QR-scan tile is always the last item, but when neither source produced a list it is
        // not added and the adapter receives null.
        list?.add(QrCodeScanTagModel(0, 0, 0))

        detailAdapter.submitList(list?.toList())
        // Forces every visible row to rebind, because row objects such as item.isChecked are
        // changed in place elsewhere.
        detailAdapter.notifyDataSetChanged()
        // Turning off nested scrolling lets the list move with scrollContainer, which
        // onItemDetailClick scrolls directly.
        binding.detailCardRecycler.isNestedScrollingEnabled = false
        binding.detailCardRecycler.adapter = detailAdapter
    }

    private fun onItemDetailClick(item: BaseTransactionHistoryModel) {
        // Ignores taps within 500 ms of the last accepted one. Example: after a tap accepted at
        // 10000, a tap at 10300 is ignored and one at 10600 is accepted; ignored taps do not move
        // mLastClickTime.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 500) {
            return
        }

        mLastClickTime = SystemClock.elapsedRealtime()

        adapterDetail.notifyDataSetChanged()

        if (item is TransactionDetailModel) {

            // A tag that is already selected takes the deselect branch; any other tag is selected.
            if (fridgeOptionClicked.contains(item.productTag) && fridgeOptionClicked.isNotEmpty()
            ) {
                if (fridgeOptionClicked.contains(item.productTag)) {
                    // remove deletes only the first matching occurrence of the tag.
                    fridgeOptionClicked.remove(item.productTag)
                    isDetailElementChecked = false
                    item.isChecked = false
                    viewModel.productList.fridgeProductList?.let {
                        it.forEach { products->
                            if(products.productTag == item.productTag){
                                products.isChecked = false
                            }
                        }
                        viewModel.productList.tags?.remove(item.productTag)
                        viewModel.productList.fridgeOptionClickedAddedFromScan?.remove(item.productTag)
                        if(viewModel.productList.prices != null)
                         viewModel.productList.prices!!.remove(item.productTag)
                        adapterDetail.notifyDataSetChanged()
                        // Pushes the updated shared product list, with this product unchecked,
                        // back to the view model.
                        viewModel.inflateProductList(it)
                    }
                    if(viewModel.provideProductList().scannedOrdAddedProduct != null){
                        // Clearing the scanned product stops the next onResume rebuild from
                        // prepending it again and adding its price a second time.
                        viewModel.provideProductList().scannedOrdAddedProduct = null
                    }
                    tags.remove(item.productTag)
                    // Example: a total of 3.75 minus a deselected 1.50 row leaves 2.25; a null
                    // price subtracts 0.00.
                    fridgeOptionAmount = fridgeOptionAmount.subtract(item.productPrice ?: BigDecimal(0.0).setScale(2, RoundingMode.HALF_UP))
                    Log.i("PRICE",fridgeOptionAmount.toString())
                    productSessionToken = null
                }
            } else {

                // The !! is safe for listed rows because rows without a tag were filtered out in
                // setUpDetailRecycle.
                fridgeOptionClicked.add(item.productTag!!)
                item.isChecked = true
                viewModel.productList.fridgeProductList?.let {
                    it.forEach { products->
                        if(products.productTag == item.productTag){
                            products.isChecked = true
                            // Uses the same sign rule as for a scanned product: positive when the
                            // product came from a scan, negated otherwise.
                            if(products.isFromScan) {
                                viewModel.productList.prices?.put(item.productTag!!, item.productPrice?.toDouble() ?: 0.0)
                            } else {
                                viewModel.productList.prices?.put(item.productTag!!, item.productPrice?.toDouble()?.times(-1.0) ?: 0.0)
                            }
                        }
                    }

                    viewModel.productList.tags?.add(item.productTag!!)
                    viewModel.productList.fridgeOptionClickedAddedFromScan?.add(item.productTag!!)
                    adapterDetail.notifyDataSetChanged()
                    viewModel.inflateProductList(it)
                }
                // Scrolls the outer container to its bottom after a selection.
                binding.scrollContainer.fullScroll(View.FOCUS_DOWN)
                isDetailElementChecked = true
                fridgeOptionAmount = fridgeOptionAmount.add(item.productPrice ?: BigDecimal(0.0).setScale(2, RoundingMode.HALF_UP))
                tags.add(item.productTag)
                Log.i("PRICE",fridgeOptionAmount.toString())
                productSessionToken = item.sessionToken

            }
            // Every row model built on this screen sets isNoteMandatory to true, so after any tap
            // the note becomes required.
            isNoteMandatory = item.isNoteMandatory

            if (fridgeOptionClicked.isNotEmpty() && isNoteMandatory) {
                binding.noteText.text = getString(R.string.note_problem_title_mandatory)
            } else {
                binding.noteText.text = getString(R.string.note_problem_title)
            }

            // Uses the same enabling rule as refreshSendReportButton, with the isNoteMandatory
            // value just updated.
            binding.sendReportBtn.isEnabled =
                fridgeOptionClicked.isNotEmpty() && (!isNoteMandatory || binding.valueNote.text.isNotEmpty())

        } else if (item is QrCodeScanTagModel) {

            viewModel.provideProductList().enableNotesIfProductsIsNotPresent = false
            val action =
                FridgeIncorrectChargeProductListFragmentDirections.goToScanFridge(transactionIdTemp)
            findNavController().navigate(action)
        }
    }
}
