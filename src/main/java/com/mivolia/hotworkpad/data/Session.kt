package com.mivolia.hotworkpad.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Whether the pad is unlocked; app-scoped, so a recreated activity stays unlocked. */
class Session {
    var unlocked by mutableStateOf(false)
}
