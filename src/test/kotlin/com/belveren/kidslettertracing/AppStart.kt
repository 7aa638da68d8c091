/*
 * Boots the app under Robolectric through its launcher intent and renders the first screen it
 * shows into a PNG file.
 */
package com.belveren.kidslettertracing

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start, not a test: launches the manifest's launcher activity as a phone does, through
 * MainTTSApplication, and saves its first screen to target/start-screen.png. The README says how.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The launcher intent is resolved from the manifest, so the launched screen is whichever
        // activity is declared as launcher.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val screen = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        // setup runs create, start, post-create, resume and visible, so the window is laid out
        // before it is drawn.
        val activity = Robolectric.buildActivity(screen, intent).setup().get()
        // Idling the main looper runs any work the screen posted while starting, before the shot
        // is taken.
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        // The bitmap takes the decor view's laid-out size; a zero width or height would make
        // createBitmap throw.
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        // PNG is lossless, so the quality of 100 is ignored; the target directory must already
        // exist or opening the stream fails.
        File("target/start-screen.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${app.javaClass.simpleName} started ${screen.simpleName}; screen saved to target/start-screen.png")
    }
}
