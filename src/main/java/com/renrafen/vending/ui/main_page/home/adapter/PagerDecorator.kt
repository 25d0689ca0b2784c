/*
 * Draws page dots over a horizontal RecyclerView. getItemOffsets reserves a strip at the bottom of
 * each item. onDrawOver then paints one circle per adapter item in that strip, using the active
 * colour for the item at findFirstVisibleItemPosition. newInstance converts the sizes from
 * density-independent units to pixels.
 */
package com.renrafen.vending.ui.main_page.home.adapter

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrafen.vending.R

/**
 * Page dots below a horizontal list of banners shown a page at a time: one dot per banner, the
 * one in view in the primary colour.
 */
class PagerDecorator private constructor(
    private val activeColor: Int,
    private val inactiveColor: Int,
    private val radius: Float,
    private val spacing: Float,
    private val height: Int
) : RecyclerView.ItemDecoration() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Every item gets this bottom offset, so the list's height includes the strip where the
        // dots are drawn.
        outRect.bottom = height
    }

    override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val count = parent.adapter?.itemCount ?: 0
        // An empty list or a single banner gets no dots.
        if (count < 2) return
        // When nothing is visible, the position is RecyclerView.NO_POSITION (-1), so no dot is
        // highlighted. Under a layout manager that is not linear, the first dot is highlighted.
        val active = (parent.layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition() ?: 0
        // This centres the row of dots. With 3 items, 12 px spacing and a 300 px wide list, the
        // dots span 24 px and x starts at (300 − 24) / 2 = 138.
        var x = (parent.width - (count - 1) * spacing) / 2f
        // The dots sit halfway up the reserved strip at the list's bottom.
        val y = parent.height - height / 2f
        for (i in 0 until count) {
            paint.color = if (i == active) activeColor else inactiveColor
            canvas.drawCircle(x, y, radius, paint)
            x += spacing
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(context: Context): PagerDecorator {
            // With a density of 2, this gives a 6 px radius, 24 px spacing and a 32 px strip.
            val density = context.resources.displayMetrics.density
            return PagerDecorator(
                ContextCompat.getColor(context, R.color.colorPrimary),
                ContextCompat.getColor(context, R.color.semiGrey),
                3 * density,
                12 * density,
                (16 * density).toInt()
            )
        }
    }
}
