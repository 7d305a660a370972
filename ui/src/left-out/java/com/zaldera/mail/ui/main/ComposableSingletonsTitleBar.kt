/*
 * Holds one stored composable lambda for slot content. The box it draws has no children and only
 * takes up space.
 */
package com.zaldera.mail.ui.main

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal object ComposableSingletonsTitleBarKt {
    // Empty box filling all available space.
    val fillerBox: @Composable () -> Unit = {
        Box(Modifier.fillMaxSize())
    }
}
