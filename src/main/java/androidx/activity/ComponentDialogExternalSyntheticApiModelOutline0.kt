/*
 * Gathers static one-line helpers, each wrapping one framework constructor, property setter, cast
 * or getter, so callers reach these platform types through a single method call. The object holds
 * no state, so calls may come in any order, and most overloads share the name m and differ only by
 * parameter types.
 */
package androidx.activity

import android.app.NotificationChannel
import android.content.res.Configuration
import android.graphics.RenderNode
import android.hardware.camera2.params.OutputConfiguration
import android.util.Size
import android.view.WindowInsetsAnimationControlListener
import android.view.WindowManager
import android.view.inputmethod.EditorBoundsInfo
import android.view.inspector.InspectionCompanion
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

object `ComponentDialog$$ExternalSyntheticApiModelOutline0` {
    @JvmStatic
    fun m(name: String, channelName: CharSequence, importance: Int): NotificationChannel {
        return NotificationChannel(name, channelName, importance)
    }

    @JvmStatic
    fun m(configuration: Configuration, colorMode: Int) {
        configuration.colorMode = colorMode
    }

    @JvmStatic
    fun m(name: String): RenderNode {
        return RenderNode(name)
    }

    @JvmStatic
    fun m(size: Size, klass: Class<*>): OutputConfiguration {
        return OutputConfiguration(size, klass)
    }

    @JvmStatic
    fun m(obj: Any?): WindowInsetsAnimationControlListener? {
        // A null argument yields null, while a non-null object of another type throws
        // ClassCastException.
        return obj as WindowInsetsAnimationControlListener?
    }

    @JvmStatic
    fun m(params: WindowManager.LayoutParams, layoutInDisplayCutoutMode: Int) {
        // Mutates the caller's params in place and returns nothing.
        params.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode
    }

    @JvmStatic
    fun m(): EditorBoundsInfo.Builder {
        return EditorBoundsInfo.Builder()
    }

    @JvmStatic
    fun m_3(): InspectionCompanion.UninitializedPropertyMapException {
        return InspectionCompanion.UninitializedPropertyMapException()
    }

    @JvmStatic
    fun m_4(obj: Any?): OnBackInvokedCallback? {
        return obj as OnBackInvokedCallback?
    }

    @JvmStatic
    fun m(componentDialog: ComponentDialog): OnBackInvokedDispatcher {
        return componentDialog.getOnBackInvokedDispatcher()
    }
}
