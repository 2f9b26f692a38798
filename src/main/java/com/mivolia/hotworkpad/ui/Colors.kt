package com.mivolia.hotworkpad.ui

import androidx.compose.ui.graphics.Color

/** Errors and danger. */
val ShopRed = Color(0xFFE5533D)

/** The pad's accent: buttons and the new-permit button. */
val rust = Color(0xFFB7410E)

/** Hairlines and box borders; PermitPdf draws its rules in the same colour. */
val rule = Color(0xFFC8BBA8)
