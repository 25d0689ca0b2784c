/*
 * Inflates one layout whose two buttons call the given callbacks and whose title and icon setTitle
 * can change after construction.
 */
package com.renrafen.vending.ui.widget.bottomsheet

import android.content.Context
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.core.view.ViewCompat
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.renrafen.vending.R

/** Asks to add a card before paying by card: "not now" and "add" hand over to the caller. */
class ShoppingAddCardBottomSheet(
    context: Context,
    onNotNow: () -> Unit,
    onAddCard: () -> Unit
) : BottomSheetDialog(context) {

    /**
     * Declared before init, so the view already exists when init wires its buttons.
     */
    private val view = LayoutInflater.from(context).inflate(R.layout.bottomsheet_shopping_add_card, null)

    init {
        // Neither button closes the sheet; the callbacks must dismiss it if needed.
        ViewCompat.requireViewById<TextView>(view, R.id.notNowButton).setOnClickListener { onNotNow() }
        ViewCompat.requireViewById<TextView>(view, R.id.addCardButton).setOnClickListener { onAddCard() }
        setContentView(view)
    }

    /**
     * Takes two arguments, so it adds to Dialog.setTitle rather than overriding it; it changes the
     * texts in the inflated layout.
     */
    fun setTitle(title: String, @DrawableRes icon: Int) {
        ViewCompat.requireViewById<TextView>(view, R.id.addCardTitle).text = title
        ViewCompat.requireViewById<ImageView>(view, R.id.addCardIcon).setImageResource(icon)
    }
}
