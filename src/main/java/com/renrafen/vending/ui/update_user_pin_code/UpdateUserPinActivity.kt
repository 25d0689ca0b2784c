/*
 * Hosts the PIN-related navigation graph and picks its start screen and arguments from the
 * launching intent's extras, and can also place a reCAPTCHA challenge fragment in the same
 * container. `onCreate` inflates `binding` before anything reads it. Only then does
 * `handleIntentNavigation` resolve the lazy `navHostFragment` and install the graph.
 * `showFragment` later swaps fragments in that same container, with the back stack bringing the
 * earlier content back.
 */
package com.renrafen.vending.ui.update_user_pin_code

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.core.os.bundleOf
import androidx.navigation.fragment.NavHostFragment
import com.renrafen.vending.R
import com.renrafen.vending.databinding.ActivityUpdateUserPinBinding
import com.renrafen.vending.manager.preferences.SharedPreferenceManager
import com.renrafen.vending.ui.fragment.BaseFragment
import com.renrafen.vending.ui.activity.BaseMvvmActivity
import dagger.hilt.android.AndroidEntryPoint
import gardevex.RecaptchaFragmentChallange

@AndroidEntryPoint(BaseMvvmActivity::class)
class UpdateUserPinActivity : Hilt_UpdateUserPinActivity() {

    private lateinit var binding: ActivityUpdateUserPinBinding
    /**
     * Resolved lazily because the container only exists after `setContentView`. The `as` cast
     * throws `ClassCastException` if `fragment_container` does not hold a `NavHostFragment`.
     */
    private val navHostFragment by lazy {
        supportFragmentManager.findFragmentById(R.id.fragment_container) as NavHostFragment
    }

    /**
     * Reads `binding`, so it is only usable once `onCreate` has assigned it.
     */
    override fun getLoadingView(): FrameLayout = binding.spinnerContainer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A transparent status bar plus the stable/fullscreen layout flags let the content draw
        // underneath the status bar.
        window.apply {
            statusBarColor = Color.TRANSPARENT
            decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }

        binding = ActivityUpdateUserPinBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Must come after `setContentView`, since it triggers the `navHostFragment` lookup.
        handleIntentNavigation()
    }

    private fun handleIntentNavigation() {
        val inflater = navHostFragment.navController.navInflater
        val graph = inflater.inflate(R.navigation.biometric_nav)

        val navController = navHostFragment.navController

        // Extras are checked in a fixed order, so `FROM_SECURITY` wins over `RENEW` when both are
        // present. The flag is saved whenever `FROM_SECURITY` exists, but a graph is set only when
        // its value is exactly "FROM_SECURITY".
        if (intent.hasExtra("FROM_SECURITY")) {
            SharedPreferenceManager.get().save("HAS_TO_INSERT_CUSTOM_PIN_CODE", true)
            if (intent.getStringExtra("FROM_SECURITY") == "FROM_SECURITY") {
                graph.setStartDestination(R.id.courtesyRenewPassowrdFragment)
                if (intent.hasExtra("userInfo")) {
                    // The `userInfo` bundle becomes the start destination's arguments.
                    navController.setGraph(graph, intent.getBundleExtra("userInfo"))
                } else {
                    navController.graph = graph
                }
            }
        } else if (intent.hasExtra("RENEW")) {
            // Unlike the other branches, this one does not save `HAS_TO_INSERT_CUSTOM_PIN_CODE`,
            // and it passes `RENEW` on as an argument.
            if (intent.getStringExtra("RENEW") == "RENEW") {
                val bundle = bundleOf("RENEW" to "RENEW")
                graph.setStartDestination(R.id.renewPasswordFragment)
                navController.setGraph(graph, bundle)
            }
        } else {
            if (!intent.hasExtra("disableBackNavigation")) {
                SharedPreferenceManager.get().save("HAS_TO_INSERT_CUSTOM_PIN_CODE", true)
                graph.setStartDestination(R.id.updateUserPinFragment)
                navController.graph = graph
            } else {
                SharedPreferenceManager.get().save("HAS_TO_INSERT_CUSTOM_PIN_CODE", true)
                // If the extra is present but false, the flag is saved and no graph is set at all.
                val checkDisableBackNavigation = intent.getBooleanExtra("disableBackNavigation", false)
                if (checkDisableBackNavigation) {
                    val disableBackNavigation = intent.getBooleanExtra("disableBackNavigation", false)
                    val bundle = bundleOf("disableBackNavigation" to disableBackNavigation)
                    graph.setStartDestination(R.id.updateUserPinFragment)
                    navController.setGraph(graph, bundle)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Wraps the three callbacks into a challenge fragment and shows it with forward animations. It
     * is added to the back stack, tagged with the fragment's simple class name.
     */
    fun onGoToRecaptchaChallenge(
        html: String,
        action: String,
        onSuccess: (token: String) -> Unit,
        onError: () -> Unit,
        onCancel: () -> Unit
    ) {
        showFragment(
            RecaptchaFragmentChallange.newInstance(
                html, action,
                onSuccess,
                onError,
                onCancel
            ),
            RecaptchaFragmentChallange::class.simpleName.toString(),
            true,
        )
    }

    /**
     * `fromBackAnimation` reverses the enter/exit directions and matters only when `animated` is
     * true. The second pair of animations runs when the transaction is popped.
     */
    private fun showFragment(
        fragment: BaseFragment,
        fragmentTag: String,
        animated: Boolean = false,
        addToBackStack: Boolean = true,
        fromBackAnimation: Boolean = false
    ) {
        val supportFragmentManager = supportFragmentManager
        val transaction = supportFragmentManager.beginTransaction()
        if (animated) {
            if (fromBackAnimation) {
                transaction.setCustomAnimations(
                    R.anim.enter_from_left,
                    R.anim.exit_to_right,
                    R.anim.enter_from_right,
                    R.anim.exit_to_left
                )
            } else {
                transaction.setCustomAnimations(
                    R.anim.enter_from_right,
                    R.anim.exit_to_left,
                    R.anim.enter_from_left,
                    R.anim.exit_to_right
                )
            }
        }
        // Replaces whatever occupies the container, including the `NavHostFragment`. Because of
        // the back-stack entry, popping brings it back.
        transaction.replace(binding.fragmentContainer.id, fragment, fragmentTag)
        if (addToBackStack) {
            transaction.addToBackStack(fragmentTag)
        }
        // `commit` is asynchronous, so the new fragment is not attached when this method returns.
        transaction.commit()
    }

}
