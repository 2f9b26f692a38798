/*
 * Shows one permit read from the repository and lets the user edit its details and work window
 * while it is a draft or open. It also collects issuer and welder signatures and area photos, and
 * moves the permit from DRAFT to OPEN to FIRE_WATCH. Every edit goes through persist, which saves
 * the changed copy and reads it back into permitState, so each recomposition draws from the stored
 * record. The camera path runs in a fixed order: launchCamera records the photo kind and checks
 * permission, askCamera resumes the capture once permission is granted, startCapture creates the
 * pending file and Uri, and the takePicture result either stores the file or deletes it. A
 * non-null sigKind opens the signature dialog, and saving there writes the PNG through the
 * repository and records its returned name on the permit.
 */
package com.mivolia.hotworkpad.ui.permit

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.mivolia.hotworkpad.data.AppContainer
import com.mivolia.hotworkpad.data.Permit
import com.mivolia.hotworkpad.data.PermitRepository
import com.mivolia.hotworkpad.data.PermitStatus
import com.mivolia.hotworkpad.timer.FireWatchService
import com.mivolia.hotworkpad.ui.rule
import com.mivolia.hotworkpad.ui.components.MissingList
import com.mivolia.hotworkpad.ui.components.PadCard
import com.mivolia.hotworkpad.ui.components.PrimaryButton
import com.mivolia.hotworkpad.ui.components.QuietButton
import com.mivolia.hotworkpad.ui.components.formatStamp
import kotlinx.coroutines.launch
import java.io.File

/**
 * One permit: detail, signatures, photos, and the start/fire-watch actions.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PermitScreen(container: AppContainer, permitId: String, onBack: () -> Unit, onFireWatch: () -> Unit) {
    // All reads and writes below go through this one repository, so the screen shows whatever it
    // stored last.
    val repo = container.permits
    // Loaded once when the screen enters composition; after that only persist and storeCapture
    // replace the value. A null result leads to the not-found view further down.
    val permitState = remember { mutableStateOf(repo.get(permitId)) }
    var permit by permitState
    // When non-null, the signature dialog opens near the end of this function, provided the permit
    // is still editable.
    val sigKindState = remember { mutableStateOf<String?>(null) }       // "issuer" | "welder" | null
    var sigKind by sigKindState
    // launchCamera sets this before the permission check, so the askCamera result can still tell
    // which photo was asked for.
    val photoKindState = remember { mutableStateOf<String?>(null) }     // pending capture kind
    var photoKind by photoKindState
    // The Uri passed to the camera app. It is kept from launch until the result arrives.
    val pendingUriState = remember { mutableStateOf<Uri?>(null) }
    var pendingUri by pendingUriState
    // The file the camera writes into. The takePicture result either hands it to storeCapture or
    // deletes it.
    val pendingFileState = remember { mutableStateOf<File?>(null) }
    var pendingFile by pendingFileState
    var confirmWatch by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    // Starts from the stored fireWatchMinutes, or 60 when there is no permit or no stored value.
    // It is only written back to the permit when the fire watch is confirmed.
    var watchMins by remember { mutableStateOf(permit?.fireWatchMinutes ?: 60) }
    var message by remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Both comparisons are null-safe, so a missing permit counts as not editable. Fire-watch and
    // closed permits get read-only fields.
    val editable = permit?.status == PermitStatus.DRAFT || permit?.status == PermitStatus.OPEN

    // Applies the change to the current permit, saves it and reloads it from the repository.
    fun persist(block: Permit.() -> Permit) = persist(repo, permitId, permitState, block)

    // ── Camera / file capture ────────────────────────────────────────────────
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val kind = photoKind
        // Read both values before clearing them, so every result, success or cancel, leaves no
        // pending capture behind; a capture that is not stored is deleted.
        val file = pendingFile
        // Cleared before the result is checked, so success and cancel both leave no pending
        // capture behind.
        photoKind = null
        pendingUri = null; pendingFile = null
        // Requires a success flag, a known kind and a file that still exists. Any other case falls
        // through to deleting the file, if there is one.
        if (ok && kind != null && file != null && file.exists()) {
            // Stored in a coroutine, so moving the file does not run inside the result callback.
            scope.launch {
                // storeCapture moves the capture into the vault and records it as the before or
                // after photo.
                storeCapture(repo, file, permitId, kind, permitState)
            }
        } else file?.delete()
    }
    // The result of the runtime CAMERA permission request that launchCamera starts when permission
    // is not yet held.
    val askCamera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            // Reads the kind that launchCamera recorded before it asked for permission.
            val kind = photoKind
            if (kind != null) {
                // The same file setup as the granted path in launchCamera.
                startCapture(context, repo, takePicture, pendingFileState, pendingUriState, kind)
            }
        } else {
            // Clears the kind so that a later grant cannot resume a capture nobody asked for, and
            // shows the reason in the message line.
            photoKind = null
            message = "Camera permission is needed for area photos."
        }
    }

    // The launchers above are registered before this early return. They are therefore created on
    // every composition, whether or not the permit exists.
    if (permit == null) {
        Column(Modifier.fillMaxSize().padding(24.dp).statusBarsPadding()) {
            Text("Permit not found.")
            TextButton(onClick = onBack) { Text("Back") }
        }
        return
    }

    // Cannot be null here because the null case returned above. p is a fixed snapshot for this
    // composition.
    val p = permit!!

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        // The number and status label come from the reloaded permit, so they
                        // change as soon as persist saves.
                        Text("Hot work permit #${p.number}", maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(p.status.label(), style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                },
                navigationIcon = { TextButton(onClick = onBack) { Text("‹ Back") } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
                modifier = Modifier.statusBarsPadding()
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { pad ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {

            // ── Permit details ────────────────────────────────────────────
            PadCard {
                Text("Permit details", style = MaterialTheme.typography.titleMedium)
                // Each keystroke saves the whole permit and reloads it. The field shows the stored
                // value, not a separate local text state.
                OutlinedTextField(
                    value = p.job,
                    onValueChange = { v -> persist { copy(job = v) } },
                    label = { Text("Job") },
                    enabled = editable,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = p.location,
                    onValueChange = { v -> persist { copy(location = v) } },
                    label = { Text("Location") },
                    enabled = editable,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = p.work,
                    onValueChange = { v -> persist { copy(work = v) } },
                    label = { Text("Work to be done") },
                    enabled = editable,
                    modifier = Modifier.fillMaxWidth()
                )
                // The value is a nullable Boolean. Null leaves both chips unselected, so an
                // unanswered question looks different from "No".
                YesNo("35-ft combustibles cleared", p.combustiblesCleared35ft, editable) { v ->
                    persist { copy(combustiblesCleared35ft = v) }
                }
                YesNo("Extinguisher on hand", p.extinguisherOnHand, editable) { v ->
                    persist { copy(extinguisherOnHand = v) }
                }
                OutlinedTextField(
                    value = p.gasReading,
                    onValueChange = { v -> persist { copy(gasReading = v) } },
                    label = { Text("Gas reading") },
                    enabled = editable,
                    modifier = Modifier.fillMaxWidth()
                )
                // The issuer line only appears for permits flagged local.
                if (p.local) {
                    // A blank issuerName is dropped, and a null deviceName is skipped by
                    // listOfNotNull. With both missing, who is "" and nothing is shown.
                    val who = listOfNotNull(p.issuerName.ifBlank { null }, p.deviceName).joinToString(" · ")
                    if (who.isNotEmpty()) {
                        Text("Issued by $who", color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }

            // ── Work window ───────────────────────────────────────────────
            PadCard {
                Text("Work window", style = MaterialTheme.typography.titleMedium)
                Text(
                    "Auto-filled to today when you create a permit. Set the real work window " +
                        "any time before the permit closes; required to export the signed PDF.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
                // Each button can only stamp the current time, and every tap overwrites the
                // earlier value.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(
                        onClick = {
                            persist { copy(startAt = System.currentTimeMillis()) }
                        },
                        enabled = editable,
                        modifier = Modifier.weight(1f)
                    ) { Text(if (p.startAt != null) "Start: ${formatStamp(p.startAt)}" else "Set start = now") }
                    OutlinedButton(
                        onClick = {
                            persist { copy(expiryAt = System.currentTimeMillis()) }
                        },
                        enabled = editable,
                        modifier = Modifier.weight(1f)
                    ) { Text(if (p.expiryAt != null) "End: ${formatStamp(p.expiryAt)}" else "Set end = now") }
                }
                // Shown only when both ends are set. An end earlier than the start shows the red
                // warning, while equal times still show as a normal window.
                if (p.startAt != null && p.expiryAt != null) {
                    Text(
                        if (p.expiryAt < p.startAt) "⚠ End is before start — fix before exporting the PDF."
                        else "Window: ${formatStamp(p.startAt)} — ${formatStamp(p.expiryAt)}",
                        color = if (p.expiryAt < p.startAt) Color(0xFFB3261E)
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }

            // ── People and signatures ─────────────────────────────────────
            PadCard {
                // Gets sigKindState, so the section can open the signature dialog that is handled
                // at the bottom of PermitScreen.
                PermitPeopleSection(p, editable, repo, permitId, permitState, sigKindState)
            }

            // ── Area photos ───────────────────────────────────────────────
            PadCard {
                // Gets both launchers and the three capture states, so captures started from the
                // section end in the takePicture result above.
                PermitPhotosSection(
                    p, repo, editable, context, takePicture, askCamera,
                    photoKindState, pendingFileState, pendingUriState
                )
            }

            // ── Gate + primary action ─────────────────────────────────────
            if (p.status == PermitStatus.DRAFT) {
                // canStartWork returns the outstanding items. Work can only be marked started when
                // that collection is empty, and MissingList shows what is still needed.
                val missing = p.canStartWork()
                MissingList(missing)
                PrimaryButton(
                    text = "Mark work started",
                    enabled = missing.isEmpty(),
                    onClick = {
                        persist {
                            // Keeps a start time the user already set and only falls back to now
                            // when there is none.
                            copy(
                                status = PermitStatus.OPEN,
                                startAt = startAt ?: System.currentTimeMillis()
                            )
                        }
                    }
                )
            }

            // Only 30 and 60 can be chosen here. A stored length of any other value selects
            // neither chip, but watchMins still holds it.
            if (p.status == PermitStatus.OPEN) {
                Text("Fire-watch length after last spark", style = MaterialTheme.typography.bodyLarge)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    FilterChip(selected = watchMins == 30, onClick = { watchMins = 30 }, label = { Text("30 min") })
                    FilterChip(selected = watchMins == 60, onClick = { watchMins = 60 }, label = { Text("60 min") })
                }
                Text(
                    "Close-out stays locked until this clock finishes. It cannot be skipped.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
                // This only opens the confirmation; the status change happens in that dialog's
                // confirm button.
                PrimaryButton(text = "Last spark — start fire watch", onClick = { confirmWatch = true })
            }

            if (p.status == PermitStatus.FIRE_WATCH) {
                // Fire-watch and closed permits both hand off through the same onFireWatch
                // callback.
                PrimaryButton(text = "Open fire-watch clock", onClick = onFireWatch)
            }

            if (p.status == PermitStatus.CLOSED) {
                Text("This permit is closed. Export the PDF from the fire-watch / close-out screen.")
                // Same navigation as the fire-watch case; only the label differs.
                PrimaryButton(text = "Open closed record", onClick = onFireWatch)
            }

            if (p.status == PermitStatus.DRAFT) {
                // Deleting is offered only for drafts, and it asks for confirmation first.
                QuietButton("Delete draft", onClick = { confirmDelete = true })
            }

            // The only message the shown code sets is the camera-permission notice.
            message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Spacer(Modifier.height(24.dp))
        }
    }

    // ── Signature dialog ──────────────────────────────────────────────────────
    if (sigKind != null && editable) {
        // Any kind other than "issuer" is treated as the welder.
        val title = if (sigKind == "issuer") "Issuer signature" else "Welder signature"
        SignatureDialog(
            title = title,
            onCancel = { sigKind = null },
            onSave = { png ->
                val kind = sigKind
                if (kind != null) {
                    // The repository stores the PNG bytes and returns the name that the permit
                    // keeps as a reference.
                    val name = repo.putSignature(permitId, kind, png)
                    // The name is saved on the permit before the dialog closes, so the slot can
                    // read the new image on the next composition.
                    persist {
                        if (kind == "issuer") copy(issuerSignatureName = name)
                        else copy(welderSignatureName = name)
                    }
                    // Closing only happens after a save with a known kind; cancelling is handled
                    // by onCancel.
                    sigKind = null
                }
            }
        )
    }

    // Confirming fixes the last-spark time at the moment of the tap, not when the button was first
    // pressed.
    if (confirmWatch) {
        AlertDialog(
            onDismissRequest = { confirmWatch = false },
            title = { Text("Last spark — start fire watch") },
            text = {
                Text(
                    "Last spark is now. The clock will run $watchMins minutes. " +
                        "You will not be able to mark this permit closed until that time has passed."
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    val now = System.currentTimeMillis()
                    persist {
                        // The end time is now plus minutes × 60,000 ms; 30 minutes adds 1,800,000
                        // ms. The 60_000L literal keeps the multiplication in Long.
                        copy(
                            status = PermitStatus.FIRE_WATCH,
                            fireWatchStartedAt = now,
                            fireWatchMinutes = watchMins,
                            fireWatchEndsAt = now + watchMins * 60_000L,
                            lastSparkAt = now
                        )
                    }
                    // Start the fire-watch service with the saved end time.
                    repo.get(permitId)?.let {
                        // Reads the saved record back so the service gets the stored id, number
                        // and end time. It passes 0L if no end time was stored.
                        FireWatchService.start(context, it.id, it.number, it.fireWatchEndsAt ?: 0L)
                    }
                    confirmWatch = false
                    onFireWatch()
                }) { Text("Start fire watch") }
            },
            dismissButton = {
                TextButton(onClick = { confirmWatch = false }) { Text("Not yet") }
            }
        )
    }

    // Deletion removes the permit through the repository and then leaves the screen, so nothing is
    // drawn for the removed id.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Delete draft?") },
            text = { Text("This removes the draft and its signatures and photos from this device.") },
            confirmButton = {
                TextButton(onClick = { repo.delete(permitId); confirmDelete = false; onBack() }) {
                    Text("Delete", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Cancel") } }
        )
    }
}

/** Applies [block] to the loaded permit, saves it and reloads it into [permitState]. */
internal fun persist(
    repository: PermitRepository,
    permitId: String,
    permitState: MutableState<Permit?>,
    block: (Permit) -> Permit,
) {
    // Does nothing when no permit is loaded, so edits made after a failed load are dropped.
    val cur = permitState.value ?: return
    // The block gets the current state value and must return the full updated permit.
    repository.save(block(cur))
    // Reloads from the repository instead of keeping block's result, so the state matches what was
    // actually stored.
    permitState.value = repository.get(permitId)
}

/**
 * Setting a non-null kind is what opens the signature dialog in PermitScreen.
 */
internal fun setSigKind(state: MutableState<String?>, kind: String) {
    state.value = kind
}

/**
 * Starts a photo capture for kind, asking for camera permission first when it is not held.
 */
internal fun launchCamera(
    context: Context,
    repository: PermitRepository,
    takePicture: ManagedActivityResultLauncher<Uri, Boolean>,
    askCamera: ManagedActivityResultLauncher<String, Boolean>,
    photoKindState: MutableState<String?>,
    pendingFileState: MutableState<File?>,
    pendingUriState: MutableState<Uri?>,
    kind: String,
) {
    // Recorded before the permission check, because askCamera's callback reads it to resume.
    photoKindState.value = kind
    // When permission is already held, the capture starts directly and no permission prompt
    // appears.
    val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
        PackageManager.PERMISSION_GRANTED
    if (granted) {
        startCapture(context, repository, takePicture, pendingFileState, pendingUriState, kind)
    } else {
        // The capture resumes in askCamera's callback, and only if permission is granted.
        askCamera.launch(Manifest.permission.CAMERA)
    }
}

/** Creates the capture file and its Uri, records both as pending and opens the camera on it. */
internal fun startCapture(
    context: Context,
    repository: PermitRepository,
    takePicture: ManagedActivityResultLauncher<Uri, Boolean>,
    pendingFileState: MutableState<File?>,
    pendingUriState: MutableState<Uri?>,
    kind: String,
) {
    // Name format is <kind>_<millis>.jpg, and the file is created empty before the camera
    // writes into it.
    val file = File(repository.captureDir(), "${kind}_${System.currentTimeMillis()}.jpg").apply {
        // Creates the directory when it is missing and the empty file the camera will fill.
        parentFile?.mkdirs(); createNewFile()
    }
    // The authority must match a FileProvider the app declares for this directory, or
    // getUriForFile throws.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
    // Both are kept so the takePicture result can find and then clear them.
    pendingFileState.value = file; pendingUriState.value = uri
    // The camera app writes the picture to this Uri, and the result arrives in the takePicture
    // callback.
    takePicture.launch(uri)
}

/**
 * Yes/No chip pair for a nullable Boolean: true selects Yes, false selects No, and null selects
 * neither. Each tap passes the chosen value to onChange.
 */
@Composable
private fun YesNo(label: String, value: Boolean?, enabled: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(label, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
        FilterChip(selected = value == true, onClick = { onChange(true) }, label = { Text("Yes") }, enabled = enabled)
        FilterChip(selected = value == false, onClick = { onChange(false) }, label = { Text("No") }, enabled = enabled)
    }
}

/**
 * A fixed-height box showing the stored signature image, or a hint when none is stored. It is
 * tappable only when editable.
 */
@Composable
internal fun SigSlot(label: String, name: String?, repository: PermitRepository, editable: Boolean, onSign: () -> Unit) {
    Column {
        Text(label, style = MaterialTheme.typography.bodyLarge)
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(88.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(MaterialTheme.colorScheme.surface)
                .border(1.dp, rule, RoundedCornerShape(8.dp))
                .clickable(enabled = editable, onClick = onSign),
            contentAlignment = Alignment.Center
        ) {
            // With no name, or when the repository returns no bytes, the hint text is shown
            // instead.
            val bytes = name?.let { repository.readSignature(it) }
            if (bytes != null) {
                // Decoding is kept per name, so a new signature name decodes again. If decoding
                // fails, the box stays empty and shows no hint.
                val bmp = remember(name) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }
                if (bmp != null) {
                    Image(
                        bitmap = bmp.asImageBitmap(),
                        contentDescription = label,
                        contentScale = ContentScale.Fit,
                        modifier = Modifier.fillMaxSize()
                    )
                }
            } else {
                // The hint tells the user whether tapping will do anything.
                Text(if (editable) "Tap to sign" else "No signature",
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/**
 * A fixed-height box showing a stored area photo, cropped to fill, or a hint when none is stored.
 * It is tappable only when editable.
 */
@Composable
internal fun PhotoSlot(label: String, name: String?, repository: PermitRepository, editable: Boolean, onCapture: () -> Unit) {
    Column {
        Text(label, style = MaterialTheme.typography.bodyLarge)
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(160.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .clickable(enabled = editable, onClick = onCapture),
            contentAlignment = Alignment.Center
        ) {
            // Photo bytes are read from the repository by the stored name. Without a name or
            // bytes, the hint is shown.
            val bytes = name?.let { repository.readPhoto(it) }
            if (bytes != null) {
                val bmp = remember(name) {
                    // Decode at reduced sample size to keep memory bounded.
                    val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
                    var sample = 1
                    // Doubles the sample until both sides fit within 1200. For a 4000×3000 photo,
                    // 1 and 2 leave 4000 and 2000 over the limit, and 4 gives 1000×750, so the
                    // sample size is 4.
                    while (opts.outWidth / sample > 1200 || opts.outHeight / sample > 1200) sample *= 2
                    val real = BitmapFactory.Options().apply { inSampleSize = sample }
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, real)
                }
                // A failed decode leaves the box empty, without the hint text.
                if (bmp != null) {
                    Image(
                        bitmap = bmp.asImageBitmap(),
                        contentDescription = label,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize()
                    )
                }
            } else {
                // The same hint rule as the signature slot, with photo wording.
                Text(if (editable) "Tap to take photo" else "No photo yet",
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
