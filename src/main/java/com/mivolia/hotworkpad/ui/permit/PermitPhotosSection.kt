/*
 * Renders the area-photo part of a permit form: a before-work slot and an after-close-out slot,
 * each enabled by permit status. Tapping either slot calls launchCamera with the same context,
 * repository, both launchers and the three shared state holders. The two calls differ only in the
 * kind string "before" or "after", the same strings storeCapture switches on when it records a
 * stored photo name. While the permit is in DRAFT or OPEN, a hint explains when the after photo is
 * taken.
 */
package com.mivolia.hotworkpad.ui.permit

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.mivolia.hotworkpad.data.Permit
import com.mivolia.hotworkpad.data.PermitRepository
import com.mivolia.hotworkpad.data.PermitStatus
import com.mivolia.hotworkpad.ui.components.SectionLabel

import java.io.File

@Composable
internal fun PermitPhotosSection(
    permit: Permit,
    repository: PermitRepository,
    editable: Boolean,
    context: Context,
    takePicture: ManagedActivityResultLauncher<Uri, Boolean>,
    askCamera: ManagedActivityResultLauncher<String, Boolean>,
    photoKindState: MutableState<String?>,
    pendingFileState: MutableState<File?>,
    pendingUriState: MutableState<Uri?>,
) {
    SectionLabel("Area photos")
    PhotoSlot(
        "Before work",
        permit.beforePhotoName,
        repository = repository,
        // The before photo can still be taken while the permit is open.
        editable = editable || permit.status == PermitStatus.OPEN,
    ) {
        launchCamera(
            context, repository, takePicture, askCamera, photoKindState,
            pendingFileState, pendingUriState, "before",
        )
    }
    Spacer(Modifier.height(8.dp))
    PhotoSlot(
        "After close-out",
        permit.afterPhotoName,
        repository = repository,
        // Enabled only during fire watch and once closed.
        editable = permit.status == PermitStatus.FIRE_WATCH ||
            permit.status == PermitStatus.CLOSED,
    ) {
        launchCamera(
            context, repository, takePicture, askCamera, photoKindState,
            pendingFileState, pendingUriState, "after",
        )
    }
    // DRAFT and OPEN are two of the statuses in which the after slot above is disabled, so the
    // hint explains why it cannot be used yet.
    if (permit.status == PermitStatus.DRAFT || permit.status == PermitStatus.OPEN) {
        Text(
            "The after photo is taken during fire watch / close-out.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
