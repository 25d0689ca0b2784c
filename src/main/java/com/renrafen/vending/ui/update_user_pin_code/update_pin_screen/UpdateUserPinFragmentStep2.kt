/*
 * Reads the digits from a row of single-digit fields, joins them and compares them with the newPin
 * that step 1 left in the shared Utils. On a match the fragment asks
 * RenewPasswordViewModel.changePin, and that view model answers through two one-shot LiveData
 * events. successNavigation stores the preference, sets the result and shows the closing dialog,
 * while error marks the fields red just as a mismatch does. The binding is valid only between
 * onCreateView and onDestroyView.
 */
package com.renrafen.vending.ui.update_user_pin_code.update_pin_screen

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.core.view.children
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.renrafen.vending.R
import com.renrafen.vending.databinding.FragmentUpdateUserPinBinding
import com.renrafen.vending.manager.preferences.SharedPreferenceManager
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.ui.base.BaseFragment
import com.renrafen.vending.ui.update_user_pin_code.renew_pin.RenewPasswordViewModel
import com.renrafen.vending.ui.widget.dialogs.AlertDialogManager
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.launch

/**
 * Custom PIN, step 2: the PIN accepted in step 1 is typed again. When the two match, it replaces
 * the user's current PIN at the server and the activity ends with RESULT_OK for its caller.
 */
@AndroidEntryPoint(BaseFragment::class)
class UpdateUserPinFragmentStep2 : Hilt_UpdateUserPinFragmentStep2() {

    private var _binding: FragmentUpdateUserPinBinding? = null
    /**
     * Throws if read outside the view's lifetime, once _binding has been cleared.
     */
    private val binding get() = _binding!!

    private val viewModel: UpdateUserPinViewModel by viewModels()
    private val renewPasswordViewModel: RenewPasswordViewModel by viewModels()

    /**
     * Rebuilt on each read. Every child of digitsWrapper must be a ViewGroup whose first child is
     * an EditText, or the casts throw.
     */
    private val pinEditArray
        get() = binding.digitsWrapper.children.map { (it as ViewGroup).getChildAt(0) as EditText }.toList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentUpdateUserPinBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.confirmPinTitle.setText(R.string.confirm_password_title)
        binding.continueButton.setText(R.string.generic_confirm_button)
        binding.toolbar.setNavigationOnClickListener { findNavController().popBackStack() }
        // A typed digit moves on to the next field.
        pinEditArray.zipWithNext { field, next -> field.doAfterTextChanged { if (it?.length == 1) next.requestFocus() } }
        // zipWithNext gives a listener to every field except the last, so focus stays on the last
        // field once it is filled.
        pinEditArray[0].requestFocus()

        binding.continueButton.setOnClickListener {
            // Blank fields add nothing: the entries 1, blank, 3, 4 join to "134".
            val pin = pinEditArray.joinToString("") { it.text }
            if (pin == viewModel.utils.newPin) {
                lifecycleScope.launch {
                    // The old PIN is the last logged user's stored code; a missing user or code is
                    // sent as an empty string. The call runs in lifecycleScope, so it is cancelled
                    // if the fragment is destroyed.
                    renewPasswordViewModel.changePin(pin, UserDAO.getLastLoggedUserClone()?.pinCode.orEmpty(), requireContext())
                }
            } else {
                // A mismatch is caught here, before any server call.
                errorEditText(getString(R.string.code_not_valid))
            }
        }

        observeViewModel(renewPasswordViewModel)
        renewPasswordViewModel.successNavigation.observe(viewLifecycleOwner) {
            // An Event is consumed once, so a recreated view does not repeat the dialog.
            it.contentIfNotHandledOrReturnNull?.run {
                SharedPreferenceManager.get().save("HAS_TO_INSERT_CUSTOM_PIN_CODE", false)
                // The result is set before the dialog appears; the activity finishes only when the
                // dialog's button is pressed.
                requireActivity().setResult(Activity.RESULT_OK)
                AlertDialogManager.showFullScreenCheckDialog(
                    requireActivity(),
                    R.string.code_successfully_set,
                    getString(R.string.use_code_to_login_msg),
                    R.string.generic_close,
                    { requireActivity().finish() }
                )
            }
        }
        renewPasswordViewModel.error.observe(viewLifecycleOwner) {
            it.contentIfNotHandledOrReturnNull?.let(::errorEditText)
        }
    }

    private fun errorEditText(errorMsg: String) {
        // Every field is given the red border, whichever digit is wrong.
        pinEditArray.forEach { it.setBackgroundResource(R.drawable.bordered_red_with_white_bg) }
        binding.pinErrorText.visibility = View.VISIBLE
        binding.pinErrorText.text = errorMsg
    }

    override fun onDestroyView() {
        // Clears the reference so the destroyed view is not kept alive.
        _binding = null
        super.onDestroyView()
    }
}
