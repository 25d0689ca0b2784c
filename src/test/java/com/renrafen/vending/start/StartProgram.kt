package com.renrafen.vending.start

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.renrafen.vending.util.network.testBackend
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The program's start under Robolectric (its host here), run by the README's start command
 * (`mvn test -Dtest=StartProgram`; its name keeps it out of the plain test run): starts the backend
 * stand-in on 127.0.0.1 and points the app at it, starts the application and the manifest's
 * LAUNCHER activity (following it to the screen it hands over to, if it finishes at once), prints
 * the first screen's visible texts and saves a PNG of it in
 * target/first-screen.png where Robolectric can draw.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartProgram {
    @Test
    fun start() {
        println("backend stand-in on ${testBackend.baseUrl()}")
        val app = RuntimeEnvironment.getApplication()
        println("started ${app.javaClass.name}")
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        if (launch == null) {
            println("no LAUNCHER activity is in the build yet: only the application was started")
            return
        }
        var activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<out Activity>, launch)
            .setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("launched: ${activity.javaClass.name}")
        // The launcher may hand over to another screen and finish (with nobody logged in, the login).
        val next = shadowOf(activity).nextStartedActivity
        if (activity.isFinishing && next?.component != null) {
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<out Activity>, next)
                .setup().get()
            shadowOf(Looper.getMainLooper()).idle()
        }
        val root = activity.window.decorView
        println("first screen: ${activity.javaClass.name}")
        texts(root).forEach { println("  $it") }
        try {
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/first-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screen saved to target/first-screen.png")
        } catch (e: Throwable) {
            println("no PNG: Robolectric cannot draw here ($e)")
        }
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
