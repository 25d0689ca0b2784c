/*
 * Fills the account screen with the logged user's mobile number, read from Realm. A tap on the
 * picture checks Realm for a recorded consent. Without one, the fragment posts
 * SendProfileImgConsentEvent on the Otto bus and waits for OpenProfileImgDialog, and it only hears
 * that event while it is registered, between onResume and onPause. takePicture has the camera
 * write into one cache file through the FileProvider. A successful capture then uploads that file,
 * fetches the profile again and passes its image address to the host. The upload subscription
 * lives in disposables, which onDestroyView clears.
 */
package com.renrafen.vending.ui.user_profile.profile

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.renrafen.vending.R
import com.renrafen.vending.manager.eventbus.BusManager
import com.renrafen.vending.manager.eventbus.event.OpenProfileImgDialog
import com.renrafen.vending.manager.eventbus.event.SendProfileImgConsentEvent
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.persistence.realm.RealmManager
import com.renrafen.vending.ui.utils.bindPlainScreen
import com.renrafen.vending.util.network.SmartVendingClient
import com.squareup.otto.Subscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.realm.Realm
import java.io.File

/**
 * The account tab: the logged user's phone number, the transaction history
 * (newTransactionHistoryFragment) and the change of the profile picture. The
 * first change asks the server to record the user's consent (through the main page); the photo is
 * taken with the camera, whose permission the main page asks for under request code 102, then
 * uploaded, and the host, a ProfileChangesListener, is told the picture's new address.
 */
class NewProfileFragment : Fragment(R.layout.fragment_new_profile) {

    /**
     * The host activity is reached with an as? cast, so a host that does not implement this
     * interface is simply not told.
     */
    interface ProfileChangesListener {
        fun onProfilePictureChanged(profileUrl: String?)
    }

    private val disposables = CompositeDisposable()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // use closes the Realm, so the number is read inside the block. A null user gives null
        // text, which bindPlainScreen leaves hidden.
        val mobile = Realm.getDefaultInstance().use { RealmManager.getLoggedUser(it)?.mobile }
        view.bindPlainScreen(R.string.screen_profile, mobile)
        ViewCompat.requireViewById<View>(view, R.id.profileChangePicture).setOnClickListener {
            // Any non-null profileImgConsent counts as consent.
            val hasConsent = Realm.getDefaultInstance().use { RealmManager.getLoggedUser(it)?.profileImgConsent } != null
            // Without consent the camera does not open yet; it opens only when
            // OpenProfileImgDialog arrives.
            if (hasConsent) takePicture() else BusManager.getInstance().post(SendProfileImgConsentEvent())
        }
        ViewCompat.requireViewById<View>(view, R.id.profileTransactionsHistory).setOnClickListener {
            findNavController().navigate(R.id.newTransactionHistoryFragment)
        }
    }

    override fun onResume() {
        super.onResume()
        // Events posted while the fragment is paused do not reach it.
        BusManager.getInstance().register(this)
    }

    override fun onPause() {
        super.onPause()
        BusManager.getInstance().unregister(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        disposables.clear()
    }

    /** The server recorded the consent. */
    @Subscribe
    fun onOpenProfileImgDialog(event: OpenProfileImgDialog) {
        takePicture()
    }

    private fun takePicture() {
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            launchIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, getOutputMediaFileUri(requireContext())))
        } else {
            // The request is made through the activity, so the grant comes back to the activity's
            // onRequestPermissionsResult with code 102, not to this fragment.
            ActivityCompat.requestPermissions(requireActivity(), arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION_RC)
        }
    }

    /** Starts the camera, which writes the photo to getOutputMediaFileUri. */
    fun launchIntent(intent: Intent) {
        // The result comes back to onActivityResult under code 100.
        startActivityForResult(intent, TAKE_PICTURE_RC)
    }

    /**
     * Shows a dialog whose OK button only closes it.
     */
    fun showAlertToUseCamera() {
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.profile_camera_needed)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled capture, or any other request code, stops here, and nothing is uploaded.
        if (requestCode != TAKE_PICTURE_RC || resultCode != Activity.RESULT_OK) return
        val context = requireContext()
        // The profile is fetched only after the upload succeeds. subscribeOn runs both network
        // calls on io threads, and observeOn delivers the outcome on the main thread.
        disposables.add(
            SmartVendingClient.uploadProfileImage(context, pictureFile(context))
                .flatMapMaybe { SmartVendingClient.getProfileData(context, UserDAO.getLoggedUserId()) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ (activity as? ProfileChangesListener)?.onProfilePictureChanged(it.userProfileImgUrl) }, {
                    // A failure of either call shows the same retry message.
                    it.printStackTrace()
                    AlertDialog.Builder(context)
                        .setMessage(R.string.generic_temporary_error_retry)
                        .setPositiveButton(android.R.string.ok, null)
                        .show()
                })
        )
    }

    companion object {
        private const val CAMERA_PERMISSION_RC = 102
        private const val TAKE_PICTURE_RC = 100

        /**
         * Capture and upload share this one fixed path, so each new photo replaces the last.
         */
        private fun pictureFile(context: Context) = File(context.cacheDir, "profile_picture.jpg")

        /** Where the camera writes the photo, shared through the app's file provider. */
        @JvmStatic
        fun getOutputMediaFileUri(context: Context): Uri =
            FileProvider.getUriForFile(context, context.packageName + ".fileprovider", pictureFile(context))
    }
}
