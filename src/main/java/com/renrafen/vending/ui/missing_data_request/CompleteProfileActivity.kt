/*
 * Hosts the profile-completion flow. onCreate draws the window edge-to-edge, inflates the layout,
 * then picks the navigation graph's start destination from the launching intent's extras before
 * giving the graph to the NavHostFragment in fragment_container. A reCAPTCHA challenge can take
 * over the same container through a manual fragment transaction, which is pushed onto the back
 * stack so that back restores the previous content.
 */
package com.renrafen.vending.ui.missing_data_request

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout

import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment

import com.renrafen.vending.R
import com.renrafen.vending.databinding.ActivityCompleteProfileBinding
import com.renrafen.vending.ui.activity.MainPageActivity
import com.renrafen.vending.ui.fragment.BaseFragment

import com.renrafen.vending.ui.activity.BaseMvvmActivity
import dagger.hilt.android.AndroidEntryPoint

import gardevex.RecaptchaFragmentChallange

@AndroidEntryPoint(BaseMvvmActivity::class)
class CompleteProfileActivity : Hilt_CompleteProfileActivity() {

    companion object {
        private const val USER_ID_DEEP_LINK_KEY = "userId"
        private const val CODE_DEEP_LINK_KEY = "code"
    }

    private lateinit var binding: ActivityCompleteProfileBinding
    /**
     * This is resolved on first use, inside handleIntentNavigation after setContentView, so the
     * container already exists; the cast throws if fragment_container holds no NavHostFragment.
     */
    private val navHostFragment by lazy {
        supportFragmentManager.findFragmentById(R.id.fragment_container) as NavHostFragment
    }

    /**
     * This reads the lateinit binding, so calling it before onCreate inflates the layout throws
     * UninitializedPropertyAccessException.
     */
    override fun getLoadingView(): FrameLayout {
        return binding.spinnerContainer
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A transparent status bar plus the layout flags let the content extend under the status
        // bar, with stable insets.
        window.statusBarColor = Color.TRANSPARENT
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE

        binding = ActivityCompleteProfileBinding.inflate(layoutInflater)
        setContentView(binding.root)
        handleIntentNavigation()
    }

    private fun handleIntentNavigation() {
        val navGraph = this.navHostFragment.navController.navInflater
            .inflate(R.navigation.complete_profile_nav)
        val navController = this.navHostFragment.navController

        // There are three outcomes: extras with IS_FROM_LOGIN equal to "IS_FROM_LOGIN" start at
        // completeProfileLandingPage; other extras keep the graph's declared start; no extras
        // start at dummyCompleteProfileFragment.
        if (this.intent.extras != null) {
            if (intent.hasExtra("IS_FROM_LOGIN")) {
                val isFromLogin = intent.getStringExtra("IS_FROM_LOGIN")
                if (isFromLogin.equals("IS_FROM_LOGIN"))
                    navGraph.setStartDestination(R.id.completeProfileLandingPage)
            }
        } else {
            navGraph.setStartDestination(R.id.dummyCompleteProfileFragment)
        }
        // Assigning the graph navigates to its start destination, so the start destination must be
        // set before this line.
        navController.graph = navGraph
    }

    private fun goToMainPageActivity(context: Context) {
        val mainPageActivityIntent = Intent(context, MainPageActivity::class.java)
        mainPageActivityIntent.putExtra("doAutomaticLogin", false)
        mainPageActivityIntent.putExtra("LEGAL_CONTENT_ACCEPTED", true)
        mainPageActivityIntent.putExtra("EXTRA_DO_NOT_CONNECT", true)
        mainPageActivityIntent.putExtra("FIRST_ACCESS", false)
        mainPageActivityIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(mainPageActivityIntent)
    }


    fun onGoToRecaptchaChallenge(
        html: String,
        action: String,
        onSuccess: (String) -> Unit,
        onError: () -> Unit,
        onCancel: () -> Unit
    ) {

        this.showFragment(
            RecaptchaFragmentChallange.newInstance(html, action, onSuccess, onError, onCancel),
            "RecaptchaFragmentChallange",
            true
        )
    }

    /**
     * Replaces whatever fills fragment_container with f. When animating forward, f enters from the
     * right, and popping reverses this; fromBackAnimation mirrors both pairs. For example,
     * onGoToRecaptchaChallenge passes animated=true and leaves the other defaults, so the
     * challenge slides in from the right and gets a back stack entry under its tag.
     */
    private fun showFragment(
        f: BaseFragment,
        tag: String,
        animated: Boolean = false,
        addToBackStack: Boolean = true,
        fromBackAnimation: Boolean = false
    ) {
        val manager = supportFragmentManager
        val fragmentTransaction = manager.beginTransaction()
        if (animated) {
            if (fromBackAnimation) {
                fragmentTransaction.setCustomAnimations(
                    R.anim.enter_from_left,
                    R.anim.exit_to_right,
                    R.anim.enter_from_right,
                    R.anim.exit_to_left
                )
            } else {
                fragmentTransaction.setCustomAnimations(
                    R.anim.enter_from_right,
                    R.anim.exit_to_left,
                    R.anim.enter_from_left,
                    R.anim.exit_to_right
                )
            }
        }
        fragmentTransaction.replace(binding.fragmentContainer.id, f as Fragment, tag)
        if (addToBackStack) {
            fragmentTransaction.addToBackStack(tag)
        }
        fragmentTransaction.commit()
    }

}
