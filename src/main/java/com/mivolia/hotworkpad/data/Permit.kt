/*
 * Holds one hot-work permit as an immutable, serializable record and works out what still blocks
 * starting work or closing it. Each check returns a list of readable labels, and an empty list
 * means the step may go ahead. The fire-watch helpers compare fireWatchEndsAt with a clock the
 * caller supplies. canClose calls fireWatchComplete with its own now, so both read the same
 * instant.
 */
package com.mivolia.hotworkpad.data

import kotlinx.serialization.Serializable

@Serializable
data class Permit(
    val id: String,
    val number: String,
    val createdAt: Long,
    val updatedAt: Long,
    val location: String = "",
    val workType: WorkType = WorkType.WELD,
    val startAt: Long? = null,
    val expiryAt: Long? = null,
    val combustiblesCleared35ft: Boolean? = null,
    val extinguisherOnHand: Boolean? = null,
    val gasReading: String = "",
    val issuerName: String = "",
    val welderName: String = "",
    val fireWatchName: String = "",
    val issuerSignatureName: String? = null,
    val welderSignatureName: String? = null,
    val beforePhotoName: String? = null,
    val afterPhotoName: String? = null,
    val lastSparkAt: Long? = null,
    val fireWatchMinutes: Int = 60,
    val fireWatchStartedAt: Long? = null,
    val fireWatchEndsAt: Long? = null,
    val rounds: List<FireWatchRound> = emptyList(),
    val status: PermitStatus = PermitStatus.DRAFT,
    val closedAt: Long? = null,
    val exportedAt: Long? = null,
    val job: String = "",
    val work: String = "",
    /** Every permit here is made on this phone. */
    val local: Boolean = true,
    val deviceName: String? = null,
) {
    /**
     * Clamps at zero, and a missing end time also gives zero: with an end of 10_000 and now 4_000
     * it returns 6_000, and with now 12_000 it returns 0 rather than -2_000.
     */
    fun fireWatchRemainingMs(now: Long = System.currentTimeMillis()): Long =
        fireWatchEndsAt?.let { (it - now).coerceAtLeast(0L) } ?: 0L

    /**
     * With no end time the watch counts as incomplete, so canClose keeps reporting it until
     * fireWatchEndsAt is set.
     */
    fun fireWatchComplete(now: Long = System.currentTimeMillis()): Boolean =
        fireWatchEndsAt?.let { now >= it } ?: false

    fun canStartWork(): List<String> {
        val missing = mutableListOf<String>()
        if (location.isBlank()) missing += "Location"
        if (startAt == null) missing += "Start time"
        if (expiryAt == null) missing += "Expiry time"
        // Both nullable checks must be exactly true, so an unanswered null and a false both add
        // the label.
        if (combustiblesCleared35ft != true) missing += "35-ft combustible check"
        if (extinguisherOnHand != true) missing += "Extinguisher on hand"
        if (gasReading.isBlank()) missing += "Gas reading"
        if (issuerName.isBlank()) missing += "Issuer name"
        if (welderName.isBlank()) missing += "Welder name"
        if (fireWatchName.isBlank()) missing += "Fire-watch name"
        // Signatures and the photo count as present whenever their name is non-null, even if that
        // name is blank.
        if (issuerSignatureName == null) missing += "Issuer signature"
        if (welderSignatureName == null) missing += "Welder signature"
        if (beforePhotoName == null) missing += "Before photo"
        return missing
    }

    fun canClose(now: Long = System.currentTimeMillis()): List<String> {
        val missing = mutableListOf<String>()
        // FIRE_WATCH and CLOSED both pass this check, and any other status adds the label.
        if (status != PermitStatus.FIRE_WATCH && status != PermitStatus.CLOSED) missing += "Fire watch has not been started"
        if (!fireWatchComplete(now)) missing += "Fire-watch clock is still running"
        if (afterPhotoName == null) missing += "After close-out photo"
        return missing
    }
}
