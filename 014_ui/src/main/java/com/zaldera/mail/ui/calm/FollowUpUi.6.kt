package com.zaldera.mail.ui.calm

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.api.ComposeMode
import com.zaldera.mail.core.api.FollowUpItem
import com.zaldera.mail.core.api.FollowUpPlan
import com.zaldera.mail.core.model.Address
import com.zaldera.mail.designsystem.MenuAnchor
import com.zaldera.mail.designsystem.OneBButton
import com.zaldera.mail.designsystem.OneBButtonStyle
import com.zaldera.mail.designsystem.OneBElevation
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.OneBMenu
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.fluentShadow
import com.zaldera.mail.designsystem.icons.CalmIcons
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.common.ProDateTimeDialog
import com.zaldera.mail.ui.main.ComposeRequest
import com.zaldera.mail.ui.main.ReadingPaneHost
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.pf2d_again
import com.zaldera.mail.ui.resources.pf2d_and
import com.zaldera.mail.ui.resources.pf2d_bar_due
import com.zaldera.mail.ui.resources.pf2d_bar_due_sub
import com.zaldera.mail.ui.resources.pf2d_bar_waiting
import com.zaldera.mail.ui.resources.pf2d_bar_waiting_sub
import com.zaldera.mail.ui.resources.pf2d_bar_waiting_sub1
import com.zaldera.mail.ui.resources.pf2d_cancel
import com.zaldera.mail.ui.resources.pf2d_cancelled
import com.zaldera.mail.ui.resources.pf2d_change
import com.zaldera.mail.ui.resources.pf2d_done
import com.zaldera.mail.ui.resources.pf2d_follow_up
import com.zaldera.mail.ui.resources.pf2d_menu_h
import com.zaldera.mail.ui.resources.pf2d_on
import com.zaldera.mail.ui.resources.pf2d_remind_me
import com.zaldera.mail.ui.resources.pf2d_today_at
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/** Bar for a sent item that is still waiting for a reply, or whose follow-up is due. */
@Composable
fun FollowBar(item: FollowUpItem, host: ReadingPaneHost) {
    val services = LocalServices.current
    // With no follow-up service the bar renders nothing at all, not even the frame.
    val svc = FollowUps.service() ?: return
    val c = OneBTheme.colors
    val ty = OneBTheme.typography
    val scope = rememberCoroutineScope()
    // Read once per composition. Every due and today check below uses this same instant, and it
    // only moves when the bar recomposes.
    val now = services.clock.instant()
    val zone = services.clock.zone
    val locale = Locale.getDefault()
    val due = item.isDue(now)
    // To comes before cc, so the due line names the first To recipient, or the first cc when To is
    // empty.
    val recipients = item.sent.to + item.sent.cc
    // First name of a recipient, or the address when no name is known.
    val first = remember { { a: Address -> a.name?.takeIf { it.isNotBlank() }?.substringBefore(' ') ?: a.email } }
    val menuOpen = remember { mutableStateOf(false) }
    val chooseOpen = remember { mutableStateOf(false) }
    // Resolved here because stringResource is composable and cannot be called inside the click
    // handler or the coroutine that shows the toast.
    val cancelled = stringResource(Res.string.pf2d_cancelled)

    val bg = if (due) c.warningTint else c.accentTint
    val stroke = if (due) c.warning.copy(alpha = 0.35f) else c.accentStroke
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 2.dp)
            .fluentShadow(OneBElevation.Sh2, c.isDark, 8.dp)
            .background(bg, OneBShapes.xl)
            .border(1.dp, stroke, OneBShapes.xl)
            .padding(start = 18.dp, top = 12.dp, end = 14.dp, bottom = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.Top) {
            OneBIcon(
                icon = if (due) CalmIcons.Bell else CalmIcons.Hourglass,
                contentDescription = null,
                size = 18.dp,
                tint = if (due) c.warning else c.accentText,
                modifier = Modifier.padding(top = 2.dp),
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                if (due) {
                    // With no recipients at all, the name is left empty rather than failing.
                    val who = recipients.firstOrNull()?.let(first).orEmpty()
                    OneBText(stringResource(Res.string.pf2d_bar_due, who, FollowUps.span(item, zone)), style = ty.bodyStrong, color = c.text)
                    // Weekday, day and month in the default locale, with no year.
                    val sentDay = DateTimeFormatter.ofPattern("EEEE d MMMM", locale).format(item.sent.date.atZone(zone))
                    // Compares calendar days in the clock's zone, not a 24-hour window. A due time
                    // later today shows only the time; any other day shows the long date.
                    val whenLine = if (item.due.atZone(zone).toLocalDate() == now.atZone(zone).toLocalDate()) {
                        // The fixed "HH:mm" pattern gives a 24-hour clock in every locale, e.g.
                        // 14:05.
                        stringResource(Res.string.pf2d_today_at, DateTimeFormatter.ofPattern("HH:mm").format(item.due.atZone(zone)))
                    } else {
                        stringResource(Res.string.pf2d_on, FollowUps.longWhen(item.due, zone, locale))
                    }
                    OneBText(stringResource(Res.string.pf2d_bar_due_sub, sentDay, whenLine), style = ty.body, color = c.text3)
                } else {
                    OneBText(
                        stringResource(Res.string.pf2d_bar_waiting, FollowUps.longWhen(item.due, zone, locale)),
                        style = ty.bodyStrong, color = c.text,
                    )
                    // Names are de-duplicated after mapping, so "Ann Lee" and "Ann Ray" collapse
                    // into one "Ann". The singular or plural line is then chosen from that reduced
                    // count.
                    val names = recipients.map(first).distinct()
                    val joined = names.joinToString(stringResource(Res.string.pf2d_and))
                    val sub = if (names.size > 1) Res.string.pf2d_bar_waiting_sub else Res.string.pf2d_bar_waiting_sub1
                    OneBText(stringResource(sub, joined), style = ty.body, color = c.text3)
                }
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (due) {
                        // Offered only once the follow-up is due. It opens a reply-all to the sent
                        // message in its conversation.
                        OneBButton(text = stringResource(Res.string.pf2d_follow_up), leadingIcon = FluentIcons.arrowReply, style = OneBButtonStyle.Primary,
                            onClick = {
                                host.openCompose(
                                    ComposeRequest(
                                        mode = ComposeMode.REPLY_ALL,
                                        conversationId = item.conversationId,
                                        sourceMessageId = item.sent.id,
                                    ),
                                )
                            })
                    }
                    Box {
                        OneBButton(
                            text = stringResource(if (due) Res.string.pf2d_again else Res.string.pf2d_change),
                            leadingIcon = if (due) CalmIcons.Bell else FluentIcons.clock,
                            onClick = { menuOpen.value = true },
                        )
                        OneBMenu(open = menuOpen.value, onDismiss = { menuOpen.value = false }, anchor = MenuAnchor.Below(), width = 380.dp,
                        ) {
                            followBarMenu(svc, scope, item, host, cancelled, services, zone, locale, chooseOpen, this)
                        }
                    }
                    OneBButton(
                        text = stringResource(if (due) Res.string.pf2d_done else Res.string.pf2d_cancel),
                        leadingIcon = if (due) FluentIcons.checkmark else FluentIcons.dismiss,
                        onClick = {
                            scope.launch {
                                if (due) svc.markAnsweredOrClose(item) else svc.cancel(item)
                                // This runs only after the suspend call returns, so the toast
                                // never appears before the cancel finishes. If the call throws,
                                // neither line runs. The due path ("done") shows no toast and does
                                // not call host.onChanged.
                                if (!due) { Toasts.show(cancelled); host.onChanged() }
                            }
                        },
                    )
                }
            }
        }
    }
    // The initial value proposes a due time three days out from now. Submitting closes the dialog
    // first, then saves in the composable's scope, which is cancelled if the bar leaves
    // composition.
    if (chooseOpen.value) {
        val chooseHeading = stringResource(Res.string.pf2d_menu_h)
        val chooseIcon = CalmIcons.Bell
        val chooseLabel = stringResource(Res.string.pf2d_remind_me)
        val chooseInitial = svc.dueFor(now, FollowUpPlan(cadenceDays = 3))
        ProDateTimeDialog(
            heading = chooseHeading, icon = chooseIcon, primaryLabel = chooseLabel,
            initial = chooseInitial, nowInstant = now, zone = zone,
            onDismiss = { chooseOpen.value = false },
            onSubmit = { at ->
                chooseOpen.value = false
                scope.launch { svc.setCustomDue(item, at) }
            },
        )
    }
}
