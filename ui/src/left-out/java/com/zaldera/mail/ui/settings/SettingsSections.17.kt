/*
 * Builds the expanded body of a settings account card: a full-width divider, a two-by-two grid of
 * labelled fields, then a row of action buttons. AccountCardBody lays out the grid and hands each
 * cell to its own content composable, passing the account and, where needed, the coroutine scope
 * and mail services. Field only adds a caption and a 7dp gap above the content it is given. The
 * buttons do no work themselves; they call the soon, onReauth and onRemove callbacks supplied by
 * the caller.
 */
package com.zaldera.mail.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.model.Account
import com.zaldera.mail.designsystem.OneBButton
import com.zaldera.mail.designsystem.OneBButtonStyle
import com.zaldera.mail.designsystem.OneBColors
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.settings_account_name
import com.zaldera.mail.ui.resources.settings_color
import com.zaldera.mail.ui.resources.settings_identities
import com.zaldera.mail.ui.resources.settings_offline
import com.zaldera.mail.ui.resources.settings_reauth
import com.zaldera.mail.ui.resources.settings_remove_account
import com.zaldera.mail.ui.resources.settings_signature
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.compose.resources.stringResource

/** A labelled field inside an account card. */
@Composable
private fun Field(label: String, modifier: Modifier, content: @Composable () -> Unit) {
    // The caption style copies captionSemibold and overrides only its color (textTertiary) and
    // letter spacing.
    val colors = OneBTheme.colors
    Column(modifier) {
        Text(
            label,
            style =
                OneBTheme.typography.captionSemibold.copy(
                    color = colors.textTertiary,
                    letterSpacing = 0.5.sp
                )
        )
        Spacer(Modifier.height(7.dp))
        // The content is placed below the caption in the same Column, so the caller's modifier (a
        // weight here) sizes caption and content together.
        content()
    }
}

/** Expanded body of an account card: editable settings fields and account actions. */
@Composable
private fun AccountCardBody(
    colors: OneBColors,
    a: Account,
    scope: CoroutineScope,
    services: MailServices,
    soon: () -> Unit,
    onReauth: () -> Unit,
    onRemove: () -> Unit
) {
    Column(
        Modifier.padding(start = 14.dp, end = 14.dp, bottom = 14.dp)
    ) {
        // The divider is drawn first, so it sits at the top of the body and spans its full padded
        // width, unlike the indented content below.
        Box(Modifier.fillMaxWidth().height(1.dp).background(colors.strokeSubtle))

        // The 54dp start padding indents the fields and buttons relative to the divider.
        Column(Modifier.padding(start = 54.dp, top = 14.dp, bottom = 2.dp)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(20.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Both fields take weight(1f), so they split the row width left after the 20dp gap
                // equally: a 400dp row gives each 190dp.
                Field(stringResource(Res.string.settings_account_name), Modifier.weight(1f)) {
                    // The name content gets the scope and services, as do the color and offline
                    // contents.
                    AccountCardNameContent(a, scope, services)
                }
                Field(stringResource(Res.string.settings_color), Modifier.weight(1f)) {
                    AccountCardColorContent(colors, a, scope, services)
                }
            }
            Spacer(Modifier.height(12.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(20.dp),
                verticalAlignment = Alignment.Top
            ) {
                Field(stringResource(Res.string.settings_signature), Modifier.weight(1f)) {
                    // Only the account is passed here, so this content gets no scope or services.
                    AccountCardSignatureContent(a)
                }
                Field(stringResource(Res.string.settings_offline), Modifier.weight(1f)) {
                    AccountCardOfflineContent(a, scope, services)
                }
            }
            Spacer(Modifier.height(12.dp))

            // fillMaxWidth is needed so the weighted Spacer below has width to fill.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The identities button calls the soon callback instead of a dedicated handler.
                OneBButton(
                    stringResource(Res.string.settings_identities),
                    onClick = soon,
                    style = OneBButtonStyle.Subtle,
                    startIcon = FluentIcons.person
                )
                OneBButton(
                    stringResource(Res.string.settings_reauth),
                    onClick = onReauth,
                    style = OneBButtonStyle.Subtle,
                    startIcon = FluentIcons.arrowSync
                )
                // GoogleAccountButtons gets the account and the same onReauth callback as the
                // button above, and whatever it emits sits before the spacer.
                GoogleAccountButtons(a, onReauth)
                // The weighted Spacer takes all leftover width, which pushes the remove button to
                // the far end of the row.
                Spacer(Modifier.weight(1f))
                // Removal is set apart with the danger tint and calls onRemove directly, with no
                // confirmation step in this composable.
                OneBButton(
                    stringResource(Res.string.settings_remove_account),
                    onClick = onRemove,
                    style = OneBButtonStyle.Subtle,
                    startIcon = FluentIcons.delete,
                    tint = colors.danger
                )
            }
        }
    }
}
