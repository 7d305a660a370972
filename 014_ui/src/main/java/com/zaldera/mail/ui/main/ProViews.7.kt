package com.zaldera.mail.ui.main

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.api.ScheduleNotice
import com.zaldera.mail.designsystem.OneBMessageBar
import com.zaldera.mail.designsystem.OneBMessageBarTone
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.common.ProTime
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.b1_close
import com.zaldera.mail.ui.resources.pf1_drafts_detail
import com.zaldera.mail.ui.resources.pf1_drafts_title
import com.zaldera.mail.ui.resources.pf1_gone_detail
import com.zaldera.mail.ui.resources.pf1_gone_title
import com.zaldera.mail.ui.resources.pf1_hours
import com.zaldera.mail.ui.resources.pf1_late_detail
import com.zaldera.mail.ui.resources.pf1_late_title
import com.zaldera.mail.ui.resources.pf1_minutes
import com.zaldera.mail.ui.resources.pf1_went_detail
import com.zaldera.mail.ui.resources.pf1_went_title
import java.time.Duration
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

// Draws one message bar per schedule notice, sorted so that late asks come first,
// and lets the user dismiss each one.

// In-app schedule notices (late asks, sent-late, moved-to-Drafts, gone-elsewhere).
@Composable
fun ScheduleNoticeBars(state: MainState) {
    val services = LocalServices.current
    // Without pro services no bars are drawn at all.
    val pro = services.pro ?: return
    val notices by pro.schedule.notices.collectAsState()
    val scope = rememberCoroutineScope()
    val zone = services.clock.zone
    // Late asks come first, then the other notices.
    val ordered = notices.sortedBy { if (it.kind == ScheduleNotice.Kind.LATE_ASK) 0 else 1 }
    // sortedBy is stable, so notices keep their incoming order within the late group and within
    // the rest.
    for (n in ordered) {
        // Keyed by id and kind together, so one id seen under a different kind gets its own
        // composition slot instead of reusing the old one's state.
        key(n.id + n.kind) {
            Box(modifier = Modifier.padding(bottom = 8.dp), contentAlignment = Alignment.TopStart) {
                when (n.kind) {
                    ScheduleNotice.Kind.LATE_ASK -> {
                        // Negative time (the due time is still ahead of the clock) is clamped to
                        // zero, so the bar shows 0 minutes instead of a negative count.
                        val late = Duration.between(n.due, services.clock.instant()).coerceAtLeast(Duration.ZERO)
                        // Whole hours are truncated: 1h59m late reads as 1 hour, 45m reads as 45
                        // minutes, and under a minute reads as 0 minutes.
                        val dur = if (late.toHours() >= 1) pluralStringResource(Res.plurals.pf1_hours, late.toHours().toInt(), late.toHours().toInt())
                                  else pluralStringResource(Res.plurals.pf1_minutes, late.toMinutes().toInt(), late.toMinutes().toInt())
                        // The clock is read only when this composes, so the late text does not
                        // advance on its own between recompositions.
                        OneBMessageBar(
                            true,
                            title = stringResource(Res.string.pf1_late_title, n.subject, dur),
                            body = stringResource(Res.string.pf1_late_detail, ProTime.hm(n.due, zone)),
                            onDismiss = remember(pro, n) { { pro.schedule.dismissNotice(n.id) } },
                            tone = OneBMessageBarTone.Warning,
                            icon = FluentIcons.mailClock,
                            dismissLabel = stringResource(Res.string.b1_close),
                            action = { LateAskActions(scope, pro, n, state) },
                        )
                    }
                    // A null send time leaves that part of the title as an empty string; the due
                    // time is always shown.
                    ScheduleNotice.Kind.SENT_LATE -> OneBMessageBar(
                        true,
                        title = stringResource(Res.string.pf1_went_title, n.subject, n.at?.let { ProTime.hm(it, zone) } ?: "", ProTime.hm(n.due, zone)),
                        body = stringResource(Res.string.pf1_went_detail),
                        onDismiss = remember(pro, n) { { pro.schedule.dismissNotice(n.id) } },
                        tone = OneBMessageBarTone.Info,
                        icon = FluentIcons.checkmarkCircleFilled,
                        dismissLabel = stringResource(Res.string.b1_close),
                    )
                    // No icon is passed here or for the Drafts notice, so the bar uses its own
                    // default.
                    ScheduleNotice.Kind.GONE_ELSEWHERE -> OneBMessageBar(
                        true,
                        title = stringResource(Res.string.pf1_gone_title, n.subject),
                        body = stringResource(Res.string.pf1_gone_detail),
                        onDismiss = remember(pro, n) { { pro.schedule.dismissNotice(n.id) } },
                        tone = OneBMessageBarTone.Info,
                        dismissLabel = stringResource(Res.string.b1_close),
                    )
                    ScheduleNotice.Kind.MOVED_TO_DRAFTS -> OneBMessageBar(
                        true,
                        title = stringResource(Res.string.pf1_drafts_title, n.subject),
                        body = stringResource(Res.string.pf1_drafts_detail),
                        onDismiss = remember(pro, n) { { pro.schedule.dismissNotice(n.id) } },
                        tone = OneBMessageBarTone.Info,
                        dismissLabel = stringResource(Res.string.b1_close),
                    )
                }
            }
        }
    }
}
