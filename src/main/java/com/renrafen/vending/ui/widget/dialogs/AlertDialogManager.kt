package com.renrafen.vending.ui.widget.dialogs

import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.RawRes
import androidx.appcompat.app.AlertDialog
import com.renrafen.vending.R
import com.renrafen.vending.databinding.DialogAlertNewBinding
import com.renrafen.vending.ui.utils.Alert

/**
 * Shows the app's dialogs: the alerts described by [Alert] and the full-screen error screens.
 * Each is shown at once and returned. A button first closes its dialog, then runs its callback;
 * the dialogs cannot be dismissed otherwise.
 */
object AlertDialogManager {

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
        negativeId?.let { builder.setNegativeButton(it, negativeListener) }
        return builder.show()
    }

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
        val dialog = AlertDialog.Builder(context)
            .setCancelable(false)
            .setView(binding.root)
            .create()
        binding.alertTitleTxt.text = title
        binding.alertMessageTxt.text = message
        if (!errorCode.isNullOrEmpty()) {
            binding.alertErrorCodeTxt.text = "${context.getString(R.string.error_code_text)} $errorCode"
            binding.alertErrorCodeTxt.visibility = View.VISIBLE
        }
        if (animation != null) {
            binding.alertImg.visibility = View.VISIBLE
            binding.alertImg.setAnimation(animation)
            repeatCount?.let { binding.alertImg.repeatCount = it }
            binding.alertImg.playAnimation()
        }
        binding.alertPrimaryBtn.setText(primaryText)
        binding.alertPrimaryBtn.setOnClickListener {
            dialog.dismiss()
            primaryAction?.invoke()
        }
        if (secondaryText != null) {
            binding.alertSecondaryBtn.setText(secondaryText)
            binding.alertSecondaryBtn.visibility = View.VISIBLE
            binding.alertSecondaryBtn.setOnClickListener {
                dialog.dismiss()
                secondaryAction?.invoke()
            }
        }
        dialog.show()
        if (fullScreen) {
            dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            dialog.window?.setBackgroundDrawableResource(R.color.white)
        }
        return dialog
    }
}
