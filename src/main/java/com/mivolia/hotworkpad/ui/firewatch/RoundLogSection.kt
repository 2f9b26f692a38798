/*
 * Draws a permit's rounds in logged order as a Compose section, reading everything from the Permit
 * passed in. Logging and photo capture are handed off: the log button sets the shared logOpenState
 * flag for its owner, and the photo button passes a key built from the round id to launchCamera.
 * Photo bytes are read from the repository on every composition, while decoding is cached per
 * photo name.
 */
package com.mivolia.hotworkpad.ui.firewatch

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.mivolia.hotworkpad.data.Permit
import com.mivolia.hotworkpad.data.PermitRepository
import com.mivolia.hotworkpad.data.PermitStatus
import com.mivolia.hotworkpad.ui.components.PrimaryButton
import com.mivolia.hotworkpad.ui.components.SectionLabel
import com.mivolia.hotworkpad.ui.components.formatStamp

/**
 * Round log of a permit: lists the fire watch rounds by time, with their notes and photos.
 * [launchCamera] starts a photo capture for the given photo kind.
 */
@Composable
fun RoundLogSection(
    permit: Permit,
    logOpenState: MutableState<Boolean>,
    repository: PermitRepository,
    launchCamera: (String) -> Unit
) {
    SectionLabel("Round log")
    // Logging and adding photos are offered only while the permit is in FIRE_WATCH; in any other
    // status the log is read-only.
    if (permit.status == PermitStatus.FIRE_WATCH) {
        PrimaryButton("Log a round", onClick = { logOpenState.value = true })
    }
    if (permit.rounds.isEmpty()) {
        Spacer(Modifier.height(6.dp))
        Text("No rounds yet.", color = MaterialTheme.colorScheme.onSurfaceVariant)
    } else {
        // sortedBy returns a new ascending list, so permit.rounds keeps its own order; rounds with
        // equal timestamps stay in their relative order because the sort is stable.
        permit.rounds.sortedBy { it.loggedAt }.forEach { round ->
            Spacer(Modifier.height(8.dp))
            // The header is the stamp, a spaced middle dot, then the clear flag, for example the
            // stamp followed by "  ·  Not clear" when clear is false.
            Text(
                formatStamp(round.loggedAt) + "  ·  " + (if (round.clear) "Clear" else "Not clear"),
                style = MaterialTheme.typography.titleMedium
            )
            if (round.note.isNotBlank()) {
                Text(round.note, style = MaterialTheme.typography.bodyMedium)
            }
            val photoName = round.photoName
            if (photoName != null) {
                // If this returns null, nothing is drawn for the photo, and no Add photo button
                // appears either, because that button is only in the branch for rounds with no
                // photo name.
                val bytes = repository.readPhoto(photoName)
                if (bytes != null) {
                    // Decoded once per photo name
                    val bitmap = remember(photoName) {
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    }
                    // decodeByteArray returns null for bytes it cannot decode, and such a photo is
                    // skipped with no placeholder.
                    if (bitmap != null) {
                        Image(
                            bitmap = bitmap.asImageBitmap(),
                            contentDescription = "Round photo",
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(120.dp)
                                .clip(RoundedCornerShape(8.dp)),
                            contentScale = ContentScale.Crop
                        )
                    }
                }
            } else if (permit.status == PermitStatus.FIRE_WATCH) {
                // The "round:" prefix joined to the round id forms the photo kind string that
                // launchCamera receives.
                TextButton(onClick = { launchCamera("round:" + round.id) }) {
                    Text("Add photo")
                }
            }
        }
    }
}
