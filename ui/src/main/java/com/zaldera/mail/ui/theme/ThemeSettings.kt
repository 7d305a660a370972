/*
 * Builds the theme part of settings: cards for the reading layout with drawn mini previews, the
 * reading text controls, the accent swatches with the tint switch, a banner shown during a
 * preview, and a Pro invite. Each control builds a lambda from the current settings and preview to
 * a ThemeChange using ThemeChoices. It hands that lambda to the callback from rememberThemeApply,
 * which runs applyThemeChange in a coroutine. The selected state shown comes from
 * LocalResolvedTheme, and pane selection also comes from the saved settings. The Pro flag from
 * rememberThemePro controls which badges appear and is passed to every ThemeChoices call. Each
 * mini preview goes through drawMiniLayout, which splits the canvas into blocks and draws them
 * with the block, list and reader helpers.
 */
package com.zaldera.mail.ui.theme

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.api.AppSettings
import com.zaldera.mail.core.api.ReadingLayout
import com.zaldera.mail.designsystem.OneBAccent
import com.zaldera.mail.designsystem.OneBMessageBar
import com.zaldera.mail.designsystem.OneBMessageBarTone
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.common.AppPro
import com.zaldera.mail.ui.main.LocalMainState
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.pf6_accent_blue
import com.zaldera.mail.ui.resources.pf6_accent_berry
import com.zaldera.mail.ui.resources.pf6_accent_ember
import com.zaldera.mail.ui.resources.pf6_accent_graphite
import com.zaldera.mail.ui.resources.pf6_accent_iris
import com.zaldera.mail.ui.resources.pf6_accent_moss
import com.zaldera.mail.ui.resources.pf6_accent_plum
import com.zaldera.mail.ui.resources.pf6_accent_system
import com.zaldera.mail.ui.resources.pf6_accent_teal
import com.zaldera.mail.ui.resources.pf6_layout_focus
import com.zaldera.mail.ui.resources.pf6_layout_table
import com.zaldera.mail.ui.resources.pf6_previewing
import com.zaldera.mail.ui.resources.pf6_previewing_detail
import com.zaldera.mail.ui.resources.pf6_previewing_text
import com.zaldera.mail.ui.resources.pf6_previewing_tint
import com.zaldera.mail.ui.resources.pro_preview_bar_open_pro
import com.zaldera.mail.ui.settings.SettingsSection
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.Alignment
import com.zaldera.mail.core.api.ProFeature
import com.zaldera.mail.ui.common.ProBadge
import com.zaldera.mail.ui.common.proBadgeVisible
import com.zaldera.mail.ui.settings.SubTitle
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import com.zaldera.mail.core.api.ReadingPanePosition
import com.zaldera.mail.ui.resources.pf6_layout
import com.zaldera.mail.ui.resources.pf6_layout_bottom
import com.zaldera.mail.ui.resources.pf6_layout_bottom_sub
import com.zaldera.mail.ui.resources.pf6_layout_focus_sub
import com.zaldera.mail.ui.resources.pf6_layout_off
import com.zaldera.mail.ui.resources.pf6_layout_off_sub
import com.zaldera.mail.ui.resources.pf6_layout_right
import com.zaldera.mail.ui.resources.pf6_layout_right_sub
import com.zaldera.mail.ui.resources.pf6_layout_table_sub
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.ui.graphics.lerp
import com.zaldera.mail.designsystem.OneBRadio
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.animateFraction
import com.zaldera.mail.designsystem.fluentClickable
import com.zaldera.mail.designsystem.focusRing
import com.zaldera.mail.designsystem.rememberInteraction
import com.zaldera.mail.designsystem.rememberSource
import org.jetbrains.compose.resources.StringResource
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.zaldera.mail.ui.resources.pf6_text
import androidx.compose.foundation.layout.FlowRowScope
import com.zaldera.mail.core.api.ReadingMeasure
import com.zaldera.mail.core.api.ReadingSize
import com.zaldera.mail.designsystem.OneBSegmented
import com.zaldera.mail.ui.resources.pf6_text_comfortable
import com.zaldera.mail.ui.resources.pf6_text_font
import com.zaldera.mail.ui.resources.pf6_text_full
import com.zaldera.mail.ui.resources.pf6_text_measure
import com.zaldera.mail.ui.resources.pf6_text_size
import androidx.compose.foundation.clickable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ripple.rememberRipple
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.zaldera.mail.ui.resources.pf6_accent
import com.zaldera.mail.ui.resources.pf6_accent_system_tip
import com.zaldera.mail.ui.resources.pf6_tint
import com.zaldera.mail.ui.resources.pf6_tint_accent
import com.zaldera.mail.ui.resources.pf6_tint_neutral
import com.zaldera.mail.ui.resources.pf6_tint_sub
import com.zaldera.mail.ui.settings.ToggleRow
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.text.style.TextAlign
import com.zaldera.mail.core.api.ReadingFont
import com.zaldera.mail.ui.resources.pf6_text_sans
import com.zaldera.mail.ui.resources.pf6_text_serif
import androidx.compose.ui.graphics.drawscope.Stroke
import com.zaldera.mail.ui.resources.pf6_ups_text
import com.zaldera.mail.ui.settings.ProInviteCard
import com.zaldera.mail.designsystem.OneBSwitch
import com.zaldera.mail.designsystem.OneBTooltip

/**
 * Label resources for the fixed accents. AccentGroup calls getValue for every OneBAccent entry, so
 * each entry needs a pair here; getValue throws NoSuchElementException for a missing key.
 */
private val accentNames = mapOf(
    OneBAccent.BLUE to Res.string.pf6_accent_blue,
    OneBAccent.TEAL to Res.string.pf6_accent_teal,
    OneBAccent.MOSS to Res.string.pf6_accent_moss,
    OneBAccent.IRIS to Res.string.pf6_accent_iris,
    OneBAccent.PLUM to Res.string.pf6_accent_plum,
    OneBAccent.BERRY to Res.string.pf6_accent_berry,
    OneBAccent.EMBER to Res.string.pf6_accent_ember,
    OneBAccent.GRAPHITE to Res.string.pf6_accent_graphite,
)

/**
 * Any key that fromKey does not turn into an accent, including an unknown or empty one, gets the
 * system label. A key that does resolve gets that accent's own label.
 */
@Composable
fun accentName(key: String): String =
    OneBAccent.fromKey(key)?.let { stringResource(accentNames.getValue(it)) }
        ?: stringResource(Res.string.pf6_accent_system)

/** Settings → Pro section, or null when there is no Pro UI. */
@Composable
private fun openProAction(): (() -> Unit)? {
    // Without a main state in the composition there is nowhere to switch sections, so no action is
    // offered.
    val main = LocalMainState.current ?: return null
    // With no Pro controller there is no Pro section to open, so the banner shows no button.
    if (AppPro.controller == null) return null
    // Keyed on main so the lambda stays the same object across recompositions. Calling it only
    // sets the section; the navigation follows from that state.
    return remember(main) { { main.settingsSection = SettingsSection.PRO } }
}

/**
 * Remembers a callback that computes a theme change from the current settings and preview
 * and saves it.
 */
@Composable
private fun rememberThemeApply(): ((AppSettings, ThemePreview) -> ThemeChange) -> Unit {
    // Every chooser in this file receives the callback built here.
    val services = LocalServices.current
    val scope = rememberCoroutineScope()
    // The remember keys keep the callback's identity stable. The coroutine runs in the
    // composition's scope, so it is cancelled if this UI leaves the composition before the save
    // finishes.
    return remember(scope, services) {
        { change ->
            // Settings and the preview are read when the coroutine runs, not when the callback
            // is created.
            scope.launch { applyThemeChange(services, change) }
        }
    }
}

/**
 * Banner naming the theme item being previewed; shown to non-Pro users while a preview is active.
 */
@Composable
fun ThemePreviewBar() {
    // Pro users never see the banner, even while a preview is active.
    val pro = rememberThemePro()
    val preview = ThemeSession.preview
    // The bar gets an explicit visible flag instead of being left out, so it stays in the
    // composition while it is hidden.
    val visible = !pro && !preview.isEmpty
    // The title describes the most recently previewed item. For a Layout item, TABLE gets the
    // table label and any other layout gets the focus label. When there is no last item, it falls
    // back to the preview's accent, then to the BLUE key. For example, last == null and accent ==
    // null gives "previewing" with the blue accent name.
    val title = preview.last?.let {
        when (it) {
            is PreviewItem.Accent -> stringResource(Res.string.pf6_previewing, accentName(it.key))
            is PreviewItem.Layout -> stringResource(
                Res.string.pf6_previewing,
                stringResource(
                    if (it.layout == ReadingLayout.TABLE) Res.string.pf6_layout_table
                    else Res.string.pf6_layout_focus
                )
            )
            PreviewItem.ReadingText -> stringResource(Res.string.pf6_previewing_text)
            PreviewItem.Tint -> stringResource(Res.string.pf6_previewing_tint)
        }
    } ?: stringResource(Res.string.pf6_previewing, accentName(preview.accent ?: OneBAccent.BLUE.key))
    // A null result hides the button, so the bar then shows only the title and detail.
    val openPro = openProAction()

    OneBMessageBar(
        visible = visible,
        title = title,
        modifier = Modifier.padding(bottom = 8.dp),
        detail = stringResource(Res.string.pf6_previewing_detail),
        tone = OneBMessageBarTone.Info,
        icon = FluentIcons.eye,
    ) {
        // The button appears only when Settings has a Pro section to open.
        if (openPro != null) {
            Button(
                onClick = openPro,
                shape = RectangleShape,
            ) { Text(stringResource(Res.string.pro_preview_bar_open_pro)) }
        }
    }
}

// Subtitle row with a Pro badge shown when the feature is not unlocked.
@Composable
private fun ProTitle(text: String, pro: Boolean) {
    // Keeps the badge on the same line as the subtitle, vertically centred.
    Row(verticalAlignment = Alignment.CenterVertically) {
        SubTitle(text)
        // The badge needs both a non-Pro user and proBadgeVisible for THEMES to be true.
        if (!pro && proBadgeVisible(ProFeature.THEMES)) {
            ProBadge(Modifier.padding(start = 8.dp, bottom = 10.dp))
        }
    }
}

// Lays out the reading layout choices (the standard layout's pane positions, focus and table)
// as a row of cards. Focus and table carry a badge when the user is not pro.
@Composable
fun ReadingLayoutGroup(settings: AppSettings) {
    val pro = rememberThemePro()
    val theme = LocalResolvedTheme.current
    val apply = rememberThemeApply()
    SubTitle(stringResource(Res.string.pf6_layout))
    // Pane cards can look selected only in the standard layout. With FOCUS active and readingPane
    // == RIGHT, only the focus card is marked, even though the saved pane is still RIGHT.
    val std = theme.layout == ReadingLayout.STANDARD
    Row(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 22.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Pane selection reads the saved settings.readingPane, while the focus and table cards
        // read the resolved theme's layout. The pane cards never show a badge, but pro is still
        // passed to ThemeChoices.pane.
        LayoutCard(
            std && settings.readingPane == ReadingPanePosition.RIGHT,
            Res.string.pf6_layout_right,
            Res.string.pf6_layout_right_sub,
            MiniLayout.RIGHT,
            badge = false,
        ) {
            apply { s, p -> ThemeChoices.pane(ReadingPanePosition.RIGHT, pro, s, p) }
        }
        LayoutCard(
            std && settings.readingPane == ReadingPanePosition.BOTTOM,
            Res.string.pf6_layout_bottom,
            Res.string.pf6_layout_bottom_sub,
            MiniLayout.BOTTOM,
            badge = false,
        ) {
            apply { s, p -> ThemeChoices.pane(ReadingPanePosition.BOTTOM, pro, s, p) }
        }
        LayoutCard(
            std && settings.readingPane == ReadingPanePosition.OFF,
            Res.string.pf6_layout_off,
            Res.string.pf6_layout_off_sub,
            MiniLayout.OFF,
            badge = false,
        ) {
            apply { s, p -> ThemeChoices.pane(ReadingPanePosition.OFF, pro, s, p) }
        }
        // Focus and table are the badged layouts. LayoutCard also checks proBadgeVisible before
        // drawing the badge.
        LayoutCard(
            theme.layout == ReadingLayout.FOCUS,
            Res.string.pf6_layout_focus,
            Res.string.pf6_layout_focus_sub,
            MiniLayout.FOCUS,
            badge = !pro,
        ) { apply { s, p -> ThemeChoices.layout(ReadingLayout.FOCUS, pro, s, p) } }
        LayoutCard(
            theme.layout == ReadingLayout.TABLE,
            Res.string.pf6_layout_table,
            Res.string.pf6_layout_table_sub,
            MiniLayout.TABLE,
            badge = !pro,
        ) { apply { s, p -> ThemeChoices.layout(ReadingLayout.TABLE, pro, s, p) } }
    }
}

// Draws one selectable theme-layout card with its preview, radio control, title and subtitle,
// and a pro badge when needed.
@Composable
private fun androidx.compose.foundation.layout.RowScope.LayoutCard(
    on: Boolean,
    title: StringResource,
    sub: StringResource,
    mini: MiniLayout,
    badge: Boolean,
    onClick: () -> Unit,
) {
    // Reads theme colours and tracks hover and focus through a shared interaction source, so the
    // border and the focus ring react to the same pointer state.
    val colors = OneBTheme.colors
    val source = rememberSource()
    val st = rememberInteraction(source)
    // The fraction eases between 0 and 1 when on changes, which drives the border width and colour
    // below.
    val sel = animateFraction(on, OneBTheme.motion.normal, "layCard")
    // The weight splits the row evenly across the five cards, and the minimum height keeps them
    // level when titles wrap.
    Column(
        Modifier
            .weight(1f)
            .heightIn(min = 190.dp)
            .background(colors.bgCard, OneBShapes.xl)
            .border(
                1.dp + 1.dp * sel,
                lerp(lerp(colors.stroke, colors.strokeStrong, st.hover), colors.accent, sel),
                OneBShapes.xl,
            )
            .focusRing(st, OneBShapes.xl)
            .fluentClickable(source, onClick = onClick)
            .padding(start = 8.dp, top = 8.dp, end = 8.dp, bottom = 10.dp),
    ) {
        // The preview has a fixed 74dp height. drawMiniLayout reads its size from this box, so all
        // block proportions scale with the card's width.
        Box(
            Modifier
                .fillMaxWidth()
                .height(74.dp)
                .background(colors.bgPressed, OneBShapes.m),
        ) { MiniLayoutPreview(mini) }
        Spacer(Modifier.height(10.dp))
        Row(Modifier.padding(horizontal = 2.dp), verticalAlignment = Alignment.Top) {
            // The top padding lines the radio up with the first line of the title.
            Box(Modifier.padding(top = 1.dp)) { OneBRadio(selected = on) }
            Spacer(Modifier.width(8.dp))
            Column {
                OneBText(stringResource(title), style = OneBTheme.typography.body, color = colors.text, maxLines = 2)
                // The badge sits between the title and the subtitle and needs both the caller's
                // flag and the feature's badge visibility.
                if (badge && proBadgeVisible(ProFeature.THEMES)) {
                    com.zaldera.mail.ui.common.ProBadge(Modifier.padding(top = 3.dp, bottom = 2.dp))
                }
                OneBText(stringResource(sub), style = OneBTheme.typography.caption, color = colors.text3, maxLines = 3)
            }
        }
    }
}

/** One mini-map: a window drawn from abstract blocks (sidebar, list, reading pane). The layout
 *  decides where the list and reading panes sit. */
@Composable
private fun MiniLayoutPreview(layout: MiniLayout) {
    // Colours are read during composition and passed to the draw lambda as plain values.
    val colors = OneBTheme.colors
    Canvas(Modifier.fillMaxSize()) {
        drawMiniLayout(
            layout,
            card = colors.bgCard,
            line = colors.stroke,
            stripe = colors.strokeSubtle,
            accent = colors.accent,
        )
    }
}

/**
 * x and y are relative to the inner area; pad moves the block inside the outer margin of the
 * canvas.
 */
private fun drawMiniLayoutBlock(
    drawScope: DrawScope,
    card: Color,
    pad: Float,
    r: CornerRadius,
    x: Float,
    y: Float,
    bw: Float,
    bh: Float,
) {
    drawScope.drawRoundRect(card, Offset(pad + x, pad + y), Size(bw, bh), r)
}

/**
 * Offsets are fixed multiples of d (dp in pixels), measured from the block's top-left corner. The
 * title bar sits 7dp down with 6dp insets on each side. The three body lines start at 17, 26 and
 * 35dp, and the last one is 18dp shorter.
 */
private fun drawMiniLayoutReader(
    pad: Float,
    d: Float,
    drawScope: DrawScope,
    accent: Color,
    line: Color,
    card: Color,
    r: CornerRadius,
    x: Float,
    y: Float,
    bw: Float,
    bh: Float,
    centered: Boolean,
) {
    // reading-pane title line
    drawScope.drawRoundRect(
        accent, Offset(pad + x + 6 * d, pad + y + 7 * d),
        Size(bw - 12 * d, 6 * d), CornerRadius(3 * d),
    )
    // body lines — narrower and centered when centered is set
    val span = if (centered) bw * 0.58f else (bw - 12 * d)
    // For example, with bw = 100 and centered set, span is 58 and ox is 21, which leaves equal
    // 21px margins on both sides.
    val ox = if (centered) (bw - span) / 2f else 6 * d
    repeat(3) { i ->
        drawScope.drawRoundRect(
            line, Offset(pad + x + ox, pad + y + (17 + i * 9) * d),
            Size(span - if (i == 2) 18 * d else 0f, 5 * d), CornerRadius(3 * d),
        )
    }
    // card below the lines: spans the reading width, or a centered box when centered is set
    val cardW = if (centered) bw * 0.66f else (bw - 12 * d)
    // The centred box is 66% wide. With bw = 100 it is 66 wide and starts at 17. Otherwise it uses
    // the same 6dp insets as the title bar, 50dp below the block's top.
    val cardX = if (centered) (bw - cardW) / 2f else 6 * d
    drawScope.drawRoundRect(
        card, Offset(pad + x + cardX, pad + y + 50 * d),
        Size(cardW, 24 * d), CornerRadius(3 * d),
    )
}

/**
 * Draws list stripes inside a block. The rows flag switches between a table look and a standard
 * list that has a highlighted selected row.
 */
private fun drawMiniLayoutList(
    pad: Float,
    d: Float,
    drawScope: DrawScope,
    stripe: Color,
    card: Color,
    r: CornerRadius,
    x: Float,
    y: Float,
    bw: Float,
    bh: Float,
    rows: Boolean,
) {
    // Header columns start at 4dp, 42% and 72% of the block width, with widths of 34%, 24% and
    // 22%. The five rows are 9dp apart, starting 13dp down.
    if (rows) {
        // a wide table: three header columns and 5 data rows.
        drawScope.drawRoundRect(stripe, Offset(pad + x + 4 * d, pad + y + 5 * d), Size(bw * 0.34f, 3 * d), CornerRadius(3 * d))
        drawScope.drawRoundRect(stripe, Offset(pad + x + bw * 0.42f, pad + y + 5 * d), Size(bw * 0.24f, 3 * d), CornerRadius(3 * d))
        drawScope.drawRoundRect(stripe, Offset(pad + x + bw * 0.72f, pad + y + 5 * d), Size(bw * 0.22f, 3 * d), CornerRadius(3 * d))
        repeat(5) { i ->
            drawScope.drawRoundRect(stripe, Offset(pad + x + 4 * d, pad + y + (13 + i * 9) * d), Size(bw - 8 * d, 3 * d), CornerRadius(3 * d))
        }
        // Returning here stops the standard list from being drawn on top of the table.
        return
    }
    // header line + selected row + rows
    drawScope.drawRoundRect(stripe, Offset(pad + x + 3 * d, pad + y + 4 * d), Size(bw - 6 * d, 3 * d), CornerRadius(3 * d))
    // The selected row is drawn in the card colour with the block corner radius, 14dp tall, so it
    // stands out from the thin stripes.
    drawScope.drawRoundRect(card, Offset(pad + x + 2 * d, pad + y + 12 * d), Size(bw - 4 * d, 14 * d), r)
    repeat(3) { i ->
        drawScope.drawRoundRect(stripe, Offset(pad + x + 4 * d, pad + y + (31 + i * 9) * d), Size(bw - 8 * d, 3 * d), CornerRadius(3 * d))
    }
}

private fun DrawScope.drawMiniLayout(
    layout: MiniLayout,
    card: Color,
    line: Color,
    stripe: Color,
    accent: Color,
) {
    // density turns dp into pixels, so n * d is n dp. For example, a 200×74dp canvas at density 2
    // is 400×148px, giving pad 10, gap 6, w 380 and h 128.
    val d = density
    val pad = 5 * d
    val gap = 3 * d
    val r = CornerRadius(3 * d, 3 * d)
    val w = size.width - 2 * pad
    val h = size.height - 2 * pad

    when (layout) {
        // Sidebar, list, then the reading pane full height on the right.
        MiniLayout.RIGHT -> {
            // Sidebar 18% and list 30%; the reader gets the rest minus two gaps. With w = 380 and
            // gap = 6, the side is 68.4 and the list is 114, so the reader starts at x = 194.4 and
            // is 185.6 wide.
            val side = w * 0.18f; val list = w * 0.30f
            drawMiniLayoutBlock(drawScope = this, card, pad, r, 0f, 0f, side, h)
            drawMiniLayoutList(pad, d, drawScope = this, stripe, card, r, side + gap, 0f, list, h, false)
            drawMiniLayoutReader(
                pad,
                d,
                drawScope = this,
                accent,
                line,
                card,
                r,
                side + list + gap * 2,
                0f,
                w - side - list - gap * 2,
                h,
                false
            )
        }
        // List across the top, reading pane across the bottom.
        MiniLayout.BOTTOM -> {
            // The list takes 42% of the height left after one gap. With h = 128 and gap = 6, listH
            // is 51.24 and the reader starts at y = 57.24 and is 70.76 tall.
            val side = w * 0.18f; val listH = (h - gap) * 0.42f
            drawMiniLayoutBlock(drawScope = this, card, pad, r, 0f, 0f, side, h)
            drawMiniLayoutList(pad, d, drawScope = this, stripe, card, r, side + gap, 0f, w - side - gap, listH, false)
            drawMiniLayoutReader(
                pad,
                d,
                drawScope = this,
                accent,
                line,
                card,
                r,
                side + gap,
                listH + gap,
                w - side - gap,
                h - listH - gap,
                false
            )
        }
        // No reading pane: sidebar + a full-height list drawn as rows.
        MiniLayout.OFF -> {
            // With no reader, the list fills the rest of the width and the full height, drawn with
            // table rows.
            val side = w * 0.18f
            drawMiniLayoutBlock(drawScope = this, card, pad, r, 0f, 0f, side, h)
            drawMiniLayoutList(pad, d, drawScope = this, stripe, card, r, side + gap, 0f, w - side - gap, h, true)
        }
        // Focus: left icon rail + narrow list + reading pane.
        MiniLayout.FOCUS -> {
            // A 6% rail in place of the 18% sidebar, a 22% list, and the only layout that draws
            // its reader content centred and narrowed.
            val rail = w * 0.06f; val list = w * 0.22f
            drawMiniLayoutBlock(drawScope = this, card, pad, r, 0f, 0f, rail, h)
            drawMiniLayoutList(pad, d, drawScope = this, stripe, card, r, rail + gap, 0f, list, h, false)
            drawMiniLayoutReader(
                pad,
                d,
                drawScope = this,
                accent,
                line,
                card,
                r,
                rail + list + gap * 2,
                0f,
                w - rail - list - gap * 2,
                h,
                true
            )
        }
        // Table: sidebar + a wide message list on top + reading pane below.
        MiniLayout.TABLE -> {
            // The table band takes 46% of the height after one gap, drawn with table rows. The
            // reader sits below it across the same width.
            val side = w * 0.18f; val tableH = (h - gap) * 0.46f
            drawMiniLayoutBlock(drawScope = this, card, pad, r, 0f, 0f, side, h)
            drawMiniLayoutList(pad, d, drawScope = this, stripe, card, r, side + gap, 0f, w - side - gap, tableH, true)
            drawMiniLayoutReader(
                pad,
                d,
                drawScope = this,
                accent,
                line,
                card,
                r,
                side + gap,
                tableH + gap,
                w - side - gap,
                h - tableH - gap,
                false
            )
        }
    }
}

/** Reading text settings group: a Pro-aware title followed by the controls in a flow row. */
@Composable
fun ReadingTextGroup() {
    // The Pro flag controls the badge in the title and is passed on to every choice in the
    // content.
    val pro = rememberThemePro()
    val theme = LocalResolvedTheme.current
    val apply = rememberThemeApply()
    ProTitle(stringResource(Res.string.pf6_text), pro)
    FlowRow(
        Modifier.fillMaxWidth().padding(bottom = 22.dp),
        horizontalArrangement = Arrangement.spacedBy(28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The content is an extension on FlowRowScope, so its labelled groups wrap onto new lines
        // when the width runs out.
        readingTextGroupContent(theme, apply, pro)
    }
}

/** A caption label stacked above its content. */
@Composable
private fun Labeled(label: String, content: @Composable () -> Unit) {
    // Start-aligned so the caption lines up with the left edge of the control it labels.
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        OneBText(
            label,
            Modifier.padding(bottom = 6.dp),
            style = OneBTheme.typography.caption,
            color = OneBTheme.colors.text3,
        )
        content()
    }
}

/** The reading-text group's font, measure and size choices, laid out in a flow row. */
@Composable
private fun FlowRowScope.readingTextGroupContent(
    theme: ResolvedTheme,
    onChange: (((AppSettings, ThemePreview) -> ThemeChange) -> Unit),
    pro: Boolean,
) {
    Labeled(stringResource(Res.string.pf6_text_font)) { ReadingFontGroup(theme, onChange, pro) }
    Labeled(stringResource(Res.string.pf6_text_measure)) {
        // The segment index maps directly to ReadingMeasure.entries, and the selection uses
        // theme.measure.ordinal. The two labels must stay in the enum's declaration order,
        // comfortable first.
        OneBSegmented(
            listOf(stringResource(Res.string.pf6_text_comfortable), stringResource(Res.string.pf6_text_full)),
            theme.measure.ordinal,
            { i -> onChange { s, p -> ThemeChoices.measure(ReadingMeasure.entries[i], pro, s, p) } },
            height = 36.dp,
        )
    }
    Labeled(stringResource(Res.string.pf6_text_size)) {
        // The labels are the enum names themselves, so their count and order always match
        // ReadingSize.entries, and index i selects entries[i].
        OneBSegmented(
            ReadingSize.entries.map { it.name },
            theme.size.ordinal,
            { i -> onChange { s, p -> ThemeChoices.size(ReadingSize.entries[i], pro, s, p) } },
            height = 36.dp,
        )
    }
}

/** The accent picker: a row of colour swatches plus the "tint whole UI" switch. */
@Composable
fun AccentGroup(settings: AppSettings) {
    // Swatch selection compares the resolved theme's accent key, so a previewed accent shows as
    // selected.
    val pro = rememberThemePro()
    val theme = LocalResolvedTheme.current
    val applyTheme = rememberThemeApply()

    ProTitle(stringResource(Res.string.pf6_accent), pro = pro)
    Row(
        Modifier.fillMaxWidth().padding(bottom = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // One swatch for each accent entry. A linear gradient with two equal stops gives a flat
        // fill, so it shares the Brush type with the sweep-gradient system swatch.
        OneBAccent.entries.forEach { accent ->
            val accentLabel = stringResource(accentNames.getValue(accent))
            AccentSwatch(
                accentLabel, theme.accent == accent.key, null,
                Brush.linearGradient(listOf(accent.swatch, accent.swatch)),
            ) { applyTheme { s, p -> ThemeChoices.accent(accent.key, pro, s, p) } }
        }
        // "System" accent: follows the system accent colour.
        AccentSwatch(
            stringResource(Res.string.pf6_accent_system), theme.accent == SYSTEM_ACCENT,
            stringResource(Res.string.pf6_accent_system_tip),
            Brush.sweepGradient(listOf(
                Color(0xFFE5484D), Color(0xFFF5A524), Color(0xFF30A46C),
                Color(0xFF0091FF), Color(0xFF8E4EC6), Color(0xFFE5484D),
            )),
        ) { applyTheme { s, p -> ThemeChoices.accent(SYSTEM_ACCENT, pro, s, p) } }
    }
    // The switch state comes from the resolved theme. t is the requested new value passed to
    // ThemeChoices.tint.
    ToggleRow(FluentIcons.paintBrush, stringResource(Res.string.pf6_tint),
        stringResource(Res.string.pf6_tint_sub)) {
        OneBSwitch(theme.accentTint, onCheckedChange = { t ->
            applyTheme { s, p -> ThemeChoices.tint(t, pro, s, p) }
        })
    }
    Spacer(Modifier.height(14.dp))
}

@Composable
private fun RowScope.AccentSwatch(
    label: String,
    on: Boolean,
    tip: String?,
    fill: Brush,
    onClick: () -> Unit,
) {
    // Selection here jumps straight between 0 and 1, unlike the animated layout cards, so the ring
    // and background change without easing.
    val colors = OneBTheme.colors
    val source = rememberSource()
    val st = rememberInteraction(source)
    val sel = if (on) 1f else 0f

    // The tooltip wrapper carries the weight, so every swatch, including the system one, takes an
    // equal share of the row. A null tip is passed for the fixed accents.
    OneBTooltip(tip, Modifier.weight(1f)) {
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(lerp(lerp(Color.Transparent, colors.bgHover, st.hover), colors.bgSubtle, sel), OneBShapes.l)
                    .focusRing(st, OneBShapes.l)
                    .fluentClickable(source, onClick = onClick)
                    .padding(top = 10.dp, bottom = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            val ring = colors.text
            // drawBehind comes before background in the chain, so the ring is drawn first and the
            // fill on top. Its radius is larger than the 36dp circle, so the ring shows outside
            // the edge.
            Box(
                Modifier
                    .size(36.dp)
                    .drawBehind { swatchRing(sel, ring) }
                    .background(fill, CircleShape),
            )
            Spacer(Modifier.height(8.dp))
            // The selected swatch's label is drawn in the strong weight and the main text colour;
            // the others use the normal weight and text2.
            OneBText(
                label,
                style =
                    OneBTheme.typography.caption.copy(
                        fontWeight = if (on) OneBTheme.typography.strong else FontWeight.Normal,
                        textAlign = TextAlign.Center,
                    ),
                color = if (on) colors.text else colors.text2,
                maxLines = 1,
            )
        }
    }
}

/**
 * The index comes straight from the segmented control, so it must match ReadingFont's declaration
 * order.
 */
private fun readingFontChoice(
    i: Int,
    pro: Boolean,
    s: AppSettings,
    p: ThemePreview,
): ThemeChange = ThemeChoices.font(ReadingFont.entries[i], pro, s, p)

@Composable
private fun ReadingFontGroup(
    theme: ResolvedTheme,
    onSelect: ((AppSettings, ThemePreview) -> ThemeChange) -> Unit,
    pro: Boolean,
) {
    // Labels are in sans, serif order to match ReadingFont.entries, since the selected index is
    // theme.font.ordinal.
    val content =
        listOf(stringResource(Res.string.pf6_text_sans), stringResource(Res.string.pf6_text_serif))
    OneBSegmented(content, theme.font.ordinal, { i -> onSelect { s, p -> readingFontChoice(i, pro, s, p) } }, height = 36.dp)
}

@Composable
fun ThemeInvite() {
    // Only non-Pro users see the invite; Pro users get nothing.
    if (!rememberThemePro()) ProInviteCard(stringResource(Res.string.pf6_ups_text))
}

/**
 * The alpha follows sel, and values at or below 0.01 draw nothing. The stroke is centred on a
 * radius of half the size plus 3dp. For a 36dp swatch that puts it between 20 and 22dp, leaving a
 * 2dp gap outside the 18dp edge.
 */
private fun DrawScope.swatchRing(sel: Float, ring: Color) {
    // Selection ring, drawn once the selection is visible.
    if (sel > 0.01f) {
        drawCircle(ring.copy(alpha = sel), size.minDimension / 2 + 3.dp.toPx(),
            style = Stroke(width = 2.dp.toPx()))
    }
}
