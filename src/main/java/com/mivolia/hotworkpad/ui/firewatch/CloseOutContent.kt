/*
 * Draws the close-out section of a fire-watch permit and gates the final close on it. The after
 * photo is read through the repository and shown if it decodes. While the permit is in FIRE_WATCH,
 * a button starts a capture tagged "after", which matches the "after" branch in takePictureIngest.
 * The close button needs both FIRE_WATCH status and an empty missing list. Closing persists CLOSED
 * with a timestamp and then stops FireWatchService.
 */
package com.mivolia.hotworkpad.ui.firewatch

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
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
import com.mivolia.hotworkpad.timer.FireWatchService
import com.mivolia.hotworkpad.ui.components.MissingList
import com.mivolia.hotworkpad.ui.components.PrimaryButton
import com.mivolia.hotworkpad.ui.components.SectionLabel
import java.io.File

/**
 * Each input is fixed per instance, so a caller must build a new instance for a new permit
 * snapshot or missing list.
 */
internal class CloseOutContent(
    private val permit: Permit,
    private val repo: PermitRepository,
    private val context: Context,
    private val takePicture: ManagedActivityResultLauncher<Uri, Boolean>,
    private val askCamera: ManagedActivityResultLauncher<String, Boolean>,
    private val closeMissing: List<String>,
    private val permitId: String,
    private val photoKind: MutableState<String?>,
    private val pendingFile: MutableState<File?>,
    private val permitState: MutableState<Permit?>,
    private val remaining: MutableLongState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        SectionLabel("Close-out")
        Text("After photo of the area is required to close.")
        Spacer(Modifier.height(8.dp))
        if (permit.afterPhotoName != null) {
            // If readPhoto returns null, no image is shown, but the Re-capture button below still
            // appears.
            val bytes = repo.readPhoto(permit.afterPhotoName)
            if (bytes != null) {
                // The decoded bitmap is cached under the photo name, so recomposition does not
                // decode again. A new name after a re-capture forces a fresh decode.
                val bmp = remember(permit.afterPhotoName) {
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                }
                // decodeByteArray yields null for bytes it cannot decode, and then the image is
                // skipped.
                bmp?.let {
                    Image(
                        bitmap = it.asImageBitmap(),
                        contentDescription = "After close-out",
                        contentScale = ContentScale.Crop,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(160.dp)
                            .clip(RoundedCornerShape(8.dp)),
                    )
                }
            }
            // A photo can only be replaced while the watch runs. Once the permit is closed, the
            // photo is shown read-only.
            if (permit.status == PermitStatus.FIRE_WATCH) {
                TextButton(onClick = {
                        launchCamera(context, repo, takePicture, askCamera, photoKind, pendingFile, "after")
                    }) {
                    Text("Re-capture")
                }
            }
        } else if (permit.status == PermitStatus.FIRE_WATCH) {
            PrimaryButton(
                text = "Take after photo",
                onClick = {
                    launchCamera(context, repo, takePicture, askCamera, photoKind, pendingFile, "after")
                },
            )
        }
        Spacer(Modifier.height(12.dp))
        MissingList(closeMissing)
        // Any status other than CLOSED gets the active label, even when the button stays disabled.
        val label = when (permit.status) {
            PermitStatus.CLOSED -> "Already closed"
            else -> "Mark permit closed"
        }
        // With status FIRE_WATCH and closeMissing ["sign-off"], enabled is false. With FIRE_WATCH
        // and an empty list, it is true. With CLOSED, it is false, so the permit cannot be closed
        // twice.
        val enabled = permit.status == PermitStatus.FIRE_WATCH && closeMissing.isEmpty()
        // The status is persisted before the service stops, so the stored record shows the close.
        PrimaryButton(
            text = label,
            enabled = enabled,
            onClick = {
                persist(repo, permitId, permitState, remaining) { it.copy(status = PermitStatus.CLOSED, closedAt = System.currentTimeMillis()) }
                FireWatchService.stop(context)
            },
        )
        // This text only explains why the button is disabled during the watch, not after closing.
        if (permit.status == PermitStatus.FIRE_WATCH && closeMissing.isNotEmpty()) {
            Text(
                "There is no skip. Fill the items above after the clock finishes.",
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
