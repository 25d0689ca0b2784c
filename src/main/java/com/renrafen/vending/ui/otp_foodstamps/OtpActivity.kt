/*
 * Hosts the OTP flow in a NavHostFragment and picks its start screen from the launching intent's
 * extras. onCreate draws edge to edge, inflates the layout, then inflates the otp_foodstamps_nav
 * graph, chooses a start destination and installs the graph with optional arguments. The companion
 * constants are result codes, and the close-button helper ends the activity with BACK_HOME so the
 * caller can react. Graph setup has to run after setContentView, because the NavHostFragment is
 * looked up by id in that layout.
 */
package com.renrafen.vending.ui.otp_foodstamps

import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import com.renrafen.vending.R
import com.renrafen.vending.databinding.ActivityOtpBinding
import dagger.hilt.android.AndroidEntryPoint

/**
 * [androidx.appcompat.app.AppCompatActivity] that contains all the OTP functionalities. Uses dynamic
 * navigation to work: **otp_foodstamps_nav** and [NavHostFragment] with the id [R.id.fragment_container].
 */
@AndroidEntryPoint(AppCompatActivity::class)
class OtpActivity : Hilt_OtpActivity() {
    companion object {
        const val FROM_OTP = 14
        const val BACK_HOME = 15
        const val BACK_TO_NOTIFICATION = 16
    }

    private lateinit var binding: ActivityOtpBinding

    /**
     * Resolved on first use; if it is read before setContentView, the lookup finds no fragment and
     * the cast throws.
     */
    private val navHostFragment by lazy {
        supportFragmentManager.findFragmentById(R.id.fragment_container) as NavHostFragment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A transparent status bar plus the layout-fullscreen flags let the content draw
        // underneath the status bar.
        window.statusBarColor = Color.TRANSPARENT
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        binding = ActivityOtpBinding.inflate(layoutInflater)
        setContentView(binding.root)

        handleIntentNavigation()
    }
    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    private fun handleIntentNavigation() {
        val navGraph = navHostFragment.navController.navInflater.inflate(R.navigation.otp_foodstamps_nav)
        val navController = navHostFragment.navController

        // When EXTRAS_RECHARGE_OTP is absent, this method sets no graph and no start destination.
        when {
            intent.hasExtra("EXTRAS_RECHARGE_OTP") -> {
                // The extra is known to exist here, so the default true applies only when it is
                // stored as something other than a boolean. True opens the OTP entry screen; false
                // shows or generates an OTP.
                when (intent.getBooleanExtra("EXTRAS_RECHARGE_OTP", true)) {
                    true -> {
                        when {
                            intent.hasExtra("SERVICE_SELECTED") -> {
                                // toString on a null extra yields the text "null", which the
                                // repository later turns back into a real null service.
                                val navDirectionsArgs = bundleOf(
                                    "serviceSelected" to intent.getStringExtra("SERVICE_SELECTED").toString()
                                )
                                navGraph.setStartDestination(R.id.otpInsertFragment)
                                navController.setGraph(navGraph,navDirectionsArgs)
                            }
                            else -> {
                                navGraph.setStartDestination(R.id.otpInsertFragment)
                                navController.setGraph(navGraph, null)
                            }
                        }
                    }
                    false -> {
                        when {
                            // A non-empty OTP_STRING opens the full-screen screen with that string
                            // as otpString; a missing or empty one falls through to generating a
                            // new OTP.
                            !intent.getStringExtra("OTP_STRING").isNullOrEmpty() -> {
                                if (intent.getStringExtra("OTP_STRING") != null && intent.getStringExtra(
                                        "OTP_STRING"
                                    ) != ""
                                    ) {
                                    val navDirectionsArgs = bundleOf(
                                        "otpString" to intent.getStringExtra("OTP_STRING").toString()
                                    )
                                    navGraph.setStartDestination(R.id.otpFullScreenFragment)
                                    navController.setGraph(navGraph, navDirectionsArgs)
                                }
                            }
                            else -> {
                                // No arguments are passed, so the generate screen starts without
                                // an OTP string.
                                navGraph.setStartDestination(R.id.otpGenerateFragment)
                                navController.setGraph(navGraph, null)
                            }

                        }
                    }
                }
            }
        }
    }
}

/**
 * The OTP step's close button (otpClose) ends OtpActivity with [OtpActivity.BACK_HOME]: the
 * notification list awaits it to move to the home tab; the home page's rows take any result.
 */
internal fun Fragment.bindOtpClose(view: View) = ViewCompat.requireViewById<View>(view, R.id.otpClose).setOnClickListener {
    // requireActivity throws if the fragment is detached; the result is set before finish so the
    // caller receives BACK_HOME.
    requireActivity().apply { setResult(OtpActivity.BACK_HOME); finish() }
}
