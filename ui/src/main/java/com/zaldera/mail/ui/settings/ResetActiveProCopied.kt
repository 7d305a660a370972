package com.zaldera.mail.ui.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Clears the [copied] flag two seconds after it was set.
 */
internal suspend fun resetActiveProCopied(copied: MutableState<Boolean>) {
    if (copied.value) {
        // Cancelling during this wait leaves copied set to true.
        delay(2000)
        copied.value = false
    }
}
