package com.mivolia.hotworkpad.ui.permit

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import kotlinx.coroutines.launch
import java.io.File

/**
 * One permit: detail, signatures, photos, and the start/fire-watch actions.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PermitScreen(container: AppContainer, permitId: String, onBack: () -> Unit, onFireWatch: () -> Unit) {
    val repo = container.permits
    // Loaded once per permitId and reloaded after every write, so the screen always shows what the
    // repository returned. Null means the permit was not found.
    var permit by remember { mutableStateOf(repo.get(permitId)) }
    var sigKind by remember { mutableStateOf<String?>(null) }       // "issuer" | "welder" | null
    var photoKind by remember { mutableStateOf<String?>(null) }     // pending capture kind
    var pendingUri by remember { mutableStateOf<Uri?>(null) }
    var pendingFile by remember { mutableStateOf<File?>(null) }
    var confirmWatch by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    // Defaults to the permit's saved length, or 60 when that is null. Only 30 and 60 are offered
    // as chips below.
    var watchMins by remember { mutableStateOf(permit?.fireWatchMinutes ?: 60) }
    var message by remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    val locked = permit?.status == PermitStatus.CLOSED || permit?.status == PermitStatus.FIRE_WATCH
    // DRAFT and OPEN are the only statuses that allow edits. Text fields, window buttons,
    // signature slots and photo slots all follow this flag.
    val editable = permit?.status == PermitStatus.DRAFT || permit?.status == PermitStatus.OPEN

    // Applies the change to the current permit, saves it and reloads it from the repository.
    fun persist(block: Permit.() -> Permit) {
        // Does nothing when no permit is loaded. It reloads instead of assigning next, so any
        // change the repository makes on save shows up.
        val cur = permit ?: return
        val next = cur.block()
        repo.save(next)
        permit = repo.get(permitId)
    }

    // ── Camera / file capture ────────────────────────────────────────────────
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val kind = photoKind
        // Read both values before clearing them, so every result, success or cancel, leaves no
        // pending capture behind.
        val file = pendingFile
        photoKind = null
        pendingUri = null; pendingFile = null
        // ok alone is not enough; the kind and the file that launchCamera or askCamera prepared
        // must still be present.
        if (ok && kind != null && file != null && file.exists()) {
            scope.launch {
                // addPhoto gets the capture file before it is deleted below. The reload then picks
                // up the photo name the repository recorded.
                repo.addPhoto(permitId, kind, "img_${System.currentTimeMillis()}.jpg", file)
                file.delete()
                permit = repo.get(permitId)
            }
        }
    }
    // This callback depends on launchCamera having set photoKind before asking. A denial clears
    // photoKind, so a later grant cannot reuse a stale kind.
    val askCamera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            val kind = photoKind
            if (kind != null) {
                // This file setup matches the granted path in launchCamera; keep the two in step.
                // Name format is <kind>_<millis>.jpg, and the file is created empty before the
                // camera writes into it.
                val file = File(repo.captureDir(), "${kind}_${System.currentTimeMillis()}.jpg").apply {
                    parentFile?.mkdirs(); createNewFile()
                }
                // The authority must equal the FileProvider authority declared for this app, or
                // getUriForFile throws.
                val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
                pendingFile = file; pendingUri = uri
                takePicture.launch(uri)
            }
        } else {
            photoKind = null
            message = "Camera permission is needed for area photos."
        }
    }

    fun launchCamera(kind: String) {
        // Set first: both the direct path and the permission callback read photoKind.
        photoKind = kind
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        if (granted) {
            val file = File(repo.captureDir(), "${kind}_${System.currentTimeMillis()}.jpg").apply {
                parentFile?.mkdirs(); createNewFile()
            }
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
            pendingFile = file; pendingUri = uri
            takePicture.launch(uri)
        } else {
            askCamera.launch(Manifest.permission.CAMERA)
        }
    }

    // Every remember and launcher call above runs before this early return, so the composition
    // order stays the same whether or not the permit exists.
    if (permit == null) {
        Column(Modifier.fillMaxSize().padding(24.dp).statusBarsPadding()) {
            Text("Permit not found.")
            TextButton(onClick = onBack) { Text("Back") }
        }
        return
    }

    // permit is a delegated var, so it cannot be smart-cast; p is the non-null snapshot for this
    // composition.
    val p = permit!!

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("Hot work permit #${p.number}", maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(statusLabel(p.status), style = MaterialTheme.typography.bodyMedium,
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
                if (p.local) {
                    // A blank issuedByName is dropped, and a null deviceName is skipped by
                    // listOfNotNull. With both missing, who is "" and nothing is shown.
                    val who = listOfNotNull(p.issuedByName.ifBlank { null }, p.deviceName).joinToString(" · ")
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
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(
                        onClick = {
                            persist { copy(startAt = startAt ?: System.currentTimeMillis()) }
                        },
                        enabled = editable,
                        modifier = Modifier.weight(1f)
                    ) { Text(if (p.startAt != null) "Start: ${permitWhen(p.startAt)}" else "Set start = now") }
                    OutlinedButton(
                        onClick = {
                            persist { copy(endAt = endAt ?: System.currentTimeMillis()) }
                        },
                        enabled = editable,
                        modifier = Modifier.weight(1f)
                    ) { Text(if (p.endAt != null) "End: ${permitWhen(p.endAt)}" else "Set end = now") }
                }
                // The warning needs both ends set; an end earlier than the start shows it in red.
                if (p.startAt != null && p.endAt != null) {
                    Text(
                        if (p.endAt < p.startAt) "⚠ End is before start — fix before exporting the PDF."
                        else "Window: ${permitWhen(p.startAt)} — ${permitWhen(p.endAt)}",
                        color = if (p.endAt < p.startAt) Color(0xFFB3261E)
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }

            // ── Pre-work signatures ───────────────────────────────────────
            PadCard {
                Text("Pre-work signatures", style = MaterialTheme.typography.titleMedium)
                SigSlot(
                    label = "Permit issuer",
                    name = p.issuerSignature,
                    repo = repo,
                    enabled = editable,
                    onSign = { sigKind = "issuer" }
                )
                SigSlot(
                    label = "Welder",
                    name = p.welderSignature,
                    repo = repo,
                    enabled = editable,
                    onSign = { sigKind = "welder" }
                )
            }

            // ── Pre-work area photos ──────────────────────────────────────
            PadCard {
                Text("Pre-work area photos", style = MaterialTheme.typography.titleMedium)
                PhotoSlot(
                    label = "Work area",
                    name = p.photoWorkArea,
                    repo = repo,
                    enabled = editable,
                    onCapture = { launchCamera("WORK_AREA") }
                )
                PhotoSlot(
                    label = "Adjacent / neighbor area",
                    name = p.photoNeighborArea,
                    repo = repo,
                    enabled = editable,
                    onCapture = { launchCamera("NEIGHBOR_AREA") }
                )
            }

            // ── Gate + primary action ─────────────────────────────────────
            if (p.status == PermitStatus.DRAFT) {
                // canStartWork returns the items still missing; an empty list is the only state
                // that enables the button.
                val missing = p.canStartWork()
                MissingList(missing)
                PrimaryButton(
                    text = "Mark work started",
                    enabled = missing.isEmpty(),
                    onClick = {
                        persist {
                            copy(
                                status = PermitStatus.OPEN,
                                startAt = startAt ?: System.currentTimeMillis()
                            )
                        }
                    }
                )
            }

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
                // Nothing changes here; the confirm dialog does the status change.
                PrimaryButton(text = "Last spark — start fire watch", onClick = { confirmWatch = true })
            }

            if (p.status == PermitStatus.FIRE_WATCH) {
                PrimaryButton(text = "Open fire-watch clock", onClick = onFireWatch)
            }

            if (p.status == PermitStatus.CLOSED) {
                Text("This permit is closed. Export the PDF from the fire-watch / close-out screen.")
                PrimaryButton(text = "Open closed record", onClick = onFireWatch)
            }

            if (p.status == PermitStatus.DRAFT) {
                QuietButton("Delete draft", onClick = { confirmDelete = true })
            }

            message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Spacer(Modifier.height(24.dp))
        }
    }

    // ── Signature dialog ──────────────────────────────────────────────────────
    if (sigKind != null && editable) {
        // Any value other than "issuer" is treated as the welder.
        val title = if (sigKind == "issuer") "Issuer signature" else "Welder signature"
        SignatureDialog(
            title = title,
            onCancel = { sigKind = null },
            onSave = { png ->
                val kind = sigKind
                if (kind != null) {
                    // putSignature returns the stored name, which is what the permit field keeps.
                    val name = repo.putSignature(permitId, kind, png)
                    persist {
                        if (kind == "issuer") copy(issuerSignature = name)
                        else copy(welderSignature = name)
                    }
                    // Cleared only after a save with a non-null kind; cancel clears it through
                    // onCancel.
                    sigKind = null
                }
            }
        )
    }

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
                        // fireWatchEndsAt example: watchMins 30 gives now + 1,800,000 ms. The
                        // 60_000L literal makes the product a Long.
                        copy(
                            status = PermitStatus.FIRE_WATCH,
                            fireWatchStartAt = now,
                            fireWatchMinutes = watchMins,
                            fireWatchEndsAt = now + watchMins * 60_000L,
                            lastSparkAt = now
                        )
                    }
                    // Start the fire-watch service with the saved end time.
                    repo.get(permitId)?.let {
                        // Reads back the saved permit so the service gets the stored end time. 0L
                        // is passed if that time is missing.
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

@Composable
private fun SigSlot(label: String, name: String?, repo: PermitRepository, enabled: Boolean, onSign: () -> Unit) {
    Column {
        Text(label, style = MaterialTheme.typography.bodyLarge)
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(88.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(MaterialTheme.colorScheme.surface)
                .border(1.dp, rule, RoundedCornerShape(8.dp))
                .clickable(enabled = enabled, onClick = onSign),
            contentAlignment = Alignment.Center
        ) {
            // A missing name or unreadable bytes falls through to the placeholder text. Bytes that
            // fail to decode leave the box empty.
            val bytes = name?.let { repo.readSignature(it) }
            if (bytes != null) {
                // Keyed on name: a new signature gets a new name and is decoded again. The bytes
                // are still read on every composition.
                val bmp = remember(name) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }
                if (bmp != null) {
                    androidx.compose.foundation.Image(
                        bitmap = bmp.asImageBitmap(),
                        contentDescription = label,
                        contentScale = ContentScale.Fit,
                        modifier = Modifier.fillMaxSize()
                    )
                }
            } else {
                Text(if (enabled) "Tap to sign" else "No signature",
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

@Composable
private fun PhotoSlot(label: String, name: String?, repo: PermitRepository, enabled: Boolean, onCapture: () -> Unit) {
    Column {
        Text(label, style = MaterialTheme.typography.bodyLarge)
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(160.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .clickable(enabled = enabled, onClick = onCapture),
            contentAlignment = Alignment.Center
        ) {
            val bytes = name?.let { repo.readPhoto(it) }
            if (bytes != null) {
                val bmp = remember(name) {
                    // Decode at reduced sample size to keep memory bounded.
                    val opts = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    // The first pass only fills outWidth/outHeight and allocates no pixels.
                    android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
                    var sample = 1
                    // Halves until both sides fit in 1200 px. Example: 4000×3000 goes 2 → 2000
                    // (too wide), then 4 → 1000×750. If the bounds pass fails, the sizes are
                    // negative and sample stays 1.
                    while (opts.outWidth / sample > 1200 || opts.outHeight / sample > 1200) sample *= 2
                    val real = android.graphics.BitmapFactory.Options().apply { inSampleSize = sample }
                    android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size, real)
                }
                if (bmp != null) {
                    androidx.compose.foundation.Image(
                        bitmap = bmp.asImageBitmap(),
                        contentDescription = label,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize()
                    )
                }
            } else {
                Text(if (enabled) "Tap to take photo" else "No photo yet",
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
