/*
 * Robolectric tests of the storage layer without UI: PIN, vault encryption, the permit store and
 * blob files. restart builds a new AppContainer over the same application files with the vault
 * locked, like a cold launch. Data becomes readable only after pin.verify succeeds.
 */
package com.mivolia.hotworkpad.data

import androidx.test.core.app.ApplicationProvider
import com.mivolia.hotworkpad.HotWorkPadApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DataTest {
    private val app: HotWorkPadApp = ApplicationProvider.getApplicationContext()

    /** A container as a fresh start builds it: same files, vault locked. */
    private fun restart() = AppContainer(app)

    @Test fun pinOpensTheVaultOnlyWhenRight() {
        val c = restart()
        assertFalse(c.pin.isSet)
        c.pin.setPin("1234")
        val p = c.permits.createDraft()
        val next = restart()
        // The vault is still locked, so loading yields nothing. The same call after verify("1234")
        // yields the draft.
        next.permits.loadAll()
        assertTrue(next.permits.permits.value.isEmpty())
        assertFalse(next.pin.verify("4321"))
        assertTrue(next.pin.verify("1234"))
        next.permits.loadAll()
        assertEquals(listOf(p.id), next.permits.permits.value.map { it.id })
    }

    @Test fun changePinReencryptsUnderTheNewPinOnly() {
        val c = restart()
        c.pin.setPin("1234")
        val p = c.permits.createDraft()
        val photo = c.permits.putPhoto(p.id, "before", byteArrayOf(1, 2, 3))
        // Refused cases: a wrong current PIN, a confirmation that differs, the five-digit "65432",
        // and a non-digit entry.
        assertFalse(c.vault.changePin("9999", "654321", "654321"))
        assertFalse(c.vault.changePin("1234", "654321", "654320"))
        assertFalse(c.vault.changePin("1234", "65432", "65432"))
        assertFalse(c.vault.changePin("1234", "65432a", "65432a"))
        // A fresh container still accepts 1234, so the failed attempts wrote nothing.
        assertTrue(restart().pin.verify("1234"))

        assertTrue(c.vault.changePin("1234", "654321", "654321"))
        val next = restart()
        assertFalse(next.pin.verify("1234"))
        assertTrue(next.pin.verify("654321"))
        next.permits.loadAll()
        assertEquals(p.number, next.permits.permits.value.single().number)
        // The photo blob reads back after restart under the new PIN, so blobs were re-encrypted as
        // well as permits.
        assertEquals(listOf<Byte>(1, 2, 3), next.permits.readPhoto(photo)!!.toList())
    }

    @Test fun wipeAllLeavesNoPinAndAnEmptyBoard() {
        val c = restart()
        c.pin.setPin("1234")
        c.permits.createDraft()
        c.vault.wipeAll()
        c.permits.loadAll()
        assertTrue(c.permits.permits.value.isEmpty())
        assertFalse(restart().pin.isSet)
        assertTrue(c.vault.permitsDir.list()!!.isEmpty())
        c.pin.setPin("1111")
        // Numbering restarts at 00001, so the wipe also reset the counter.
        assertEquals("HWP-00001", c.permits.createDraft().number)
    }

    @Test fun loadAllSkipsACorruptFile() {
        val c = restart()
        c.pin.setPin("1234")
        val p = c.permits.createDraft()
        // One file is unsealed text. The other is sealed but holds truncated JSON. loadAll must
        // skip both.
        File(c.vault.permitsDir, "broken.json").writeText("{not sealed")
        c.vault.write(File(c.vault.permitsDir, "garbage.json"), "{\"id\":".toByteArray())
        c.permits.loadAll()
        assertEquals(listOf(p.id), c.permits.permits.value.map { it.id })
    }

    @Test fun draftsAreNumberedInTurn() {
        val c = restart()
        c.pin.setPin("1234")
        val first = c.permits.createDraft()
        assertEquals("HWP-00001", first.number)
        assertEquals("HWP-00002", c.permits.createDraft().number)
        // nextNumber only previews the next number. The list still has two permits.
        assertEquals("HWP-00003", c.permits.nextNumber())
        // A draft's window is 8 h: 8 × 3_600_000 = 28_800_000 ms.
        assertEquals(first.startAt!! + 8 * 3_600_000L, first.expiryAt)
        assertEquals(2, c.permits.permits.value.size)
    }

    @Test fun deleteRemovesThePermitWithItsBlobs() {
        val c = restart()
        c.pin.setPin("1234")
        val p = c.permits.createDraft()
        val sig = c.permits.putSignature(p.id, "issuer", byteArrayOf(9))
        c.permits.save(p.copy(issuerSignatureName = sig))
        c.permits.delete(p.id)
        assertTrue(c.permits.permits.value.isEmpty())
        // The signature is gone both through the store and as a file in sigsDir.
        assertNull(c.permits.readSignature(sig))
        assertFalse(File(c.vault.sigsDir, sig).exists())
    }
}
