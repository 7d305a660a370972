/*
 * Builds the Settings dialog in Compose: a left navigation column that lists the settings
 * sections, and a right pane that shows the chosen section's page. The nav list is filtered by a
 * search query and by which Pro services are present. The caller owns the selected section and
 * receives clicks through onSection. Those clicks are wrapped so they first close the
 * send-to-phone sub-page, which is held as local state. The pane animates between (section,
 * sub-page) pairs, and pages inside it get a callback through LocalOpenSendToPhone that opens that
 * sub-page. The internal helpers at the end give section pages a shared title, subtitle, row and
 * placeholder layout.
 */
package com.zaldera.mail.ui.settings

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zaldera.mail.designsystem.OneBDialog
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.OneBIconButton
import com.zaldera.mail.designsystem.OneBMotion
import com.zaldera.mail.designsystem.OneBSearchField
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.OneBVerticalScrollbar
import com.zaldera.mail.designsystem.animateFraction
import com.zaldera.mail.designsystem.blend
import com.zaldera.mail.designsystem.fluentClickable
import com.zaldera.mail.designsystem.focusRing
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.designsystem.panelShadow
import com.zaldera.mail.designsystem.rememberInteraction
import com.zaldera.mail.designsystem.rememberSource
import com.zaldera.mail.ui.common.AppPro
import com.zaldera.mail.ui.common.ProBadge
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.main_close
import com.zaldera.mail.ui.resources.settings_pending
import com.zaldera.mail.ui.resources.settings_pending_title
import com.zaldera.mail.ui.resources.settings_search
import com.zaldera.mail.ui.resources.settings_title
import com.zaldera.mail.ui.rules.RulesSection
import org.jetbrains.compose.resources.stringResource

/** The Settings dialog: a 1000×700 window with a 248-wide left nav (title, search and the
 *  sections, one active) and a scrollable content pane. */
@Composable
fun SettingsDialog(
    section: SettingsSection,
    onSection: (SettingsSection) -> Unit,
    onDismiss: () -> Unit,
) {
    val c = OneBTheme.colors
    // The "send to my phone" sub-page; starts open on Accounts when a shot other than "entry" is pending.
    var phone by remember { mutableStateOf(section == SettingsSection.ACCOUNTS && sendToPhoneShot().let { it != null && it != "entry" }) }
    // Selecting any section from the nav first dismisses the phone sub-page, so the chosen
    // section is what actually shows.
    val pick = remember(onSection) { { s: SettingsSection -> phone = false; onSection(s) } }
    OneBDialog(onDismiss, Modifier.size(1000.dp, 700.dp)) {
        Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
            // The nav gets pick, not onSection, so every nav click also resets phone before the
            // caller changes the section.
            SettingsNav(section = section, onSection = pick)
            // weight(1f) gives the pane all the width the 248 dp nav leaves. With the 1000 dp
            // dialog that is 752 dp, less any inset the dialog itself applies.
            Box(Modifier.weight(1f).fillMaxHeight()) {
                // SEMANTIC transition: cross-fade + a SHORT settle — the content resolves into
                // place with a tiny rise (6px), it does NOT slide across. Decelerates in,
                // exits fast.
                val m = OneBTheme.motion
                // The target is a pair, so changing the section and opening or closing the
                // sub-page both animate. The flag is ANDed with ACCOUNTS, so phone set to true
                // from another page shows nothing until Accounts is the section.
                AnimatedContent(
                    targetState = section to (phone && section == SettingsSection.ACCOUNTS),
                    transitionSpec = remember(m) {
                        {
                            // The spec is remembered per motion object, so it is rebuilt only when
                            // the theme's motion values change.
                            fadeIn(tween(m.gentle, easing = OneBMotion.EasyEase)) +
                                slideInVertically(tween(m.gentle, easing = OneBMotion.Decelerate)) { 6 } togetherWith
                                // The outgoing page only fades, with m.fast rather than m.gentle,
                                // and never slides.
                                fadeOut(tween(m.fast))
                        }
                    },
                    label = "settingsSection",
                ) { (s, sub) ->
                    // Provide "open my-phone" to any page that wants to offer it. The page flips
                    // `phone` → the sub-page replaces the section; its Back closes it.
                    CompositionLocalProvider(LocalOpenSendToPhone provides remember { { phone = true } }) {
                        // Each animated state composes its own SectionScroll, so a newly shown
                        // section or sub-page gets a fresh scroll state and starts at the top.
                        SectionScroll { if (sub) SendToPhonePage(onBack = { phone = false }) else SectionContent(s) }
                    }
                }
            }
        }
        // Floating close.
        Box(Modifier.align(Alignment.TopEnd).padding(top = 12.dp, end = 12.dp)) {
            // The dismiss button calls onDismiss directly, the same callback the dialog gets.
            // "Esc" is only passed as tooltip text, and no key handling happens here.
            OneBIconButton(
                FluentIcons.dismiss, stringResource(Res.string.main_close), onClick = onDismiss,
                size = 36.dp, tooltipHint = "Esc", tint = c.text,
            )
        }
    }
}

@Composable
private fun SectionScroll(content: @Composable ColumnScope.() -> Unit) {
    // One scroll state drives both the column and the scrollbar adapter, so wheel scrolling and
    // dragging the bar move the same position.
    val scroll = rememberScrollState()
    // The scrollbar floats over the content and shows only while the pane is hovered;
    // hover is tracked over the whole Box.
    val src = rememberSource()
    val hovered by src.collectIsHoveredAsState()
    // The scrollbar is a child of this Box, so the pointer stays over the hover area while on the
    // bar, and the bar stays visible while it is dragged.
    Box(
        Modifier.fillMaxSize().hoverable(src),
        contentAlignment = Alignment.TopStart,
    ) {
        // The padding comes after verticalScroll, so it sits inside the scrolled content. The 26
        // dp top and bottom gaps scroll away with the page instead of staying fixed.
        Column(
            Modifier.fillMaxSize().verticalScroll(scroll).padding(start = 32.dp, top = 26.dp, end = 32.dp, bottom = 26.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) { content() }
        // The bar sits on the pane's right edge, drawn over the column's 32 dp end padding.
        OneBVerticalScrollbar(
            adapter = rememberScrollbarAdapter(scroll),
            visible = hovered,
            modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
        )
    }
}

/** @return the composable for a given section. */
@Composable
private fun SectionContent(s: SettingsSection) = when (s) {
    // The when is used as an expression with no else, so adding a SettingsSection entry fails to
    // compile until it gets a branch here.
    SettingsSection.ACCOUNTS -> AccountsSection()
    SettingsSection.ASPECT -> AspectSection()
    SettingsSection.READING -> ReadingSection()
    SettingsSection.NOTIFICATIONS -> NotificationsSection()
    SettingsSection.PRIVACY -> PrivacySection()
    SettingsSection.KEYS -> KeysSection()
    SettingsSection.ABOUT -> AboutSection()
    SettingsSection.PRO -> ProSection()
    SettingsSection.COMPOSE -> ComposeSection()
    SettingsSection.TEMPLATES -> TemplatesSection()
    SettingsSection.RULES -> RulesSection()
    SettingsSection.INBOX -> InboxSection()
}

@Composable
private fun SettingsNav(section: SettingsSection, onSection: (SettingsSection) -> Unit) {
    val c = OneBTheme.colors
    // The query only filters the list and never changes the selection. The active section can be
    // filtered out of view while its page still shows.
    var query by remember { mutableStateOf("") }
    // Labels are resolved for every entry, hidden ones included, so labels.getValue below always
    // finds a key.
    val labels = SettingsSection.entries.associateWith { stringResource(it.label) }
    Column(
        Modifier.width(248.dp).fillMaxHeight()
            // Rounded on the left only; square toward the content pane.
            .background(c.bgSubtle, RoundedCornerShape(8.dp, 0.dp, 0.dp, 8.dp))
            .drawBehind {
                // drawBehind comes before the padding, so size is the full 248 dp column. A 1 px
                // stroke centred at width − 0.5 fills the last pixel column: at 496 px wide it
                // covers 495 to 496.
                val x = size.width - 0.5f
                drawLine(c.strokeSubtle, Offset(x, 0f), Offset(x, size.height), strokeWidth = 1f)
            }
            .padding(vertical = 20.dp, horizontal = 12.dp),
    ) {
        OneBText(stringResource(Res.string.settings_title), Modifier.padding(start = 10.dp, bottom = 12.dp),
            style = OneBTheme.typography.title3, color = c.text)
        OneBSearchField(query, onValueChange = { query = it }, placeholder = stringResource(Res.string.settings_search),
            modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp))
        // Entries appear in enum order. The three availability checks run before the query test,
        // so a hidden section stays hidden even when its label matches.
        SettingsSection.entries.forEach { s ->
            if (s == SettingsSection.PRO && AppPro.controller == null) return@forEach
            // Templates is a gated Pro feature — hidden entirely when this build has none.
            if (s == SettingsSection.TEMPLATES && LocalServices.current.pro == null) return@forEach
            // Inbox shows only when the Pro services offer it.
            if (s == SettingsSection.INBOX && LocalServices.current.pro?.inbox == null) return@forEach
            val label = labels.getValue(s)
            // A blank query shows everything. Otherwise the trimmed query must occur in the label,
            // ignoring case, so " read " matches a label such as "Reading".
            if (query.isBlank() || label.contains(query.trim(), ignoreCase = true)) {
                NavItem(label, s.icon, active = s == section,
                    trailing = if (s == SettingsSection.PRO) { { ProBadge() } } else null) { onSection(s) }
                // The 2 dp gap is added only after rows that are shown, so filtered-out rows leave
                // no holes.
                Spacer(Modifier.height(2.dp))
            }
        }
    }
}

@Composable
private fun NavItem(label: String, icon: androidx.compose.ui.graphics.vector.ImageVector, active: Boolean, trailing: (@Composable () -> Unit)? = null, onClick: () -> Unit) {
    val c = OneBTheme.colors
    val source = rememberSource()
    val interaction = rememberInteraction(source)
    // on is used as a 0 to 1 blend toward the active look. It drives the shadow, background, icon
    // tint and bar alpha. pip, on the slower gentle timing, drives only the bar's height.
    val on = animateFraction(active, OneBTheme.motion.fast, label = "stNav")
    val pip by androidx.compose.animation.core.animateFloatAsState(
        targetValue = if (active) 1f else 0f,
        animationSpec = tween(OneBTheme.motion.gentle, easing = OneBMotion.Decelerate),
        label = "stPip",
    )
    // The shadow is skipped once on is at or below 0.01, so inactive rows draw none. Above that,
    // on scales the shadow's strength.
    Row(
        Modifier.fillMaxWidth()
            .heightIn(min = 40.dp)
            .let { if (on > 0.01f) it.panelShadow(c.isDark, 6.dp, on) else it }
            .background(lerp(interaction.blend(Color.Transparent, c.bgHover, c.bgPressed), c.bgCard, on), OneBShapes.control)
            .focusRing(interaction, OneBShapes.control)
            .fluentClickable(source, onClick = onClick)
            .drawBehind {
                // Bar height is (row height − 20 dp) × (0.2 + 0.8 × pip), centred vertically. On a
                // 40 dp row pip 0.5 gives 20 × 0.6 = 12 dp and pip 1 gives 20 dp. Taller two-line
                // rows get a taller bar.
                if (pip > 0f) {
                    val barH = (size.height - 20.dp.toPx()) * (0.2f + 0.8f * pip)
                    drawRoundRect(
                        color = c.accent.copy(alpha = on),
                        topLeft = Offset(0f, (size.height - barH) / 2f),
                        size = Size(3.dp.toPx(), barH),
                        cornerRadius = CornerRadius(2.dp.toPx()),
                    )
                }
            }
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon tint follows on, but the label's weight switches at once on active.
        OneBIcon(icon, null, size = 20.dp, tint = lerp(c.text3, c.accentText, on))
        Spacer(Modifier.width(12.dp))
        // An inactive label brightens from text2 toward text with the hover value. An active label
        // is always text.
        OneBText(label, Modifier.padding(vertical = 8.dp).weight(1f),
            style = OneBTheme.typography.body.copy(fontWeight = if (active) OneBTheme.typography.strong else FontWeight.Normal),
            color = if (active) c.text else lerp(c.text2, c.text, interaction.hover),
            maxLines = 2)
        // trailing comes after the weighted label, so the Pro badge is pushed to the row's right
        // edge.
        trailing?.invoke()
    }
}

/* ── shared helpers for the section contents ─────────────────────────── */

@Composable
internal fun SectionTitle(title: String, lead: String?) {
    // The title and the lead or spacer are emitted straight into the caller's layout with no
    // container of their own, so this must be called inside a Column to stack. Without a lead, an
    // 18 dp spacer stands in for the lead's 22 dp bottom gap.
    val c = OneBTheme.colors
    OneBText(title, Modifier.padding(end = 32.dp, bottom = 4.dp), style = OneBTheme.typography.title2, color = c.text)
    if (lead != null) OneBText(lead, Modifier.padding(end = 24.dp, bottom = 22.dp), style = OneBTheme.typography.body, color = c.text3)
    else Spacer(Modifier.height(18.dp))
}

@Composable
internal fun SubTitle(text: String) {
    OneBText(text, Modifier.padding(bottom = 10.dp), style = OneBTheme.typography.subtitle, color = OneBTheme.colors.text)
}

/**
 * The caller's trailing content, such as a control, follows the weighted text column. It therefore
 * stays at the right while a long title or sub wraps.
 */
@Composable
internal fun ToggleRow(icon: androidx.compose.ui.graphics.vector.ImageVector, title: String, sub: String?, trailing: @Composable () -> Unit) {
    val c = OneBTheme.colors
    Row(
        Modifier.padding(bottom = 8.dp).fillMaxWidth()
            .background(c.bgSubtle, OneBShapes.xl).border(1.dp, c.strokeSubtle, OneBShapes.xl)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OneBIcon(icon, null, size = 20.dp, tint = c.text2)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            OneBText(title, style = OneBTheme.typography.body, color = c.text)
            if (sub != null) OneBText(sub, Modifier.padding(top = 1.dp), style = OneBTheme.typography.caption, color = c.text3)
        }
        Spacer(Modifier.width(14.dp))
        trailing()
    }
}

/**
 * Renders a section page with the given title and the settings_pending string as its lead. Below
 * it sits a centred settings icon in a 72 dp accent circle over the settings_pending_title line,
 * with 60 dp above and below.
 */
@Composable
internal fun PendingSection(title: String) {
    val c = OneBTheme.colors
    SectionTitle(title, stringResource(Res.string.settings_pending))
    Column(Modifier.fillMaxWidth().padding(vertical = 60.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.size(72.dp).background(c.accentTint, CircleShape), contentAlignment = Alignment.Center) {
            OneBIcon(FluentIcons.settings, null, size = 32.dp, tint = c.accentText)
        }
        Spacer(Modifier.height(10.dp))
        OneBText(stringResource(Res.string.settings_pending_title), style = OneBTheme.typography.body, color = c.text3)
    }
}
