/*
 * Collects a new PIN one digit per field, checks it and, when it passes, stores it in
 * viewModel.utils.newPin and navigates to the second step. setUpPinEntries gathers the EditText
 * inside each ConstraintLayout cell of digitsWrapper into pinEditArray. The fragment is the
 * TextWatcher for every cell, so beforeTextChanged and afterTextChanged share numTemp to keep one
 * digit per cell and to move focus forward, while a key listener moves focus back on delete. On
 * continue, generatePin joins the cells and the click handler sorts the result into empty,
 * too-simple, too-short or accepted cases, raising a counter on safetyCodeTracking for each;
 * onStop sends those counters. Back press, the toolbar navigation click and a view-model event
 * each clear the cells, and biometric success or a biometric activity result finishes the host
 * activity with a result code.
 */
package com.renrafen.vending.ui.update_user_pin_code.update_pin_screen

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import biometrics.BiometricAuthenticationListener
import com.renrafen.vending.R
import com.renrafen.vending.ui.base.BaseFragment
import com.renrafen.vending.databinding.FragmentUpdateUserPinBinding
import com.renrafen.vending.ui.widget.dialogs.AlertDialogManager
import com.renrafen.vending.util.Screens
import com.renrafen.vending.util.hideKeyboard
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(BaseFragment::class)
class UpdateUserPinFragmentStep1 : Hilt_UpdateUserPinFragmentStep1(), TextWatcher, BiometricAuthenticationListener {
    companion object {
        const val TAG = "UpdateUserPinFragment"

        /**
         * Only compared in onActivityResult; any result for this request code finishes the
         * activity with OK_FROM_REQUEST_BIOMETRIC, whatever its resultCode.
         */
        const val REQUEST_BIOMETRIC = 1
        const val OK_FROM_REQUEST_BIOMETRIC = 100

        const val NUM_OF_DIGITS = 6

        @JvmStatic
        fun newInstance() = UpdateUserPinFragmentStep1()
    }

    private var _binding: FragmentUpdateUserPinBinding? = null
    /**
     * Non-null only between onCreateView and onDestroyView; reading it outside that window throws
     * a NullPointerException.
     */
    private val binding get() = _binding!!

    /**
     * Text of the cell being edited, captured before each change so afterTextChanged can tell the
     * newly typed digit from the one already there.
     */
    private var numTemp = ""
    private var password = ""
    private var toBeConfirmedPassword = ""

    /**
     * Argument for the next refreshShowPasswordIcon call from the eye button; it starts true, so
     * the first tap reveals the digits.
     */
    private var showed = true

    /**
     * Filled in screen order by setUpPinEntries and emptied in onDestroyView, so a recreated view
     * starts again from index 0.
     */
    private val pinEditArray = ArrayList<EditText>(6)

    private val viewModel: UpdateUserPinViewModel by viewModels()

    /**
     * Its counters are raised by the continue handler and flushed in onStop.
     */
    private var safetyCodeTracking: Screens.SetSafetyCode = Screens.SetSafetyCode

    private val dialogsShowed = mutableListOf<AlertDialog>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentUpdateUserPinBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setUpPinEntries has to run before anything that walks pinEditArray, including
        // clearEditText fired by the view model.
        safetyCodeTracking.track()
        setUpPinEntries()
        setUpListeners()
        observeViewModel()
        setUpView()
    }

    override fun onSuccess() {
        // Biometric success skips PIN entry and closes the activity with RESULT_OK.
        requireActivity().setResult(Activity.RESULT_OK)
        requireActivity().finish()
    }

    override fun onError(errorCode: Int, errorMessage: String) {}

    /**
     * Sends time on page and each continue-outcome counter every time the fragment stops.
     */
    override fun onStop() {
        super.onStop()
        safetyCodeTracking.trackTimeElapsedOnPage()
        safetyCodeTracking.trackSafetyCodeInsertEmptyInputFieldCount()
        safetyCodeTracking.trackSafetyCodeInsertTooSimpleCount()
        safetyCodeTracking.trackSafetyCodeInsertTypedErrorCount()
        safetyCodeTracking.trackSafetyCodeInsertContinueCount()
    }

    private fun setUpView() {
        setUpToolbar()
    }

    private fun setUpToolbar() {
        binding.toolbar.navigationIcon = null
    }

    override fun onDestroyView() {
        for (dialog in dialogsShowed) {
            dialog.dismiss()
        }
        // Emptying pinEditArray here keeps setUpPinEntries' index-based inserts valid when the
        // view is inflated again.
        dialogsShowed.clear()
        pinEditArray.clear()
        super.onDestroyView()
        // Cleared after super so the binding is not used once the view is gone.
        _binding = null
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Enabled from the start and tied to this fragment's lifecycle, so while the fragment is
        // started, back clears the digits instead of leaving the screen.
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                clearEditText()
            }
        }

        requireActivity().onBackPressedDispatcher.addCallback(this, callback)
    }

    /**
     * show == false masks each cell with dots and shows the reveal icon; show == true removes the
     * mask and shows the hide icon.
     */
    private fun refreshShowPasswordIcon(show: Boolean) {
        var i = 0
        if (!show) {
            binding.showPassword.setImageDrawable(
                resources.getDrawable(R.drawable.show_password)
            )

            // put dots instead of digits
            pinEditArray.forEach {
                pinEditArray.get(i).transformationMethod = PasswordTransformationMethod()
                i = i.inc()
            }
        } else {
            //put digits instead of dots
            pinEditArray.forEach {
                pinEditArray.get(i).transformationMethod = null
                i = i.inc()
            }
            binding.showPassword.setImageDrawable(
                resources.getDrawable(R.drawable.dont_show_password)
            )
        }
    }

    private fun setUpListeners() {
        binding.toolbar.navigationIcon?.setVisible(false, false)
        binding.toolbar.setNavigationOnClickListener {
            clearEditText()
        }
        binding.showPassword.setOnClickListener {
            // Passes the current flag, then flips it, so taps alternate between revealing and
            // masking.
            refreshShowPasswordIcon(showed)
            showed = !showed
        }

        binding.continueButton.setOnClickListener {
            val generatePin = generatePin()
            // Empty means no cell had text, since generatePin skips empty cells.
            if (generatePin.isEmpty() || generatePin.isBlank()) {

                safetyCodeTracking.safetyCodeInsertEmptyInputFieldCount++

                refreshShowPasswordIcon(false)
                // After forcing the mask back on, the flag is reset so the next eye tap reveals
                // again.
                showed = true
                password = ""

                errorEditText(getString(R.string.custom_pin_lenght_error))

            } else {
                // The simplicity check runs before the length check, so a short PIN of repeated
                // digits is reported as too short, not as too simple.
                if (checkSimplePassowrd(generatePin)) {

                    safetyCodeTracking.safetyCodeInsertTooSimpleCount++

                    password = ""

                    AlertDialogManager.showWarningAlert(
                        activity = requireActivity(),
                        title = getString(R.string.pin_code_simple_title),
                        message = getString(R.string.pin_code_simple_descr),
                        onDismissCallback = null
                    )

                } else if (generatePin.length in 1..<6) {

                    safetyCodeTracking.safetyCodeInsertTypedErrorCount++

                    refreshShowPasswordIcon(false)
                    showed = true
                    password = ""
                    errorEditText(getString(R.string.custom_pin_lenght_error))
                } else if (generatePin.length > 6) {

                    safetyCodeTracking.safetyCodeInsertContinueCount++

                    viewModel.utils.newPin = generatePin
                    val directions =
                        UpdateUserPinFragmentStep1Directions.actionUpdateUserPinFragmentToUpdateUserPinFragment2()

                    findNavController().navigate(directions)
                    showed = false

                } else {

                    safetyCodeTracking.safetyCodeInsertContinueCount++

                    viewModel.utils.newPin = generatePin
                    showed = false
                    val directions =
                        UpdateUserPinFragmentStep1Directions.actionUpdateUserPinFragmentToUpdateUserPinFragment2()
                    findNavController().navigate(directions)
                }
            }
        }
    }

    /**
     * Counts each character and reports simple only when one character appears exactly six times,
     * e.g. "111111" gives {1=6} and true, while "111112" gives {1=5, 2=1} and false.
     */
    private fun checkSimplePassowrd(toBeConfirmedPassword: String): Boolean {
        val mp: MutableMap<Char, Int> = HashMap()
        val chars = toBeConfirmedPassword.toCharArray()
        var isSimple = false
        for (c in chars) {
            if (mp.containsKey(c)) {
                mp[c] = (mp[c])?.plus(1) ?: 0
            } else mp[c] = 1
        }
        // a PIN made of one repeated digit is too simple
        for ((_, value) in mp.entries) {
            if (value.equals(6)) {
                isSimple = true
            }
        }
        return isSimple
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The stored result code is set regardless of resultCode or data.
        if (requestCode == REQUEST_BIOMETRIC) {
            requireActivity().setResult(OK_FROM_REQUEST_BIOMETRIC)
            requireActivity().finish()
        }
    }

    private fun errorEditText(errorMsg: String?) {
        pinEditArray.forEach { it.setBackgroundResource(R.drawable.bordered_red_with_white_bg) }
        binding.pinErrorText.visibility = View.VISIBLE
        // A null message falls back to the generic not-valid text with its error code appended.
        binding.pinErrorText.text = errorMsg
            ?: (getString(R.string.code_not_valid) + ". [" + getString(R.string.error_code_text) + " 1026]")
    }

    private fun generatePin(): String {
        // Rebuilt from scratch on every call, so stale text from an earlier attempt is not kept.
        password = ""
        val linearLayout = binding.digitsWrapper
        for (child in linearLayout.children) {
            if (child is ConstraintLayout) {
                val editText = child.getChildAt(0)
                if (editText is EditText) {
                    // Appends each cell's text only when it is not empty, so gaps between filled
                    // cells close up.
                    if (!(editText.editableText.isNullOrEmpty() && editText.editableText.isNullOrBlank()))
                        password += editText.editableText.toString()
                }
            }
        }
        // Keeps at most the first six characters.
        return if (password.length > 6) {
            password.substring(0..5)
        } else {
            password
        }
    }

    private fun setUpPinEntries() {
        val linearLayout = binding.digitsWrapper

        for ((index, child) in linearLayout.children.withIndex()) {
            if (child is ConstraintLayout) {
                val editText = child.getChildAt(0)

                if (editText is EditText) {

                    // Inserting at the wrapper's child index keeps pinEditArray in on-screen
                    // order; this relies on every earlier child having been added too.
                    pinEditArray.add(index, editText)
                    pinEditArray[index].addTextChangedListener(this)
                    pinEditArray[index].setOnKeyListener { _, keyCode, event ->
                        if (keyCode == KeyEvent.KEYCODE_DEL
                            && event.action == KeyEvent.ACTION_DOWN
                            && index != 0
                        ) {
                            val editable1 = pinEditArray[index].editableText
                            val editable2 = pinEditArray[index].editableText

                            // Delete only steps back when the current cell is already empty; a
                            // cell with a digit is cleared by the normal delete handling.
                            if (editable1 == null || editable1.isBlank()
                                || editable2 == null || editable2.isEmpty()
                            ) {

                                pinEditArray[index].setBackgroundResource(R.drawable.bordered_grey_with_white_bg)
                                pinEditArray[index].clearFocus()

                                pinEditArray[index.dec()].requestFocus()
                                pinEditArray[index.dec()].setSelection(pinEditArray[index.dec()].length())
                                // Clearing the previous cell means one delete press on an empty
                                // cell both moves back and erases that digit.
                                pinEditArray[index.dec()].setText("")

                            }
                            password = ""
                        }
                        // Returning false lets the key event continue to the default EditText
                        // handling.
                        false
                    }

                    pinEditArray[index].setOnFocusChangeListener { v, hasFocus ->
                        if (hasFocus) {
                            v.setBackgroundResource(R.drawable.bordered_primary_with_white_bg)

                            // Keeps a single highlighted cell by greying every other one.
                            pinEditArray.filter { it != v }
                                .forEach {
                                    it.setBackgroundResource(R.drawable.bordered_grey_with_white_bg)
                                }
                        } else {
                            v.setBackgroundResource(R.drawable.bordered_grey_with_white_bg)
                        }
                    }
                    pinEditArray[index].setOnTouchListener { _, _ ->
                        pinEditArray[index].text.clear()
                        // The touched cell is emptied, and false lets the normal touch handling
                        // place focus and cursor.
                        false
                    }
                }

            }
        }

        // Assumes at least one digit cell was found; an empty list would throw here.
        pinEditArray[0].requestFocus()
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        // Every cell shares this watcher, so numTemp always belongs to the cell currently being
        // changed.
        numTemp = s.toString()
    }


    override fun afterTextChanged(s: Editable?) {
        for (i in 0 until pinEditArray.size) {
            // Matches the cell whose Editable changed, since one watcher serves all cells.
            if (s == pinEditArray[i].editableText) {
                // Blank text, as after clearEditText or a delete, moves no focus.
                if (s!!.isBlank()) break
                if (s.length <= 1) {

                    // Any cell but the last passes focus to the next one with the cursor at its
                    // end.
                    if (i != pinEditArray.size - 1) {
                        pinEditArray[i.inc()].requestFocus()
                        pinEditArray[i.inc()].setSelection(pinEditArray[i.inc()].length())
                        pinEditArray[i].setBackgroundResource(R.drawable.bordered_grey_with_white_bg)
                        pinEditArray[i].clearFocus()
                        break
                    }
                    // The last cell closes the keyboard and drops focus once filled.
                    hideKeyboard(requireActivity())
                    pinEditArray[pinEditArray.size - 1].clearFocus()
                    pinEditArray[i].setBackgroundResource(R.drawable.bordered_grey_with_white_bg)
                } else {
                    // keep a single digit per field: the newly typed one, or drop the repeated one
                    val lastDigit = s.toString().substring(s.length - 1, s.length)
                    // Example: the cell held "3" (numTemp). Typing 7 after it gives "37", and
                    // since "7" differs from "3" the cell becomes "7"; typing 7 before it gives
                    // "73", and since "3" matches numTemp the cell becomes "7". The setText calls
                    // fire this watcher again with one character, which advances focus.
                    if (lastDigit != numTemp) {
                        pinEditArray[i].setText(lastDigit)
                    } else {
                        pinEditArray[i].setText(s.toString().substring(0, s.length - 1))
                    }
                }
            }
        }
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    private fun observeViewModel() {
        super.observeViewModel(viewModel)

        viewModel.clearEditText.observe(viewLifecycleOwner) {
            // Clears only when contentIfNotHandledOrReturnNull yields a value; a null result does
            // nothing.
            it.contentIfNotHandledOrReturnNull?.let {
                clearEditText()
            }
        }
    }

    private fun clearEditText() {
        // Each clear fires afterTextChanged with blank text, which leaves focus where it is.
        for (i in pinEditArray) {
            val editableText = i.editableText
            editableText.clear()
        }
    }
}
