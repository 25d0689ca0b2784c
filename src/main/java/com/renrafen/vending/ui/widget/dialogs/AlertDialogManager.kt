/*
 * Holds stateless helpers that build and show dialogs on the given Context. The Alert-based and
 * full-screen functions all go through the private show, which fills one custom layout; the plain
 * alerts go through showAlert or showAdvDialog on a standard AlertDialog.Builder, and the web
 * dialogs build a WebView and pass it to showWebView. Text ids are resolved with getText or
 * getString before they reach those builders. Every function returns a dialog that is already
 * showing, so the caller can dismiss it.
 */
package com.renrafen.vending.ui.widget.dialogs

import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.RawRes
import androidx.appcompat.app.AlertDialog
import com.renrafen.vending.R
import com.renrafen.vending.databinding.DialogAlertNewBinding
import com.renrafen.vending.ui.utils.Alert

/**
 * Shows the app's dialogs: the alerts described by [Alert], the full-screen screens, plain alerts
 * and web content. Each is shown at once and returned. In the [Alert] and full-screen ones a button
 * first closes its dialog, then runs its callback, and they cannot be dismissed otherwise.
 */
object AlertDialogManager {

    /**
     * Maps each Alert subtype onto show: the Fullscreen kinds pass true, the WithMessage kinds
     * prefer titleText over the title resource and take their message as given, Animated passes
     * its animation without a repeat count, and AnimatedWithMessage passes iconRes and
     * repeatCount. The when is a value with no else branch, so a new subtype must get a branch
     * here before the code compiles. A null errorCode shows no code line.
     */
    @JvmOverloads
    fun showNewAlertDialog(activity: Context, alert: Alert, errorCode: String? = null): AlertDialog =
        when (alert) {
            is Alert.Simple -> show(activity, false, activity.getText(alert.titleId), activity.getText(alert.msgId),
                alert.buttonText, alert.buttonClick, alert.secondButtonText, alert.secondButtonClick, errorCode)
            is Alert.SimpleWithMessage -> show(activity, false, alert.titleText ?: activity.getText(alert.title), alert.message,
                alert.positiveButtonText, alert.positiveButtonFunction, alert.secondButtonText, alert.secondButtonFunction, errorCode)
            is Alert.Fullscreen -> show(activity, true, activity.getText(alert.title), activity.getText(alert.message),
                alert.primaryButtonText, alert.primaryButtonCallback, alert.secondButtonText, alert.secondButtonCallback, errorCode)
            is Alert.FullscreenWithMessage -> show(activity, true, alert.titleText ?: activity.getText(alert.title), alert.message,
                alert.primaryButtonText, alert.primaryButtonCallback, alert.secondButtonText, alert.secondButtonCallback, errorCode)
            is Alert.Animated -> show(activity, false, activity.getText(alert.title), activity.getText(alert.message),
                alert.buttonText, alert.buttonClick, alert.secondButtonText, alert.secondButtonClick, errorCode,
                alert.animationResource)
            is Alert.AnimatedWithMessage -> show(activity, false, alert.titleText ?: activity.getText(alert.title), alert.message,
                alert.buttonText, alert.buttonCallback, alert.secondButtonText, alert.secondButtonCallback, errorCode,
                alert.iconRes, alert.repeatCount)
        }

    /** A full-screen error; titleText, when given, replaces the title resource. */
    @JvmOverloads
    fun showFullScreenErrorDialog(
        activity: Context,
        title: Int,
        description: CharSequence?,
        positiveButtonText: Int = R.string.generic_close,
        positiveButtonFunction: (() -> Unit)? = null,
        secondPositiveBtnTxt: Int? = null,
        secondPositiveBtnCallback: (() -> Unit)? = null,
        errorCode: String? = null,
        titleText: String? = null
    ): AlertDialog = show(activity, true, titleText ?: activity.getText(title), description, positiveButtonText,
        positiveButtonFunction, secondPositiveBtnTxt, secondPositiveBtnCallback, errorCode)

    /** A plain system alert. */
    @JvmOverloads
    fun showAlert(
        activity: Context,
        titleId: Int,
        messageId: Int,
        positiveId: Int = R.string.ok,
        positiveListener: DialogInterface.OnClickListener? = null,
        negativeId: Int? = null,
        negativeListener: DialogInterface.OnClickListener? = null
    ): AlertDialog = showAlert(activity, titleId, activity.getText(messageId), positiveId, positiveListener, negativeId, negativeListener)

    @JvmOverloads
    fun showAlert(
        activity: Context,
        titleId: Int,
        message: CharSequence?,
        positiveId: Int = R.string.ok,
        positiveListener: DialogInterface.OnClickListener? = null,
        negativeId: Int? = null,
        negativeListener: DialogInterface.OnClickListener? = null
    ): AlertDialog {
        val builder = AlertDialog.Builder(activity)
            .setTitle(titleId)
            .setMessage(message)
            .setPositiveButton(positiveId, positiveListener)
        // A negative button is added only when negativeId is non-null.
        negativeId?.let { builder.setNegativeButton(it, negativeListener) }
        // show() creates and shows the dialog in one step; a null listener leaves a button that
        // only dismisses it.
        return builder.show()
    }

    /** The generic "something went wrong, retry later" alert. */
    fun showGenericErrorAlert(activity: Context): AlertDialog =
        showNewAlertDialog(activity, Alert.Simple(R.string.generic_something_went_wrong_error, R.string.generic_temporary_error_retry))

    /** A full-screen notice that an operation succeeded. */
    @JvmOverloads
    fun showFullScreenCheckDialog(
        activity: Context,
        title: Int,
        message: CharSequence?,
        buttonText: Int = R.string.generic_close,
        buttonClick: (() -> Unit)? = null,
        secondButtonText: Int? = null,
        secondButtonClick: (() -> Unit)? = null
    ): AlertDialog = show(activity, true, activity.getText(title), message, buttonText, buttonClick, secondButtonText,
        secondButtonClick, null)

    /** A full-screen notice of good news. */
    @JvmOverloads
    fun showFullScreenHappyDialog(
        activity: Context,
        title: Int,
        message: CharSequence?,
        buttonText: Int = R.string.generic_close,
        buttonClick: (() -> Unit)? = null,
        secondButtonText: Int? = null,
        secondButtonClick: (() -> Unit)? = null
    ): AlertDialog = show(activity, true, activity.getText(title), message, buttonText, buttonClick, secondButtonText,
        secondButtonClick, null)

    /** A full-screen notice that the wallet has no free products (gifts) left; closing it runs onClose. */
    fun showFullScreenNoGiftDialog(activity: Context, walletName: String, onClose: () -> Unit): AlertDialog =
        show(activity, true, activity.getText(R.string.no_gift_title), activity.getString(R.string.no_gift_message, walletName),
            R.string.generic_close, onClose, null, null, null)

    /** A warning with an OK button; onDismissCallback runs however it is closed. */
    fun showWarningAlert(activity: Context, title: String, message: String, onDismissCallback: (() -> Unit)?): AlertDialog =
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(R.string.ok, null)
            .setOnDismissListener { onDismissCallback?.invoke() }
            .show()

    /** A plain alert with one button. */
    fun showCommunicationDialog(
        activity: Context,
        titleId: Int,
        messageId: Int,
        buttonId: Int,
        listener: DialogInterface.OnClickListener?
    ): AlertDialog = showAlert(activity, titleId, messageId, buttonId, listener)

    /** A plain alert with two buttons. */
    fun showNewCommunicationDialog(
        activity: Context,
        titleId: Int,
        messageId: Int,
        positiveId: Int,
        positiveListener: DialogInterface.OnClickListener?,
        negativeId: Int,
        negativeListener: DialogInterface.OnClickListener?
    ): AlertDialog = showAlert(activity, titleId, messageId, positiveId, positiveListener, negativeId, negativeListener)

    /**
     * An alert about promotions: a positive button, an optional negative one and, when
     * closeListener is given, a close button that runs it.
     */
    @JvmOverloads
    fun showAdvDialog(
        activity: Context,
        titleId: Int,
        messageId: Int,
        positiveId: Int,
        positiveListener: DialogInterface.OnClickListener?,
        negativeId: Int?,
        negativeListener: DialogInterface.OnClickListener?,
        closeListener: DialogInterface.OnClickListener?,
        cancelable: Boolean = true
    ): AlertDialog {
        // Unlike the dialogs built by show, this one can be closed with back unless cancelable is
        // false, and then no listener runs.
        val builder = AlertDialog.Builder(activity)
            .setTitle(titleId)
            .setMessage(messageId)
            .setCancelable(cancelable)
            .setPositiveButton(positiveId, positiveListener)
        negativeId?.let { builder.setNegativeButton(it, negativeListener) }
        // The close button uses the neutral slot, so up to three buttons can appear; it exists
        // only when closeListener is non-null.
        closeListener?.let { builder.setNeutralButton(R.string.generic_close, it) }
        return builder.show()
    }

    /** A promo's HTML content, with an OK button that runs listener. */
    fun showAdvPromoDialog(activity: Context, content: String?, listener: DialogInterface.OnClickListener?): AlertDialog =
        showWebView(activity, webView(activity, content), R.string.ok, listener, null, null)

    /** A promo preview's HTML content, with an OK button that runs listener. */
    fun showNewAdvPromoDialog(activity: Context, content: String?, listener: DialogInterface.OnClickListener?): AlertDialog =
        showWebView(activity, webView(activity, content), R.string.ok, listener, null, null)

    /** A promo's HTML detail; with buttonText, a button that runs listener beside the close one. */
    fun showWebViewPromoDetailDialog(
        activity: Context,
        content: String?,
        buttonText: Int?,
        listener: DialogInterface.OnClickListener?
    ): AlertDialog =
        if (buttonText != null) showWebView(activity, webView(activity, content), buttonText, listener, R.string.generic_close, null)
        else showWebView(activity, webView(activity, content), R.string.generic_close, null, null, null)

    /** HTML content with a close button. */
    fun showWebViewContentDialog(activity: Context, content: String?): AlertDialog =
        showWebView(activity, webView(activity, content), R.string.generic_close, null, null, null)

    /** The page at url with a close button; if it cannot be loaded, an alert with the given texts replaces it. */
    fun showWebViewUrlDialog(activity: Context, url: String, errorTitle: String, errorMessage: String): AlertDialog {
        // The WebView is created before the dialog, so the same instance is both the dialog
        // content and the one given the client and the url.
        val webView = WebView(activity)
        val dialog = showWebView(activity, webView, R.string.generic_close, null, null, null)
        // The client is set before loadUrl below, so a failure of the first load reaches
        // onReceivedError.
        webView.webViewClient = object : WebViewClient() {
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Only a main-frame error swaps the dialog for the warning; a failed image or
                // script leaves the page up. The isShowing check skips the swap when the user has
                // already closed the dialog, so a second error after the swap shows no further
                // warning.
                if (request.isForMainFrame && dialog.isShowing) {
                    dialog.dismiss()
                    showWarningAlert(activity, errorTitle, errorMessage, null)
                }
            }
        }
        webView.loadUrl(url)
        // The returned dialog may later be dismissed by that error handler, so a caller holding it
        // can find it closed.
        return dialog
    }

    /**
     * A null html is loaded as an empty page rather than failing.
     */
    private fun webView(context: Context, html: String?): WebView =
        WebView(context).apply { loadDataWithBaseURL(null, html ?: "", "text/html", "UTF-8", null) }

    /**
     * Shared by the web dialogs: the WebView is the whole content and the buttons are standard
     * ones, so each dismisses the dialog after its listener runs. With buttonText,
     * showWebViewPromoDetailDialog puts that button in the positive slot and close in the negative
     * one; without it, close is the positive one.
     */
    private fun showWebView(
        context: Context,
        webView: WebView,
        positiveId: Int,
        positiveListener: DialogInterface.OnClickListener?,
        negativeId: Int?,
        negativeListener: DialogInterface.OnClickListener?
    ): AlertDialog {
        val builder = AlertDialog.Builder(context)
            .setView(webView)
            .setPositiveButton(positiveId, positiveListener)
        negativeId?.let { builder.setNegativeButton(it, negativeListener) }
        return builder.show()
    }

    /**
     * Builds every Alert and full-screen dialog on one custom layout; animation and repeatCount
     * default to null, so only the animated kinds show an image.
     */
    private fun show(
        context: Context,
        fullScreen: Boolean,
        title: CharSequence,
        message: CharSequence?,
        primaryText: Int,
        primaryAction: (() -> Unit)?,
        secondaryText: Int?,
        secondaryAction: (() -> Unit)?,
        errorCode: String?,
        @RawRes animation: Int? = null,
        repeatCount: Int? = null
    ): AlertDialog {
        val binding = DialogAlertNewBinding.inflate(LayoutInflater.from(context))
        // Not cancelable: back cannot close it, so only the buttons below do, each dismissing the
        // dialog before its action.
        val dialog = AlertDialog.Builder(context)
            .setCancelable(false)
            .setView(binding.root)
            .create()
        binding.alertTitleTxt.text = title
        binding.alertMessageTxt.text = message
        // isNullOrEmpty treats null and an empty code alike, and neither shows the code line. A
        // code such as E12 shows the error_code_text string, a space, then E12.
        if (!errorCode.isNullOrEmpty()) {
            binding.alertErrorCodeTxt.text = "${context.getString(R.string.error_code_text)} $errorCode"
            binding.alertErrorCodeTxt.visibility = View.VISIBLE
        }
        // Without an animation, the image view keeps the visibility its layout gives it.
        if (animation != null) {
            binding.alertImg.visibility = View.VISIBLE
            binding.alertImg.setAnimation(animation)
            // repeatCount is set only when given; otherwise the view keeps its own setting.
            repeatCount?.let { binding.alertImg.repeatCount = it }
            binding.alertImg.playAnimation()
        }
        binding.alertPrimaryBtn.setText(primaryText)
        // The dialog closes before the action runs; with a null action the button only closes it.
        binding.alertPrimaryBtn.setOnClickListener {
            dialog.dismiss()
            primaryAction?.invoke()
        }
        // The secondary button is made visible and wired only when secondaryText is non-null.
        if (secondaryText != null) {
            binding.alertSecondaryBtn.setText(secondaryText)
            binding.alertSecondaryBtn.visibility = View.VISIBLE
            binding.alertSecondaryBtn.setOnClickListener {
                dialog.dismiss()
                secondaryAction?.invoke()
            }
        }
        dialog.show()
        // Full-screen dialogs are stretched to match the window in both directions and given a
        // white background once shown; the safe calls skip this when the dialog has no window.
        if (fullScreen) {
            dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            dialog.window?.setBackgroundDrawableResource(R.color.white)
        }
        return dialog
    }
}
