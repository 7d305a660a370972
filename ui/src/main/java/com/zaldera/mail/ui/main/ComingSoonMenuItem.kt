/*
 * Adds a disabled "Coming soon" row to any OneBMenu.
 */
package com.zaldera.mail.ui.main

import androidx.compose.runtime.Composable
import com.zaldera.mail.designsystem.OneBMenuItem
import com.zaldera.mail.designsystem.OneBMenuScope
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.main_coming_soon
import org.jetbrains.compose.resources.stringResource

/**
 * A "Coming soon" placeholder row with a no-op click.
 */
@Composable
fun OneBMenuScope.ComingSoonMenuItem() {
    // Disabling the row keeps it from being clicked.
    OneBMenuItem(stringResource(Res.string.main_coming_soon), onClick = {}, enabled = false)
}
