package com.mivolia.hotworkpad

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.mivolia.hotworkpad.data.AppContainer
import com.mivolia.hotworkpad.data.Permit
import com.mivolia.hotworkpad.data.PermitStatus
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File

typealias PadRule = AndroidComposeTestRule<*, MainActivity>

val app: HotWorkPadApp get() = ApplicationProvider.getApplicationContext()
val container: AppContainer get() = app.container

/** The node with [text] on a scrolling screen, scrolled into view. */
fun PadRule.node(text: String) = onNodeWithText(text).performScrollTo()

fun PadRule.typePin(pin: String) {
    pin.forEach { onNodeWithText(it.toString()).performClick() }
    onNodeWithText("OK").performClick()
}

/**
 * Sets [pin] on the first-run screen, which opens Home. FileProvider caches its roots statically,
 * and each Robolectric test has its own cache dir, so the cache is cleared first.
 */
fun PadRule.firstRun(pin: String = "1234") {
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    typePin(pin)
    typePin(pin)
    waitForIdle()
}

/** A permit with every start requirement met, saved. */
fun savedPermit(status: PermitStatus = PermitStatus.DRAFT, edit: (Permit) -> Permit = { it }): Permit {
    val p = container.permits.createDraft().copy(
        location = "Bay 4", combustiblesCleared35ft = true, extinguisherOnHand = true, gasReading = "0% LEL",
        issuerName = "Ann", welderName = "Bo", fireWatchName = "Cy", issuerSignatureName = "i.png",
        welderSignatureName = "w.png", beforePhotoName = "b.jpg", status = status,
    ).let(edit)
    container.permits.save(p)
    return p
}

fun jpeg(width: Int = 40, height: Int = 30): ByteArray = ByteArrayOutputStream().also {
    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
}.toByteArray()

/**
 * Answers the camera the screen opened: a JPEG in the file behind its Uri, then RESULT_OK; waits
 * until the photo, ingested off the main thread, is saved to the permit.
 */
fun PadRule.deliverPhoto() {
    waitForIdle()
    val board = container.permits.permits.value
    val a = shadowOf(activity)
    val started = a.nextStartedActivityForResult
    val uri = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
    File(container.permits.captureDir(), uri.lastPathSegment!!).writeBytes(jpeg())
    runOnUiThread { a.receiveResult(started.intent, Activity.RESULT_OK, Intent()) }
    waitUntil(5_000) { container.permits.permits.value !== board }
    waitForIdle()
}
