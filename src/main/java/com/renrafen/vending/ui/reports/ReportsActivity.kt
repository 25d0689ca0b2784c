package com.renrafen.vending.ui.reports

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.NavHostFragment
import com.renrafen.vending.R
import com.renrafen.vending.repository.TransactionHistoryRepository
import com.renrafen.vending.ui.activity.BaseActivity
import com.renrafen.vending.util.network.RequestHelper
import com.renrafen.vending.util.network.models.FridgeSoldProducts
import com.renrafen.vending.util.network.models.ResultWrapper
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.launch

/**
 * The fridge report, opened from the report menu (type 4, request 4): the products of the current
 * wallet's last fridge purchase in the server's history are the "productList" that
 * FridgeIncorrectChargeProductListFragment (reports_nav) lists for the user to check and sends.
 */
@AndroidEntryPoint(BaseActivity::class)
class ReportsActivity : Hilt_ReportsActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reports)
        val navController = (supportFragmentManager.findFragmentById(R.id.fragment_container) as NavHostFragment).navController
        lifecycleScope.launch {
            val history = TransactionHistoryRepository(RequestHelper(applicationContext)).getTransactionHistory()
            val session = (history as? ResultWrapper.Success)?.response?.transactions?.firstOrNull { it.type == "FRIDGE_PURCHASE" }
            val products = session?.purchases.orEmpty().map {
                FridgeSoldProducts(it.productTagId, it.productDes, it.productImageUrl, it.productAmount.abs(), null, session?.sessionToken, session?.bleAddress)
            }
            navController.setGraph(R.navigation.reports_nav, bundleOf("productList" to products.toTypedArray()))
        }
    }
}
