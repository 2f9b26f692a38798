/*
 * Shows a PIN gate that either creates a PIN in two passes or checks the stored one, and calls
 * onUnlocked on success. The PinKeypad callbacks are the only input. They change remembered state:
 * stage decides which buffer takes digits and what submit does. PinDots and the error line redraw
 * from that state. PinStore.valid checks the PIN's format, and container.pin stores and verifies
 * it.
 */
package com.mivolia.hotworkpad.ui.unlock

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.mivolia.hotworkpad.data.AppContainer
import com.mivolia.hotworkpad.data.PinStore
import com.mivolia.hotworkpad.ui.ShopRed
import com.mivolia.hotworkpad.ui.components.PinDots
import com.mivolia.hotworkpad.ui.components.PinKeypad

/**
 * The lock gate. Two modes, chosen by [firstRun]:
 *
 *  - First run: set a PIN (typed twice). There is deliberately no recovery.
 *  - Returning: enter the PIN to unlock the pad.
 */
@Composable
fun UnlockScreen(
    container: AppContainer,
    firstRun: Boolean,
    onUnlocked: () -> Unit,
) {
    var stage by remember { mutableStateOf(if (firstRun) 0 else 2) } // 0 enter, 1 confirm, 2 unlock
    var pin by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }

    // The confirm pass types into its own buffer, so the first PIN is kept for comparison. Stages
    // 0 and 2 both use pin.
    val current = if (stage == 1) confirm else pin

    val title = when (stage) {
        0 -> "Set a PIN"
        1 -> "Type it again"
        else -> "Unlock"
    }
    val body = when (stage) {
        0 -> "4 to 6 digits. This pad stays on this phone. There is no account and no reset by email."
        1 -> "Confirm the PIN. If you forget it later, the only way out is wiping the pad in Settings — after you unlock."
        else -> "Hot Work Pad  ·  Muster Defense"
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .padding(24.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Spacer(Modifier.height(24.dp))
            Text("Hot Work Pad", style = MaterialTheme.typography.headlineLarge)
            Spacer(Modifier.height(8.dp))
            Text(title, style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(8.dp))
            Text(
                body,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )

            Spacer(Modifier.height(28.dp))

            // The dot row grows with input but never shows fewer than 4 or more than 6 dots. For
            // example, 0 digits gives 4 empty dots, 5 digits gives 5 filled dots, and 6 digits
            // gives 6.
            PinDots(maxDigits = current.length.coerceIn(4, 6), filled = current.length)

            // Pressing a digit or submit clears the message. Backspace leaves it in place.
            error?.let {
                Spacer(Modifier.height(12.dp))
                Text(it, color = ShopRed)
            }
        }

        PinKeypad(
            onDigit = { d ->
                error = null
                when (stage) {
                    // Input stops at 6 characters, which matches the dot row's upper bound.
                    1 -> if (confirm.length < 6) confirm += d
                    else -> if (pin.length < 6) pin += d
                }
            },
            onBackspace = {
                when (stage) {
                    // dropLast on an empty buffer returns an empty string, so extra backspaces do
                    // nothing.
                    1 -> confirm = confirm.dropLast(1)
                    else -> pin = pin.dropLast(1)
                }
            },
            onSubmit = {
                error = null
                when (stage) {
                    0 -> {
                        // The PIN moves to confirmation only when PinStore.valid accepts it.
                        // Otherwise it stays in stage 0 with the digits still typed.
                        if (!PinStore.valid(pin)) {
                            error = "Use 4 to 6 digits."
                        } else {
                            stage = 1
                        }
                    }
                    1 -> {
                        // After a mismatch, only the confirmation is cleared. The first PIN is
                        // kept and the stage stays at 1, and no key leads back to stage 0.
                        if (confirm != pin) {
                            error = "Those did not match."
                            confirm = ""
                        } else {
                            // The PIN is saved before onUnlocked runs, so the pad opens only after
                            // a PIN has been set.
                            container.pin.setPin(pin)
                            onUnlocked()
                        }
                    }
                    else -> {
                        // A wrong PIN clears the buffer so the next attempt starts from empty.
                        if (container.pin.verify(pin)) {
                            onUnlocked()
                        } else {
                            error = "Wrong PIN."
                            pin = ""
                        }
                    }
                }
            },
        )
    }
}
