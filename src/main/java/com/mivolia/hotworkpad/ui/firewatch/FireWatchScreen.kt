/*
 * Shows one permit's fire watch and close-out. The permit is loaded once into local state. A
 * main-looper ticker refreshes the remaining time each second, and every change goes through
 * persist, which saves, reloads the permit and recomputes that time. Three activity-result
 * launchers carry the side effects: the camera result hands the captured file to ingestion, the
 * permission result resumes a capture, and the document picker takes the PDF's target. photoKind
 * and pendingFile hold what was asked for between launching the camera and its result, so they are
 * set before launch and cleared when the result comes back.
 */
package com.mivolia.hotworkpad.ui.firewatch

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.mivolia.hotworkpad.data.AppContainer
import com.mivolia.hotworkpad.data.FireWatchRound
import com.mivolia.hotworkpad.data.Permit
import com.mivolia.hotworkpad.data.PermitRepository
import com.mivolia.hotworkpad.data.PermitStatus
import com.mivolia.hotworkpad.pdf.PermitPdf
import com.mivolia.hotworkpad.ui.components.PadCard
import com.mivolia.hotworkpad.ui.components.PrimaryButton
import com.mivolia.hotworkpad.ui.permit.launchCamera as launchPermitCamera
import com.mivolia.hotworkpad.ui.permit.persist as persistPermit
import com.mivolia.hotworkpad.ui.permit.startCapture
import kotlinx.coroutines.launch
import java.io.File
import java.util.UUID

/**
 * Fire watch and close-out of one permit: the clock, the round log, the after photo, closing, and
 * the PDF export of a closed permit.
 */
@Composable
fun FireWatchScreen(container: AppContainer, permitId: String, onBack: () -> Unit) {
    val repo = container.permits
    // Read once when the screen is first composed; later updates come only from persist replacing
    // this state.
    val permitState = remember { mutableStateOf(repo.get(permitId)) }
    // Starts from the permit's own remaining time, or 0 when the permit is missing.
    val remaining = remember { mutableLongStateOf(permitState.value?.fireWatchRemainingMs() ?: 0L) }
    val photoKind = remember { mutableStateOf<String?>(null) }
    val pendingFile = remember { mutableStateOf<File?>(null) }
    val logOpen = remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Both pending values are cleared before anything else, so a later result cannot reuse them. A
    // successful capture with an existing file is ingested in this screen's coroutine scope. A
    // cancelled or failed capture deletes the prepared file, so no empty capture files are left
    // behind.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val kind = photoKind.value
        val file = pendingFile.value
        photoKind.value = null; pendingFile.value = null
        if (ok && kind != null && file != null && file.exists()) {
            scope.launch { takePictureIngest(repo, file, permitId, kind, permitState, remaining) }
        } else file?.delete()
    }
    // Granting the permission resumes the capture for the kind chosen before the request. Refusing
    // it drops that kind and shows why.
    val askCamera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val kind = photoKind.value
        if (granted && kind != null) {
            startCapture(context, repo, takePicture, pendingFile, mutableStateOf(null), kind)
        } else {
            photoKind.value = null
            message = "Camera permission is needed for close-out photos."
        }
    }
    // A null uri means the picker was dismissed, and nothing happens. exportedAt is stamped only
    // after exportTo returns, so a failed export leaves the permit unchanged and shows the
    // exception's message or a fallback.
    val exportPdf = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/pdf")) { uri ->
        val p = permitState.value
        if (uri != null && p != null) {
            message = try {
                PermitPdf(context, repo).exportTo(p, uri)
                persist(repo, permitId, permitState, remaining) { it.copy(exportedAt = System.currentTimeMillis()) }
                "PDF exported."
            } catch (e: Exception) {
                e.message ?: "Could not export the PDF."
            }
        }
    }

    val p = permitState.value
    // A missing permit gets a bare message and back button. Returning here skips the ticker and
    // scaffold, which both need p.
    if (p == null) {
        Column(Modifier.fillMaxSize().padding(24.dp).statusBarsPadding()) {
            Text("Permit not found.")
            TextButton(onClick = onBack) { Text("Back") }
        }
        return
    }

    // Ticks each second on the main looper until the watch's end time has passed.
    DisposableEffect(p.fireWatchEndsAt) {
        val handler = Handler(Looper.getMainLooper())
        // The runnable reposts itself only while time remains, so it stops on its own at zero.
        // Keying the effect on the end time restarts it when that changes, and onDispose drops any
        // pending tick.
        val tick = object : Runnable {
            override fun run() {
                remaining.longValue = p.fireWatchRemainingMs()
                if (remaining.longValue > 0L) handler.postDelayed(this, 1_000)
            }
        }
        // Running once right away makes the display current without waiting a second.
        tick.run()
        onDispose { handler.removeCallbacks(tick) }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Fire watch · ${p.number}") },
                navigationIcon = { TextButton(onClick = onBack) { Text("‹ Back") } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
                modifier = Modifier.statusBarsPadding()
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { pad ->
        Column(
            modifier = Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            PadCard {
                // Integer division drops partial seconds. Example: 125400 ms gives 125 s, shown as
                // "2:05 left".
                val secs = remaining.longValue / 1000
                Text(
                    if (p.fireWatchComplete()) "Fire watch complete"
                    else "%d:%02d left".format(secs / 60, secs % 60),
                    style = MaterialTheme.typography.headlineMedium
                )
                Text(p.status.label(), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            PadCard {
                // The trailing lambda opens the camera for the photo kind the round log asks for.
                RoundLogSection(p, logOpen, repo) { kind ->
                    launchCamera(context, repo, takePicture, askCamera, photoKind, pendingFile, kind)
                }
            }
            PadCard {
                // CloseOutContent returns content that is invoked at once, so it draws inside this
                // card.
                CloseOutContent(
                    p, repo, context, takePicture, askCamera, p.canClose(), permitId,
                    photoKind, pendingFile, permitState, remaining
                )()
            }
            // Export is offered only for closed permits. The picker suggests the permit number as
            // the file name.
            if (p.status == PermitStatus.CLOSED) {
                PrimaryButton("Export PDF", onClick = { exportPdf.launch("${p.number}.pdf") })
            }
            message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Spacer(Modifier.height(24.dp))
        }
    }

    if (logOpen.value) {
        // Each saved round gets a random UUID and the current time, is appended to the permit's
        // rounds, and closes the dialog.
        RoundDialog(
            onCancel = { logOpen.value = false },
            onSave = { clear, note ->
                val round = FireWatchRound(UUID.randomUUID().toString(), System.currentTimeMillis(), clear, note = note)
                persist(repo, permitId, permitState, remaining) { it.copy(rounds = it.rounds + round) }
                logOpen.value = false
            }
        )
    }
}

/** A round logged now: clear or not clear, with an optional note. */
@Composable
private fun RoundDialog(onCancel: () -> Unit, onSave: (Boolean, String) -> Unit) {
    // The dialog is composed only while logOpen is true, so these defaults (clear, empty note)
    // come back each time it opens.
    var clear by remember { mutableStateOf(true) }
    var note by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text("Log a round") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The two chips act as one toggle over the same flag.
                    FilterChip(selected = clear, onClick = { clear = true }, label = { Text("Clear") })
                    FilterChip(selected = !clear, onClick = { clear = false }, label = { Text("Not clear") })
                }
                OutlinedTextField(
                    value = note,
                    onValueChange = { note = it },
                    label = { Text("Note (optional)") },
                    modifier = Modifier.fillMaxWidth()
                )
            }
        },
        confirmButton = { TextButton(onClick = { onSave(clear, note) }) { Text("Save round") } },
        dismissButton = { TextButton(onClick = onCancel) { Text("Cancel") } },
    )
}

/** Saves, reloads the permit, and refreshes the remaining time. */
internal fun persist(
    repo: PermitRepository,
    permitId: String,
    permitState: MutableState<Permit?>,
    remaining: MutableLongState,
    block: (Permit) -> Permit,
) {
    persistPermit(repo, permitId, permitState, block)
    // Recomputing here updates the clock right after a save, even when the ticker has already
    // stopped.
    remaining.longValue = permitState.value?.fireWatchRemainingMs() ?: 0L
}

/**
 * Same as the permit screen's launcher, but it passes a fresh null state for that version's extra
 * parameter, which this screen does not track.
 */
internal fun launchCamera(
    context: Context,
    repo: PermitRepository,
    takePicture: ManagedActivityResultLauncher<Uri, Boolean>,
    askCamera: ManagedActivityResultLauncher<String, Boolean>,
    photoKind: MutableState<String?>,
    pendingFile: MutableState<File?>,
    kind: String,
) = launchPermitCamera(context, repo, takePicture, askCamera, photoKind, pendingFile, mutableStateOf(null), kind)
