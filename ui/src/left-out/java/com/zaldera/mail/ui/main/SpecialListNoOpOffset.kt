/*
 * Shared callback that takes a Compose Offset, ignores it, and does nothing.
 */
package com.zaldera.mail.ui.main

import androidx.compose.ui.geometry.Offset

internal val NoOpOffset: (Offset) -> Unit = {}
