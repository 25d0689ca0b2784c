/*
 * Collects a delivery name and address for an online order, prefilling it from the stored delivery
 * point or the saved user and suggesting values through Places autocomplete. Each address, postal
 * code, city and country field has a text watcher that hides every suggestion menu, shows its own,
 * sends the current text as a Places query and rechecks whether the six delivery fields are all
 * filled. A successful response becomes a deduplicated list in a Compose drop-down menu, and
 * choosing an entry writes it back into the field and hides the menu. onResume refills the form on
 * every resume, then hides all menus, because the fills themselves fire the watchers. Leaving
 * happens through the back handlers or the view model's checkout and close events, which set the
 * delivery flag and pop, navigate or finish the activity.
 */
package com.renrafen.vending.ui.ecommerce_hq.ecommerce_delivery_info

import android.content.Context
import android.os.Bundle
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
import com.google.android.gms.common.api.ApiException
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.AutocompleteSessionToken
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest
import com.google.android.libraries.places.api.net.PlacesClient
import com.renrafen.vending.R
import com.renrafen.vending.databinding.EcommerceDeliveryInfoFragmentBinding
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.ui.base.BaseFragment
import com.renrafen.vending.ui.ecommerce_hq.ecommerce_delivery_info.drop_down_menu.EcommerceDropDownMenu
import com.renrafen.vending.util.FormatUtil
import com.renrafen.vending.util.Screens
import com.renrafen.vending.util.ViewUtil
import dagger.hilt.android.AndroidEntryPoint
import io.michaelrocks.libphonenumber.android.NumberParseException
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import io.realm.Realm
import kotlinx.coroutines.launch

/**
 * Hilt injects this fragment through the generated base class; the view model comes from
 * viewModels, so it lives as long as the fragment.
 */
@AndroidEntryPoint(BaseFragment::class)
class EcommerceDeliveryInfoFragment : Hilt_EcommerceDeliveryInfoFragment() {

    private var _binding: EcommerceDeliveryInfoFragmentBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; any read outside that window throws
     * because of the non-null assertion.
     */
    private val binding get() = _binding!!
    private val viewModel by viewModels<EcommerceDeliveryInfoViewModel>()
    var phone = ""
    /**
     * When true the billing container is shown; each tap on the checkbox or its label flips it and
     * reapplies the icon and visibility.
     */
    var isBillingVisible = false

    /**
     * Tracked once for each view creation, in onViewCreated.
     */
    private var customAddressTracking = Screens.EcommerceCustomAddress

    lateinit var placesClient: PlacesClient
    /**
     * Created anew for each view and shared by every autocomplete query made from this screen.
     */
    lateinit var token: AutocompleteSessionToken

    companion object {
        const val TAG = "ECOMMERCE_DELIVERY_INFO"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated without attaching; the fragment machinery adds the root to the container.
        _binding = EcommerceDeliveryInfoFragmentBinding.inflate(inflater, container, false)
        ViewUtil.enableDisableTouchInView(requireActivity(), true)

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared so the destroyed view hierarchy is not held; async Places callbacks check this
        // field before touching views.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Listeners are attached before the Places client exists, but nothing fires them until
        // onResume fills the fields, which runs after this method.
        customAddressTracking.track()

        setupListeners()
        observeViewModel()

        // Initialization is guarded because the Places SDK is process-wide and may already be set
        // up by an earlier visit.
        if (!Places.isInitialized()) {
            Places.initialize(requireContext(), "YOUR_PLACES_API_KEY")
        }
        token = AutocompleteSessionToken.newInstance()
        placesClient = Places.createClient(requireActivity())
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Back is intercepted so the delivery flag is cleared before popping, the same as the
        // toolbar's navigation button does.
        val callback: OnBackPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                viewModel.setHasDelivery(false)
                findNavController().popBackStack()
            }
        }
        // Registering with the fragment as lifecycle owner ties the callback to this fragment's
        // lifecycle and removes it when the fragment is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(
            this,
            callback
        )
    }
    override fun onResume() {
        super.onResume()
        // Refilling on each resume discards any unsaved edits and replaces them with the stored
        // delivery point or user data.
        initialize()
        // Paired with the setHasDelivery(false) calls made on back, toolbar navigation and the
        // checkout pop.
        viewModel.setHasDelivery(true)
        // Must come after initialize, since every setText there fires a watcher that makes its own
        // menu visible and sends a Places query; this hides all the menus again.
        restoreDropDownMenuStatus()
    }

    private fun initialize() {

        // Placeholder country text, overwritten below only when the stored delivery point has a
        // non-empty country.
        binding.countryEdit.setText(getText(R.string.shop_online_italy_stub))

        // The Realm instance is used only to read the user, and use closes it when the block ends.
        Realm.getDefaultInstance().use { realm ->
            val deliveryMode = viewModel.getDeliveryMode()
            // Only the first delivery point is read; each field is copied when non-empty and
            // otherwise cleared, so stale text from a previous resume is removed.
            if (!deliveryMode?.deliveryPoints?.get(0)?.deliveryPointFirstname.isNullOrEmpty()) {
                binding.nameEdt.setText(deliveryMode?.deliveryPoints?.get(0)?.deliveryPointFirstname)
            } else {
                binding.nameEdt.setText("")
            }

            if (!deliveryMode?.deliveryPoints?.get(0)?.deliveryPointSurname.isNullOrEmpty()) {
                binding.surnameEdit.setText(deliveryMode?.deliveryPoints?.get(0)?.deliveryPointSurname)
            } else {
                binding.surnameEdit.setText("")
            }

            if (!deliveryMode?.deliveryPoints?.get(0)?.deliveryPointAddress.isNullOrEmpty()) {
                binding.deliveryAddressEdit.setText(deliveryMode?.deliveryPoints?.get(0)?.deliveryPointAddress)
            } else {
                binding.deliveryAddressEdit.setText("")
            }

            if (!deliveryMode?.deliveryPoints?.get(0)?.deliveryPointCap.isNullOrEmpty()) {
                binding.postCodeEdit.setText(deliveryMode?.deliveryPoints?.get(0)?.deliveryPointCap)
            } else {
                binding.postCodeEdit.setText("")
            }

            if (!deliveryMode?.deliveryPoints?.get(0)?.deliveryPointCity.isNullOrEmpty()) {
                binding.cityEdit.setText(deliveryMode?.deliveryPoints?.get(0)?.deliveryPointCity)
            } else {
                binding.cityEdit.setText("")
            }

            if (!deliveryMode?.deliveryPoints?.get(0)?.deliveryPointCountry.isNullOrEmpty()) {
                binding.countryEdit.setText(deliveryMode?.deliveryPoints?.get(0)?.deliveryPointCountry)
            }

            // A stored delivery phone takes priority; the user's mobile is used only when the
            // delivery point has none.
            if (!deliveryMode?.deliveryPoints?.get(0)?.deliveryPointPhoneNumber.isNullOrEmpty()) {
                val phoneNumberUtil: PhoneNumberUtil =
                    PhoneNumberUtil.createInstance(requireContext())
                val user = UserDAO.getUser(realm)
                // With a null default region, libphonenumber accepts only numbers in international
                // form with a leading plus and throws NumberParseException otherwise.
                val phoneNumber = phoneNumberUtil.parse(
                    deliveryMode?.deliveryPoints?.get(0)?.deliveryPointPhoneNumber,
                    null
                )

                val countryCode = phoneNumber.countryCode

                val regionCode = phoneNumberUtil.getRegionCodeForCountryCode(countryCode)
                // An empty region code, or a country code that maps to no region, shows an
                // underscore instead of a flag.
                if (!regionCode.isNullOrEmpty()) {
                    // Regional indicator symbols for the two-letter region code form the flag emoji
                    val firstLetter = Character.codePointAt(regionCode, 0) - 0x41 + 0x1F1E6
                    val secondLetter = Character.codePointAt(regionCode, 1) - 0x41 + 0x1F1E6
                    val countryFlag =
                        String(Character.toChars(firstLetter)) + String(
                            Character.toChars(
                                secondLetter
                            )
                        )
                    binding.flagImg.setText(countryFlag)
                    binding.flagBillingImg.setText(countryFlag)
                } else {
                    binding.flagImg.setText("_")
                    binding.flagBillingImg.setText("_")
                }

                // The prefix comes from the user's ISO code, not from the parsed number, so the
                // prefix shown follows the user's region even for a delivery phone.
                if (user != null) {
                    val prefix = FormatUtil.getCountryCodeFromRegionIsoCode(user.isoCode, activity)
                    // Kotlin's String.replace removes every occurrence of the prefix; for example,
                    // prefix "+39" and "+393331234567" give "3331234567".
                    val phoneWithoutPrefix =
                        deliveryMode?.deliveryPoints?.get(0)?.deliveryPointPhoneNumber?.replace(
                            prefix!!, ""
                        ).orEmpty()
                    // Both the delivery and billing phone rows get the same prefix, flag and
                    // number.
                    binding.prefixBillingTxt.setText(prefix)
                    binding.prefixTxt.setText(prefix)
                    binding.phoneNumberEdt.setText(phoneWithoutPrefix)
                    binding.phoneNumberBillingEdt.setText(phoneWithoutPrefix)
                }
            } else {
                val user = UserDAO.getUser(realm)
                if (user != null) {
                    val phoneNumberUtil: PhoneNumberUtil =
                        PhoneNumberUtil.createInstance(requireContext())

                    // Unlike the branch above, a number that will not parse becomes null here,
                    // which leads to the underscore flag instead of an exception.
                    val phoneNumber = try {
                        phoneNumberUtil.parse(
                            user.mobile,
                            null
                        )
                    } catch (e: NumberParseException) {
                        null
                    }
                    val countryCode = phoneNumber?.countryCode
                    val regionCode = countryCode?.let { phoneNumberUtil.getRegionCodeForCountryCode(it) }

                    if (!regionCode.isNullOrEmpty()) {
                        // For region "IT": 'I' is 0x49, so 0x49 - 0x41 + 0x1F1E6 = 0x1F1EE, and
                        // 'T' (0x54) gives 0x1F1F9; the two symbols together render as the flag.
                        val firstLetter = Character.codePointAt(regionCode, 0) - 0x41 + 0x1F1E6
                        val secondLetter = Character.codePointAt(regionCode, 1) - 0x41 + 0x1F1E6
                        val countryFlag =
                            String(Character.toChars(firstLetter)) + String(
                                Character.toChars(
                                    secondLetter
                                )
                            )
                        binding.flagImg.setText(countryFlag)
                        binding.flagBillingImg.setText(countryFlag)
                    } else {
                        binding.flagImg.setText("_")
                        binding.flagBillingImg.setText("_")
                    }
                    val prefix = FormatUtil.getCountryCodeFromRegionIsoCode(user.isoCode, activity)
                    // A null mobile yields an empty string through orEmpty rather than null.
                    val phoneWithoutPrefix = user.mobile?.replace(
                        prefix!!,
                        ""
                    ).orEmpty()
                    binding.prefixBillingTxt.setText(prefix)
                    binding.prefixTxt.setText(prefix)
                    binding.phoneNumberEdt.setText(phoneWithoutPrefix)
                    binding.phoneNumberBillingEdt.setText(phoneWithoutPrefix)
                }
            }
        }
    }

    /**
     * Sets the checkbox icon and billing container visibility from isBillingVisible; it changes no
     * field values.
     */
    private fun initializeBoxButton() {
        if (isBillingVisible) {
            binding.checkBoxButton.setImageResource(R.drawable.mp_check_ko_dark)
            binding.billingContainer.visibility = View.VISIBLE
        } else {
            binding.checkBoxButton.setImageResource(R.drawable.mp_check_ok_dark)
            binding.billingContainer.visibility = View.GONE
        }
    }

    private fun setupListeners() {
        binding.checkBoxButton.setOnClickListener {
            isBillingVisible = !isBillingVisible
            initializeBoxButton()
        }

        binding.checkBoxLabel.setOnClickListener {
            isBillingVisible = !isBillingVisible
            initializeBoxButton()
        }
        binding.toolbar.setNavigationOnClickListener {
            viewModel.setHasDelivery(false)
            findNavController().popBackStack()
        }

        binding.continueBtn.setOnClickListener {
            setAddressData()
        }

        // The name and surname fields trigger no Places query; they only recheck whether Continue
        // can be enabled.
        val nameFieldsWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                binding.continueBtn.isEnabled = checkAllFields()
            }

            override fun afterTextChanged(s: Editable?) {
            }
        }
        binding.nameEdt.addTextChangedListener(nameFieldsWatcher)
        binding.surnameEdit.addTextChangedListener(nameFieldsWatcher)

        binding.deliveryAddressEdit.addTextChangedListener(object : TextWatcher {
            // beforeTextChanged runs before the edit is applied, so every other menu is hidden and
            // this one shown before the query result arrives.
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                restoreDropDownMenuStatus()
                binding.deliveryAddressMenu.visibility = View.VISIBLE
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // One query is sent per text change with no debounce, so each keystroke issues its
                // own Places request.
                requestGooglePlaces(s.toString(), EcommerceDropDownMenuType.DeliveryAddress)
                // checkAllFields covers only the six delivery fields, so the billing watchers
                // below recheck the same condition and never block Continue by themselves.
                binding.continueBtn.isEnabled = checkAllFields()
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })

        binding.postCodeEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                restoreDropDownMenuStatus()
                binding.deliveryPostalCodeMenu.visibility = View.VISIBLE
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                requestGooglePlaces(s.toString(), EcommerceDropDownMenuType.DeliveryPostalCode)
                binding.continueBtn.isEnabled = checkAllFields()
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })

        binding.cityEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                restoreDropDownMenuStatus()
                binding.deliveryCityMenu.visibility = View.VISIBLE
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                requestGooglePlaces(s.toString(), EcommerceDropDownMenuType.DeliveryCity)
                binding.continueBtn.isEnabled = checkAllFields()
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })

        binding.countryEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                restoreDropDownMenuStatus()
                binding.deliveryCountryMenu.visibility = View.VISIBLE
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                requestGooglePlaces(s.toString(), EcommerceDropDownMenuType.DeliveryCountry)
                binding.continueBtn.isEnabled = checkAllFields()
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })

        // The billing watchers query Places and drive their own menus the same way, but
        // setAddressData never reads the billing fields.
        binding.billingCountryEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                restoreDropDownMenuStatus()
                binding.billingCountryMenu.visibility = View.VISIBLE
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                requestGooglePlaces(s.toString(), EcommerceDropDownMenuType.BillingCountry)
                binding.continueBtn.isEnabled = checkAllFields()
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })

        binding.billingDeliveryAddressEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                restoreDropDownMenuStatus()
                binding.billingAddressMenu.visibility = View.VISIBLE
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                requestGooglePlaces(s.toString(), EcommerceDropDownMenuType.BillingAddress)
                binding.continueBtn.isEnabled = checkAllFields()
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })

        binding.billingPostCodeEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                restoreDropDownMenuStatus()
                binding.billingPostalCodeMenu.visibility = View.VISIBLE
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                requestGooglePlaces(s.toString(), EcommerceDropDownMenuType.BillingPostalCode)
                binding.continueBtn.isEnabled = checkAllFields()
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })

        binding.billingCityEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                restoreDropDownMenuStatus()
                binding.billingCityMenu.visibility = View.VISIBLE
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                requestGooglePlaces(s.toString(), EcommerceDropDownMenuType.BillingCity)
                binding.continueBtn.isEnabled = checkAllFields()
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
    }


    /**
     * Sends the six delivery fields to the view model inside a coroutine; this method navigates
     * nowhere, and the screen moves on only through the observers in observeViewModel.
     */
    private fun setAddressData() {
        lifecycleScope.launch {
            viewModel.setAddress(
                binding.nameEdt.text.toString(),
                binding.surnameEdit.text.toString(),
                binding.deliveryAddressEdit.text.toString(),
                binding.postCodeEdit.text.toString(),
                binding.cityEdit.text.toString(),
                binding.countryEdit.text.toString()
            )
        }
    }


    /**
     * Returns true only when the name, surname, address, postal code, city and country fields are
     * all non-empty; blank spaces count as filled.
     */
    private fun checkAllFields(): Boolean {
        return !binding.nameEdt.text.isNullOrEmpty() && !binding.surnameEdit.text.isNullOrEmpty() &&
                !binding.deliveryAddressEdit.text.isNullOrEmpty() &&
                !binding.postCodeEdit.text.isNullOrEmpty() &&
                !binding.cityEdit.text.isNullOrEmpty() && !binding.countryEdit.text.isNullOrEmpty()
    }


    /**
     * Each call replaces the Compose content of the matching menu, so the newest response wins,
     * whether or not that menu is visible.
     */
    private fun setUpDropDownMenu(
        list: List<String>,
        dropDownMenuType: EcommerceDropDownMenuType,
        dismissAction: (String) -> Unit,
    ) {
        when (dropDownMenuType) {

            is EcommerceDropDownMenuType.DeliveryAddress -> binding.deliveryAddressMenu.setContent {
                EcommerceDropDownMenu(list = list, dismissAction = dismissAction)
            }

            is EcommerceDropDownMenuType.DeliveryPostalCode -> binding.deliveryPostalCodeMenu.setContent {
                EcommerceDropDownMenu(list = list, dismissAction = dismissAction)
            }

            is EcommerceDropDownMenuType.DeliveryCity -> binding.deliveryCityMenu.setContent {
                EcommerceDropDownMenu(list = list, dismissAction = dismissAction)
            }

            is EcommerceDropDownMenuType.DeliveryCountry -> binding.deliveryCountryMenu.setContent {
                EcommerceDropDownMenu(list = list, dismissAction = dismissAction)
            }

            is EcommerceDropDownMenuType.BillingAddress -> binding.billingAddressMenu.setContent {
                EcommerceDropDownMenu(list = list, dismissAction = dismissAction)
            }

            is EcommerceDropDownMenuType.BillingPostalCode -> binding.billingPostalCodeMenu.setContent {
                EcommerceDropDownMenu(list = list, dismissAction = dismissAction)
            }

            is EcommerceDropDownMenuType.BillingCity -> binding.billingCityMenu.setContent {
                EcommerceDropDownMenu(list = list, dismissAction = dismissAction)
            }

            is EcommerceDropDownMenuType.BillingCountry -> binding.billingCountryMenu.setContent {
                EcommerceDropDownMenu(list = list, dismissAction = dismissAction)
            }

        }
    }

    internal fun onDismissDeliveryAddress(element: String) {
        // setText fires the field's watcher, which shows this menu and sends a new query; hiding
        // the menu after setText keeps it closed once a value has been chosen.
        binding.deliveryAddressEdit.setText(element)
        binding.deliveryAddressMenu.visibility = View.GONE
    }

    internal fun onDismissDeliveryPostalCode(element: String) {
        binding.postCodeEdit.setText(element)
        binding.deliveryPostalCodeMenu.visibility = View.GONE
    }

    internal fun onDismissDeliveryCity(element: String) {
        binding.cityEdit.setText(element)
        binding.deliveryCityMenu.visibility = View.GONE
    }

    internal fun onDismissDeliveryCountry(element: String) {
        binding.countryEdit.setText(element)
        binding.deliveryCountryMenu.visibility = View.GONE
    }

    internal fun onDismissBillingAddress(element: String) {
        binding.billingDeliveryAddressEdit.setText(element)
        binding.billingAddressMenu.visibility = View.GONE
    }

    internal fun onDismissBillingPostalCode(element: String) {
        binding.billingPostCodeEdit.setText(element)
        binding.billingPostalCodeMenu.visibility = View.GONE
    }

    internal fun onDismissBillingCity(element: String) {
        binding.billingCityEdit.setText(element)
        binding.billingCityMenu.visibility = View.GONE
    }

    internal fun onDismissBillingCountry(element: String) {
        binding.billingCountryEdit.setText(element)
        binding.billingCountryMenu.visibility = View.GONE
    }

    /**
     * Hides all eight suggestion menus so that at most one is visible at a time; the watchers call
     * this before showing their own menu.
     */
    private fun restoreDropDownMenuStatus() {
        binding.deliveryAddressMenu.visibility = View.GONE
        binding.deliveryPostalCodeMenu.visibility = View.GONE
        binding.deliveryCityMenu.visibility = View.GONE
        binding.deliveryCountryMenu.visibility = View.GONE
        binding.billingAddressMenu.visibility = View.GONE
        binding.billingPostalCodeMenu.visibility = View.GONE
        binding.billingCityMenu.visibility = View.GONE
        binding.billingCountryMenu.visibility = View.GONE
    }

    private fun requestGooglePlaces(
        query: String,
        dropDownMenuType: EcommerceDropDownMenuType
    ) {

        // Create a new request using the session token, query, and type filters
        val placesRequest =
            FindAutocompletePredictionsRequest.builder().setTypesFilter(
                returnFilterList(dropDownMenuType)
            ).setSessionToken(token).setQuery(query).build()

        // Callbacks come back asynchronously, possibly after the view is destroyed, hence the
        // binding check before building the menu.
        placesClient.findAutocompletePredictions(placesRequest)
            .addOnSuccessListener { response ->
                if (_binding == null) return@addOnSuccessListener
                // Only the primary text of each prediction is kept, and distinct removes repeats,
                // so two predictions with the same primary text in different cities appear once.
                val groupedElements =
                    response.autocompletePredictions.map { it.getPrimaryText(null).toString() }
                        .distinct()
                setUpDropDownMenu(
                    groupedElements,
                    dropDownMenuType,
                    returnDismissAction(dropDownMenuType)
                )
            }.addOnFailureListener { exception: Exception? ->
                if (exception is ApiException) {
                    // Failures other than ApiException are dropped silently, and on any failure
                    // the menu keeps its previous content.
                    Log.e("TAG", "Place not found: " + exception.statusCode)
                }
            }

    }

    private fun observeViewModel() {
        // The base fragment's observation of this view model is set up first, then the two
        // navigation events of this screen.
        super.observeViewModel(viewModel)

        viewModel.navigateToCheckout.observe(viewLifecycleOwner) { event ->
            if (event.getContentIfNotHandledOrReturnNull() != null) {
                // When the flow already has a checkout, this screen pops back to it and clears the
                // delivery flag; otherwise it moves forward to checkout.
                if (viewModel.hasCheckout) {
                    viewModel.setHasDelivery(false)
                    findNavController().popBackStack()
                } else {
                    findNavController().navigate(EcommerceDeliveryInfoFragmentDirections.goToCheckout())
                }
            }
        }

        viewModel.closeNavigation.observe(viewLifecycleOwner) { event ->
            if (event.getContentIfNotHandledOrReturnNull() != null) {
                // The model is reset before the activity finishes with result code 14, so a later
                // launch starts from a clean model.
                viewModel.resetModel()
                requireActivity().setResult(14)
                requireActivity().finish()
            }
        }
    }

    /**
     * Maps each menu type to a Places type filter; both country types fall to the else branch and
     * query with the "country" filter.
     */
    private fun returnFilterList(dropDownMenuType: EcommerceDropDownMenuType): List<String> {
        return when (dropDownMenuType) {
            is EcommerceDropDownMenuType.DeliveryCity -> listOf("(cities)")

            is EcommerceDropDownMenuType.DeliveryAddress -> listOf("address")

            is EcommerceDropDownMenuType.DeliveryPostalCode -> listOf("postal_code")

            is EcommerceDropDownMenuType.BillingAddress -> listOf("address")

            is EcommerceDropDownMenuType.BillingPostalCode -> listOf("postal_code")

            is EcommerceDropDownMenuType.BillingCity -> listOf("(cities)")

            else -> listOf("country")
        }
    }

    /**
     * Pairs each menu type with the handler that writes the chosen text into the matching field
     * and hides that menu; the else branch falls back to the delivery address handler.
     */
    private fun returnDismissAction(dropDownMenuType: EcommerceDropDownMenuType): (String) -> Unit {
        return when (dropDownMenuType) {
            is EcommerceDropDownMenuType.DeliveryAddress -> ::onDismissDeliveryAddress

            is EcommerceDropDownMenuType.DeliveryPostalCode -> ::onDismissDeliveryPostalCode

            is EcommerceDropDownMenuType.DeliveryCity -> ::onDismissDeliveryCity

            is EcommerceDropDownMenuType.DeliveryCountry -> ::onDismissDeliveryCountry

            is EcommerceDropDownMenuType.BillingAddress -> ::onDismissBillingAddress

            is EcommerceDropDownMenuType.BillingPostalCode -> ::onDismissBillingPostalCode

            is EcommerceDropDownMenuType.BillingCity -> ::onDismissBillingCity

            is EcommerceDropDownMenuType.BillingCountry -> ::onDismissBillingCountry

            else -> ::onDismissDeliveryAddress
        }
    }
}
