/*
 * Drives a two-stage PIN change screen built from two rows of six single-digit cells. In the first
 * stage both rows are shown: Continue passes the lower row's digits to updateView and captures the
 * upper row into fromEmail. The view model answers through updateViewInfo, which sets
 * toBeConfirmedPassword and hides the upper row. In the second stage the lower row is entered
 * again and compared with toBeConfirmedPassword; a match calls changePin and a mismatch marks
 * every cell as wrong. The fragment is the TextWatcher for all cells, and back or toolbar
 * navigation returns from the second stage to the first, or finishes the activity from the first.
 */
package com.renrafen.vending.ui.update_user_pin_code.renew_pin

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.renrafen.vending.R
import com.renrafen.vending.ui.base.BaseFragment
import com.renrafen.vending.databinding.FragmentRenewPasswordBinding
import com.renrafen.vending.ui.utils.Event
import com.renrafen.vending.ui.widget.dialogs.AlertDialogManager
import com.renrafen.vending.util.hideKeyboard
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.launch

/**
 * Hilt generates Hilt_RenewPasswordFragment as a subclass of BaseFragment, so this fragment
 * inherits BaseFragment through it, including the observeViewModel overload called in
 * observeViewModel below.
 */
@AndroidEntryPoint(BaseFragment::class)
class RenewPasswordFragment : Hilt_RenewPasswordFragment(), TextWatcher {

    /**
     * Set in onCreateView; the binding getter throws a NullPointerException if it is read while
     * this is still null.
     */
    private var _binding: FragmentRenewPasswordBinding? = null
    private val binding get() = _binding!!
    /**
     * Buffer that generatePin appends the lower row's digits to; it is reset to empty after every
     * Continue press and by the lower row's DEL handler.
     */
    private var password: String = ""
    /**
     * Text of the cell about to change, saved by beforeTextChanged and compared in
     * afterTextChanged to tell which character was just typed. It is shared by all twelve cells
     * because only one cell is edited at a time.
     */
    private var numTemp: String = ""
    /**
     * Passed as the show argument of refreshShowPasswordIcon and then flipped, so with the initial
     * true the first click reveals the digits and the next click masks them again.
     */
    private var showedForEmail: Boolean = true
    private var showedForNewPw: Boolean = true

    /**
     * Besides the calls made here, the view model feeds the observers in observeViewModel, which
     * switch the screen between stages.
     */
    private val viewModel: RenewPasswordViewModel by viewModels()

    /**
     * Cells of digitsWrapper in layout order. The size is only an initial capacity:
     * setUpPinEntries fills the list from the layout, and checkPinEditArrayIsNotEmpty reads
     * indexes 0 to 5.
     */
    private val pinEditArray = ArrayList<EditText>(
        NUM_OF_DIGITS
    )
    /**
     * Cells of repeatDigitsWrapper, filled by setUpRepeatPinEntries in the same way as
     * pinEditArray.
     */
    private val repeatPinArray = ArrayList<EditText>(
        NUM_OF_DIGITS
    )

    /**
     * Empty in the first stage and holds the new PIN from updateViewInfo in the second. Every
     * branch that depends on the stage tests whether this is empty.
     */
    var toBeConfirmedPassword: String = ""
    /**
     * Digits of the upper row, captured by generatePinFromMail on the first Continue and sent to
     * changePin together with the confirmed PIN.
     */
    var fromEmail:String = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentRenewPasswordBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * The callback is registered with this fragment as its LifecycleOwner, so the dispatcher
     * enables it only while the fragment is at least started and removes it when the fragment is
     * destroyed.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        val callback: OnBackPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // The condition is true only when toBeConfirmedPassword is non-empty, so this
                // branch runs in the second stage. It rebuilds both rows, clears the error state
                // and asks the view model to step back; the backPress observer then shows the
                // upper row again.
                if (toBeConfirmedPassword.isNotEmpty() || toBeConfirmedPassword.isBlank().not()) {
                    pinEditArray[0].requestFocus()
                    setUpPinEntries()
                    setUpRepeatPinEntries()
                    pinEditArray.forEach {
                        it.setBackgroundResource(R.drawable.pin_entry_grey)
                    }
                    repeatPinArray.forEach {
                        it.setBackgroundResource(R.drawable.pin_entry_grey)
                    }
                    binding.pinErrorText.visibility = View.GONE
                    // The backPress observer reacts to this call by resetting
                    // toBeConfirmedPassword, password and fromEmail.
                    viewModel.backNavigation()
                    binding.pageSubheaderText.text =
                        getString(R.string.insert_current_pincode)
                } else {
                    requireActivity().finish()
                }
            }
        }
        requireActivity().onBackPressedDispatcher.addCallback(this, callback)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setUpPinEntries()
        setUpRepeatPinEntries()
        observeViewModel()
        setUpListener()
    }

    private fun setUpListener() {

        // Performs the same stage-two reset as the system back callback, with the steps in a
        // slightly different order.
        binding.toolbar.setNavigationOnClickListener { view ->
            if (toBeConfirmedPassword.isNotEmpty() || toBeConfirmedPassword.isBlank().not()) {
                viewModel.backNavigation()
                setUpPinEntries()
                setUpRepeatPinEntries()
                binding.pinErrorText.visibility = View.GONE
                pinEditArray.forEach {
                    it.setBackgroundResource(R.drawable.pin_entry_grey)
                }
                repeatPinArray.forEach {
                    it.setBackgroundResource(R.drawable.pin_entry_grey)
                }
                pinEditArray[0].requestFocus()
                binding.pageSubheaderText.text =
                    getString(R.string.insert_current_pincode)
            } else {
                requireActivity().finish()
            }
        }

        binding.showPasswordEmail.setOnClickListener {
            refreshShowPasswordIcon(showedForEmail, binding.showPasswordEmail, pinEditArray)
            showedForEmail = !showedForEmail
        }

        binding.showPassword.setOnClickListener {
            refreshShowPasswordIcon(showedForNewPw, binding.showPassword, repeatPinArray)
            showedForNewPw = !showedForNewPw
        }

        // Initial state before any typing; it needs both cell lists filled first, which
        // onViewCreated does before calling this method.
        binding.continueButton.isEnabled = refreshButtonState()
        // A single button serves both stages, and toBeConfirmedPassword decides which one applies.
        binding.continueButton.setOnClickListener {
            // TO BE CONFIRMED PASSWORD
            if (toBeConfirmedPassword.isNotBlank().not()) {
                // save and show next state
                if (it.isEnabled) {
                    // Loading is turned off again by the updateViewInfo observer once the view
                    // model answers.
                    viewModel.showLoading.postValue(Event(true))
                    viewModel.updateView(generatePin())
                }
                password = ""
                fromEmail = generatePinFromMail()
                // Masks the lower row and sets its icon before the second stage starts;
                // showedForNewPw is left unchanged here.
                refreshShowPasswordIcon(false, binding.showPassword, repeatPinArray)
                return@setOnClickListener
            } else {
                // appropriate check
                if (toBeConfirmedPassword == generatePin()) {
                    viewModel.showLoading.postValue(Event(true))
                    lifecycleScope.launch {
                        viewModel.changePin(toBeConfirmedPassword, fromEmail, requireContext())
                    }
                    password = ""
                } else {
                    password = ""
                    // Loading is posted on and then off around the error display, so no loading
                    // state stays active after a mismatch.
                    viewModel.showLoading.postValue(Event(true))
                    errorEditText(null)
                    viewModel.showLoading.postValue(Event(false))
                }
            }
        }
    }

    /**
     * Rebuilds repeatPinArray from the layout and attaches all listeners. Because add(i, …) needs
     * i to be at most the list size, every earlier child must also have yielded an EditText.
     * Removing this watcher before adding it keeps repeated calls (made on back navigation) from
     * registering the fragment twice. The other listeners are setters and replace the previous
     * ones.
     */
    private fun setUpRepeatPinEntries() {
        val group = binding.repeatDigitsWrapper
        repeatPinArray.clear()
        for (i in 0 until group.childCount) {
            val child = group.getChildAt(i)
            if (child is ConstraintLayout) {
                val childEditText = child.getChildAt(0)
                if (childEditText is EditText) {
                    repeatPinArray.add(i, childEditText)
                    repeatPinArray[i].removeTextChangedListener(this)
                    repeatPinArray[i].addTextChangedListener(this)
                    // When DEL goes down on an empty cell other than the first, focus moves to the
                    // previous cell and that cell's text is cleared, so one DEL press removes the
                    // previous digit. Returning false lets the default handling still delete a
                    // character in a cell that is not empty.
                    repeatPinArray[i].setOnKeyListener { _, keyCode, keyEvent ->
                        if (keyCode == KeyEvent.KEYCODE_DEL && keyEvent.action == KeyEvent.ACTION_DOWN) {
                            if (i != 0) {
                                val imeContent = repeatPinArray[i].editableText
                                val noelContent = repeatPinArray[i].editableText
                                // Both values are the same Editable, so this condition holds
                                // exactly when the cell is null or blank.
                                if (imeContent.isNullOrBlank() || noelContent.isNullOrEmpty()) {
                                    repeatPinArray[i].setBackgroundResource(R.drawable.pin_entry_grey)
                                    repeatPinArray[i].clearFocus()
                                    repeatPinArray[i - 1].requestFocus()
                                    repeatPinArray[i - 1].setSelection(repeatPinArray[i - 1].length())
                                    repeatPinArray[i - 1].setText("")
                                }
                                // Any DEL press outside the first cell empties the password
                                // buffer, whether or not focus moved.
                                password = ""
                            }
                        }
                        false
                    }
                    // Only the focused cell in the row gets the primary background, and the others
                    // turn grey.
                    repeatPinArray[i].setOnFocusChangeListener { view, hasFocus ->
                        if (hasFocus) {
                            view.setBackgroundResource(R.drawable.pin_entry_primary)
                            repeatPinArray.forEach {
                                if (it != view) {
                                    it.setBackgroundResource(R.drawable.pin_entry_grey)
                                }
                            }
                        } else {
                            view.setBackgroundResource(R.drawable.pin_entry_grey)
                        }
                    }
                    // Touching a cell clears it so the next key press writes a fresh digit.
                    // Returning false lets the normal touch handling still focus the cell and
                    // place the cursor.
                    repeatPinArray[i].setOnTouchListener { _, _ ->
                        repeatPinArray[i].text.clear()
                        false
                    }
                }
            }
        }
    }

    /**
     * A false show masks every cell with PasswordTransformationMethod and shows the show_password
     * icon. A true show removes the transformation so the digits are plain, and shows the
     * dont_show_password icon.
     */
    private fun refreshShowPasswordIcon(show: Boolean, v: ImageView, editText: ArrayList<EditText>) {
        if (!show) {
            v.setImageDrawable(resources.getDrawable(R.drawable.show_password))
            editText.forEach {
                it.transformationMethod = PasswordTransformationMethod()
            }
            return
        }
        editText.forEach {
            it.transformationMethod = null
        }
        v.setImageDrawable(resources.getDrawable(R.drawable.dont_show_password))
    }

    /**
     * Same construction as setUpRepeatPinEntries for the upper row, except that the DEL handler
     * resets fromEmail instead of password. It ends by focusing the first cell, which requires the
     * row to have at least one cell.
     */
    private fun setUpPinEntries() {
        val group = binding.digitsWrapper
        pinEditArray.clear()
        for (i in 0 until group.childCount) {
            val child = group.getChildAt(i)
            if (child is ConstraintLayout) {
                val childEditText = child.getChildAt(0)
                if (childEditText is EditText) {
                    pinEditArray.add(i, childEditText)
                    pinEditArray[i].removeTextChangedListener(this)
                    pinEditArray[i].addTextChangedListener(this)
                    pinEditArray[i].setOnKeyListener { _, keyCode, keyEvent ->
                        if (keyCode == KeyEvent.KEYCODE_DEL && keyEvent.action == KeyEvent.ACTION_DOWN) {
                            if (i != 0) {
                                val imeContent = pinEditArray[i].editableText
                                val noelContent = pinEditArray[i].editableText
                                if (imeContent.isNullOrBlank() || noelContent.isNullOrEmpty()) {
                                    pinEditArray[i].setBackgroundResource(R.drawable.pin_entry_grey)
                                    pinEditArray[i].clearFocus()
                                    pinEditArray[i - 1].requestFocus()
                                    pinEditArray[i - 1].setSelection(pinEditArray[i - 1].length())
                                    pinEditArray[i - 1].setText("")
                                }
                                fromEmail = ""
                            }
                        }
                        false
                    }
                    pinEditArray[i].setOnFocusChangeListener { view, hasFocus ->
                        if (hasFocus) {
                            view.setBackgroundResource(R.drawable.pin_entry_primary)
                            pinEditArray.forEach {
                                if (it != view) {
                                    it.setBackgroundResource(R.drawable.pin_entry_grey)
                                }
                            }
                        } else {
                            view.setBackgroundResource(R.drawable.pin_entry_grey)
                        }
                    }
                    pinEditArray[i].setOnTouchListener { _, _ ->
                        pinEditArray[i].text.clear()
                        false
                    }
                }
            }
        }
        // Focus on first digit
        pinEditArray[0].requestFocus()
    }

    /**
     * Each observer acts only when contentIfNotHandledOrReturnNull yields content; otherwise it
     * does nothing.
     */
    private fun observeViewModel() {
        super.observeViewModel(viewModel)

        // The content destructures into the PIN to confirm and two string resource ids for the
        // title and the button. Storing the PIN switches to the second stage, and hiding
        // digitsWrapper makes refreshButtonState check only the lower row.
        viewModel.updateViewInfo.observe(viewLifecycleOwner) { info ->

            info.contentIfNotHandledOrReturnNull?.let { (toBeConfirmedPass, title, btn) ->
                toBeConfirmedPassword = toBeConfirmedPass
                with(binding.confirmPinTitle) {
                    visibility = View.INVISIBLE
                    text = getString(title)
                    visibility = View.VISIBLE
                }
                with(binding.continueButton) {
                    visibility = View.INVISIBLE
                    text = getString(btn)
                    visibility = View.VISIBLE
                }

                binding.divider.visibility = View.GONE
                binding.digitsWrapper.visibility = View.GONE
                binding.pageSubheaderText.text =
                    getString(R.string.first_password_insert_desc)
                binding.insertNewPasswordTitle.visibility = View.GONE
                // Ends the loading that the first-stage Continue posted.
                viewModel.showLoading.postValue(Event(false))
            }
        }

        viewModel.clearEditText.observe(viewLifecycleOwner) { info ->
            info.contentIfNotHandledOrReturnNull?.run {
                clearEditText()
            }
        }

        // Destructures into two string resource ids. It clears all stage state and shows the upper
        // row again, so refreshButtonState again requires both rows to be full.
        viewModel.backPress.observe(viewLifecycleOwner) { info ->

            info.contentIfNotHandledOrReturnNull?.let { (title, btn) ->
                toBeConfirmedPassword = ""
                password = ""
                fromEmail = ""
                with(binding.confirmPinTitle) {
                    visibility = View.INVISIBLE
                    text = getString(title)
                    visibility = View.VISIBLE
                }
                with(binding.continueButton) {
                    visibility = View.INVISIBLE
                    text = getString(btn)
                    visibility = View.VISIBLE
                }

                binding.divider.visibility = View.VISIBLE
                binding.digitsWrapper.visibility = View.VISIBLE
                binding.pageSubheaderText.text =
                    getString(R.string.insert_current_pincode)
                binding.insertNewPasswordTitle.visibility = View.VISIBLE
            }
        }

        viewModel.successNavigation.observe(viewLifecycleOwner) { success ->
            success.contentIfNotHandledOrReturnNull?.run {
                // Removing the icon leaves no toolbar navigation while the dialog is shown; the
                // dialog's close action finishes the activity.
                binding.toolbar.navigationIcon = null
                AlertDialogManager.showFullScreenCheckDialog(
                    requireActivity(),
                    R.string.code_successfully_set,
                    getString(R.string.use_code_to_login_msg), // descr
                    R.string.generic_close,
                    {
                        requireActivity().finish()
                    },
                    null,
                    {}
                )
            }
        }

        viewModel.error.observe(viewLifecycleOwner) {
            it.contentIfNotHandledOrReturnNull?.run {
                // The content is the error message, passed as errorMsg, so it replaces the default
                // code_not_valid text.
                errorEditText(this)
            }
        }
        viewModel.hideBackPress.observe(viewLifecycleOwner) {
            it.contentIfNotHandledOrReturnNull?.run {
                binding.toolbar.visibility = View.GONE
            }
        }
    }

    /**
     * While digitsWrapper is visible (first stage) both rows must be full; otherwise only the
     * lower row counts. For example, in the first stage with six digits in the upper row and five
     * in the lower, the result is false.
     */
    private fun refreshButtonState(): Boolean {
        return if (binding.digitsWrapper.visibility == View.VISIBLE) {
            return checkPinEditArrayIsNotEmpty() && checkRepeatPinEditArrayIsNotEmpty()
        } else {
            checkRepeatPinEditArrayIsNotEmpty()
        }
    }

    /**
     * Returns true only when cells 0 to 5 all hold text; it stops at the first empty cell. The
     * list must have at least six entries, or indexing throws. The length test and the isBlank
     * test are joined by or, so a cell holding only whitespace also counts as filled.
     */
    private fun checkRepeatPinEditArrayIsNotEmpty(): Boolean {
        return if (repeatPinArray[0].editableText != null && (repeatPinArray[0].editableText.length > 0 || repeatPinArray[0].editableText.isBlank().not())) {
            if (repeatPinArray[1].editableText != null && (repeatPinArray[1].editableText.length > 0 || repeatPinArray[1].editableText.isBlank().not())) {
                if (repeatPinArray[2].editableText != null && (repeatPinArray[2].editableText.length > 0 || repeatPinArray[2].editableText.isBlank().not())) {
                    if (repeatPinArray[3].editableText != null && (repeatPinArray[3].editableText.length > 0 || repeatPinArray[3].editableText.isBlank().not())) {
                        if (repeatPinArray[4].editableText != null && (repeatPinArray[4].editableText.length > 0 || repeatPinArray[4].editableText.isBlank().not())) {
                            if (repeatPinArray[5].editableText != null && (repeatPinArray[5].editableText.length > 0 || repeatPinArray[5].editableText.isBlank().not())) {
                                true
                            } else {
                                false
                            }
                        } else {
                            false
                        }
                    } else {
                        false
                    }
                } else {
                    false
                }
            } else {
                false
            }
        } else {
            false
        }
    }

    /**
     * Same check as checkRepeatPinEditArrayIsNotEmpty, applied to the upper row.
     */
    private fun checkPinEditArrayIsNotEmpty(): Boolean {
        return if (pinEditArray[0].editableText != null && (pinEditArray[0].editableText.length > 0 || pinEditArray[0].editableText.isBlank().not())) {
            if (pinEditArray[1].editableText != null && (pinEditArray[1].editableText.length > 0 || pinEditArray[1].editableText.isBlank().not())) {
                if (pinEditArray[2].editableText != null && (pinEditArray[2].editableText.length > 0 || pinEditArray[2].editableText.isBlank().not())) {
                    if (pinEditArray[3].editableText != null && (pinEditArray[3].editableText.length > 0 || pinEditArray[3].editableText.isBlank().not())) {
                        if (pinEditArray[4].editableText != null && (pinEditArray[4].editableText.length > 0 || pinEditArray[4].editableText.isBlank().not())) {
                            if (pinEditArray[5].editableText != null && (pinEditArray[5].editableText.length > 0 || pinEditArray[5].editableText.isBlank().not())) {
                                true
                            } else {
                                false
                            }
                        } else {
                            false
                        }
                    } else {
                        false
                    }
                } else {
                    false
                }
            } else {
                false
            }
        } else {
            false
        }
    }

    /**
     * Marks both rows as wrong, including the hidden upper row in the second stage, and shows
     * errorMsg, or the default code_not_valid text when it is null.
     */
    private fun errorEditText(errorMsg: String?) {
        pinEditArray.forEach {
            it.setBackgroundResource(R.drawable.pin_entry_wrong)
        }
        repeatPinArray.forEach {
            it.setBackgroundResource(R.drawable.pin_entry_wrong)
        }
        binding.pinErrorText.visibility = View.VISIBLE
        binding.pinErrorText.text = errorMsg ?: getString(R.string.code_not_valid)
    }

    /**
     * Walks repeatDigitsWrapper in layout order and appends the text of each non-empty cell to the
     * password field, then returns that field. For example, with password empty and cells
     * 1,2,3,4,5,6 the result is 123456. A non-empty password on entry would be prefixed to the
     * result.
     */
    private fun generatePin(): String {
        val gridLayout = binding.repeatDigitsWrapper
        for (j in 0 until gridLayout.childCount) {
            val textWrapper = gridLayout.getChildAt(j)
            if (textWrapper is ConstraintLayout) {
                val editText = textWrapper.getChildAt(0)
                if (editText is EditText) {
                    if (editText.editableText.isNullOrEmpty().not() || editText.editableText.isNullOrBlank().not()) {
                        password += editText.editableText
                    }
                }
            }
        }
        return password
    }

    /**
     * Same walk over digitsWrapper, but fromEmail is emptied first, so the result is only the
     * upper row's current digits.
     */
    private fun generatePinFromMail(): String {
        val gridLayout = binding.digitsWrapper
        fromEmail = ""
        for (j in 0 until gridLayout.childCount) {
            val textWrapper = gridLayout.getChildAt(j)
            if (textWrapper is ConstraintLayout) {
                val editText = textWrapper.getChildAt(0)
                if (editText is EditText) {
                    if (editText.editableText.isNullOrEmpty().not() || editText.editableText.isNullOrBlank().not()) {
                        // This appends to fromEmail, which is emptied at the start of the call.
                        // The DEL handler and the backPress observer reset it too.
                        fromEmail += editText.editableText
                    }
                }
            }
        }
        return fromEmail
    }

    /**
     * Runs before every change in any of the twelve cells, including changes made by setText
     * inside afterTextChanged.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        numTemp = s.toString()
    }

    /**
     * Refreshes the button on every change, so it stays current even when afterTextChanged returns
     * early.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        binding.continueButton.isEnabled = refreshButtonState()
    }

    /**
     * Finds the changed cell by reference equality of its Editable. A blank result returns at
     * once, so clearing a cell never moves focus. A single digit moves focus to the next cell, or
     * on the last cell hides the keyboard. Two or more characters are cut down to the newly typed
     * digit.
     */
    override fun afterTextChanged(s: Editable?) {
        for (i in 0 until pinEditArray.size) {
            if (s === pinEditArray[i].editableText) {
                if (s!!.isBlank()) return
                if (s.length < 2) {
                    if (i != pinEditArray.size - 1) {
                        pinEditArray[i + 1].requestFocus()
                        pinEditArray[i + 1].setSelection(pinEditArray[i + 1].length())
                        pinEditArray[i].setBackgroundResource(R.drawable.pin_entry_grey)
                        pinEditArray[i].clearFocus()
                        return
                    } else {
                        hideKeyboard(requireActivity())
                        pinEditArray[pinEditArray.size - 1].clearFocus()
                        pinEditArray[i].setBackgroundResource(R.drawable.pin_entry_grey)
                    }
                } else {
                    // Keeps the typed digit whichever side it lands on. With old text 3 (numTemp):
                    // typing 5 after it gives 35, and the last char 5 differs, so the cell becomes
                    // 5. Typing 5 before it gives 53, and the last char 3 equals numTemp, so the
                    // cell becomes 5. setText fires this watcher again with one digit, which then
                    // advances focus.
                    val pinNum: String = s.toString().substring(s.length - 1, s.length)
                    if (pinNum != numTemp) {
                        pinEditArray[i].setText(pinNum)
                    } else {
                        pinEditArray[i].setText(s.toString().substring(0, s.length - 1))
                    }
                }
            }
        }
        // Same handling for the lower row. A cell belongs to only one list, so at most one of the
        // two loops matches.
        for (x in 0 until repeatPinArray.size) {
            if (s === repeatPinArray[x].editableText) {
                if (s!!.isBlank()) return
                if (s.length < 2) {
                    if (x != repeatPinArray.size - 1) {
                        repeatPinArray[x + 1].requestFocus()
                        repeatPinArray[x + 1].setSelection(repeatPinArray[x + 1].length())
                        repeatPinArray[x].setBackgroundResource(R.drawable.pin_entry_grey)
                        repeatPinArray[x].clearFocus()
                        return
                    } else {
                        hideKeyboard(requireActivity())
                        repeatPinArray[repeatPinArray.size - 1].clearFocus()
                        repeatPinArray[x].setBackgroundResource(R.drawable.pin_entry_grey)
                    }
                } else {
                    val pinNum: String = s.toString().substring(s.length - 1, s.length)
                    if (pinNum != numTemp) {
                        repeatPinArray[x].setText(pinNum)
                    } else {
                        repeatPinArray[x].setText(s.toString().substring(0, s.length - 1))
                    }
                }

            }
        }
        binding.continueButton.isEnabled = refreshButtonState()
    }

    /**
     * Clearing fires the watcher with blank text, which returns early, so focus stays where it is.
     */
    private fun clearEditText() {
        pinEditArray.forEach {
            it.editableText.clear()
        }

        repeatPinArray.forEach {
            it.editableText.clear()
        }
    }

    companion object {
        /**
         * Used only as the initial capacity of the two cell lists; the emptiness checks assume six
         * cells by their fixed indexes 0 to 5.
         */
        const val NUM_OF_DIGITS = 6
    }
}
