package com.renrafen.vending.ui.notificationDetail

import android.os.Bundle
import com.renrafen.vending.R
import com.renrafen.vending.model.singlerow.NotificationDetail
import com.renrafen.vending.ui.activity.BaseActivity
import com.renrafen.vending.ui.utils.setPlainScreen

/**
 * Detail of a notification, opened from the notification list, the main page and the push
 * receivers: the title and text of the NOTIFICATION_OBJ extra, or else its NOTIFICATION_TYPE.
 */
class NewNotificationDetailActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val detail = intent.getSerializableExtra("NOTIFICATION_OBJ") as NotificationDetail?
        val text = if (detail != null) {
            listOfNotNull(detail.textTitle, detail.textDescription).joinToString("\n")
        } else intent.getStringExtra("NOTIFICATION_TYPE")
        setPlainScreen(R.string.screen_notification_detail, text)
    }
}
