/*
 * Holds home-page helpers: string keys, screen-metric checks that return a visibility flag or a
 * pixel width, URL extension checks that pick PNG or SVG loading through CoilUtil, and bottom
 * navigation tweaks that clear item tooltips or consume long clicks. The object has no mutable
 * state, and both extension checks reuse the same two compiled Patterns.
 */
package com.renrafen.vending.ui.main_page

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.TooltipCompat
import androidx.core.view.iterator
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.renrafen.vending.util.images.CoilUtil
import java.util.regex.Pattern

@Suppress("ConstPropertyName", "MemberVisibilityCanBePrivate")
object HomePageUtil {

    const val PNG = "PNG"
    const val SVG = "SVG"

    const val PAGOPA = "PAGOPA"
    const val MICRO_MARKET = "MICRO_MARKET"
    const val NO_WALLET = "NO_WALLET"
    const val MATIPAY_SHOP_ONLINE = "MATIPAY_SHOP_ONLINE"
    const val MATIPAY_FRIDGE_RESERVATION_OK = "MATIPAY_FRIDGE_RESERVATION_OK"
    const val MATIPAY_OTP_VERIFY = "MATIPAY_OTP_VERIFY"
    const val ECOMMERCE = "ECOMMERCE"

    const val FRIDGE_CATALOG = "FRIDGE_CATALOG"
    const val FRIDGE_RESERVATION = "FRIDGE_RESERVATION"
    const val FRIDGE_OFFICE_RESERVATION = "FRIDGE_OFFICE_RESERVATION"
    const val FRIDGE_OFFICE_RESERVATION_ORDER = "FRIDGE_OFFICE_RESERVATION_ORDER"
    const val OTP_GENERATE = "OTP_GENERATE"

    const val GIFT_CARD = "GIFT_CARD"
    const val EDENRED = "EDENRED"
    const val PAY_WITH_QR = "PAY_WITH_QR"
    const val TAKE5 = "TAKE5"
    const val COMPLETE_PROFILE = "COMPLETE_PROFILE"
    const val FORCE_COMPLETE_PROFILE = "FORCE_COMPLETE_PROFILE"
    const val SMART_FRIDGE = "SMART_FRIDGE"
    const val ADDITIONAL_SERVICES = "ADDITIONAL_SERVICES"
    const val STARS = "STARS"
    const val SURVEY = "SURVEY"
    const val ASSIOPAY = "ASSIOPAY"
    const val GASNET = "GASNET"

    /**
     * The trailing anchor means anything after the extension, such as "logo.png?v=1", does not
     * match. Only all-lowercase or all-uppercase extensions match, so "logo.Png" does not.
     */
    private val pngRegex = "^.*\\.(png|PNG)\$".toRegex()
    private val svgRegex = "^.*\\.(svg|SVG)\$".toRegex()

    /**
     * Compiled from the Regex's pattern text so the java.util.regex matcher API can be used. It
     * matches exactly the same strings.
     */
    private val pngExtension: Pattern = Pattern.compile(pngRegex.toString())
    private val svgExtension: Pattern = Pattern.compile(svgRegex.toString())

    // The image is shown only on tall displays (height/width ratio of at least 2)
    fun getDisplayRatioThenShowImage(context: Context): Int {
        val metrics = context.resources.displayMetrics
        // Float division keeps the fraction. For example, 2340/1080 ≈ 2.17 gives VISIBLE, and
        // 1920/1080 ≈ 1.78 gives GONE.
        val screenSize = metrics.heightPixels.toFloat() / metrics.widthPixels
        return if (screenSize >= 2f)
            View.VISIBLE
        else
            View.GONE
    }

    fun getPercentDisplayWidth(context: Context, percent: Int): Int {
        val metrics = context.resources.displayMetrics
        // Multiplying before dividing keeps precision: 1080 * 35 / 100 = 378. Dividing 35 / 100
        // first would give 0 in integer math, and the result is still truncated toward zero.
        return metrics.widthPixels * percent / 100
    }


    /**
     * PNG is tested first. Any other or unmatched extension yields an empty string.
     */
    fun checkImageExtension(logoUrl: String): String {
        return when {
            pngExtension.matcher(logoUrl).find() -> {
                PNG
            }
            svgExtension.matcher(logoUrl).find() -> {
                SVG
            }
            else -> ""
        }
    }

    // Check image extension then loads the image in ImageView
    // Only for PNG and SVG formats
    fun checkImageExtensionThenLoadImage(logoUrl: String, imageView: ImageView, context: Context) {
        // With no else branch, URLs that are neither PNG nor SVG leave the ImageView untouched.
        when {
            pngExtension.matcher(logoUrl).find() -> {
                CoilUtil.loadPngImageNoPlaceholder(context, imageView, logoUrl)
            }
            svgExtension.matcher(logoUrl).find() -> {
                CoilUtil.loadImageAsSvgNoPlaceHolder(context, imageView, logoUrl)
            }
        }
    }

    // Disable Tooltip Text Function
    fun disableTooltipText(activity: Activity, bottomNavigationView: BottomNavigationView) {
        for (item in bottomNavigationView.menu) {
            // Each menu item id is used as a view id inside the navigation view. Items with no
            // matching view are skipped.
            bottomNavigationView.findViewById<View>(item.itemId)?.let { view ->
                TooltipCompat.setTooltipText(view, null)
            }
        }
    }

    // Disable all Tooltip Text In Kotlin Function
    fun disableAllTooltipText(activity: Activity, bottomNavigationView: BottomNavigationView) {
        val menu = bottomNavigationView.menu
        for (i in 0 until menu.size()) {
            // The lookup searches the whole activity, and !! throws a NullPointerException if no
            // view has the item's id.
            TooltipCompat.setTooltipText(
                activity.findViewById<View>(menu.getItem(i).itemId)!!,
                null
            )
        }
    }

    // Disable long click on the bottom navigation items
    fun disableLongClickListener(activity: Activity, bottomNavigationView: BottomNavigationView) {
        val menu = bottomNavigationView.menu
        for (i in 0 until menu.size()) {
            activity.findViewById<View>(menu.getItem(i).itemId)
                ?.setOnLongClickListener { v ->
                    v.isHapticFeedbackEnabled = false
                    // Returning true consumes the long press, so the default long-press handling
                    // of the item does not run.
                    true
                }
        }
    }

    // Remove all Tooltip Text In Kotlin Function
    fun BottomNavigationView.disableTooltipText() {
        // Does the same job as the two-argument disableTooltipText, but takes the navigation view
        // as its receiver.
        for (item in menu) {
            findViewById<View>(item.itemId)?.let { view ->
                TooltipCompat.setTooltipText(view, null)
            }
        }
    }

}
