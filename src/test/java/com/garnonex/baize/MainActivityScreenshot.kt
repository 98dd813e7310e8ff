/*
 * Renders MainActivity under Robolectric with native graphics and writes its first screen to a PNG
 * file. The truststore and base URL are set before the activity is built, so its first requests go
 * to the configured backend.
 */
package com.garnonex.baize

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.garnonex.baize.backend.BaizeBackend
import com.garnonex.baize.data.SessionStore
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Not part of the test suite (its name doesn't end in Test): the way to look at the app here. Starts
 * MainActivity under Robolectric against a running backend stand-in and saves a picture of the first screen.
 * Settings (system properties): baize.backend.url (default https://localhost:8443), baize.backend.truststore
 * (default target/baize-backend-truststore.p12, written by the stand-in) and baize.screenshot
 * (default target/baize-first-screen.png). See README.md.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class MainActivityScreenshot {
    @Test
    fun firstScreen() {
        BaizeBackend.trustInThisJvm(File(System.getProperty("baize.backend.truststore", "target/baize-backend-truststore.p12")))
        // Set before buildActivity, so the URL is already stored when the activity starts.
        SessionStore(RuntimeEnvironment.getApplication()).baseUrl = System.getProperty("baize.backend.url", "https://localhost:8443")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Fifty rounds of idling the main looper, with 20 ms sleeps between them, give background
        // work about a second to post results before drawing.
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val view = activity.window.decorView
        // The bitmap takes the decor view's laid-out size, which the 400 by 800 dp qualifier
        // fixes.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(System.getProperty("baize.screenshot", "target/baize-first-screen.png")).absoluteFile
        file.parentFile?.mkdirs()
        // PNG is lossless, so the quality value of 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot of the first screen: $file")
    }
}
