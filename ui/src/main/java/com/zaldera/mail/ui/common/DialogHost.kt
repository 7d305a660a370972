package com.zaldera.mail.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Contenido del diálogo que se muestra; null si no hay ninguno. */
class DialogHost {
    /**
     * Compose state: assigning it recomposes readers, and a new dialog replaces the old.
     */
    var content: (@Composable () -> Unit)? by mutableStateOf(null)
}
