/*
 * Hosts the onboarding navigation graph, choosing its start destination and arguments from intent
 * extras, and routes NFC tag intents and back presses based on the fragment currently shown.
 * onCreate sets up the edge-to-edge window and the view binding, then handleIntentNavigation
 * inflates onboarding_nav, picks the start destination and attaches the graph with setGraph.
 * onNewIntent hands NFC tag discoveries to the connection method screen's view model and keeps the
 * result in the companion's cardInfo, which getCardInfo and clearCardInfo expose. onBackPressed
 * uses the intent's origin extras and the top child fragment to choose between default back
 * handling, finishing with RESULT_CANCELED, popping to a fixed destination, or doing nothing.
 */
package com.renrafen.vending.ui.onboarding

import android.content.Intent
import android.graphics.Color
import android.nfc.NfcAdapter
import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.NavHostFragment
import com.renrafen.vending.R
import com.renrafen.vending.databinding.ActivityOnboardingBinding
import com.renrafen.vending.model.CardNfcInfo
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.ui.onboarding.accept_profiling.first_profiling.FirstProfilingFragment
import com.renrafen.vending.ui.onboarding.connection_method_selection.ConnectionMethodSelectionFragment
import com.renrafen.vending.ui.onboarding.multiwalletDestination.MultiWalletDestinationFragment
import com.renrafen.vending.ui.onboarding.sale_point_privacy_policy.SalePointPrivacyPolicyFragment
import com.renrafen.vending.ui.onboarding.wallet_creation.NewWalletCreationFragment
import com.renrafen.vending.ui.activity.BaseActivity
import dagger.hilt.android.AndroidEntryPoint
import io.realm.Realm

/**
 * OnboardingActivity handles the different onboarding flows, choosing the start destination from the intent.
 */
@AndroidEntryPoint(BaseActivity::class)
class OnboardingActivity : Hilt_OnboardingActivity() {

    /**
     * Assigned in onCreate before setContentView, so it must not be read earlier.
     */
    private lateinit var binding: ActivityOnboardingBinding

    /**
     * Lazy so the lookup runs only after setContentView has inflated fragment_container; a lookup
     * before that gets null and the non-null cast throws.
     */
    private val navHostFragment: NavHostFragment by lazy {
        supportFragmentManager.findFragmentById(R.id.fragment_container) as NavHostFragment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A transparent status bar together with the layout flags lets the content draw behind the
        // status bar.
        window.statusBarColor = Color.TRANSPARENT
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

        binding = ActivityOnboardingBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The graph is built and attached on every onCreate, so the start destination always
        // follows the launching intent.
        handleIntentNavigation(intent)
    }

    /**
     * Configures the navigation based on the intent.
     *
     * @param intent The intent received by the activity, which may contain navigation info.
     */
    private fun handleIntentNavigation(intent: Intent) {
        val inflater = navHostFragment.navController.navInflater
        // The start destination is set on this inflated graph before setGraph, because setGraph
        // navigates to whatever start destination the graph has at that moment.
        val graph = inflater.inflate(R.navigation.onboarding_nav)
        val navController = navHostFragment.navController

        // Default start destination
        graph.setStartDestination(R.id.newWalletCreationDestination)

        // Check if intent has specific frgToLoad to override start destination
        if (intent.hasExtra("frgToLoad")) {
            // Maps frgToLoad to a start destination, e.g. 0 gives newWalletCreationDestination, 2
            // gives firstProfilingFragment, and 1 or any other value falls back to
            // newWalletCreationDestination.
            when (intent.extras!!.getInt("frgToLoad")) {
                ONBOARDING_CREATE_WALLET -> graph.setStartDestination(
                    R.id.newWalletCreationDestination)

                ONBOARDING_LEGAL_CONTENT -> graph.setStartDestination(
                    R.id.firstProfilingFragment)

                else -> graph.setStartDestination(R.id.newWalletCreationDestination)
            }
        }

        // Handle cases where navigation needs specific arguments
        if (intent.hasExtra("NOT_FROM_ONBOARDING") && !intent.hasExtra("ONBOARDING_SINGLE_WALLET")) {
            // Opened outside the onboarding: start from the sale point privacy policy
            graph.setStartDestination(R.id.salePointPrivacyPolicyDestination)
            // Overrides any frgToLoad choice with the privacy policy screen. Arguments are copied
            // from extras, so a missing key becomes null, and wsBarcode is always null.
            navController.setGraph(
                graph, bundleOf(
                    "walletBrand" to intent.extras!!.get("WALLET_BRAND"),
                    "walletId" to intent.extras!!.get("WALLET_ID"),
                    "isFromCallfriendDirection" to intent.extras!!.get("FROM_CALLFRIEND"),
                    "notFromOnboarding" to intent.extras!!.get("NOT_FROM_ONBOARDING"),
                    "wsBarcode" to null,
                    "bleName" to intent.extras?.getString("BLE_NAME_FOR_PP")
                )
            )
        } else if (intent.hasExtra("ONBOARDING_SINGLE_WALLET")) {
            // Handle the Single Wallet case
            Realm.getDefaultInstance().use { realm ->
                val userRegistationStatus = UserDAO.getUser(realm).registrationStatus

                // Compares against the string "ONBOARDING_LEGAL_CONTENT", not the Int constant.
                // Any other status sends the user to the privacy policy with wallet arguments,
                // while a matching status keeps the start destination chosen above.
                if (userRegistationStatus !="ONBOARDING_LEGAL_CONTENT") {
                    graph.setStartDestination(R.id.salePointPrivacyPolicyDestination)
                    navController.setGraph(
                        graph, bundleOf(
                            "walletBrand" to intent.extras!!.get("WALLET_BRAND"),
                            "walletId" to intent.extras!!.get("WALLET_ID"),
                            "isFromCallfriendDirection" to intent.extras!!.get("FROM_CALLFRIEND"),
                            "notFromOnboarding" to intent.extras!!.get("NOT_FROM_ONBOARDING"),
                            "wsBarcode" to null,
                            "bleName" to intent.extras?.getString("BLE_NAME_FOR_PP")
                        )
                    )
                } else {
                    // The graph is attached without arguments, using the start destination picked
                    // from frgToLoad or the default.
                    navController.setGraph(graph, null)
                }
            }

        } else {
            // Default case
            navController.setGraph(graph, null)
        }
    }

    override fun onNewIntent(intent: Intent) {
        val navHostFragmentContainer =
            navHostFragment.navController.currentDestination
        // NFC handling applies only when the current destination is
        // connectionMethodSelectionFragment and the action is ACTION_TAG_DISCOVERED. Every other
        // intent goes to the default handling.
        if (navHostFragmentContainer != null && navHostFragmentContainer.id == R.id.connectionMethodSelectionFragment
            && intent.action == NfcAdapter.ACTION_TAG_DISCOVERED
        ) {
            // Takes the first child fragment of the nav host as the visible screen.
            val conMethodFrg =
                navHostFragment.childFragmentManager.fragments[0] as ConnectionMethodSelectionFragment
            // The result is kept in the companion field, so it outlives this activity instance. A
            // null result skips binding.
            cardInfo = conMethodFrg.viewModel.manageNfcIntent(intent, applicationContext)
            cardInfo?.also {
                // Only the first key of the returned map is bound.
                conMethodFrg.viewModel.bindNfcCard(cardInfo!!.keys.first(), this)
            }
        } else super.onNewIntent(intent)
    }

    /**
     * Returns the shared value until clearCardInfo resets it.
     */
    fun getCardInfo(): Map<CardNfcInfo, Boolean>? {
        return cardInfo
    }

    fun clearCardInfo() {
        cardInfo = null
    }

    override fun onBackPressed() {
        val navHostFragmentContainer =
            navHostFragment.childFragmentManager.fragments[0]

        // Opened from a multi-wallet notification, back works normally except on
        // NewWalletCreationFragment, where the press is ignored.
        if (intent.hasExtra("FROM_NOTIFICATION_MULTI_WALLET")) {
            if (navHostFragmentContainer !is NewWalletCreationFragment) {
                super.onBackPressed()
                return
            }
        } else if (intent.hasExtra("FROM_NOTIFICATION_SINGLE_WALLET")) {
            // Opened from a single-wallet notification, the press is ignored only on
            // SalePointPrivacyPolicyFragment.
            if (navHostFragmentContainer !is SalePointPrivacyPolicyFragment) {
                super.onBackPressed()
                return
            }
        } else if (navHostFragmentContainer !is NewWalletCreationFragment) {
            // When launched from outside onboarding, any screen other than
            // NewWalletCreationFragment closes the activity and reports RESULT_CANCELED to the
            // caller.
            if (intent.hasExtra("NOT_FROM_ONBOARDING")) {
                setResult(RESULT_CANCELED)
                finish()
                return
            }
            // On FirstProfilingFragment, and on NewWalletCreationFragment in this path, nothing
            // happens.
            if (navHostFragmentContainer !is FirstProfilingFragment) {
                if (navHostFragmentContainer is MultiWalletDestinationFragment) {
                    // Pops back to connectionMethodSelectionFragment and keeps it on the stack,
                    // since inclusive is false.
                    navHostFragmentContainer.findNavController()
                        .popBackStack(R.id.connectionMethodSelectionFragment, false)
                } else {
                    val salePointPrivacyPolicyFragment: SalePointPrivacyPolicyFragment? =
                        (navHostFragmentContainer as? SalePointPrivacyPolicyFragment)
                    // When the privacy policy was reached from the callfriend flow, the code is
                    // written to the previous entry's savedStateHandle before popping, so the
                    // redeem screen can read it back.
                    if (salePointPrivacyPolicyFragment?.requireArguments()
                            ?.getBoolean("isFromCallfriendDirection", false) == true
                    ) {
                        navHostFragmentContainer.findNavController().previousBackStackEntry
                            ?.savedStateHandle
                            ?.set(
                                "callfriendCode", salePointPrivacyPolicyFragment
                                    .requireArguments().getString("callfriendCode")
                            )

                        navHostFragmentContainer.findNavController()
                            .popBackStack(R.id.callfriend_redeem_code_destination, false)
                    } else {
                        super.onBackPressed()
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Values matched against the frgToLoad extra. cardInfo is shared by all instances of the
         * activity.
         */
        const val ONBOARDING_CREATE_WALLET = 0
        const val ONBOARDING_LEGAL_CONTENT = 2
        var cardInfo: Map<CardNfcInfo, Boolean>? = null
    }
}
