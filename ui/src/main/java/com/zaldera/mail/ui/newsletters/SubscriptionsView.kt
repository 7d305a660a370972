package com.zaldera.mail.ui.newsletters

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.api.NewsletterService
import com.zaldera.mail.core.api.ProFeature
import com.zaldera.mail.core.api.Subscription
import com.zaldera.mail.core.api.SubscriptionStatus
import com.zaldera.mail.core.api.UnsubscribeMethod
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.core.model.MailboxSelector
import com.zaldera.mail.designsystem.OneBAvatar
import com.zaldera.mail.designsystem.OneBButton
import com.zaldera.mail.designsystem.OneBButtonStyle
import com.zaldera.mail.designsystem.OneBCheckbox
import com.zaldera.mail.designsystem.OneBChip
import com.zaldera.mail.designsystem.OneBChipStyle
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.OneBIconButton
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.OneBVerticalScrollbar
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.designsystem.panelShadow
import com.zaldera.mail.ui.LocalDateFormats
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.common.ProUpsellCard
import com.zaldera.mail.ui.common.proAllowed
import com.zaldera.mail.ui.main.MainState
import com.zaldera.mail.ui.reader.SystemActions
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.common_delete
import com.zaldera.mail.ui.resources.main_empty_title
import com.zaldera.mail.ui.resources.main_toast_deleted
import com.zaldera.mail.ui.resources.main_trash
import com.zaldera.mail.ui.resources.pf4_a_other
import com.zaldera.mail.ui.resources.pf5_subscriptions
import com.zaldera.mail.ui.resources.pf5_ups_text
import com.zaldera.mail.ui.resources.rd_unsub_sent
import com.zaldera.mail.ui.resources.rd_unsubscribe
import com.zaldera.mail.ui.settings.SettingsSection
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.getString
import org.jetbrains.compose.resources.stringResource

/** How a subscription can be left. */
private fun methodIcon(m: UnsubscribeMethod): ImageVector = when (m) {
    UnsubscribeMethod.ONE_CLICK -> NewsletterIcons.Flash
    UnsubscribeMethod.EMAIL -> FluentIcons.mail
    UnsubscribeMethod.WEBSITE -> FluentIcons.globe
    UnsubscribeMethod.NONE -> FluentIcons.dismiss
}

/**
 * The newsletters view: every detected subscription with how often it writes, how much of it is
 * read and how to leave it; unsubscribe, move to Other or delete the mail of the checked ones.
 * Without Pro it shows the upsell only.
 */
@Composable
fun SubscriptionsView(state: MainState, modifier: Modifier = Modifier) {
    val services = LocalServices.current
    val colors = OneBTheme.colors
    val type = OneBTheme.typography
    val svc = services.pro?.newsletters
    Column(
        modifier.panelShadow(colors.isDark).background(colors.bgCard, OneBShapes.xl).clip(OneBShapes.xl),
    ) {
        if (svc == null || !proAllowed(ProFeature.NEWSLETTERS)) {
            Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.TopCenter) {
                ProUpsellCard(
                    ProFeature.NEWSLETTERS,
                    onSeePro = { state.settingsSection = SettingsSection.PRO },
                    onNotNow = { state.open(MailboxSelector.Unified(FolderRole.INBOX)) },
                )
            }
            return@Column
        }
        val subs by svc.subscriptions.collectAsState()
        val scanning by svc.scanning.collectAsState()
        val accounts by services.accounts.accounts.collectAsState()
        val scope = rememberCoroutineScope()
        // Checked subscription keys; the bulk actions act on these.
        val checked = remember { mutableStateListOf<String>() }
        // Busiest first.
        val rows = subs.sortedByDescending { it.perMonth }

        Row(
            Modifier.fillMaxWidth().height(52.dp).padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OneBIcon(NewsletterIcons.Broom, null, size = 20.dp, tint = colors.accentText)
            Spacer(Modifier.width(10.dp))
            OneBText(stringResource(Res.string.pf5_subscriptions), Modifier.weight(1f), type.title3, colors.text, maxLines = 1)
            if (checked.isNotEmpty()) {
                val keys = checked.toList()
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OneBButton(stringResource(Res.string.rd_unsubscribe), {
                        scope.launch { unsubscribe(state, svc, rows.filter { it.key in keys }); checked.clear() }
                    }, style = OneBButtonStyle.Primary)
                    OneBButton(stringResource(Res.string.pf4_a_other), {
                        scope.launch { state.alwaysToOtherAndToast(svc, keys); checked.clear() }
                    })
                    OneBButton(stringResource(Res.string.common_delete), {
                        scope.launch { deleteMail(state, svc, keys); checked.clear() }
                    }, icon = FluentIcons.delete, style = OneBButtonStyle.Subtle)
                }
                Spacer(Modifier.width(8.dp))
            }
            OneBIconButton(FluentIcons.arrowSync, null, { scope.launch { svc.refresh() } }, size = 32.dp, enabled = !scanning)
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(colors.strokeSubtle))

        if (rows.isEmpty()) {
            Column(Modifier.fillMaxWidth().padding(40.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                OneBText(stringResource(Res.string.main_empty_title), style = type.subtitle, color = colors.text)
                Spacer(Modifier.height(6.dp))
                OneBText(stringResource(Res.string.pf5_ups_text), style = type.body, color = colors.text3)
            }
            return@Column
        }
        val formats = LocalDateFormats.current
        val listState = rememberLazyListState()
        Box(Modifier.weight(1f).fillMaxWidth()) {
            LazyColumn(Modifier.fillMaxWidth(), listState) {
                items(rows, key = { it.key }) { s ->
                    val account = accounts.firstOrNull { it.id == s.accountId }
                    Row(
                        Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(Col.gap),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(Modifier.width(Col.check)) {
                            OneBCheckbox(s.key in checked, { on -> if (on) checked += s.key else checked -= s.key })
                        }
                        OneBAvatar(s.display, Col.avatar)
                        Column(Modifier.weight(1f)) {
                            OneBText(s.display, style = type.bodyStrong, color = colors.text, maxLines = 1)
                            OneBText(s.fromAddress, style = type.caption, color = colors.text3, maxLines = 1)
                        }
                        Box(Modifier.width(Col.account)) {
                            if (account != null) {
                                OneBChip(account.displayName, style = OneBChipStyle.Account,
                                    accent = colors.account(account.color.ordinal))
                            }
                        }
                        OneBText("${s.perMonth}", Modifier.width(Col.mail), type.body, colors.text2, maxLines = 1)
                        OneBText("${s.openPercent}%", Modifier.width(Col.open), type.body, colors.text2, maxLines = 1)
                        OneBText(formats.short(s.lastSeen), Modifier.width(Col.last), type.caption, colors.text3, maxLines = 1)
                        Box(Modifier.width(Col.how)) {
                            OneBIcon(methodIcon(s.method), null, size = 16.dp, tint = colors.text3)
                        }
                        Box(Modifier.width(Col.action)) {
                            if (s.status == SubscriptionStatus.ACTIVE && s.method != UnsubscribeMethod.NONE) {
                                OneBButton(stringResource(Res.string.rd_unsubscribe), {
                                    scope.launch { unsubscribe(state, svc, listOf(s)) }
                                })
                            }
                        }
                    }
                }
            }
            OneBVerticalScrollbar(rememberScrollbarAdapter(listState), true, Modifier.align(Alignment.CenterEnd))
        }
    }
}

/** Website subscriptions open their page; the others are unsubscribed by the service. */
private suspend fun unsubscribe(state: MainState, svc: NewsletterService, subs: List<Subscription>) {
    subs.filter { it.method == UnsubscribeMethod.WEBSITE && it.website != null }.forEach { s ->
        SystemActions.browse(s.website!!)
        svc.websiteOpened(s.key)
    }
    val rest = subs.filter { it.method == UnsubscribeMethod.ONE_CLICK || it.method == UnsubscribeMethod.EMAIL }
    if (rest.isNotEmpty()) {
        svc.unsubscribe(rest.map { it.key }, moveMail = false, junkIfStillSending = false)
        state.showToast(getString(Res.string.rd_unsub_sent))
    }
}

/** Deletes the mail of [keys], with undo in the toast. */
private suspend fun deleteMail(state: MainState, svc: NewsletterService, keys: List<String>) {
    val (_, ops) = svc.deleteMail(keys)
    state.showToast(getString(Res.string.main_toast_deleted, getString(Res.string.main_trash))) { svc.undo(ops) }
}
