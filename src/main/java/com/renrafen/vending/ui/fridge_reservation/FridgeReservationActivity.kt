/*
 * Hosts the fridge reservation navigation graph and picks its start screen when created. With the
 * FRIDGE_ORDER_DETAIL_V2 extra present, it reads the current wallet's fridge reservation id from
 * Realm and opens the order detail screen if an id exists, otherwise the delivery points screen;
 * without the extra it always opens delivery points. It draws behind a transparent status bar and
 * offers its spinner container as the loading view.
 */
package com.renrafen.vending.ui.fridge_reservation

import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.navigation.fragment.NavHostFragment
import com.renrafen.vending.R
import com.renrafen.vending.databinding.ActivityFridgeReservationBinding
import com.renrafen.vending.persistence.dao.UserWalletDAO
import com.renrafen.vending.ui.fridge_reservation.model.FridgeReservationItemModel
import com.renrafen.vending.ui.activity.BaseMvvmActivity
import dagger.hilt.android.AndroidEntryPoint
import io.realm.Realm

@AndroidEntryPoint(BaseMvvmActivity::class)
class FridgeReservationActivity : Hilt_FridgeReservationActivity() {

    companion object {
        const val FRIDGE_ORDER_DETAIL_V2 = "FRIDGE_ORDER_DETAIL_V2"
    }

    private lateinit var binding: ActivityFridgeReservationBinding

    /**
     * Lazy, so the lookup happens only after setContentView has put fragment_container in place.
     */
    private val navHostFragment by lazy {
        supportFragmentManager.findFragmentById(R.id.fragment_container) as NavHostFragment
    }
    var selectedSlot = 0L
    var newOrderPressed = false
    var addFridgePressed = false
    var orders : List<FridgeReservationItemModel>? = null

    /**
     * Reads the lateinit binding, so it is valid only once onCreate has run.
     */
    override fun getLoadingView() = binding.spinnerContainer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = Color.TRANSPARENT
        // Lets the layout extend under the now transparent status bar while keeping insets stable.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        binding = ActivityFridgeReservationBinding.inflate(layoutInflater)
        setContentView(binding.root)
        handleIntentNavigation()
    }

    private fun handleIntentNavigation() {
        if (intent.hasExtra(FRIDGE_ORDER_DETAIL_V2)) {
            // The start destination is set on the inflated graph before setGraph, because setGraph
            // opens whatever start destination the graph holds at that moment.
            val navGraph =  navHostFragment.navController.navInflater.inflate(R.navigation.fridge_reservation_nav)
            val navController = navHostFragment.navController

            // use closes this Realm instance once the id has been read.
            Realm.getDefaultInstance().use { bgThreadRealm ->
                val fridgeOrderId : String? = UserWalletDAO.getCurrentWallet(bgThreadRealm).getWalletCurrentFridgeReservationId()
                // For example, a null or "" id takes the else branch and opens
                // deliveryPointsFragment.
                if (!fridgeOrderId.isNullOrEmpty()){
                    navGraph.setStartDestination(R.id.fridgeOrderDetailV2Fragment)
                }else{
                    navGraph.setStartDestination(R.id.deliveryPointsFragment)
                }
            }

            // No arguments are passed to the start destination in either branch.
            navController.setGraph(navGraph, null)
        }else{
            val navGraph =  navHostFragment.navController.navInflater.inflate(R.navigation.fridge_reservation_nav)
            val navController = navHostFragment.navController

            navGraph.setStartDestination(R.id.deliveryPointsFragment)

            navController.setGraph(navGraph, null)
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
   }
}
