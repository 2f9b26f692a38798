/*
 * Plain JVM tests of Permit's rule methods: canStartWork lists each unmet requirement, canClose
 * lists what blocks closing at a given time, and fireWatchRemainingMs counts down. The fixture
 * ready meets every start requirement.
 */
package com.mivolia.hotworkpad.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules a permit must meet to start work and to close. */
class PermitRulesTest {
    private val ready = Permit(
        id = "p", number = "HWP-00001", createdAt = 0, updatedAt = 0, location = "Bay 4", startAt = 1, expiryAt = 2,
        combustiblesCleared35ft = true, extinguisherOnHand = true, gasReading = "0%", issuerName = "Ann",
        welderName = "Bo", fireWatchName = "Cy", issuerSignatureName = "i", welderSignatureName = "w",
        beforePhotoName = "b",
    )

    @Test fun canStartWorkListsEachUnmetRequirement() {
        assertTrue(ready.canStartWork().isEmpty())
        // false counts as unmet, just as null does below.
        assertEquals(listOf("35-ft combustible check"), ready.copy(combustiblesCleared35ft = false).canStartWork())
        assertEquals(listOf("Extinguisher on hand"), ready.copy(extinguisherOnHand = null).canStartWork())
        // A blank " " and an empty "" are both unmet, and they are listed in this order.
        assertEquals(listOf("Location", "Gas reading"), ready.copy(location = " ", gasReading = "").canStartWork())
        // A bare Permit with only id, number and times misses 12 requirements.
        assertEquals(12, Permit("p", "n", 0, 0).canStartWork().size)
    }

    @Test fun canCloseNeedsFireWatchFinishedClockAndAfterPhoto() {
        val watch = ready.copy(status = PermitStatus.FIRE_WATCH, fireWatchEndsAt = 10_000, afterPhotoName = "a")
        // now equal to the end time counts as finished, while 9_999 is still running. A CLOSED
        // permit also passes.
        assertTrue(watch.canClose(now = 10_000).isEmpty())
        assertTrue(watch.copy(status = PermitStatus.CLOSED).canClose(now = 10_000).isEmpty())
        assertEquals(listOf("Fire-watch clock is still running"), watch.canClose(now = 9_999))
        assertEquals(listOf("After close-out photo"), watch.copy(afterPhotoName = null).canClose(now = 10_000))
        // An OPEN permit with no end time gets both messages.
        assertEquals(
            listOf("Fire watch has not been started", "Fire-watch clock is still running"),
            watch.copy(status = PermitStatus.OPEN, fireWatchEndsAt = null).canClose(now = 10_000),
        )
    }

    @Test fun fireWatchRemainingIsClampedAtZero() {
        val watch = ready.copy(fireWatchEndsAt = 10_000)
        // 10_000 − 4_000 = 6_000. Past the end, or with no end time, the result is 0.
        assertEquals(6_000L, watch.fireWatchRemainingMs(now = 4_000))
        assertEquals(0L, watch.fireWatchRemainingMs(now = 12_000))
        assertEquals(0L, ready.fireWatchRemainingMs(now = 0))
    }
}
