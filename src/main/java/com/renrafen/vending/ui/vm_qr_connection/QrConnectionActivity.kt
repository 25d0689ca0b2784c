/*
 * Hosts the QR connection navigation flow and picks its start screen when it is created. A deep
 * link with a connectionUrl stores that URL as the scanned code and opens mode selection. Without
 * one, a failed BLE connection opens the QR connection screen, and any other case opens mode
 * selection. Later NFC tag intents go to the select mode fragment while its dialog is showing. The
 * spinner container in the binding acts as the loading view.
 */
package com.renrafen.vending.ui.vm_qr_connection

import android.content.Intent
import android.graphics.Color
import android.nfc.NfcAdapter
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import androidx.core.view.isVisible
import androidx.navigation.fragment.NavHostFragment
import com.renrafen.vending.R
import com.renrafen.vending.databinding.ActivityQrConnectionBinding
import com.renrafen.vending.ui.base.ConnectionUtils
import com.renrafen.vending.ui.scan_vending_point.scan_qrcode.ScanQrCodeUtils
import com.renrafen.vending.ui.vm_qr_connection.select_mode.SelectModeFragment
import com.renrafen.vending.ui.widget.custom.BaseLoadingListener
import dagger.hilt.android.AndroidEntryPoint
import io.realm.Realm
import javax.inject.Inject

@AndroidEntryPoint(BaseConnectionActivity::class)
class QrConnectionActivity : Hilt_QrConnectionActivity(), BaseLoadingListener {

    private lateinit var binding: ActivityQrConnectionBinding
    /**
     * This is resolved on first use, which in onCreate comes after setContentView has added
     * fragment_container. The cast throws if no NavHostFragment is found there.
     */
    private val navHostFragment: NavHostFragment by lazy { supportFragmentManager.findFragmentById(R.id.fragment_container) as NavHostFragment }

    @Inject
    lateinit var scanQrCodeUtils: ScanQrCodeUtils

    /**
     * The binding must already be set by onCreate before this or setLoading is called.
     */
    override fun getLoadingView(): FrameLayout? {
        return binding.spinnerContainer
    }

    override fun setLoading(loading: Boolean) {
        getLoadingView()?.isVisible = loading
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        val navController = navHostFragment.navController

        // Only the select mode destination consumes NFC tags, and only for ACTION_TAG_DISCOVERED.
        // Other destinations and actions fall through to super.
        if (  navController.currentDestination?.id == R.id.selectModeFragment){
            when(intent.action){
                //Se ricevo un NFC tag discovered lo passo alla fragment
                NfcAdapter.ACTION_TAG_DISCOVERED,
                -> {
                    // Only the first child fragment is checked. The tag is forwarded only while
                    // that fragment's dialog is showing, and otherwise it is ignored.
                    if(navHostFragment.childFragmentManager.fragments[0] is SelectModeFragment){
                        val selectModeFragment = (navHostFragment.childFragmentManager.fragments[0]) as SelectModeFragment
                        if(selectModeFragment.dialog?.isShowing == true) {
                            selectModeFragment.manageNfcIntent(
                                intent,
                            )
                        }
                    }
                }
                else -> super.onNewIntent(intent)
            }
        } else super.onNewIntent(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Refreshing the default Realm brings this thread's view up to the latest data. use closes
        // the instance afterwards.
        val defaultInstance = Realm.getDefaultInstance()
        if(defaultInstance != null) {
            defaultInstance.use{
                it.refresh()
            }
        }

        //set status bar color
        window.statusBarColor = Color.TRANSPARENT
        // Lets the layout draw behind the transparent status bar while keeping the insets stable.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)

        binding = ActivityQrConnectionBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The graph is inflated by hand so its start destination can be set before setGraph is
        // called.
        val graph = navHostFragment.navController.navInflater.inflate(R.navigation.qr_vm_connection_nav)

        val navController = navHostFragment.navController

        // Get the deep link URI from the intent
        val deepLinkUri = intent?.data
        // Extract the connection URL from the deep link URI
        if (deepLinkUri?.getQueryParameter("connectionUrl") != null) {
            val connectionUrl = deepLinkUri.getQueryParameter("connectionUrl")
            if (connectionUrl != null) {
                // Store the connection URL as scanned code and start from mode selection
                Log.d("DeepLink", "connectionUrl = $connectionUrl")
                scanQrCodeUtils.scannedQrCode = connectionUrl
                graph.setStartDestination(R.id.selectModeFragment)
                navController.setGraph(graph, null)
            }
        } else {
            // Only a true flag opens the QR connection screen. A false or null flag falls back to
            // mode selection.
            if (ConnectionUtils.bleConnectionKo == true) {
                graph.setStartDestination(R.id.qrConnectionFragment)
                navController.setGraph(graph, null)
            } else {
                graph.setStartDestination(R.id.selectModeFragment)
                navController.setGraph(graph, null)
            }
        }
    }
}
