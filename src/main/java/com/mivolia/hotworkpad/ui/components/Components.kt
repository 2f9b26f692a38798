/*
 * Shared Compose building blocks in the pad's look: cards, labels, text fields, buttons, a status
 * chip, PIN dots and a PIN keypad. Each one wraps a Material 3 component and fixes its colours and
 * width. Colours come from the shared palette, so the chip, borders and accents match the rest of
 * the app. The keypad and dots only report and show input. The caller keeps the entered PIN and
 * decides how many dots are filled.
 */
package com.mivolia.hotworkpad.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.mivolia.hotworkpad.data.PermitStatus
import com.mivolia.hotworkpad.ui.ShopRed
import com.mivolia.hotworkpad.ui.rule
import com.mivolia.hotworkpad.ui.rust
import com.mivolia.hotworkpad.ui.theme.PadGreen
import com.mivolia.hotworkpad.ui.theme.PadRed
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The app's one date-time text, as PermitPdf prints it; "—" for none. */
fun formatStamp(ms: Long?): String =
    ms?.let { SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(it)) } ?: "—"

/**
 * A full-width card on the surface colour. The caller's modifier comes first and fillMaxWidth is
 * added after it; the content goes in a column with 16dp padding and 6dp between children.
 */
@Composable
fun PadCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp), content = content)
    }
}

@Composable
fun SectionLabel(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium)
}

@Composable
fun StatusChip(status: PermitStatus) {
    // The when has no else branch, so adding a PermitStatus constant will not compile until it
    // gets a colour here.
    val color = when (status) {
        PermitStatus.DRAFT -> rule
        PermitStatus.OPEN -> Color(0xFF7BA7C9)
        PermitStatus.FIRE_WATCH -> rust
        PermitStatus.CLOSED -> PadGreen
    }
    // The text and its rounded border share the status colour. Padding placed after the border
    // keeps the space inside the outline.
    Text(
        status.label(),
        color = color,
        style = MaterialTheme.typography.labelLarge,
        modifier = Modifier
            .border(1.dp, color, RoundedCornerShape(12.dp))
            .padding(horizontal = 10.dp, vertical = 2.dp),
    )
}

/**
 * The object holds the vectors and the function of the same name draws one, so callers write
 * PadIcon(PadIcon.Lock, ...).
 */
object PadIcon {
    val Lock: ImageVector = Icons.Filled.Lock
    val Settings: ImageVector = Icons.Filled.Settings
    val Plus: ImageVector = Icons.Filled.Add
}

@Composable
fun PadIcon(icon: ImageVector, contentDescription: String?) {
    Icon(icon, contentDescription = contentDescription)
}

/**
 * Label above value; emphasize bolds only the value.
 */
@Composable
fun InfoRow(label: String, value: String, emphasize: Boolean = false) {
    Column {
        Text(label, style = MaterialTheme.typography.labelMedium)
        Text(
            value,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = if (emphasize) FontWeight.Bold else FontWeight.Normal,
        )
    }
}

/**
 * isPassword both masks the text and switches to a numeric password keyboard. A null helper passes
 * no supporting-text slot at all.
 */
@Composable
fun PadTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    helper: String? = null,
    isPassword: Boolean = false,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        supportingText = helper?.let { { Text(it) } },
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = if (isPassword) KeyboardOptions(keyboardType = KeyboardType.NumberPassword) else KeyboardOptions.Default,
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * When editable is false, the field is disabled, which greys it and blocks typing. Unlike
 * PadTextField, it is not limited to one line.
 */
@Composable
fun PadField(label: String, value: String, editable: Boolean, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        enabled = editable,
        modifier = Modifier.fillMaxWidth(),
    )
}

enum class ButtonKind { Plain, Danger }

/**
 * Danger changes only the content colour to PadRed; the outline style and full width stay the
 * same.
 */
@Composable
fun PadButton(text: String, onClick: () -> Unit, kind: ButtonKind = ButtonKind.Plain) {
    OutlinedButton(
        onClick = onClick,
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = if (kind == ButtonKind.Danger) PadRed else MaterialTheme.colorScheme.onSurface,
        ),
        modifier = Modifier.fillMaxWidth(),
    ) { Text(text) }
}

/**
 * A filled rust button with white text. onClick is last, so callers can pass it as a trailing
 * lambda.
 */
@Composable
fun PrimaryButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(containerColor = rust, contentColor = Color.White),
        modifier = Modifier.fillMaxWidth(),
    ) { Text(text) }
}

@Composable
fun QuietButton(text: String, onClick: () -> Unit) {
    TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) { Text(text) }
}

/** The requirements still unmet; shows nothing once the list is empty. */
@Composable
fun MissingList(items: List<String>) {
    // An empty list returns before anything is emitted, so no heading takes up space.
    if (items.isEmpty()) return
    Column {
        Text("Still needed", color = ShopRed, style = MaterialTheme.typography.titleSmall)
        items.forEach { Text("• $it", style = MaterialTheme.typography.bodyMedium) }
    }
}

/**
 * Draws maxDigits outlined circles and fills the first ones. Example: maxDigits 6 and filled 4
 * fill dots 0 to 3 and leave 4 and 5 hollow. A filled value of maxDigits or more fills all of
 * them; zero or less fills none.
 */
@Composable
fun PinDots(maxDigits: Int, filled: Int) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        repeat(maxDigits) { i ->
            Box(
                Modifier
                    .size(16.dp)
                    .border(2.dp, rule, CircleShape)
                    .background(if (i < filled) rule else Color.Transparent, CircleShape),
            )
        }
    }
}

/** Keys 1–9, then backspace, 0 and OK. */
@Composable
fun PinKeypad(onDigit: (String) -> Unit, onBackspace: () -> Unit, onSubmit: () -> Unit) {
    // Four rows of three labels. The labels double as the values passed back, so onDigit receives
    // the digit as a one-character string.
    val rows = listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("⌫", "0", "OK"))
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        rows.forEach { keys ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each key's label picks its action: the backspace sign and OK are matched
                // exactly, and every other label counts as a digit.
                keys.forEach { key ->
                    OutlinedButton(
                        onClick = {
                            when (key) {
                                "⌫" -> onBackspace()
                                "OK" -> onSubmit()
                                else -> onDigit(key)
                            }
                        },
                        modifier = Modifier.width(88.dp),
                    ) { Text(key, style = MaterialTheme.typography.titleLarge) }
                }
            }
        }
    }
}
