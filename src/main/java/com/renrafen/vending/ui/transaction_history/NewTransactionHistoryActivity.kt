package com.renrafen.vending.ui.transaction_history

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import androidx.core.app.ActivityCompat
import androidx.core.os.bundleOf
import androidx.navigation.fragment.NavHostFragment
import com.renrafen.vending.R
import com.renrafen.vending.model.dto.TransactionModel
import com.renrafen.vending.ui.activity.BaseMvvmActivity
import dagger.hilt.android.AndroidEntryPoint

/**
 * A transaction of the history, opened from the main page's history as request 136
 * (MainPageActivity.START_TRANSACTION_HISTORY): the detail of its type from
 * transaction_history_nav. The result a detail sets (147 the promo page, 145 sending credit, 150
 * the settings, 153 a break booked) is the main page's to handle.
 */
@AndroidEntryPoint(BaseMvvmActivity::class)
class NewTransactionHistoryActivity : Hilt_NewTransactionHistoryActivity() {

    override fun getLoadingView(): FrameLayout = ActivityCompat.requireViewById(this, R.id.spinnerContainer)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_transaction_history)
        val transaction = intent.getSerializableExtra(TRANSACTION) as TransactionModel
        val navController = (supportFragmentManager.findFragmentById(R.id.fragment_container) as NavHostFragment).navController
        val graph = navController.navInflater.inflate(R.navigation.transaction_history_nav)
        graph.setStartDestination(detailOf(transaction.type))
        navController.setGraph(graph, bundleOf("transaction" to transaction))
    }

    companion object {
        private const val TRANSACTION = "TRANSACTION"

        fun getIntent(context: Context, transaction: TransactionModel): Intent =
            Intent(context, NewTransactionHistoryActivity::class.java).putExtra(TRANSACTION, transaction)

        /** Fridge and micro-market purchases, recharges and credit movements have their own detail; the rest are purchases. */
        private fun detailOf(type: String?) = when (type) {
            "FRIDGE_PURCHASE", "MICRO_MARKET_PURCHASE" -> R.id.fridgeTransactionDetail
            "RECHARGE" -> R.id.rechargeTransactionDetail
            "CREDIT", "GIFT", "DONATION" -> R.id.creditTransactionDetail
            else -> R.id.purchaseTransactionDetail
        }
    }
}
