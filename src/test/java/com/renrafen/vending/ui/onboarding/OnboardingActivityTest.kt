/*
 * Follows a new user's onboarding from the launcher up to the main page, with sale-point machines
 * powered on or off around each test. onboarding logs the user in with no wallet brand, prepares
 * scanning, starts MainPageActivity and then the OnboardingActivity it opened. The wallet step is
 * then driven by a nearby machine, a scanned code, a list of two wallets, or the skip button.
 * acceptPrivacy waits for the sale point's privacy step, accepts it, and checks that the backend
 * completed the registration and that the picked wallet is current with zero credit.
 */
package com.renrafen.vending.ui.onboarding

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.navigation.fragment.NavHostFragment
import camera.BarcodeCamera
import com.renrafen.vending.R
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.persistence.dao.UserWalletDAO
import com.renrafen.vending.ui.activity.MainPageActivity
import com.renrafen.vending.ui.connection.ConnectionScreens
import com.renrafen.vending.util.network.goOnline
import com.renrafen.vending.util.network.logInAtBackend
import com.renrafen.vending.util.network.testBackend
import io.realm.Realm
import java.math.BigDecimal
import machine.Machine
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** A new user's onboarding as the launcher opens it: the wallet step, the sale point's privacy step, the skip, a friend's code. */
@RunWith(RobolectricTestRunner::class)
class OnboardingActivityTest : ConnectionScreens() {

    /**
     * Shared by the tests but powered on only where a nearby sale point is wanted; tearDown powers
     * it off after every test.
     */
    private val coffee = Machine(testBackend, "00:11:22:33:44:55", "SVD1000001")

    @After
    fun tearDown() {
        coffee.powerOff()
    }

    /** The launcher, for a stored user at ONBOARDING_CREATE_WALLET who has no wallet yet, online with Bluetooth, location and the permissions. */
    private fun onboarding(phone: String): OnboardingActivity {
        // brand = null leaves the user without a wallet, the state the wallet step starts from.
        logInAtBackend(phone, brand = null)
        readyToScan()
        @Suppress("DEPRECATION") BluetoothAdapter.getDefaultAdapter().enable()
        val main = start(MainPageActivity::class.java, Intent(app, MainPageActivity::class.java))
        // The main page is started first, and the onboarding screen is started with the intent
        // that page opened.
        return start(OnboardingActivity::class.java, opened(main, OnboardingActivity::class.java))
    }

    private fun navigation(onboarding: OnboardingActivity) =
        (onboarding.supportFragmentManager.findFragmentById(R.id.fragment_container) as NavHostFragment).navController

    /**
     * Accepts the privacy step of the wallet of this name, once it shows, and waits for the main page;
     * the user has then completed the registration, with that wallet (brand) joined and current.
     */
    private fun acceptPrivacy(onboarding: OnboardingActivity, phone: String, walletName: String, brand: String) {
        // Waiting for the text as well means the title is compared only once the step has its
        // content.
        runUntil { navigation(onboarding).currentDestination?.id == R.id.salePointPrivacyPolicyDestination
                && onboarding.findViewById<TextView>(R.id.salePointPrivacyText)?.text?.isNotEmpty() == true }
        assertEquals(walletName, onboarding.requireViewById<TextView>(R.id.salePointPrivacyTitle).text)
        onboarding.requireViewById<View>(R.id.salePointPrivacyAccept).performClick()
        // Accepting opens the main page, and the checks below read the backend only after that.
        opened(onboarding, MainPageActivity::class.java)

        assertEquals("REGISTRATION_COMPLETED", testBackend.registrationStatus(phone))
        assertEquals(brand, UserWalletDAO.getCurrentWalletBrand())
        // A newly joined wallet starts at 0.00.
        assertEquals(BigDecimal("0.00"), testBackend.credit(phone, brand))
    }

    @Test
    fun aSalePointFoundNearbyAddsItsWalletAndReachesTheMainPage() {
        val phone = "+393330000170"
        // This is the only machine on, so its wallet, brand 10, is the one offered.
        coffee.powerOn()
        acceptPrivacy(onboarding(phone), phone, "Vending Demo", "10")
    }

    @Test
    fun scanningASalePointsCodeAddsItsWalletAndReachesTheMainPage() {
        val phone = "+393330000174"
        val onboarding = onboarding(phone)
        onboarding.requireViewById<View>(R.id.walletCreationScanQr).performClick()
        // coffee is not powered on here; the code carries its address without the colons, so the
        // wallet comes from the scan.
        runUntil { BarcodeCamera.show("CN-SVD-001122334455") }
        acceptPrivacy(onboarding, phone, "Vending Demo", "10")
    }

    @Test
    fun aCodeScannedOfflineIsValidatedOnceTheRetryFindsItsWallet() {
        val phone = "+393330000177"
        val onboarding = onboarding(phone)
        onboarding.requireViewById<View>(R.id.walletCreationScanQr).performClick()
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        // An empty capability set on the active network leaves the device without internet while
        // the code is scanned.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, NetworkCapabilities.Builder().build())
        runUntil { BarcodeCamera.show("CN-SVD-001122334455") }
        // Returns the retry button of the latest dialog, or null when that dialog has no button
        // with the retry text.
        val retry = { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.alertPrimaryBtn)?.takeIf { it.text == app.getString(R.string.retry) } }
        runUntil { retry() != null }

        // The device goes back online before the retry, so the retry reaches the backend.
        goOnline()
        retry()!!.performClick()
        acceptPrivacy(onboarding, phone, "Vending Demo", "10")
    }

    @Test
    fun salePointsOfTwoWalletsNearbyAreOfferedAndThePickedOneIsAdded() {
        val phone = "+393330000173"
        val bar = Machine(testBackend, "00:11:22:33:44:77", "VBR3000003").powerOn()
        try {
            coffee.powerOn()
            val onboarding = onboarding(phone)
            // Waits until both wallets, coffee's and bar's, are in the list.
            runUntil { (onboarding.findViewById<ListView>(R.id.multiWalletList)?.count ?: 0) == 2 }
            val list = onboarding.requireViewById<ListView>(R.id.multiWalletList)
            // The position is found by the entry's name, so the test does not depend on list
            // order; first throws if neither item matches.
            shadowOf(list).performItemClick((0 until 2).first { list.adapter.getItem(it) == "Vending Bar" })
            acceptPrivacy(onboarding, phone, "Vending Bar", "20")
        } finally {
            // The finally powers bar off even on failure; coffee is left to tearDown.
            bar.powerOff()
        }
        // Only the picked wallet was joined, so there is no credit for brand 10.
        assertNull(testBackend.credit(phone, "10"))
    }

    @Test
    fun skippingTheWalletStepIsRecordedAtTheBackendAndReachesTheMainPage() {
        val phone = "+393330000171"
        val onboarding = onboarding(phone)
        onboarding.requireViewById<View>(R.id.walletCreationSkip).performClick()
        opened(onboarding, MainPageActivity::class.java)

        assertEquals("REGISTRATION_COMPLETED", testBackend.registrationStatus(phone))
        // The local user record agrees with the backend; use closes the Realm instance.
        assertEquals("REGISTRATION_COMPLETED", Realm.getDefaultInstance().use { UserDAO.getUser(it).registrationStatus })
        assertNull(testBackend.credit(phone, "10"))
    }

    @Test
    fun backFromTheFriendsWalletPrivacyStepHandsTheCodeToTheRedeemCodeScreen() {
        val onboarding = onboarding("+393330000172")
        // the first commit holds no entry to the redeem-code screen, nor what redeems the code: it is reached here by hand
        navigation(onboarding).navigate(R.id.callfriend_redeem_code_destination)
        // The privacy step is opened as a friend's invitation, carrying the code AMICO42.
        navigation(onboarding).navigate(R.id.salePointPrivacyPolicyDestination, bundleOf("walletBrand" to "Vending Bar",
            "walletId" to "20", "isFromCallfriendDirection" to true, "callfriendCode" to "AMICO42"))
        // Idled so both navigations have settled before going back.
        shadowOf(Looper.getMainLooper()).idle()
        @Suppress("DEPRECATION") onboarding.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()

        // Back returns to the redeem-code screen and hands it the code, which it then shows.
        assertEquals(R.id.callfriend_redeem_code_destination, navigation(onboarding).currentDestination?.id)
        assertEquals("AMICO42", onboarding.requireViewById<TextView>(R.id.screenText).text.toString())
    }
}
