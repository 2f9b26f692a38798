/*
 * Stores a captured photo file through the repository, then records the returned name on the
 * permit. Where it goes depends on the kind: "after" sets afterPhotoName, and kinds starting with
 * "round" set the photo on a single round.
 */
package com.mivolia.hotworkpad.ui.firewatch

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.mivolia.hotworkpad.data.Permit
import com.mivolia.hotworkpad.data.PermitRepository
import java.io.File

internal suspend fun takePictureIngest(
    repo: PermitRepository,
    file: File,
    permitId: String,
    kind: String,
    permitState: MutableState<Permit?>,
    remaining: MutableLongState,
) {
    val name = repo.ingestCapture(file, permitId, kind)
    // Any other kind still ingests the file but leaves the permit unchanged.
    when {
        kind == "after" -> persist(repo, permitId, permitState, remaining) { it.copy(afterPhotoName = name) }
        kind.startsWith("round") -> {
            // For example, "round:r7" gives rid "r7". Only the round with id r7 gets the name, and
            // if no id matches, the rounds stay unchanged.
            val rid = kind.removePrefix("round:")
            persist(repo, permitId, permitState, remaining) { p ->
                p.copy(rounds = p.rounds.map { r ->
                    if (r.id == rid) r.copy(photoName = name) else r
                })
            }
        }
    }
}
