package com.mivolia.hotworkpad.data

import android.content.Context
import android.os.Build
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * File-backed permit store: one JSON file per permit in the vault's permits
 * dir, photos and signatures as separate blobs in the vault.
 */
class PermitRepository(context: Context, private val vault: Vault) {

    /**
     * Extra fields in stored files are ignored, and defaults are written so every field appears in
     * the file.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val appContext = context.applicationContext

    private val _permits = MutableStateFlow<List<Permit>>(emptyList())
    /** Newest-first by creation time. */
    val permits: StateFlow<List<Permit>> = _permits.asStateFlow()

    /** App-private cache dir for camera temp files. */
    fun captureDir(): File = File(appContext.cacheDir, "capture").apply { mkdirs() }

    /** Read the permits dir into the board state; unreadable files are skipped. */
    fun loadAll() {
        // A missing or unreadable dir yields an empty board rather than an error.
        _permits.value = vault.permitsDir.listFiles()
            ?.filter { it.isFile && it.name.endsWith(".json") }
            ?.mapNotNull { f ->
                runCatching { vault.read(f)?.let { json.decodeFromString<Permit>(it.decodeToString()) } }.getOrNull()
            }
            ?.sortedByDescending { it.createdAt }
            ?: emptyList()
    }

    fun get(id: String): Permit? = _permits.value.find { it.id == id } ?: readFromDisk(id)

    private fun readFromDisk(id: String): Permit? =
        vault.read(File(vault.permitsDir, "$id.json"))
            ?.let { runCatching { json.decodeFromString<Permit>(it.decodeToString()) }.getOrNull() }

    /** Next permit number, zero-padded, without consuming it. */
    fun nextNumber(): String {
        val n = vault.prefs.getInt(KEY_NEXT, 1)
        // Pads to at least five digits: 42 gives HWP-00042, 123456 gives HWP-123456.
        return "HWP-%05d".format(n)
    }

    /** Create a draft with fresh id/number/timestamps and save it. */
    fun createDraft(): Permit {
        val now = System.currentTimeMillis()
        val n = vault.prefs.getInt(KEY_NEXT, 1)
        // The counter advances here, so nextNumber then previews the following number: a stored 7
        // yields HWP-00007 and leaves 8.
        vault.prefs.edit().putInt(KEY_NEXT, n + 1).apply()
        return Permit(
            id = UUID.randomUUID().toString(),
            number = "HWP-%05d".format(n),
            createdAt = now,
            updatedAt = now,
            startAt = now,
            expiryAt = now + EIGHT_HOURS,
            fireWatchMinutes = 60,
            deviceName = Build.MODEL,
        ).also { save(it) }
    }

    fun save(permit: Permit) {
        // Every save restamps updatedAt, overriding whatever the caller passed.
        val p = permit.copy(updatedAt = System.currentTimeMillis())
        vault.write(File(vault.permitsDir, "${p.id}.json"), json.encodeToString(p).toByteArray())
        val rest = _permits.value.filterNot { it.id == p.id }
        // Replaces any earlier copy with the same id. Order stays by createdAt, so edits never
        // move a permit on the board.
        _permits.value = (listOf(p) + rest).sortedByDescending { it.createdAt }
    }

    fun delete(id: String) {
        get(id)?.let { wipeBlobs(it) }
        vault.delete(File(vault.permitsDir, "$id.json"))
        _permits.value = _permits.value.filterNot { it.id == id }
    }

    private fun wipeBlobs(p: Permit) {
        p.issuerSignatureName?.let { vault.delete(File(vault.sigsDir, it)) }
        p.welderSignatureName?.let { vault.delete(File(vault.sigsDir, it)) }
        p.beforePhotoName?.let { vault.delete(File(vault.photosDir, it)) }
        p.afterPhotoName?.let { vault.delete(File(vault.photosDir, it)) }
        p.rounds.forEach { it.photoName?.let { n -> vault.delete(File(vault.photosDir, n)) } }
    }

    /** Stores a photo in the vault; returns the generated file name. */
    fun putPhoto(permitId: String, kind: String, jpeg: ByteArray): String {
        // The random UUID keeps names unique, so a second photo of the same kind never overwrites
        // the first.
        val name = "${permitId}_${kind}_${UUID.randomUUID()}.jpg"
        vault.write(File(vault.photosDir, name), jpeg)
        return name
    }

    fun putSignature(permitId: String, kind: String, png: ByteArray): String {
        val name = "${permitId}_${kind}_${UUID.randomUUID()}.png"
        vault.write(File(vault.sigsDir, name), png)
        return name
    }

    fun readPhoto(name: String): ByteArray? = vault.read(File(vault.photosDir, name))
    fun readSignature(name: String): ByteArray? = vault.read(File(vault.sigsDir, name))

    /** Move a camera temp file into the vault photo store and delete the
     *  source. Returns the stored file name. */
    suspend fun ingestCapture(src: File, permitId: String, kind: String): String =
        withContext(Dispatchers.IO) {
            val bytes = src.readBytes()
            src.delete()
            putPhoto(permitId, kind, bytes)
        }

    /** Sync state: permits live only on this phone, so no workpad is approved. */
    data class State(val workPadApproved: String? = null)

    fun getState(): State = State()

    /** Never synced: this app has no server. */
    val lastSyncMs: Long? = null

    /** The first permit whose fire watch is still running, if any. */
    fun activeFireWatch(): Permit? =
        _permits.value.firstOrNull { it.status == PermitStatus.FIRE_WATCH && !it.fireWatchComplete() }

    companion object {
        private const val KEY_NEXT = "permit.next"
        /**
         * 8 × 60 × 60 × 1000 = 28,800,000 ms.
         */
        private const val EIGHT_HOURS = 8 * 60 * 60 * 1000L
    }
}
