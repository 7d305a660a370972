/*
 * Provides menu-scope content as a stored composable lambda instead of a function, so callers
 * reuse one instance.
 */
package com.zaldera.mail.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.zaldera.mail.designsystem.OneBMenuItem
import com.zaldera.mail.designsystem.OneBMenuScope
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.main_coming_soon
import org.jetbrains.compose.resources.stringResource

/**
 * The empty click handler is wrapped in remember, so each recomposition passes the same lambda
 * instance.
 */
internal object ComposableSingletonsMessageMenuKt {
    // Sub-menu content: a single disabled "coming soon" entry.
    val comingSoonItem: @Composable OneBMenuScope.() -> Unit = {
        val text = stringResource(Res.string.main_coming_soon)
        val onClick = remember { {} }
        OneBMenuItem(text, onClick, enabled = false)
    }
}
