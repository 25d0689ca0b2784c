/*
 * Lets the user fill in a missing first name, surname and email, then either saves the names or
 * sends the email for confirmation. On view creation the view model is asked for the stored
 * profile, and each value it returns fills and locks its field. Pressing confirm records the field
 * lengths, clears old errors, validates the input and then calls checkEndPointToCall. That method
 * picks the request based on whether an email came from the server. View-model events then either
 * close the activity or move to the email-verification screen.
 */
package com.renrafen.vending.ui.missing_data_request.email.fill_fields

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import com.renrafen.vending.R
import com.renrafen.vending.databinding.CompleteEmailFragmentBinding
import com.renrafen.vending.manager.network.http.HttpManager
import com.renrafen.vending.ui.utils.Alert
import com.renrafen.vending.ui.widget.dialogs.AlertDialogManager
import com.renrafen.vending.util.FormatUtil
import dagger.hilt.android.AndroidEntryPoint

/**
 * Hilt's entry point with an explicit base class: the class extends Hilt_CompleteEmailFragment,
 * which extends ConnectionFragment, so injection happens through that parent chain.
 */
@AndroidEntryPoint(ConnectionFragment::class)
class CompleteEmailFragment : Hilt_CompleteEmailFragment() {


    private val viewModel: CompleteEmailViewModel by viewModels()


    /**
     * Lengths recorded each time confirm is pressed. The text watchers compare against them so
     * that an error is hidden only once the user deletes characters.
     */
    private var emailLenght: Int = 0

    private var firstaNameLenght: Int = 0

    private var surnameLenght: Int = 0


    /**
     * Set only when the server supplied an email. While it is non-empty, checkEndPointToCall saves
     * just the names, and the email field stays locked.
     */
    private var emailFromServer = ""

    private var _binding: CompleteEmailFragmentBinding? = null

    /**
     * Valid only between onCreateView and onDestroyView; any access outside that window throws
     * through the !! operator.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = CompleteEmailFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setUpUi()
        setUpListeners()
        observeViewModel()
    }

    private fun setUpUi() {
        viewModel.fillProfileFields(requireContext())
    }

    /**
     * Used to lock fields the server has already filled. Both the edit text and its layout are
     * dimmed to 0.6 alpha and stop taking input.
     */
    private fun disableViewAndSetAlpha(view: View) {
        view.apply {
            isEnabled = false
            isClickable = false
            alpha = 0.6f
        }
    }

    /**
     * Runs on the dialog's cancel button. When the launching intent has no extras, the activity
     * finishes. When IS_FROM_LOGIN is present and matches its own key text case-sensitively, a
     * logout request is sent instead. Any other extras lead to no action.
     */
    private fun handleAlertButtonClick() {
        if (requireActivity().intent.extras != null) {
            if (requireActivity().intent.hasExtra("IS_FROM_LOGIN")) {
                if (requireActivity().intent.getStringExtra("IS_FROM_LOGIN").equals(
                        "IS_FROM_LOGIN",
                        false
                    )
                ) {
                    HttpManager.getInstance().doRequest().doLogout(false)
                }
            }
        } else {
            requireActivity().finish()
        }
    }

    private fun setUpListeners(){

        with(binding){

            skipStepButton.setOnClickListener {
              val msg = getString(R.string.data_request_pop_up_message)
                AlertDialogManager.showNewAlertDialog(
                    requireActivity(),
                    Alert.SimpleWithMessage(
                        R.string.exit_alert_dialog_title,
                        msg,
                        R.string.registration_cancel_button,
                        { handleAlertButtonClick() },
                        R.string.continue_btn,
                        {}
                    )
                )
            }

            // Order matters here: lengths are captured first so the watchers have a baseline, and
            // all three errors are cleared so only this round's failures stay visible. The request
            // starts only when validation passes.
            confirmBtn.setOnClickListener {

                emailLenght = emailEdt.text.toString().length
                firstaNameLenght = nameEdt.text.toString().length
                surnameLenght = surnameEdit.text.toString().length
                setNameError(null)
                setSurnameError(null)
                setEmailError(null)
                val fieldsValid = validateFields(nameEdt.text.toString(),surnameEdit.text.toString(), emailEdt.text.toString())
                if(fieldsValid) {
                    checkEndPointToCall()
                }
            }

            // The three focus listeners give the focused field's layout the primary border and
            // return it to grey when focus leaves.
            nameEdt.setOnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    nameLayout.setBackgroundResource(R.drawable.bordered_primary_with_white_bg)
                } else {
                    nameLayout.setBackgroundResource(R.drawable.bordered_grey_with_white_bg)
                }
            }


            surnameEdit.setOnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    surnameLayout.setBackgroundResource(R.drawable.bordered_primary_with_white_bg)
                } else {
                    surnameLayout.setBackgroundResource(R.drawable.bordered_grey_with_white_bg)
                }
            }

            emailEdt.setOnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    emailLayout.setBackgroundResource(R.drawable.bordered_primary_with_white_bg)
                } else {
                    emailLayout.setBackgroundResource(R.drawable.bordered_grey_with_white_bg)
                }
            }

            // Clears the email error only when the text becomes shorter than it was at the last
            // confirm. For example, with "abc@x" (5 chars) recorded, typing to 6 keeps the error,
            // while deleting to 4 hides it. GONE also removes the label's space, unlike the
            // INVISIBLE set by setEmailError(null).
            emailEdt.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    if (s?.length!! < emailLenght) {
                        emailEdt.setBackgroundResource(R.drawable.bordered_primary_with_white_bg)
                        errorTxt.visibility = View.GONE
                    }
                }

                override fun afterTextChanged(s: Editable?) {}
            })


            nameEdt.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    if (s?.length!! < firstaNameLenght) {
                        nameEdt.setBackgroundResource(R.drawable.bordered_primary_with_white_bg)
                        nameErr.visibility = View.GONE
                    }
                }

                override fun afterTextChanged(s: Editable?) {}
            })



            surnameEdit.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    if (s?.length!! < surnameLenght) {
                        surnameEdit.setBackgroundResource(R.drawable.bordered_primary_with_white_bg)
                        surnameErr.visibility = View.GONE
                    }
                }

                override fun afterTextChanged(s: Editable?) {}
            })

        }
    }

    /**
     * Checks every field instead of stopping at the first failure, so several errors can show at
     * once. An empty field keeps its "empty" message, because the format check skips setting an
     * error in that case and only sets result to false.
     */
    private fun validateFields(
        name : String?,
        surname : String?,
        email: String?
    ) : Boolean{
        var result = true

        val trimName = name?.trim()

        val trimSurname = surname?.trim()

        val trimEmail = email?.trim()

        if(trimName.isNullOrEmpty()) {
            setNameError(getString(R.string.empty_field_complete_profile))
            result = false
        }

        if (!FormatUtil.isUserNameValid(trimName)) {
            if(trimName.isNullOrEmpty()) result = false
            else {
                setNameError(getString(R.string.validate_username_profile_error))
                result = false
            }
        }

        if (trimSurname.isNullOrEmpty()) {
            setSurnameError(getString(R.string.empty_field_complete_profile))
            result = false
        }

        if (!FormatUtil.isUserNameValid(trimSurname)) {
            if(trimSurname.isNullOrEmpty()) result = false
            else {
                setSurnameError(getString(R.string.validate_usersurname_profile_error))
                result = false
            }
        }

        // The empty check uses the raw email, while the format check below uses the trimmed one.
        if (email.isNullOrEmpty()) {
            setEmailError(getString(R.string.empty_field_complete_profile))
            result = false
        }

        // A blank trimmed email is left to checkEndPointToCall
        if (!FormatUtil.isInternationalMailValid(trimEmail)) {
            if(!trimEmail.isNullOrEmpty()) {
                setEmailError(getString(R.string.email_not_valid))
                result = false
            }
        }

        return result
    }

    /**
     * Assumes validateFields has passed. With a server email, the names are checked again on their
     * untrimmed text, and only setUserInfo is called. Otherwise the trimmed email goes to
     * setEmailToConfirm along with the raw names.
     */
    private fun checkEndPointToCall() {
        if (emailFromServer.isNotEmpty()) {

            // When both names fail, both errors are set; otherwise the else-if chain reports only
            // the first failing field.
            if (!FormatUtil.isUserNameValid(binding.nameEdt.text.toString()) && !FormatUtil.isUserNameValid(binding.surnameEdit.text.toString())) {
                setNameError(getString(R.string.validate_username_profile_error))
                setSurnameError(getString(R.string.validate_usersurname_profile_error))
            }

            else if (!FormatUtil.isUserNameValid(binding.nameEdt.text.toString())) {
                setNameError(getString(R.string.validate_username_profile_error))
            }

            else if (!FormatUtil.isUserNameValid(binding.surnameEdit.text.toString())) {
                setSurnameError(getString(R.string.validate_usersurname_profile_error))
            }

            else viewModel.setUserInfo(requireContext(), binding.nameEdt.text.toString(), binding.surnameEdit.text.toString())

        } else {
            // Reached with a whitespace-only email, which validateFields let through; the trimmed
            // text is empty, so the format check fails here.
            val trimEmail = binding.emailEdt.text.toString().trim()
            if (FormatUtil.isInternationalMailValid(trimEmail)) {
                viewModel.setEmailToConfirm(requireActivity(), requireContext(), trimEmail,binding.nameEdt.text.toString(),binding.surnameEdit.text.toString())
            } else {
                setEmailError(getString(R.string.validate_email_profile_error))
            }
        }
    }


    private fun observeViewModel() {
        super.observeViewModel(viewModel)

        // Consumed events return null, so each block runs only when the accessor hands back
        // content.
        viewModel.navigateToMainPage.observe(viewLifecycleOwner) { event ->
            event.getContentIfNotHandledOrReturnNull()?.let {
                requireActivity().finish()
            }
        }

        viewModel.navigateToCourtesy.observe(viewLifecycleOwner) { event ->
            event.getContentIfNotHandledOrReturnNull()?.let {
                // Reads the fields again at navigation time and trims the email the same way as
                // when it was sent for confirmation.
                val action = CompleteEmailFragmentDirections.verifyEmail(binding.emailEdt.text.toString().trim(),binding.nameEdt.text.toString(),binding.surnameEdit.text.toString())
                findNavController().navigate(action)
            }
        }

        viewModel.setEmailError.observe(viewLifecycleOwner) {
            setEmailError(it)
        }

        // The event holds a pair of actions. They are destructured and wrapped in lambdas for the
        // full-screen no-connection view.
        viewModel.noConnection.observe(viewLifecycleOwner) { (tryAgainAction, cancelAction) ->
            viewModel.fullScreenManager.showNoConnectionFullScreen(
                this, { tryAgainAction() }, { cancelAction() }
            )
        }


        // The Triple holds the first name, surname and email in that order. Any non-null value is
        // written into its field, and that field is then locked.
        viewModel.profileFields.observe(viewLifecycleOwner){event ->
            event.getContentIfNotHandledOrReturnNull()?.let {
                with(binding){
                    if (it.second != null) {
                        surnameEdit.setText(it.second)
                        disableViewAndSetAlpha(surnameEdit)
                        disableViewAndSetAlpha(surnameLayout)
                    }
                    if (it.third != null) {
                        // Storing the email here switches checkEndPointToCall to the names-only
                        // branch.
                        emailFromServer = it.third!!
                        emailEdt.setText(it.third)
                        disableViewAndSetAlpha(emailEdt)
                        disableViewAndSetAlpha(emailLayout)
                    }
                    if (it.first != null) {
                        nameEdt.setText(it.first)
                        disableViewAndSetAlpha(nameEdt)
                        disableViewAndSetAlpha(nameLayout)
                    }
                }
            }
        }

    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * Undoes the registration made in onCreate, before the superclass tears down.
     */
    override fun onDestroy() {
        HttpManager.getInstance().unregisterHttpManager(requireActivity())
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registers with the host activity on every fragment creation and is paired with the
        // unregister call in onDestroy.
        HttpManager.getInstance().registerHttpManager(requireActivity())
    }

    /**
     * Enables confirm only when all three fields contain any text, whitespace included.
     */
    private fun refreshButtonState(){
        binding.confirmBtn.isEnabled =
            binding.emailEdt.text.toString().isNotEmpty()
            && binding.surnameEdit.text.toString().isNotEmpty()
            && binding.nameEdt.text.toString().isNotEmpty()
    }

    /**
     * A null or empty message hides the label but keeps its space, and the field's background is
     * not reset. A real message shows the label and gives the field the error border. The two
     * setters below work the same way for the surname and first name.
     */
    private fun setEmailError(msg: CharSequence?) {
        if (msg.isNullOrEmpty()) {
            binding.errorTxt.visibility = View.INVISIBLE
            binding.errorTxt.text = ""
            return
        }
        binding.errorTxt.visibility = View.VISIBLE
        binding.errorTxt.text = msg
        binding.emailEdt.setBackgroundResource(R.drawable.bordered_error_bg)
    }

    private fun setSurnameError(msg: CharSequence?){
        if (msg.isNullOrEmpty()) {
            binding.surnameErr.visibility = View.INVISIBLE
            binding.surnameErr.text = ""
            return
        }
        binding.surnameErr.visibility = View.VISIBLE
        binding.surnameErr.text = msg
        binding.surnameEdit.setBackgroundResource(R.drawable.bordered_error_bg)
    }

    private fun setNameError(msg: CharSequence?){
        if (msg.isNullOrEmpty()) {
            binding.nameErr.visibility = View.INVISIBLE
            binding.nameErr.text = ""
            return
        }
        binding.nameErr.visibility = View.VISIBLE
        binding.nameErr.text = msg
        binding.nameEdt.setBackgroundResource(R.drawable.bordered_error_bg)
    }
}
