package notification

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.renrafen.vending.R

/** The store pages the app sends the user to, and the support contact. */
object SupportManager {

    fun retrieveStoreAppDetailsIntent(activity: Activity): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${activity.packageName}"))

    /** The maker's apps in the store, found by the app's name as publisher. */
    fun retrieveStoreDeveloperPageIntent(context: Context): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:" + Uri.encode(context.getString(R.string.app_name))))

    fun retrieveContactMailMessage(activity: Activity): String =
        activity.getString(R.string.support_contact_mail_message, activity.getString(R.string.support_mail))
}
