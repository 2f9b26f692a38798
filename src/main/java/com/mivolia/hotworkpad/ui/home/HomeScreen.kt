/*
 * Shows the home list of permits, or an empty-state message when there are none. The list comes
 * from a state flow in `container.permits`, so every emitted list recomposes the screen. The lock
 * and settings icons and the floating button call the caller's callbacks. The floating button
 * first creates a draft through `createDraft()` and then passes the new id to `onNew`, and tapping
 * a row passes that permit's id to `onOpen`. Navigation itself is left to whoever supplies these
 * callbacks.
 */
package com.mivolia.hotworkpad.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mivolia.hotworkpad.data.AppContainer
import com.mivolia.hotworkpad.data.Permit
import com.mivolia.hotworkpad.ui.rust
import com.mivolia.hotworkpad.ui.components.PadCard
import com.mivolia.hotworkpad.ui.components.PadIcon
import com.mivolia.hotworkpad.ui.components.StatusChip
import com.mivolia.hotworkpad.ui.components.formatStamp

@Composable
fun HomeScreen(
    container: AppContainer,
    onOpen: (String) -> Unit,
    onNew: (String) -> Unit,
    onSettings: () -> Unit,
    onLock: () -> Unit,
) {
    // `collectAsState()` with no initial value works only on a `StateFlow`, so the first frame
    // already shows the flow's current list instead of an empty placeholder.
    val permits by container.permits.permits.collectAsState()

    // The title slot is left empty, so the top bar carries only the two actions. The `pad` insets
    // from the scaffold are applied in both branches below, so content starts beneath the top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { },
                modifier = Modifier.statusBarsPadding(),
                actions = {
                    IconButton(onClick = onLock) {
                        PadIcon(PadIcon.Lock, contentDescription = "Lock")
                    }
                    IconButton(onClick = onSettings) {
                        PadIcon(PadIcon.Settings, contentDescription = "Settings")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                ),
            )
        },
        floatingActionButton = {
            FloatingActionButton(
                onClick = { onNew(container.permits.createDraft().id) },
                containerColor = rust,
                contentColor = MaterialTheme.colorScheme.onSecondary,
            ) { PadIcon(PadIcon.Plus, contentDescription = "New permit") }
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { pad ->
        if (permits.isEmpty()) {
            // The empty state is pinned top-start, with the scaffold insets applied first and then
            // a further 24dp on every side.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(pad)
                    .padding(24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    "No permits on this phone.",
                    style = MaterialTheme.typography.headlineMedium,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    "Fill tonight’s hot-work permit, run the fire-watch clock, and export a closed PDF. Works in airplane mode. Nothing leaves this device unless you export it.",
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(pad),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keying by id lets rows keep their identity when the list reorders or changes.
                // Ids must be unique, because duplicate keys make `LazyColumn` throw.
                items(permits, key = { it.id }) { permit ->
                    PermitRow(permit, onClick = { onOpen(permit.id) })
                }
                // This zero-size spacer adds one extra 10dp `spacedBy` gap after the last card.
                // Together with the 16dp content padding, that leaves 26dp below the final row.
                item { Spacer(Modifier) }
            }
        }
    }
}

/**
 * Shows one permit as a card that can be tapped anywhere. The number and status chip sit at
 * opposite ends of the top row, with location and work type with start time below.
 */
@Composable
private fun PermitRow(permit: Permit, onClick: () -> Unit) {
    PadCard(modifier = Modifier.clickable(onClick = onClick)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text(permit.number, style = MaterialTheme.typography.titleMedium)
            StatusChip(permit.status)
        }
        Spacer(Modifier.height(4.dp))
        // A location that is empty or only whitespace shows the placeholder text instead.
        Text(permit.location.ifBlank { "No location yet" }, style = MaterialTheme.typography.bodyLarge)
        // Work type label and formatted start time are joined by a middle dot with two spaces on
        // each side.
        Text(
            "${permit.workType.label()}  ·  ${formatStamp(permit.startAt)}",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
