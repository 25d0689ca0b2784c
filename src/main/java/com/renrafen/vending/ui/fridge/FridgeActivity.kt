package com.renrafen.vending.ui.fridge

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.renrafen.vending.R
import com.renrafen.vending.model.VendingMachine
import com.renrafen.vending.model.VmMode
import com.renrafen.vending.util.network.models.PromoExtraData
import com.renrafen.vending.ui.activity.BaseActivity
import com.renrafen.vending.ui.utils.setPlainScreen

/**
 * The smart fridge, opened for a fridge machine from the main page, for its catalogue from the
 * home page and for a discounted product from the promos. It shows the machine handed in, if any.
 * The machine travels in a bundle under the key "fridge".
 */
class FridgeActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val vm = intent.extras?.let { getVmFromBundle(it) }
        setPlainScreen(R.string.screen_fridge, vm?.let { it.nameToShow ?: it.bleName })
    }

    companion object {
        private const val VENDING_MACHINE = "VENDING_MACHINE"
        private const val VM_MODE = "VM_MODE"
        private const val PROMO_EXTRA_DATA = "PROMO_EXTRA_DATA"

        @JvmStatic
        fun getFridgeIntent(context: Context, vm: VendingMachine?, vmMode: VmMode?): Intent =
            Intent(context, FridgeActivity::class.java)
                .putExtra(VENDING_MACHINE, vm)
                .putExtra(VM_MODE, vmMode)

        /** The bundle is the one another screen returned under the key "fridge". */
        @JvmStatic
        fun getFridgeIntentWithBundle(context: Context, bundle: Bundle): Intent =
            Intent(context, FridgeActivity::class.java).putExtras(bundle)

        @JvmStatic
        fun getVmFromBundle(bundle: Bundle): VendingMachine? = bundle.getSerializable(VENDING_MACHINE) as VendingMachine?

        @JvmStatic
        fun getFridgeProductDetailIntent(activity: Activity, vm: VendingMachine?, vmMode: VmMode?, promoExtraData: PromoExtraData?): Intent =
            getFridgeIntent(activity, vm, vmMode).putExtra(PROMO_EXTRA_DATA, promoExtraData)
    }
}
