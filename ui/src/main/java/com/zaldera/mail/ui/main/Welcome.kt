/*
 * Renders a Compose welcome card over a full-bleed backdrop, with a one-shot fade, slide and scale
 * entrance driven by a single Animatable. Every provider tile and the primary button call
 * MainState.requestAddAccount. The secondary button calls requestImport with no argument, and the
 * conditional Outlook link calls it with ImportSource.OUTLOOK. Provider draws one equally weighted
 * tile with hover and press tinting from its own interaction source. logoGlow paints a blurred
 * rounded rectangle beneath the logo, setting the blur directly on the Skia paint.
 */
package com.zaldera.mail.ui.main

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.skiaPaint
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zaldera.mail.designsystem.DialogShadow
import com.zaldera.mail.designsystem.OneBButton
import com.zaldera.mail.designsystem.OneBButtonStyle
import com.zaldera.mail.designsystem.OneBElevation
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.OneBLogo
import com.zaldera.mail.designsystem.OneBMotion
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.blend
import com.zaldera.mail.designsystem.dialogShadow
import com.zaldera.mail.designsystem.fluentClickable
import com.zaldera.mail.designsystem.fluentShadow
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.designsystem.rememberInteraction
import com.zaldera.mail.designsystem.rememberSource
import com.zaldera.mail.ui.common.ProviderIcon
import com.zaldera.mail.ui.common.ProviderPic
import com.zaldera.mail.ui.common.WelcomeBackdrop
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.b1_welcome_add
import com.zaldera.mail.ui.resources.b1_welcome_import
import com.zaldera.mail.ui.resources.b1_welcome_text
import com.zaldera.mail.ui.resources.b1_welcome_title
import com.zaldera.mail.ui.resources.ol1_import_outlook
import com.zaldera.mail.ui.resources.ol1_welcome_question
import com.zaldera.mail.ui.resources.v1_wl_note
import com.zaldera.mail.ui.resources.v1_wl_more
import com.zaldera.mail.ui.resources.v1_wl_others
import com.zaldera.mail.ui.resources.v1_wl_own_domain
import com.zaldera.mail.ui.resources.v1_wl_privacy
import com.zaldera.mail.ui.wizard.ImportSource
import com.zaldera.mail.ui.wizard.rememberOutlookAvailable

import kotlinx.coroutines.launch

import org.jetbrains.compose.resources.stringResource
import org.jetbrains.skia.FilterBlurMode
import org.jetbrains.skia.MaskFilter

/**
 * Welcome card over a backdrop: logo, title, provider choices, the Add/Import actions, an optional
 * Outlook import hint and a privacy note. A compact brand line is drawn bottom-right.
 */
@Composable
fun WelcomePane(state: MainState, modifier: Modifier = Modifier) {
    val colors = OneBTheme.colors
    // When motion is reduced, the Animatable below starts at 1f, so the card appears at full
    // opacity, with no offset and at full scale, from the first frame.
    val reduced = OneBTheme.motion.reduced
    val scope = androidx.compose.runtime.rememberCoroutineScope()

    // remember keeps the progress across recompositions, and the starting value is read from
    // reduced only once; a later change to reduced does not restart the entrance.
    val enter = remember { Animatable(if (reduced) 1f else 0f) }
    // Keyed on Unit, so the effect runs once while the pane stays in composition; with reduced
    // motion, animateTo starts already at its 1f target and has nothing to animate.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        enter.animateTo(1f, tween(420, easing = OneBMotion.Decelerate))
    }

    Box(
        modifier.fillMaxSize().padding(start = 8.dp, end = 8.dp, bottom = 8.dp).clip(OneBShapes.xl),
        contentAlignment = Alignment.Center,
    ) {
        // Backdrop fills the whole welcome tile, behind and full-bleed.
        WelcomeBackdrop(Modifier.matchParentSize())

        // The shadow variant follows the theme's darkness, so dark and light themes each get their
        // own dialog shadow.
        val shadow = if (colors.isDark) DialogShadow.Dark else DialogShadow.Light
        // Modifier order matters here: the outer 24dp padding keeps a margin from the tile edges,
        // widthIn caps the card at 648dp, and graphicsLayer comes before the shadow and background
        // so that both fade and move with the content.
        Column(
            Modifier
                .padding(horizontal = 24.dp)
                .widthIn(max = 648.dp)
                .graphicsLayer {
                    // Reading enter.value inside the graphicsLayer block updates only layer
                    // properties on each animation frame, without recomposing the card's contents.
                    alpha = enter.value
                    // The card starts 14dp lower and rises as the value grows: at 0 it is offset
                    // by 14dp, at 0.5 by 7dp, and at 1 not at all.
                    translationY = (1f - enter.value) * 14.dp.toPx()
                    // Scale runs from 0.985 at the start to 1.0 at the end; at 0.5 it is 0.9925.
                    val s = 0.985f + 0.015f * enter.value
                    scaleX = s; scaleY = s
                }
                .dialogShadow(shadow, 12.dp)
                .background(colors.bgCard.copy(alpha = 0.96f), OneBShapes.xxl)
                .padding(start = 48.dp, end = 48.dp, top = 40.dp, bottom = 30.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The glow is attached as a modifier of the logo, so its geometry is derived from the
            // logo's 72dp bounds.
            OneBLogo(72.dp, Modifier.logoGlow())

            Spacer(Modifier.height(22.dp))
            OneBText(
                stringResource(Res.string.b1_welcome_title),
                style = OneBTheme.typography.title1.copy(textAlign = TextAlign.Center),
                color = colors.text,
            )
            Spacer(Modifier.height(10.dp))
            val welcomeText = stringResource(Res.string.b1_welcome_text)
            OneBText(
                welcomeText,
                Modifier.widthIn(max = 470.dp),
                OneBTheme.typography.subtitle.copy(fontWeight = FontWeight.Normal, lineHeight = 24.sp, textAlign = TextAlign.Center),
                colors.text2,
            )

            Spacer(Modifier.height(28.dp))
            // Centered provider choices — five named providers, then a generic IMAP/POP account.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // This string is resolved before the list because stringResource must be called in
                // composition, just like the inline subtitle lookup below.
                val others = stringResource(Res.string.v1_wl_others)
                // Each Triple holds an illustration, a display name and an optional subtitle. All
                // six call the same requestAddAccount, so the chosen tile passes no provider on.
                // weight(1f) splits the row equally: with 552dp of inner width (648 minus 96 of
                // card padding) and five 6dp gaps, each tile gets 87dp.
                listOf(
                    Triple(ProviderPic.At, "Gmail", null),
                    Triple(ProviderPic.Briefcase, "Outlook", "Microsoft 365"),
                    Triple(ProviderPic.Globe, "Yahoo", null),
                    Triple(ProviderPic.Cloud, "iCloud", null),
                    Triple(ProviderPic.Server, "IONOS", stringResource(Res.string.v1_wl_own_domain)),
                    Triple(ProviderPic.MailSync, "IMAP / POP", others),
                ).forEach { (pic, name, sub) ->
                    Provider(pic, name, sub, Modifier.weight(1f)) { state.requestAddAccount() }
                }
            }

            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // The trailing space separates the note from the link text that follows it in the
                // same row.
                val note = stringResource(Res.string.v1_wl_note) + " "
                OneBText(note, style = OneBTheme.typography.caption, color = colors.text3)
                val moreSrc = rememberSource()
                val moreSt = rememberInteraction(moreSrc)
                val more = stringResource(Res.string.v1_wl_more)
                // The link colour is interpolated by the hover fraction, moving from accentText to
                // accentHover as the pointer rests on it.
                OneBText(
                    more,
                    Modifier.fluentClickable(moreSrc) { scope.launch { } },
                    OneBTheme.typography.caption,
                    lerp(colors.accentText, colors.accentHover, moreSt.hover),
                )
            }

            Spacer(Modifier.height(28.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // Both buttons share this modifier, so they have the same 44dp height and grow
                // past 200dp only when their label needs more room.
                val actionModifier = Modifier.height(44.dp).widthIn(min = 200.dp)
                val addAccount = stringResource(Res.string.b1_welcome_add)
                OneBButton(
                    text = addAccount,
                    onClick = { state.requestAddAccount() },
                    modifier = actionModifier,
                    style = OneBButtonStyle.Primary,
                    icon = FluentIcons.personAdd,
                )
                val importMail = stringResource(Res.string.b1_welcome_import)
                OneBButton(
                    text = importMail,
                    onClick = { state.requestImport() },
                    modifier = actionModifier,
                    icon = FluentIcons.arrowDownload,
                )
            }

            // Outlook import hint; the top-level overload is used, not the ColumnScope one.
            androidx.compose.animation.AnimatedVisibility(
                visible = rememberOutlookAvailable(),
                enter = fadeIn(tween(OneBTheme.motion.slow, easing = OneBMotion.Decelerate)) +
                    expandVertically(tween(OneBTheme.motion.slow, easing = OneBMotion.Decelerate)),
            ) {
                // The hint appears only while rememberOutlookAvailable reports true; on entry it
                // fades in and expands vertically over the theme's slow duration.
                Row(Modifier.padding(top = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                    OneBText(
                        stringResource(Res.string.ol1_welcome_question) + " ",
                        style = OneBTheme.typography.body,
                        color = colors.text3,
                    )
                    val importSrc = rememberSource()
                    val importSt = rememberInteraction(importSrc)
                    val importOutlook = stringResource(Res.string.ol1_import_outlook)
                    // Unlike the generic import button, this link passes ImportSource.OUTLOOK to
                    // requestImport.
                    OneBText(
                        importOutlook,
                        Modifier.fluentClickable(importSrc) { state.requestImport(ImportSource.OUTLOOK) },
                        OneBTheme.typography.bodyStrong,
                        lerp(colors.accentText, colors.accentHover, importSt.hover),
                    )
                }
            }

            Spacer(Modifier.height(30.dp))
            // Hairline bleeds out past the card padding to the card's edges.
            Box(
                Modifier.layout { m, c ->
                    val extra = 96.dp.roundToPx()
                    // The extra 96dp equals the card's 48dp start and end padding. At density 1
                    // with 552dp available, the line is measured at exactly 648dp, reports 552dp
                    // to the Column, and is placed 48dp to the left, so it reaches both card edges
                    // without widening the layout.
                    val w = c.maxWidth + extra
                    val p = m.measure(c.copy(minWidth = w, maxWidth = w))
                    // Reporting c.maxWidth rather than the measured width keeps the Column's own
                    // sizing and centring unaffected by the bleed.
                    layout(c.maxWidth, p.height) { p.place(-extra / 2, 0) }
                }.fillMaxWidth().height(1.dp).background(colors.strokeSubtle),
            )
            Spacer(Modifier.height(16.dp))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // The icon has a null content description because the privacy text beside it
                // carries the meaning.
                OneBIcon(FluentIcons.shieldCheckmarkFilled, null, size = 16.dp, tint = colors.success)
                Spacer(Modifier.width(8.dp))
                OneBText(
                    stringResource(Res.string.v1_wl_privacy),
                    style = OneBTheme.typography.caption.copy(textAlign = TextAlign.Center),
                    color = colors.text3,
                )
            }
        }

        // Version and brand line, bottom-right.
        OneBText(
            "1B Mail 0.1.7 · Acme Labs",
            Modifier.align(Alignment.BottomEnd).padding(start = 0.dp, end = 18.dp, bottom = 14.dp, top = 0.dp),
            OneBTheme.typography.captionSmall,
            Color.White.copy(alpha = 0.72f),
        )
    }
}

/** One provider choice in the centered welcome row — illustration + name + optional subtitle. */
@Composable
private fun Provider(pic: ProviderPic, name: String, sub: String?, modifier: Modifier, onClick: () -> Unit) {
    val colors = OneBTheme.colors
    val src = rememberSource()
    val st = rememberInteraction(src)
    // The caller's modifier comes first so the row weight applies to the whole tile; the
    // background is placed before the click and padding modifiers so that the hover and pressed
    // fill covers the padded area. blend picks transparent, hover or pressed colours from the
    // interaction state.
    Column(
        modifier
            .background(
                st.blend(Color.Transparent, colors.bgHover, colors.bgPressed),
                OneBShapes.xl,
            )
            .fluentClickable(src, onClick = onClick)
            .padding(start = 2.dp, end = 2.dp, top = 10.dp, bottom = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The same 14dp shape serves as the shadow radius, the fill and the border, so all three
        // outlines coincide.
        val tile = RoundedCornerShape(14.dp)
        Box(
            Modifier.size(48.dp)
                .fluentShadow(OneBElevation.Sh2, colors.isDark, 14.dp, 0.4f)
                .background(colors.bgSubtle, shape = tile)
                .border(1.dp, colors.strokeSubtle, tile),
            contentAlignment = Alignment.Center,
        ) {
            ProviderIcon(pic, colors.text2, Modifier.size(26.dp))
        }
        Spacer(Modifier.height(8.dp))
        // Labels may overflow their weighted column instead of being clipped or wrapped.
        val free = Modifier.wrapContentWidth(unbounded = true)
        OneBText(
            name, free, OneBTheme.typography.bodyStrong.copy(textAlign = TextAlign.Center, lineHeight = 18.sp),
            colors.text2, 1, TextOverflow.Visible,
        )
        // A subtitle line is drawn only for entries with a non-null sub, which in the welcome list
        // are three of the six.
        if (sub != null) OneBText(
            sub, free, OneBTheme.typography.captionSmall.copy(textAlign = TextAlign.Center),
            colors.text3, 1, TextOverflow.Visible,
        )
    }
}

/** Soft blurred blue glow drawn behind the logo mark, shifted slightly downward. */
private fun Modifier.logoGlow(): Modifier = drawBehind {
    // drawIntoCanvas exposes the underlying canvas, so the glow can be drawn with a paint
    // configured outside Compose's DrawScope API.
    drawIntoCanvas { canvas ->
        val paint = Paint()
        // Compose's common Paint has no mask-filter property, so antialiasing, colour and blur are
        // set on the wrapped Skia paint.
        paint.skiaPaint.apply {
            isAntiAlias = true
            color = Color(17, 100, 204).copy(alpha = 0.28f).toArgb()
            // The blur sigma is half of 14dp, so 7dp.
            maskFilter = MaskFilter.makeBlur(FilterBlurMode.NORMAL, 14.dp.toPx() / 2f)
        }
        // Geometry is laid out on a 48-unit grid scaled to the drawn width.
        val k = size.width / 48f
        // For the 72dp logo at density 1, k is 1.5, giving an 18-unit corner radius and a 3-unit
        // inset on each side. The rectangle spans 3 to 69 horizontally and is pushed 6dp down.
        val r = 12f * k
        canvas.drawRoundRect(
            2f * k,
            2f * k + 6.dp.toPx(),
            size.width - 2f * k,
            size.height - 2f * k + 6.dp.toPx(),
            r,
            r,
            paint,
        )
    }
}
