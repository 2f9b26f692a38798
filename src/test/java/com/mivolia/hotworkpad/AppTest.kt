/*
 * Robolectric UI tests that launch MainActivity through the Compose rule and cover first-run PIN
 * setup, lock and unlock, the Home list, Settings and wiping. Each test checks the text on screen
 * and also the app-wide container's pin and permit store. Every test except the first begins with
 * firstRun, which sets PIN 1234 and lands on Home. savedPermit seeds permits straight into the
 * store instead of going through the editor.
 */
package com.mivolia.hotworkpad

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.mivolia.hotworkpad.data.PermitStatus
import com.mivolia.hotworkpad.ui.components.formatStamp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Unlock, home and settings, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Expects no PIN at launch. Trace: "123" plus OK is three digits and is refused, but the entry
     * is kept. ⌫ trims it to "12" and "24" makes "1224". "1235" then fails the confirmation, and
     * only the confirmation is asked again, so typing "1224" finishes setup.
     */
    @Test fun firstRunSetsPinTypedTwice() {
        rule.onNodeWithText("Set a PIN").assertExists()
        rule.typePin("123")
        rule.onNodeWithText("Use 4 to 6 digits.").assertExists()
        rule.onNodeWithText("⌫").performClick()
        rule.typePin("24")
        rule.typePin("1235")
        rule.onNodeWithText("Those did not match.").assertExists()
        rule.onNodeWithText("Type it again").assertExists()
        rule.typePin("1224")
        rule.onNodeWithText("No permits on this phone.").assertExists()
        assertTrue(container.pin.verify("1224"))
    }

    @Test fun unlockWithPinAndLockAgain() {
        rule.firstRun()
        rule.onNodeWithContentDescription("Lock").performClick()
        rule.onNodeWithText("Unlock").assertExists()
        // A wrong PIN leaves the unlock screen up. The right one goes back to Home.
        rule.typePin("9999")
        rule.onNodeWithText("Wrong PIN.").assertExists()
        rule.typePin("1234")
        rule.onNodeWithText("No permits on this phone.").assertExists()
        // The session outlives the activity: a recreated one stays unlocked.
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("No permits on this phone.").assertExists()
    }

    @Test fun homeListsPermitsNewestFirst() {
        rule.firstRun()
        // The older draft has a blank location and no start time, which Home shows as "No location
        // yet" and "—". The newer permit is OPEN.
        val old = savedPermit { it.copy(createdAt = 1_000, location = " ", startAt = null) }
        val new = savedPermit(PermitStatus.OPEN) { it.copy(createdAt = 2_000, location = "Boiler room") }
        // The permits were saved directly to the store, so this waits for Home to recompose with
        // them.
        rule.waitForIdle()
        // Top edge in root coordinates: a smaller y sits higher, so newest first means new above
        // old.
        val top = { text: String -> rule.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y }
        assertTrue(top(new.number) < top(old.number))
        assertTrue(top("Boiler room") < top("No location yet"))
        rule.onNodeWithText("Open").assertExists()
        rule.onNodeWithText("Draft").assertExists()
        // Each row's second line joins "Weld" with the formatted start time, or with — when
        // startAt is null.
        rule.onNodeWithText("Weld  ·  ${formatStamp(new.startAt)}").assertExists()
        rule.onNodeWithText("Weld  ·  —").assertExists()
    }

    @Test fun settingsAboutAndChangePin() {
        rule.firstRun()
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.onNodeWithText("1.0").assertExists()
        rule.onNodeWithText("Demo / sample data (not professional advice)").assertExists()
        rule.onNodeWithText("Permits are cached on this device. Last sync: —").assertExists()
        rule.onNodeWithText("Disabled — demo mode does not use the Core").assertExists()
        // firstRun set 1234, so a current PIN of 9999 makes the change fail.
        rule.node("Current PIN").performTextInput("9999")
        rule.node("New PIN").performTextInput("654321")
        rule.node("Confirm new PIN").performTextInput("654321")
        rule.node("Change PIN").performClick()
        rule.onNodeWithText("Could not change the pin", substring = true).assertExists()
        // The new entries are kept: mending the current PIN alone is enough.
        rule.node("Current PIN").performTextReplacement("1234")
        rule.node("Change PIN").performClick()
        rule.onNodeWithText("PIN changed. Data re-encrypted.").assertExists()
        assertTrue(container.pin.verify("654321"))
        assertFalse(container.pin.verify("1234"))
        // Back from Settings returns to the unlocked Home screen.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("No permits on this phone.").assertExists()
    }

    @Test fun wipeCancelKeepsThenWipeReturnsToFirstRun() {
        rule.firstRun()
        savedPermit()
        rule.onNodeWithContentDescription("Settings").performClick()
        // This item only opens a confirmation. Cancel must close it and keep the one seeded
        // permit.
        rule.node("Wipe all local data…").performClick()
        rule.onNodeWithText("Cancel").performClick()
        rule.onNodeWithText("Wipe all local data?").assertDoesNotExist()
        assertEquals(1, container.permits.permits.value.size)
        rule.node("Wipe all local data…").performClick()
        // Confirming clears permits and the PIN, so the app falls back to first-run setup.
        rule.onNodeWithText("Wipe").performClick()
        rule.onNodeWithText("Set a PIN").assertExists()
        assertTrue(container.permits.permits.value.isEmpty())
        assertFalse(container.pin.isSet)
    }
}
