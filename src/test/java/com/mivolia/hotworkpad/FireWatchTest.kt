/*
 * Robolectric UI tests that open a seeded permit from Home, then its fire-watch or close-out
 * screen, and check what lands in the store. They cover status, fireWatchEndsAt, rounds, closedAt
 * and exportedAt. They also check the foreground service started for the watch, with its
 * notification. Finally they check PDFs written through the document picker, which the shadow
 * activity answers with a chosen Uri. Seeded end times are offsets from now, so each test picks
 * whether the clock is still running or has ended.
 */
package com.mivolia.hotworkpad

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import android.Manifest
import com.mivolia.hotworkpad.data.FireWatchRound
import com.mivolia.hotworkpad.data.Permit
import com.mivolia.hotworkpad.data.PermitStatus
import com.mivolia.hotworkpad.timer.FireWatchService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Fire watch, close-out and export, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class FireWatchTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * This is read when the test object is built, before any click, so every time the app stamps
     * later is at least this value.
     */
    private val now = System.currentTimeMillis()

    /** Opens [p] from Home, then its fire-watch / close-out screen. */
    private fun openWatch(p: Permit, button: String = "Open fire-watch clock") {
        rule.onNodeWithText(p.number).performClick()
        rule.node(button).performClick()
    }

    @Test fun lastSparkStartsFireWatchAndService() {
        rule.firstRun()
        val p = savedPermit(PermitStatus.OPEN)
        rule.onNodeWithText(p.number).performClick()
        // The button only asks first; the dialog's "Start fire watch" confirms.
        rule.node("Last spark — start fire watch").performClick()
        rule.onNodeWithText("Start fire watch").performClick()
        rule.onNodeWithText("Round log").assertExists()

        val saved = container.permits.get(p.id)!!
        assertEquals(PermitStatus.FIRE_WATCH, saved.status)
        // The end time is about one hour (3_600_000 ms) past now, with 1 s of slack below and 100
        // s of slack above for the time the test takes to reach the click.
        assertTrue(saved.fireWatchEndsAt!! - now in 3_599_000..3_700_000)
        // This is the Intent the app used to start the service. Its "endsAt" extra must match the
        // stored end time.
        val intent = shadowOf(app).nextStartedService
        assertEquals(saved.fireWatchEndsAt, intent.getLongExtra("endsAt", 0))
        // Runs onCreate and onStartCommand with that Intent, so the service posts its foreground
        // notification from the same extras.
        val service = Robolectric.buildService(FireWatchService::class.java, intent).create().startCommand(0, 1).get()
        val shown = shadowOf(service).lastForegroundNotification!!
        // "android.title" is the Notification extras key for the title. when carries the watch's
        // end time.
        assertEquals("Fire watch · ${p.number}", shown.extras.getString("android.title"))
        assertEquals(saved.fireWatchEndsAt, shown.`when`)
    }

    @Test fun roundsShowOldestFirst() {
        rule.firstRun()
        // The stored rounds are out of order: "second" at now − 1 s comes before "first" at now −
        // 90 s. The screen must still show "first" on top.
        val p = savedPermit(PermitStatus.FIRE_WATCH) {
            it.copy(
                fireWatchEndsAt = now + 600_000,
                rounds = listOf(FireWatchRound("b", now - 1_000, true, note = "second"), FireWatchRound("a", now - 90_000, true, note = "first")),
            )
        }
        openWatch(p)
        rule.node("Log a round").performClick()
        rule.onNodeWithText("Not clear").performClick()
        rule.onNodeWithText("Note (optional)").performTextInput("third")
        rule.onNodeWithText("Save round").performClick()
        val top = { text: String -> rule.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y }
        assertTrue(top("first") < top("second") && top("second") < top("third"))
        // The new "Not clear" round is appended last to the stored list.
        assertEquals(false, container.permits.get(p.id)!!.rounds.last().clear)
    }

    @Test fun closeWaitsForClockAndAfterPhoto() {
        rule.firstRun()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // running still has 10 minutes on its clock but already has its after photo. done ended 1
        // s ago and lacks only the photo. Granting CAMERA lets "Take after photo" open the camera
        // straight away.
        val running = savedPermit(PermitStatus.FIRE_WATCH) { it.copy(fireWatchEndsAt = now + 600_000, afterPhotoName = "a.jpg") }
        val done = savedPermit(PermitStatus.FIRE_WATCH) { it.copy(fireWatchEndsAt = now - 1_000) }
        openWatch(running)
        rule.node("• Fire-watch clock is still running").assertExists()
        rule.node("Mark permit closed").assertIsNotEnabled()
        // Two Backs: from the watch screen to the permit, then to Home.
        rule.onNodeWithText("‹ Back").performClick()
        rule.onNodeWithText("‹ Back").performClick()

        openWatch(done)
        rule.onNodeWithText("Fire watch complete").assertExists()
        rule.node("• After close-out photo").assertExists()
        rule.node("Mark permit closed").assertIsNotEnabled()
        rule.node("Take after photo").performClick()
        rule.deliverPhoto()
        rule.node("Mark permit closed").assertIsEnabled().performClick()
        val closed = container.permits.get(done.id)!!
        assertEquals(PermitStatus.CLOSED, closed.status)
        assertNotNull(closed.closedAt)
        // Once closed, the button turns into a disabled "Already closed".
        rule.node("Already closed").assertIsNotEnabled()
    }

    /**
     * Export fires ACTION_CREATE_DOCUMENT. The test answers RESULT_OK with uri as the data. The
     * waits let the picker launch and then let the write finish.
     */
    private fun pickExportFile(uri: Uri) {
        rule.node("Export PDF").performClick()
        rule.waitForIdle()
        val a = shadowOf(rule.activity)
        val started = a.nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.intent.action)
        rule.runOnUiThread { a.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri)) }
        rule.waitForIdle()
    }

    @Test fun exportWritesThreePagePdf() {
        rule.firstRun()
        val p = savedPermit(PermitStatus.CLOSED) {
            // One stored JPEG name serves as both the before and the after photo.
            val photo = container.permits.putPhoto(it.id, "after", jpeg())
            it.copy(fireWatchEndsAt = now - 1_000, beforePhotoName = photo, afterPhotoName = photo, rounds = listOf(FireWatchRound("r", now, true)))
        }
        openWatch(p, "Open closed record")
        val out = File(app.cacheDir, "permit.pdf")
        pickExportFile(Uri.fromFile(out))
        rule.onNodeWithText("PDF exported.").assertExists()
        val pdf = out.readBytes().decodeToString()
        // "/Count 3" is the page count in the page tree, so the app finished three pages for this
        // one-round permit.
        assertTrue(pdf.startsWith("%PDF-") && pdf.contains("/Count 3"))
        assertNotNull(container.permits.get(p.id)!!.exportedAt)

        // No provider serves this authority, so opening the stream fails. The screen shows that
        // failure's message.
        pickExportFile(Uri.parse("content://com.example.nowhere/permit.pdf"))
        rule.onNodeWithText("No content provider", substring = true).assertExists()
    }

    @Test fun exportCarriesRoundsOntoAnotherPage() {
        rule.firstRun()
        val p = savedPermit(PermitStatus.CLOSED) {
            val photo = container.permits.putPhoto(it.id, "round", jpeg(400, 300))
            // Four rounds (r0 to r3, at now to now + 3 ms), each with a 400×300 photo. The export
            // needs a fourth page, one more than the single-round export above.
            it.copy(fireWatchEndsAt = now - 1_000, rounds = List(4) { i -> FireWatchRound("r$i", now + i, true, photo) })
        }
        openWatch(p, "Open closed record")
        val out = File(app.cacheDir, "permit.pdf")
        pickExportFile(Uri.fromFile(out))
        assertTrue(out.readBytes().decodeToString().contains("/Count 4"))
    }
}
