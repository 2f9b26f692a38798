package com.mivolia.hotworkpad.ui.theme

import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.Color
import com.mivolia.hotworkpad.ui.ShopRed
import com.mivolia.hotworkpad.ui.rule
import com.mivolia.hotworkpad.ui.rust

/** Success messages. */
val PadGreen = Color(0xFF7BC67E)

/** Destructive actions. */
val PadRed = ShopRed

/** Dark pad colours from PermitPdf's palette: ink #1C2328, slate #3E5C73, rule. */
val PadColors = darkColorScheme(
    primary = rule,
    onPrimary = Color(0xFF1C2328),
    secondary = rust,
    onSecondary = Color.White,
    background = Color(0xFF1C2328),
    surface = Color(0xFF26323A),
    surfaceVariant = Color(0xFF3E5C73),
    onSurfaceVariant = rule,
    error = ShopRed,
)
