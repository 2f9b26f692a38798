/*
 * Hosts the app's single Compose tree. The activity takes the shared container from the
 * application, asks for notification permission where the platform needs it, and draws Pad in the
 * pad's colour scheme. Pad checks the app-scoped session first. While the pad is locked, only the
 * unlock screen shows. Once it is unlocked, a saved screen name picks the screen and a saved
 * permit id tells the permit and fire-watch screens which permit to show; each screen gets
 * callbacks that change only those two values or the lock.
 */
package com.mivolia.hotworkpad

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import com.mivolia.hotworkpad.data.AppContainer
import com.mivolia.hotworkpad.ui.firewatch.FireWatchScreen
import com.mivolia.hotworkpad.ui.home.HomeScreen
import com.mivolia.hotworkpad.ui.permit.PermitScreen
import com.mivolia.hotworkpad.ui.settings.SettingsScreen
import com.mivolia.hotworkpad.ui.theme.PadColors
import com.mivolia.hotworkpad.ui.unlock.UnlockScreen

/** The one activity: the unlock gate, then home, permit, fire-watch and settings screens. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The container belongs to the application object, so its session and stores outlive this
        // activity, and a recreated activity finds the same unlock state.
        val container = (application as HotWorkPadApp).container
        // The fire-watch notification needs this from Android 13 on.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        setContent {
            MaterialTheme(colorScheme = PadColors) {
                Surface(color = MaterialTheme.colorScheme.background) { Pad(container) }
            }
        }
    }
}

@Composable
private fun Pad(container: AppContainer) {
    // Screen names are plain strings so rememberSaveable can keep them across rotation; any value
    // other than the three non-home names draws home.
    var screen by rememberSaveable { mutableStateOf(HOME) }
    var permitId by rememberSaveable { mutableStateOf("") }
    val session = container.session

    if (!session.unlocked) {
        // firstRun is true whenever no PIN exists, which includes after a wipe. Resetting screen
        // to HOME means an unlock never resumes a permit or fire-watch screen that was open when
        // the pad was locked.
        UnlockScreen(container, firstRun = !container.pin.isSet, onUnlocked = {
            // The vault reads nothing until the PIN has opened it, so the board loads only now.
            container.permits.loadAll()
            screen = HOME
            session.unlocked = true
        })
        return
    }
    val home = { screen = HOME }
    val permit = { screen = PERMIT }
    // Back is handled here only away from home: fire watch steps back to its permit, while permit
    // and settings go home. On home the system's default back applies.
    BackHandler(enabled = screen != HOME) { if (screen == FIRE_WATCH) permit() else home() }
    when (screen) {
        PERMIT -> PermitScreen(container, permitId, onBack = home, onFireWatch = { screen = FIRE_WATCH })
        FIRE_WATCH -> FireWatchScreen(container, permitId, onBack = permit)
        // A wipe only locks the session here; with the PIN gone, the gate then shows its first-run
        // form.
        SETTINGS -> SettingsScreen(container, onBack = home, onWiped = { session.unlocked = false })
        else -> HomeScreen(
            container,
            onOpen = { permitId = it; permit() },
            onNew = { permitId = it; permit() },
            onSettings = { screen = SETTINGS },
            onLock = { session.unlocked = false },
        )
    }
}

private const val HOME = "home"
private const val PERMIT = "permit"
private const val FIRE_WATCH = "fireWatch"
private const val SETTINGS = "settings"
