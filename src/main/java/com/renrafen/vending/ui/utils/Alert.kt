package com.renrafen.vending.ui.utils

import com.renrafen.vending.R

/**
 * What a dialog shows, handed from a screen or view model to AlertDialogManager.showNewAlertDialog.
 * Simple/Animated show texts from resources, the *WithMessage kinds a text built at run time;
 * Fullscreen kinds cover the whole screen. A titleText, when given, replaces the title resource.
 */
sealed class Alert {

    data class Simple(
        val titleId: Int,
        val msgId: Int,
        val buttonText: Int = R.string.ok,
        val buttonClick: (() -> Unit)? = null,
        val secondButtonText: Int? = null,
        val secondButtonClick: (() -> Unit)? = null
    ) : Alert()

    data class SimpleWithMessage(
        val title: Int,
        val message: CharSequence?,
        val positiveButtonText: Int = R.string.ok,
        val positiveButtonFunction: (() -> Unit)? = null,
        val secondButtonText: Int? = null,
        val secondButtonFunction: (() -> Unit)? = null,
        val titleText: String? = null
    ) : Alert()

    data class Fullscreen(
        val title: Int,
        val message: Int,
        val primaryButtonText: Int = R.string.ok,
        val primaryButtonCallback: (() -> Unit)? = null,
        val secondButtonText: Int? = null,
        val secondButtonCallback: (() -> Unit)? = null
    ) : Alert()

    data class FullscreenWithMessage(
        val title: Int,
        val message: CharSequence?,
        val primaryButtonText: Int = R.string.ok,
        val primaryButtonCallback: (() -> Unit)? = null,
        val secondButtonText: Int? = null,
        val secondButtonCallback: (() -> Unit)? = null,
        val titleText: String? = null
    ) : Alert()

    data class Animated(
        val title: Int,
        val message: Int,
        val animationResource: Int,
        val buttonText: Int = R.string.ok,
        val buttonClick: (() -> Unit)? = null,
        val secondButtonText: Int? = null,
        val secondButtonClick: (() -> Unit)? = null
    ) : Alert()

    /** repeatCount is the animation's (-1 loops it); by default it plays once. */
    data class AnimatedWithMessage(
        val title: Int,
        val message: CharSequence?,
        val iconRes: Int,
        val buttonText: Int = R.string.ok,
        val buttonCallback: (() -> Unit)? = null,
        val secondButtonText: Int? = null,
        val secondButtonCallback: (() -> Unit)? = null,
        val repeatCount: Int? = null,
        val titleText: String? = null
    ) : Alert()
}
