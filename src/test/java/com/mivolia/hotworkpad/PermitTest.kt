/*
 * Robolectric UI tests of the permit editor reached from Home. One test fills every start
 * requirement through the screen, signs twice, takes the before photo and starts work, then checks
 * the stored permit. The others seed permits with savedPermit and cover a single missing item,
 * deleting a draft, and the start and end buttons. sign opens the first pad still showing "Tap to
 * sign", draws one stroke and saves it.
 */
package com.mivolia.hotworkpad

import android.Manifest
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import com.mivolia.hotworkpad.data.PermitStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The permit screen, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class PermitTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun sign(title: String) {
        // Index 0 works for both calls because a signed pad no longer shows the prompt.
        rule.onAllNodesWithText("Tap to sign")[0].performScrollTo().performClick()
        // Two nodes with the title show the signing dialog is open.
        rule.onAllNodesWithText(title).assertCountEquals(2)
        // One stroke across the tagged canvas, so Save has a drawing to store.
        rule.onNodeWithTag("signature").performTouchInput { swipe(centerLeft, bottomRight) }
        rule.onNodeWithText("Save").performClick()
    }

    @Test fun fillSignPhotographAndStartWork() {
        rule.firstRun()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        rule.onNodeWithContentDescription("New permit").performClick()
        rule.onNodeWithText("• Before photo").assertExists()
        rule.node("Location").performTextInput("Bay 4")
        // The first two Yes buttons answer the combustibles and extinguisher checks, which are
        // asserted true below.
        rule.onAllNodesWithText("Yes")[0].performScrollTo().performClick()
        rule.onAllNodesWithText("Yes")[1].performScrollTo().performClick()
        rule.node("Gas reading").performTextInput("0% LEL")
        rule.node("Issuer name").performTextInput("Ann")
        rule.node("Welder name").performTextInput("Bo")
        rule.node("Fire-watch name").performTextInput("Cy")
        sign("Issuer signature")
        sign("Welder signature")
        rule.node("Tap to take photo").performClick()
        rule.deliverPhoto()
        // The "Still needed" list disappears once every requirement is met.
        rule.onNodeWithText("Still needed").assertDoesNotExist()
        rule.onNodeWithText("Issued by Ann", substring = true).assertExists()
        rule.node("Mark work started").performClick()

        val p = container.permits.permits.value.single()
        assertEquals(PermitStatus.OPEN, p.status)
        assertEquals("Bay 4", p.location)
        assertTrue(p.combustiblesCleared35ft == true && p.extinguisherOnHand == true)
        assertNotNull(container.permits.readSignature(p.welderSignatureName!!))
        assertNotNull(container.permits.readPhoto(p.beforePhotoName!!))
        rule.onNodeWithText("Last spark — start fire watch").assertExists()
    }

    @Test fun oneItemLeftEmptyKeepsStartDisabled() {
        rule.firstRun()
        // The empty gas reading is the only unmet item, so exactly one bullet shows.
        val p = savedPermit { it.copy(gasReading = "") }
        rule.onNodeWithText(p.number).performClick()
        rule.onNodeWithText("• Gas reading").assertExists()
        rule.onAllNodesWithText("•", substring = true).assertCountEquals(1)
        rule.node("Mark work started").assertIsNotEnabled()
    }

    @Test fun deleteDraftRemovesItFromHome() {
        rule.firstRun()
        rule.onNodeWithContentDescription("New permit").performClick()
        rule.node("Delete draft").performClick()
        rule.onNodeWithText("Delete").performClick()
        rule.onNodeWithText("No permits on this phone.").assertExists()
        assertTrue(container.permits.permits.value.isEmpty())
    }

    @Test fun windowButtonsSetTheRealWindow() {
        rule.firstRun()
        // The start is an hour before creation. The expiry is left as createDraft set it, 8 h
        // after the draft's own start.
        val p = savedPermit { it.copy(startAt = it.createdAt - 3_600_000) }
        rule.onNodeWithText(p.number).performClick()
        rule.onNodeWithText("Start: ", substring = true).performScrollTo().performClick()
        rule.onNodeWithText("End: ", substring = true).performScrollTo().performClick()
        val saved = container.permits.get(p.id)!!
        // After the two taps, start is no earlier than creation and expiry has moved before the
        // seeded one.
        assertTrue(saved.startAt!! >= p.createdAt && saved.expiryAt!! < p.expiryAt!!)
    }
}
