package com.mivolia.hotworkpad.ui.permit

import androidx.compose.runtime.MutableState

import com.mivolia.hotworkpad.data.Permit
import com.mivolia.hotworkpad.data.PermitRepository

import java.io.File

/** Ingests a captured photo and records its stored name in the matching photo slot. */
internal suspend fun storeCapture(
    repository: PermitRepository,
    file: File,
    permitId: String,
    kind: String,
    permitState: MutableState<Permit?>,
) {
    // Ingestion runs first so the stored name exists. An unrecognised kind still ingests the file
    // but leaves the permit unchanged.
    val stored = repository.ingestCapture(file, permitId, kind)
    persist(repository, permitId, permitState) { p ->
        when (kind) {
            "before" -> p.copy(beforePhotoName = stored)
            "after" -> p.copy(afterPhotoName = stored)
            else -> p
        }
    }
}
