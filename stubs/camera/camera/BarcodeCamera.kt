/*
 * Stand-in for the phone's back camera with ML Kit's barcode scanner (a device, and a scanner whose
 * library is native), which cannot work here: CameraX starts on this host but finds no camera.
 * A scanner screen opens it on its view model's barcode channel once CameraX is ready; a code held
 * in front of it (show) reaches that channel as ML Kit's Barcode, as the scanner hands on a code
 * it reads in a frame. It sees nothing while no screen has it open.
 */
package camera

import android.graphics.Point
import android.graphics.Rect
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import kotlinx.coroutines.channels.SendChannel

object BarcodeCamera {

    private var barcodes: SendChannel<Barcode>? = null

    /** The screen's scanner runs until owner is destroyed, and hands each code it reads to barcodes. */
    fun open(owner: LifecycleOwner, barcodes: SendChannel<Barcode>) {
        this.barcodes = barcodes
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY && this.barcodes === barcodes) this.barcodes = null
        })
    }

    /** A QR code in front of the camera: false when no scanner is open or its screen is still busy with a code. */
    fun show(code: String): Boolean = barcodes?.trySend(Barcode(QrCode(code)))?.isSuccess == true

    private class QrCode(private val code: String) : BarcodeSource {
        override fun getFormat() = Barcode.FORMAT_QR_CODE
        override fun getValueType() = Barcode.TYPE_TEXT
        override fun getRawValue() = code
        override fun getDisplayValue() = code
        override fun getRawBytes() = code.toByteArray()
        override fun getBoundingBox(): Rect? = null
        override fun getCornerPoints(): Array<Point>? = null
        override fun getCalendarEvent(): Barcode.CalendarEvent? = null
        override fun getContactInfo(): Barcode.ContactInfo? = null
        override fun getDriverLicense(): Barcode.DriverLicense? = null
        override fun getEmail(): Barcode.Email? = null
        override fun getGeoPoint(): Barcode.GeoPoint? = null
        override fun getPhone(): Barcode.Phone? = null
        override fun getSms(): Barcode.Sms? = null
        override fun getUrl(): Barcode.UrlBookmark? = null
        override fun getWifi(): Barcode.WiFi? = null
    }
}
