package com.zaldera.mail.ui.common

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale

/**
 * The UI language. Held in Compose state, so texts resolved from it (see CrashDialogHost) load
 * again when it changes.
 */
object AppLocale {
    var current: Locale by mutableStateOf(Locale.getDefault())
}
