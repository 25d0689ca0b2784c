/*
 * Starts asynchronous Coil loads of a URL into an ImageView. SVGs go through a lazily built
 * SVG-capable loader, and PNGs go through the app's default loader.
 */
package com.renrafen.vending.util.images

import android.content.Context
import android.widget.ImageView
import androidx.annotation.DrawableRes
import coil.ImageLoader
import coil.decode.SvgDecoder
import coil.imageLoader
import coil.request.ImageRequest

/**
 * Loads remote images (SVG icons and PNG logos) into image views.
 */
object CoilUtil {

    /**
     * Built on first use and then kept for the process; it is null until then.
     */
    private var svgImageLoader: ImageLoader? = null

    /**
     * Uses the application context, so the cached loader holds no reference to an activity.
     */
    private fun svgImageLoader(context: Context): ImageLoader =
        svgImageLoader ?: ImageLoader.Builder(context.applicationContext)
            .components { add(SvgDecoder.Factory()) }
            .build()
            .also { svgImageLoader = it }

    /**
     * The placeholder shows while the image loads and stays in place when the load fails.
     */
    fun loadImageAsSvg(context: Context, imageView: ImageView, url: String?, @DrawableRes placeHolder: Int) {
        svgImageLoader(context).enqueue(
            ImageRequest.Builder(context).data(url).placeholder(placeHolder).error(placeHolder).target(imageView).build()
        )
    }

    fun loadImageAsSvgNoPlaceHolder(context: Context, imageView: ImageView, url: String?) {
        svgImageLoader(context).enqueue(ImageRequest.Builder(context).data(url).target(imageView).build())
    }

    /**
     * Uses Coil's shared default loader, which has no SVG decoder added here.
     */
    fun loadPngImageNoPlaceholder(context: Context, imageView: ImageView, url: String?) {
        context.imageLoader.enqueue(ImageRequest.Builder(context).data(url).target(imageView).build())
    }
}
