/*
 * Builds the settings screen from three cards: read-only facts taken from container.permits, a PIN
 * change form that calls container.vault.changePin, and a wipe button that only opens a
 * confirmation dialog. Five remembered state values hold the form fields, the result message and
 * whether the dialog is open. A successful PIN change clears all three fields, while a failure
 * leaves them for correction. Confirming the wipe calls vault.wipeAll, then permits.loadAll, then
 * closes the dialog and calls onWiped, in that order.
 */
package com.mivolia.hotworkpad.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mivolia.hotworkpad.data.AppContainer
import com.mivolia.hotworkpad.ui.components.ButtonKind
import com.mivolia.hotworkpad.ui.components.InfoRow
import com.mivolia.hotworkpad.ui.components.PadButton
import com.mivolia.hotworkpad.ui.components.PadCard
import com.mivolia.hotworkpad.ui.components.PadTextField
import com.mivolia.hotworkpad.ui.components.formatStamp
import com.mivolia.hotworkpad.ui.theme.PadGreen
import com.mivolia.hotworkpad.ui.theme.PadRed

/**
 * TopAppBar and TopAppBarDefaults need the ExperimentalMaterial3Api opt-in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(container: AppContainer, onBack: () -> Unit, onWiped: () -> Unit) {
    // Plain remember keeps these values across recompositions only. They are not written to saved
    // instance state, so typed PINs reset if the screen is recreated.
    val oldPin = remember { mutableStateOf("") }
    val newPin = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    // Null hides the message line. Only the Change PIN button sets it.
    val pinMsg = remember { mutableStateOf<String?>(null) }
    // When true, the AlertDialog drawn after the Scaffold is shown.
    val wipe = remember { mutableStateOf(false) }

    Scaffold(
        topBar = { TopAppBar(
            title = { Text("Settings") },
            navigationIcon = {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                }
            },
            // statusBarsPadding() keeps the bar below the status bar / cutout region.
            modifier = Modifier.statusBarsPadding(),
            colors = TopAppBarDefaults.topAppBarColors(
                // Opaque background so content behind the bar doesn't show through.
                containerColor = MaterialTheme.colorScheme.background
            )
        ) },
        containerColor = MaterialTheme.colorScheme.background
    ) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // -------- About -------------------------------------------------------
            PadCard {
                // Forces white content color for every row in this card, whatever the theme. It
                // only affects children that read LocalContentColor.
                CompositionLocalProvider(
                    LocalContentColor provides
                        Color.White
                ) {
                    val ctx = LocalContext.current
                    // Computed once while this card stays in composition. A null versionName or
                    // any exception from the package lookup shows "?".
                    val version = remember {
                        try { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "?" }
                        catch (e: Exception) { "?" }
                    }
                    // Re-read on each recomposition. A null or empty approval, or exactly
                    // "DEMO-WORKPAD", counts as demo, so "" gives demo and "ABC" gives private
                    // mode.
                    val isDemo = run {
                        val w = container.permits.getState().workPadApproved
                        w.isNullOrEmpty() || w == "DEMO-WORKPAD"
                    }
                    InfoRow("App version", version)
                    Spacer(Modifier.height(4.dp))
                    // The mode row is only emphasized in demo mode, to flag sample data.
                    InfoRow(
                        "Mode",
                        if (isDemo) "Demo / sample data (not professional advice)"
                        else "Private workpad on the Core",
                        emphasize = isDemo
                    )
                    Spacer(Modifier.height(4.dp))
                    // lastSyncMs is formatted by formatStamp.
                    InfoRow(
                        "Local data",
                        "Permits are cached on this device. Last sync: " +
                            formatStamp(container.permits.lastSyncMs)
                    )
                    Spacer(Modifier.height(4.dp))
                    // Same isDemo test as the Mode row, so the sync text always agrees with the
                    // mode shown above it.
                    InfoRow(
                        "Sync",
                        if (isDemo) "Disabled — demo mode does not use the Core"
                        else "Enabled — tap Sync now on Home to refresh"
                    )
                }
            }

            // -------- Change PIN --------------------------------------------------
            PadCard {
                // isPassword masks each PIN entry. Values go straight into the remembered state
                // with no trimming or filtering.
                PadTextField(value = oldPin.value, onValueChange = { oldPin.value = it },
                    label = "Current PIN", isPassword = true)
                PadTextField(value = newPin.value, onValueChange = { newPin.value = it },
                    label = "New PIN", helper = "At least 6 characters", isPassword = true)
                PadTextField(value = confirm.value, onValueChange = { confirm.value = it },
                    label = "Confirm new PIN", isPassword = true)
                // Drawn in PadGreen for both the success and the failure text.
                pinMsg.value?.let { Text(it, color = PadGreen, style = MaterialTheme.typography.labelSmall) }
                // All three raw strings go to vault.changePin, which returns a Boolean. This
                // screen does no checks of its own on length or matching.
                PadButton(text = "Change PIN", onClick = {
                    val ok = container.vault.changePin(
                        oldPin.value,
                        newPin.value,
                        confirm.value
                    )
                    if (ok) {
                        // Success clears all three fields so the old and new PINs don't stay in
                        // screen state.
                        pinMsg.value = "PIN changed. Data re-encrypted."
                        oldPin.value = ""
                        newPin.value = ""
                        confirm.value = ""
                    } else {
                        // On failure the fields are kept so the user can correct them.
                        pinMsg.value = "Could not change the pin. Check the current pin and that the " +
                            "new pin is six or more characters and both entries match."
                    }
                })
            }

            // -------- Danger ------------------------------------------------------
            PadCard {
                // Only opens the confirmation dialog. Nothing is deleted until Wipe is pressed
                // there.
                PadButton("Wipe all local data…",
                    onClick = { wipe.value = true }, kind = ButtonKind.Danger)
            }
        }
    }

    // The dialog sits outside the Scaffold. Tapping outside, pressing back or pressing Cancel only
    // resets the flag.
    if (wipe.value) {
        // Wipe runs vault.wipeAll before permits.loadAll, so the permits reload from storage that
        // was just cleared. The flag is then reset before onWiped is called.
        AlertDialog(
            onDismissRequest = { wipe.value = false },
            title = { Text("Wipe all local data?", fontWeight = FontWeight.Bold) },
            text = { Text("This deletes the cached permit, pins, forms, budget, photos, and PIN from this device. This cannot be undone.") },
            confirmButton = {
                TextButton(onClick = {
                    container.vault.wipeAll(); container.permits.loadAll()
                    wipe.value = false; onWiped()
                }) { Text("Wipe", color = PadRed, fontWeight = FontWeight.Bold) }
            },
            dismissButton = { TextButton(onClick = { wipe.value = false }) { Text("Cancel") } }
        )
    }
}
