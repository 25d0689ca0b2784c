/*
 * Keeps per-screen usage counters in singleton objects and writes them to the Android log under
 * one tag. Screens groups one object per screen. Each object extends Screen with its display name
 * and holds its counters as public fields. Each counter is paired with a method that reports it
 * through Screen.report and stores back the zero that report returns. Because the objects are
 * singletons, their counters and show time last for the whole process and are shared by every
 * caller. Timing needs track to run when the screen appears, before trackTimeElapsedOnPage is
 * called.
 */
package com.renrafen.vending.util

import android.os.SystemClock
import android.util.Log

/**
 * Usage of a screen: when it was shown, how long it stayed, and how often each of its actions was
 * taken. Each track* call reports its counter and starts it again from zero. Reports go to the
 * log, as no analytics service is set up.
 */
open class Screen(private val name: String) {

    /**
     * Elapsed-realtime millisecond mark of the last track call. It is 0 until the first call, so a
     * time report made before any track logs the time since boot.
     */
    private var shownAt = 0L

    /**
     * Records the show moment on the monotonic clock, which wall-clock changes do not move, and
     * then logs the show.
     */
    fun track() {
        shownAt = SystemClock.elapsedRealtime()
        Log.i(TAG, "$name shown")
    }

    /**
     * Logs now minus shownAt without moving shownAt, so repeated calls all measure from the same
     * show; shown at 10,000 ms and called at 13,500 ms, it logs 3,500.
     */
    fun trackTimeElapsedOnPage() {
        Log.i(TAG, "$name time on page ms: ${SystemClock.elapsedRealtime() - shownAt}")
    }

    /**
     * Logs one line such as "Welcome faq: 3" and always returns 0. Callers assign that result to
     * the counter they passed, which is what resets it.
     */
    protected fun report(action: String, count: Int): Int {
        Log.i(TAG, "$name $action: $count")
        return 0
    }

    private companion object {
        /**
         * One tag for every screen, so all reports can be filtered together.
         */
        const val TAG = "Screens"
    }
}

object Screens {

    /**
     * The counters are public and writable. Each track method logs the current value of one
     * counter and sets it to 0, so a report covers only what was added since the previous report.
     */
    object Welcome : Screen("Welcome") {
        var faqCounter = 0
        var continueEmptyCounter = 0
        var continueInvalidCounter = 0
        var continueOkCounter = 0
        var biometricCounter = 0
        fun trackFaqButton() { faqCounter = report("faq", faqCounter) }
        fun trackContinueEmptyCounter() { continueEmptyCounter = report("continue empty", continueEmptyCounter) }
        fun trackContinueInvalidCounter() { continueInvalidCounter = report("continue invalid", continueInvalidCounter) }
        fun trackContinueOkCounter() { continueOkCounter = report("continue ok", continueOkCounter) }
        fun trackBiometricCounter() { biometricCounter = report("biometric", biometricCounter) }
    }

    /**
     * The log labels are short forms: "no privacy" reports birthdayNoPpCount and "no terms"
     * reports birthdayNoTcCount.
     */
    object BirthdayPermission : Screen("BirthdayPermission") {
        var birthdayBackCount = 0
        var birthdaySetCount = 0
        var birthdayInvalidCount = 0
        var birthdayEmptyCount = 0
        var birthdayNoPpCount = 0
        var birthdayNoTcCount = 0
        var birthdayContinueCount = 0
        fun trackBirthdayBackCounter() { birthdayBackCount = report("back", birthdayBackCount) }
        fun trackBirthdaySetCounter() { birthdaySetCount = report("set", birthdaySetCount) }
        fun trackBirthdayInvalidCounter() { birthdayInvalidCount = report("invalid", birthdayInvalidCount) }
        fun trackBirthdayEmptyCounter() { birthdayEmptyCount = report("empty", birthdayEmptyCount) }
        fun trackBirthdayNoPpCounter() { birthdayNoPpCount = report("no privacy", birthdayNoPpCount) }
        fun trackBirthdayNoTcCounter() { birthdayNoTcCount = report("no terms", birthdayNoTcCount) }
        fun trackBirthdayContinueCounter() { birthdayContinueCount = report("continue", birthdayContinueCount) }
    }

    /**
     * The labels drop the loginSafetyCode prefix; "continue empty" reports
     * loginSafetyCodeEmptyContinueCount.
     */
    object LoginSafetyCodeInsert : Screen("LoginSafetyCodeInsert") {
        var loginSafetyCodeBackCount = 0
        var loginSafetyCodeContinueCount = 0
        var loginSafetyCodePressHereCount = 0
        var loginSafetyCodeEmptyContinueCount = 0
        var loginSafetyCodeWrongTypeCount = 0
        fun trackLoginSafetyCodeBackCount() { loginSafetyCodeBackCount = report("back", loginSafetyCodeBackCount) }
        fun trackLoginSafetyCodeContinueCount() { loginSafetyCodeContinueCount = report("continue", loginSafetyCodeContinueCount) }
        fun trackLoginSafetyCodePressHereCount() { loginSafetyCodePressHereCount = report("press here", loginSafetyCodePressHereCount) }
        fun trackLoginSafetyCodeEmptyContinueCount() { loginSafetyCodeEmptyContinueCount = report("continue empty", loginSafetyCodeEmptyContinueCount) }
        fun trackLoginSafetyCodeWrongTypeCount() { loginSafetyCodeWrongTypeCount = report("wrong type", loginSafetyCodeWrongTypeCount) }
    }

    /**
     * Only Screen's show and time reports apply here; this counter has no report method of its
     * own.
     */
    object VerificationCode : Screen("VerificationCode") {
        var validateOtpBackCount = 0
    }

    object SolveAProblem : Screen("SolveAProblem") {
        var faqBackCount = 0
    }

    /**
     * The force-SMS method writes back to sendPinCodeForceSmsCount, which is spelled with a
     * capital C, unlike the other fields.
     */
    object CourtesyRenewPincode : Screen("CourtesyRenewPincode") {
        var sendPincodeBackCount = 0
        var sendPincodeSendAgainCount = 0
        var sendPinCodeForceSmsCount = 0
        var sendPincodeOpenEmailCount = 0
        var sendPincodeInsertCodeManuallyCount = 0
        fun trackSendPincodeBackCount() { sendPincodeBackCount = report("back", sendPincodeBackCount) }
        fun trackSendPincodeSendAgainCount() { sendPincodeSendAgainCount = report("send again", sendPincodeSendAgainCount) }
        fun trackSendPincodeForceSmsCount() { sendPinCodeForceSmsCount = report("force sms", sendPinCodeForceSmsCount) }
        fun trackSendPincodeOpenEmailCount() { sendPincodeOpenEmailCount = report("open email", sendPincodeOpenEmailCount) }
        fun trackSendPincodeInsertCodeManuallyCount() { sendPincodeInsertCodeManuallyCount = report("insert code manually", sendPincodeInsertCodeManuallyCount) }
    }

    object SetSafetyCode : Screen("SetSafetyCode") {
        var safetyCodeInsertEmptyInputFieldCount = 0
        var safetyCodeInsertTooSimpleCount = 0
        var safetyCodeInsertTypedErrorCount = 0
        var safetyCodeInsertContinueCount = 0
        fun trackSafetyCodeInsertEmptyInputFieldCount() { safetyCodeInsertEmptyInputFieldCount = report("empty", safetyCodeInsertEmptyInputFieldCount) }
        fun trackSafetyCodeInsertTooSimpleCount() { safetyCodeInsertTooSimpleCount = report("too simple", safetyCodeInsertTooSimpleCount) }
        fun trackSafetyCodeInsertTypedErrorCount() { safetyCodeInsertTypedErrorCount = report("typed error", safetyCodeInsertTypedErrorCount) }
        fun trackSafetyCodeInsertContinueCount() { safetyCodeInsertContinueCount = report("continue", safetyCodeInsertContinueCount) }
    }

    /**
     * trackPagoPaBannerClick reports homeBannerClickCounter under the label "pagoPA banner"; the
     * e-commerce banner keeps a separate counter.
     */
    object HomePage : Screen("HomePage") {
        var homeBannerClickCounter = 0
        var homeBannerEcommerceClickCounter = 0
        fun trackPagoPaBannerClick() { homeBannerClickCounter = report("pagoPA banner", homeBannerClickCounter) }
        fun trackEcommerceBannerClick() { homeBannerEcommerceClickCounter = report("e-commerce banner", homeBannerEcommerceClickCounter) }
    }

    /**
     * Has no counters; only the show and time-on-page reports inherited from Screen apply.
     */
    object EcommerceCustomAddress : Screen("EcommerceCustomAddress")
}
