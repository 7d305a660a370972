/*
 * Holds a reusable composable lambda that only renders ProBadge.
 */
package com.zaldera.mail.ui.main

import androidx.compose.runtime.Composable
import com.zaldera.mail.ui.common.ProBadge

internal object ComposableSingletonsProViewsKt {
    val proBadge: @Composable () -> Unit = {
        ProBadge()
    }
}
