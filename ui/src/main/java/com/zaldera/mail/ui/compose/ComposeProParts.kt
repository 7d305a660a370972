/*
 * Builds the compose screen's controls for two paid features: message templates and sending later.
 * Each control asks proAllowed whether the feature is unlocked. If it is, the control runs the
 * feature; if not, the same click opens an upsell menu that links to the Pro settings section
 * through openSettings. TemplatesButton and FillBar read and write ComposeState: templatePicker
 * controls whether the picker is open, and templateFill, pendingQuestions and undoTemplate drive
 * the fill bar. The global shotUpsell flag lets code outside this composable ask for the templates
 * upsell. The send-later menu takes its times and working hours from the services clock and the
 * collected settings flow.
 */
package com.zaldera.mail.ui.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import com.zaldera.mail.core.api.ProFeature
import com.zaldera.mail.core.api.Template
import com.zaldera.mail.designsystem.MenuAnchor
import com.zaldera.mail.designsystem.OneBButton
import com.zaldera.mail.designsystem.OneBButtonStyle
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.OneBKbd
import com.zaldera.mail.designsystem.OneBMenu
import com.zaldera.mail.designsystem.OneBMenuItem
import com.zaldera.mail.designsystem.OneBMenuScope
import com.zaldera.mail.designsystem.OneBMenuSeparator
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.fluentClickable
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.designsystem.rememberInteraction
import com.zaldera.mail.designsystem.rememberSource
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.common.AppSendLater
import com.zaldera.mail.ui.common.ProBadge
import com.zaldera.mail.ui.common.ProIcons
import com.zaldera.mail.ui.common.ProTime
import com.zaldera.mail.ui.common.ProUpsellCard
import com.zaldera.mail.ui.common.ProUpsellMenu
import com.zaldera.mail.ui.common.SendLaterMethod
import com.zaldera.mail.ui.common.proAllowed
import com.zaldera.mail.ui.common.proBadgeVisible
import com.zaldera.mail.ui.main.LocalMainState
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.pf1_field_date
import com.zaldera.mail.ui.resources.pf1_field_date1
import com.zaldera.mail.ui.resources.pf1_field_email
import com.zaldera.mail.ui.resources.pf1_field_first_name
import com.zaldera.mail.ui.resources.pf1_field_last_name
import com.zaldera.mail.ui.resources.pf1_field_my_email
import com.zaldera.mail.ui.resources.pf1_field_my_first_name
import com.zaldera.mail.ui.resources.pf1_field_my_name
import com.zaldera.mail.ui.resources.pf1_field_name
import com.zaldera.mail.ui.resources.pf1_field_subject
import com.zaldera.mail.ui.resources.pf1_field_time
import com.zaldera.mail.ui.resources.pf1_field_weekday1
import com.zaldera.mail.ui.resources.pf1_fill_count
import com.zaldera.mail.ui.resources.pf1_fill_next
import com.zaldera.mail.ui.resources.pf1_fill_undo
import com.zaldera.mail.ui.resources.pf1_later_afternoon
import com.zaldera.mail.ui.resources.pf1_later_choose
import com.zaldera.mail.ui.resources.pf1_later_h
import com.zaldera.mail.ui.resources.pf1_later_morning
import com.zaldera.mail.ui.resources.pf1_later_next_working
import com.zaldera.mail.ui.resources.pf1_later_note
import com.zaldera.mail.ui.resources.pf1_later_note_open
import com.zaldera.mail.ui.resources.pf1_later_note_tray
import com.zaldera.mail.ui.resources.pf1_later_today
import com.zaldera.mail.ui.resources.pf1_later_today_sub
import com.zaldera.mail.ui.resources.pf1_send_now
import com.zaldera.mail.ui.resources.pf1_tpl_button
import com.zaldera.mail.ui.resources.pf1_tpl_inserted
import com.zaldera.mail.ui.settings.SettingsSection

import java.time.Instant
import java.util.Locale

import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

/** Request to open the Templates upsell; consumed by [TemplatesButton] on Free. */
val shotUpsell: MutableState<Boolean> = mutableStateOf(false)

/** Template field id → label resource. */
val FIELD_LABELS: Map<String, StringResource> = mapOf(
    "first_name" to Res.string.pf1_field_first_name,
    "last_name" to Res.string.pf1_field_last_name,
    "name" to Res.string.pf1_field_name,
    "email" to Res.string.pf1_field_email,
    "my_name" to Res.string.pf1_field_my_name,
    "my_first_name" to Res.string.pf1_field_my_first_name,
    "my_email" to Res.string.pf1_field_my_email,
    "subject" to Res.string.pf1_field_subject,
    "date" to Res.string.pf1_field_date,
    "date+1d" to Res.string.pf1_field_date1,
    "weekday+1" to Res.string.pf1_field_weekday1,
    "time" to Res.string.pf1_field_time,
)

// Localized field labels; an unknown id falls back to the id itself.
@Composable
fun fieldLabels(): (String) -> String {
    // stringResource is composable, so the labels are resolved during composition. The map is
    // rebuilt on every recomposition, but remember compares keys with equals. The returned lambda
    // therefore stays the same object until a label's text actually changes, for example after a
    // locale change.
    val names = FIELD_LABELS.mapValues { stringResource(it.value) }
    // For example, "date" returns its localized label, while an unmapped id such as "foo" returns
    // "foo" unchanged.
    return remember(names) { { k: String -> names[k] ?: k } }
}

/** Opens a settings section; does nothing when no main state is provided. */
@Composable
fun openSettings(): (SettingsSection) -> Unit {
    val main = LocalMainState.current
    // The lambda is remembered per main-state instance, so callers get a stable function until a
    // different main state is provided.
    return remember(main) { { s: SettingsSection -> main?.settingsSection = s } }
}

/** Templates button: opens the picker on Pro, the upsell on Free. */
@Composable
internal fun TemplatesButton(
    state: ComposeState,
    onInsert: (Template) -> Unit,
    // Turns the current message into a template.
    onNewFromMessage: () -> Unit,
) {
    // Whether the feature is unlocked and whether its badge is shown are read separately, so the
    // badge can be hidden even when the feature is locked.
    val pro = proAllowed(ProFeature.TEMPLATES)
    val showBadge = proBadgeVisible(ProFeature.TEMPLATES)
    var showUpsell by remember { mutableStateOf(false) }
    // A pending upsell request is consumed here on Free.
    if (shotUpsell.value && !pro) {
        // The request is copied into local state and the global flag is cleared straight away.
        // Because the flag is already false, a later recomposition cannot reopen the menu after
        // the user dismisses it.
        showUpsell = true
        shotUpsell.value = false
    }
    val openPro = openSettings()
    val labels = fieldLabels()
    val services = LocalServices.current
    // Collecting the settings flow recomposes this button when the settings change, so the working
    // hours passed to the template context stay current.
    val workingSettings by services.settings.values.collectAsState()
    Box(contentAlignment = Alignment.TopStart) {
        val src = rememberSource()
        val c = OneBTheme.colors
        // The button keeps the pressed background while either the picker or the upsell menu is
        // open, so it reads as the anchor of the open menu.
        Row(
            Modifier
                .height(36.dp)
                .background(
                    if (!state.templatePicker && !showUpsell) Color.Transparent else c.bgPressed,
                    OneBShapes.control,
                )
                // On Free a click opens the upsell instead of the picker.
                .fluentClickable(src, onClick = { if (pro) state.templatePicker = true else showUpsell = true })
                .padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OneBIcon(ProIcons.Template, null, size = 20.dp, tint = c.text2)
            Spacer(Modifier.width(8.dp))
            OneBText(stringResource(Res.string.pf1_tpl_button), style = OneBTheme.typography.body, color = c.text, maxLines = 1)
            if (showBadge) {
                Spacer(Modifier.width(8.dp))
                ProBadge()
            }
        }
        if (pro) {
            // The current time is read from the services clock in the clock's own zone on each
            // recomposition. That moment supplies the date and time of day that the template
            // context is built from.
            val now = services.clock.instant().atZone(services.clock.zone)
            TemplatePicker(
                expanded = state.templatePicker,
                state = state,
                context = state.templateContext(
                    today = now.toLocalDate(),
                    now = now.toLocalTime(),
                    working = ProTime.working(workingSettings),
                    label = labels,
                ),
                onDismiss = { state.templatePicker = false },
                onPick = onInsert,
                onManage = { openPro(SettingsSection.TEMPLATES) },
                onNewFromCurrent = onNewFromMessage,
            )
        } else {
            // The upsell menu uses showUpsell, the local flag that both the click handler and a
            // consumed shotUpsell request set.
            ProUpsellMenu(
                expanded = showUpsell,
                feature = ProFeature.TEMPLATES,
                onDismiss = { showUpsell = false },
                onSeePro = { openPro(SettingsSection.PRO) },
                anchor = MenuAnchor.Below(6.dp, true),
            )
        }
    }
}

/**
 * Returns null when no template fill is active; otherwise returns the inserted message formatted
 * with the template's name.
 */
@Composable
internal fun insertedLabel(state: ComposeState): String? =
    state.templateFill?.let { stringResource(Res.string.pf1_tpl_inserted, it.name) }

/** Bar listing the template fields still to fill. Renders only while a fill
 *  is active and fields remain. */
@Composable
internal fun FillBar(state: ComposeState) {
    // Both early returns leave the bar out entirely, so it takes no space when there is nothing to
    // fill.
    if (state.templateFill == null) return
    val pending = state.pendingQuestions()
    if (pending.isEmpty()) return
    val c = OneBTheme.colors
    val t = OneBTheme.typography
    // Only the first part of each pending entry is shown, with duplicates removed. The count still
    // uses the full list: for entries Name, Name and Date the count is 3 but the text reads "Name,
    // Date".
    val labels = pending.map { it.first }.distinct()
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 10.dp, top = 8.dp, end = 10.dp)
            .background(c.accentTint, OneBShapes.l)
            .padding(horizontal = 16.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OneBIcon(ProIcons.Braces, null, size = 14.dp, tint = c.accentText)
        Spacer(Modifier.width(12.dp))
        // pending.size is passed twice, once to choose the plural form and once as the number
        // printed in the text.
        OneBText(pluralStringResource(Res.plurals.pf1_fill_count, pending.size, pending.size) + ":", style = t.bodyStrong, color = c.text, maxLines = 1)
        Spacer(Modifier.width(6.dp))
        // The weight gives the field list whatever width is left and clips it to one line, so the
        // Tab hint and the Undo button stay visible.
        OneBText(labels.joinToString(", "), modifier = Modifier.weight(1f), style = t.body, color = c.text, maxLines = 1)
        // The Tab key is only displayed here as a hint; no key handling happens in this
        // composable.
        OneBKbd("Tab")
        Spacer(Modifier.width(6.dp))
        OneBText(stringResource(Res.string.pf1_fill_next), style = t.body, color = c.text2)
        Spacer(Modifier.width(18.dp))
        // Undo the inserted template.
        OneBButton(text = stringResource(Res.string.pf1_fill_undo), onClick = { state.undoTemplate() }, style = OneBButtonStyle.Ghost)
    }
}

/**
 * Send-later menu content: quick times, a custom pick and Send now, followed
 * by a note on how the scheduled send is carried out.
 */
@Composable
internal fun OneBMenuScope.SendLaterMenu(
    onSendNow: () -> Unit,
    onSchedule: (Instant) -> Unit,
    onChoose: () -> Unit,
    onUpsell: () -> Unit,
) {
    val services = LocalServices.current
    val settings by services.settings.values.collectAsState()
    val allowed = proAllowed(ProFeature.SEND_LATER)
    val c = OneBTheme.colors
    val t = OneBTheme.typography
    // The default locale is read for day names, and the zone comes from the services clock, so
    // every time shown matches the clock used to compute the options.
    val locale = Locale.getDefault()
    val zone = services.clock.zone
    val now = services.clock.instant().atZone(zone)

    // Header, with the Pro badge on Free when badges are shown.
    Row(
        Modifier.padding(start = 10.dp, top = 6.dp, end = 10.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OneBText(stringResource(Res.string.pf1_later_h), style = t.captionSmall.copy(fontWeight = t.strong), color = c.text3)
        // The badge depends on two things: whether the feature is locked and the showProBadges
        // setting.
        if (!allowed && settings.showProBadges) {
            Spacer(Modifier.width(8.dp))
            ProBadge()
        }
    }

    // ProTime.sendLater supplies the quick options from the current time and the settings; each
    // option becomes a two-line row.
    for (q in ProTime.sendLater(now, settings)) {
        val dayName = ProTime.dayName(q.at, zone, locale)
        // Each kind maps to a title, a subtitle and an icon. Every kind other than LATER_TODAY and
        // WORK_MORNING falls through to the afternoon wording with the short day and time.
        val (label, sub, icon) = when (q.kind) {
            ProTime.Quick.Kind.LATER_TODAY -> Triple(
                stringResource(Res.string.pf1_later_today), stringResource(Res.string.pf1_later_today_sub, ProTime.hm(q.at, zone)),
                FluentIcons.clock,
            )
            ProTime.Quick.Kind.WORK_MORNING -> Triple(
                stringResource(Res.string.pf1_later_morning, dayName),
                ProTime.shortDayTime(q.at, zone, locale) + " · " + stringResource(Res.string.pf1_later_next_working),
                FluentIcons.calendarLtr,
            )
            else -> Triple(
                stringResource(Res.string.pf1_later_afternoon, dayName),
                ProTime.shortDayTime(q.at, zone, locale),
                FluentIcons.calendarLtr,
            )
        }
        // Quick rows appear on Free too. The menu is dismissed first; the click then schedules the
        // chosen instant on Pro or opens the upsell on Free.
        TwoLineItem(label, sub, icon) {
            dismiss()
            if (allowed) onSchedule(q.at) else onUpsell()
        }
    }

    OneBMenuItem(stringResource(Res.string.pf1_later_choose), {
        // The custom-time row follows the same rule as the quick rows: open the chooser on Pro,
        // otherwise open the upsell.
        if (allowed) onChoose() else onUpsell()
    }, FluentIcons.mailClock)

    OneBMenuSeparator()

    OneBMenuItem(stringResource(Res.string.pf1_send_now), onSendNow, FluentIcons.send, shortcut = "Ctrl+Enter")

    // Footer note matching the method the scheduled send will use.
    val controller = AppSendLater.controller
    // When no controller exists, the method defaults to WINDOWS_TASK. That value has no branch of
    // its own, so it ends in the else branch and shows the general note.
    val method = controller?.method ?: SendLaterMethod.WINDOWS_TASK
    // For example, TRAY_AUTOSTART selects the tray note, APP_OPEN selects the note for when the
    // app is open, and any other method gets the general note.
    val note = when (method) {
        SendLaterMethod.TRAY_AUTOSTART -> Res.string.pf1_later_note_tray
        SendLaterMethod.APP_OPEN -> Res.string.pf1_later_note_open
        else -> Res.string.pf1_later_note
    }
    // The footnote is at most 380dp wide, so a wide menu does not stretch it into one long line.
    Row(
        // Width-capped footnote.
        Modifier
            .padding(top = 6.dp)
            .widthIn(max = 380.dp)
            .fillMaxWidth()
            .background(c.bgSubtle, OneBShapes.l)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Nudged down to line up with the first text line.
        OneBIcon(FluentIcons.desktop, null, size = 14.dp, tint = c.text3, modifier = Modifier.padding(top = 2.dp))
        Spacer(Modifier.width(10.dp))
        OneBText(stringResource(note), style = t.caption, color = c.text2)
    }
}

/** A menu row with a title and an optional second line. */
@Composable
internal fun TwoLineItem(title: String, sub: String, icon: ImageVector, trailing: String? = null, onClick: () -> Unit) {
    val c = OneBTheme.colors
    val src = rememberSource()
    // The hover value is used as the lerp fraction. At 0 the row background is transparent, at 1
    // it is bgHover, and values in between give a blend, so the row's background and icon fade
    // rather than switch.
    val st = rememberInteraction(src)
    Row(
        Modifier
            .fillMaxWidth()
            .background(lerp(Color.Transparent, c.bgHover, st.hover), OneBShapes.control)
            .fluentClickable(src, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The glyph tints toward the accent on hover.
        OneBIcon(icon, null, size = 20.dp, tint = lerp(c.text2, c.accentText, st.hover))
        Spacer(Modifier.width(12.dp))
        // The text column takes the width between the icon and the optional trailing text, and
        // each line is clipped to one line.
        Column(modifier = Modifier.weight(1f)) {
            OneBText(title, style = OneBTheme.typography.body, color = c.text, maxLines = 1)
            // Passing an empty subtitle gives a title-only row; the send-later rows always pass a
            // non-empty one.
            if (sub.isNotEmpty()) OneBText(sub, style = OneBTheme.typography.caption, color = c.text3, maxLines = 1)
        }
        // Optional trailing text, e.g. a shortcut.
        if (trailing != null) {
            Spacer(Modifier.width(18.dp))
            OneBText(trailing, style = OneBTheme.typography.caption, color = c.text3, maxLines = 1)
        }
    }
}

/** Send-later upsell: a menu holding the Pro upsell card. */
@Composable
internal fun SendLaterUpsell(expanded: Boolean, onDismiss: () -> Unit) {
    val openPro = openSettings()
    // The minimum width gives the upsell card room; the menu opens 6dp below its anchor.
    OneBMenu(expanded, onDismiss, anchor = MenuAnchor.Below(6.dp), minWidth = 440.dp) {
        // The card's first action closes the menu before opening the Pro settings section. Its
        // last argument is the menu's own dismiss.
        ProUpsellCard(ProFeature.SEND_LATER, {
            dismiss()
            openPro(SettingsSection.PRO)
        }, dismiss)
    }
}
