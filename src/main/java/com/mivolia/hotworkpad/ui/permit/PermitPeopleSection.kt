/*
 * Renders the people part of a permit form: three name fields and two signature slots. Each name
 * edit calls persist with the shared repository, permitId and permitState, plus a lambda that
 * copies the permit with one field replaced. Nothing is written when a signature slot is tapped.
 * Instead, the tap passes setSigKind the shared sigKindState and the kind string "issuer" or
 * "welder".
 */
package com.mivolia.hotworkpad.ui.permit

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.mivolia.hotworkpad.data.Permit
import com.mivolia.hotworkpad.data.PermitRepository
import com.mivolia.hotworkpad.ui.components.PadField
import com.mivolia.hotworkpad.ui.components.SectionLabel

@Composable
internal fun PermitPeopleSection(
    permit: Permit,
    editable: Boolean,
    repository: PermitRepository,
    permitId: String,
    permitState: MutableState<Permit?>,
    sigKindState: MutableState<String?>,
) {
    SectionLabel("People")
    PadField("Issuer name", permit.issuerName, editable = editable) {
        // The lambda gets the permit from persist as p and returns a copy in which only issuerName
        // is replaced by the entered value it.
        persist(repository, permitId, permitState) { p -> p.copy(issuerName = it) }
    }
    PadField("Welder name", permit.welderName, editable = editable) {
        persist(repository, permitId, permitState) { p -> p.copy(welderName = it) }
    }
    PadField("Fire-watch name", permit.fireWatchName, editable = editable) {
        persist(repository, permitId, permitState) { p -> p.copy(fireWatchName = it) }
    }
    Spacer(Modifier.height(8.dp))
    // Only the issuer and the welder get signature slots; the fire-watch person has a name field
    // but no signature slot here.
    SigSlot(
        "Issuer signature",
        permit.issuerSignatureName,
        repository = repository,
        editable = editable,
    ) { setSigKind(sigKindState, "issuer") }
    Spacer(Modifier.height(8.dp))
    SigSlot(
        "Welder signature",
        permit.welderSignatureName,
        repository = repository,
        editable = editable,
    ) { setSigKind(sigKindState, "welder") }
}
