package com.zaldera.mail.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.api.AccountSyncStatus
import com.zaldera.mail.core.model.Account
import com.zaldera.mail.core.model.ProviderKind
import com.zaldera.mail.designsystem.OneBCollapsible
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.OneBIconButton
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.fluentClickable
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.designsystem.rememberInteraction
import com.zaldera.mail.designsystem.rememberSource
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.settings_password_keychain
import org.jetbrains.compose.resources.stringResource

// Draws one account's row with its icon, name, email, sync status,
// expand button and collapsible body.
@Composable
private fun AccountCard(
    a: Account,
    status: AccountSyncStatus,
    expanded: Boolean,
    onToggle: () -> Unit,
    soon: () -> Unit,
    onReauth: () -> Unit = soon,
    onRemove: () -> Unit = soon,
) {
    val c = OneBTheme.colors
    val services = LocalServices.current
    val scope = rememberCoroutineScope()
    // The color comes from the enum's ordinal, so reordering the entries of a.color's type changes
    // which theme color every account shows.
    val acc = c.account(a.color.ordinal)
    // The row's click handler and the hover blend share this one source, so hovering anywhere on
    // the row tints the collapsed card.
    val src = rememberSource()
    val st = rememberInteraction(src)
    val passwordStored = stringResource(Res.string.settings_password_keychain)
    // An expanded card ignores hover and keeps the stronger stroke; collapsed cards blend toward
    // bgSubtle by the hover amount.
    Column(Modifier.padding(bottom = 6.dp).fillMaxWidth()
        .background(if (expanded) c.bgCard else lerp(c.bgCard, c.bgSubtle, st.hover), OneBShapes.xl)
        .border(1.dp, if (expanded) c.stroke else c.strokeSubtle, OneBShapes.xl)) {
        Row(Modifier.fillMaxWidth().fluentClickable(src, onClick = onToggle).padding(horizontal = 14.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The avatar disc is 15% of the account color over the card background, and the icon
            // uses the full color.
            Box(Modifier.size(40.dp).background(lerp(c.bgCard, acc, 0.15f), CircleShape), contentAlignment = Alignment.Center) {
                OneBIcon(
                    when (a.provider) {
                        // Only these two providers get the globe icon; every other provider shows
                        // the mail icon.
                        ProviderKind.GENERIC_IMAP,
                        ProviderKind.IONOS,
                        -> FluentIcons.globe
                        else -> FluentIcons.mail
                    },
                    null,
                    tint = acc)
            }
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                OneBText(
                    buildAnnotatedString {
                        withStyle(SpanStyle(color = c.text, fontWeight = OneBTheme.typography.strong)) { append(a.displayName) }
                        // The organization suffix is skipped when it is null, empty or whitespace
                        // only.
                        if (!a.organization.isNullOrBlank()) {
                            withStyle(SpanStyle(color = c.text3)) { append(" · " + a.organization) }
                        }
                    },
                    style = OneBTheme.typography.body,
                    color = c.text,
                    maxLines = 1,
                )
                OneBText(
                    a.email + " · " + protocolSummary(a, passwordStored),
                    style = OneBTheme.typography.caption,
                    color = c.text3,
                    maxLines = 2,
                )
            }
            Spacer(Modifier.width(14.dp))
            // Only Error and AuthRequired show as not ok; every other status counts as ok.
            StatusOk(syncedLabel(status), ok = status !is AccountSyncStatus.Error && status != AccountSyncStatus.AuthRequired)
            Spacer(Modifier.width(14.dp))
            // The chevron calls the same onToggle as a tap on the row.
            OneBIconButton(if (expanded) FluentIcons.chevronUp else FluentIcons.chevronDown, null, onToggle, size = 32.dp, iconSize = 18.dp)
        }
        // When the caller does not pass onReauth or onRemove, they fall back to soon.
        OneBCollapsible(open = expanded) { accountCardContent(c, a, scope, services, soon, onReauth, onRemove) }
    }
}
