/*
 * Launches MainActivity in a 360×640 dp xhdpi Robolectric configuration. It runs pending
 * main-looper work so the first frame is drawn, then saves the window's decor view as a PNG.
 */
package com.mivolia.hotworkpad

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.test.core.app.ActivityScenario
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** Starts the app: mvn -q test -Dtest=Launch  -> target/launch.png */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Launch {
    @Test fun launch() {
        ActivityScenario.launch(MainActivity::class.java).onActivity { a ->
            ShadowLooper.idleMainLooper()
            savePng(a.window.decorView, "target/launch.png")
        }
    }
}

/** Draws [v] into a PNG file. */
fun savePng(v: View, path: String) {
    // The view must already be laid out, since createBitmap rejects a zero width or height.
    val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
    v.draw(Canvas(b))
    // Creates target/ if it is missing. PNG is lossless, so the quality of 100 has no effect.
    File(path).apply { parentFile?.mkdirs() }.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
