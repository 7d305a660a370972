/*
 * Builds the design system's Compose controls: switch, checkbox, radio, segmented control, text
 * field, dropdown button, badges, chips, avatar, key caps, divider and a colour animator. Each
 * control is a Box or Row styled by modifier chains, with colours from OneBTheme.colors and
 * durations from OneBTheme.motion. The interactive controls create their own interaction source
 * with rememberSource and turn it into state with rememberInteraction; focusRing reads that state,
 * fluentClickable feeds clicks into the same source, and hover values blend colours. A Boolean
 * such as checked or selected becomes a 0..1 fraction through animateFraction, and lerp uses that
 * fraction to fade between the off and on colours.
 */
package com.zaldera.mail.designsystem

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaldera.mail.designsystem.icons.FluentIcons

/** Hand-rolled 40x20dp toggle with a sliding thumb. */
@Composable
fun OneBSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val c = OneBTheme.colors
    val m = OneBTheme.motion
    val source = rememberSource()
    val st = rememberInteraction(source)
    // The track colour follows this fraction over motion.normal, while the thumb position below
    // has its own spec (motion.gentle with Decelerate easing), so colour and slide can finish at
    // different times.
    val on = animateFraction(checked, m.normal, "switch")
    val pos by animateFloatAsState(
        targetValue = if (checked) 1f else 0f,
        animationSpec = tween(m.gentle, easing = OneBMotion.Decelerate),
        label = "thumb",
    )
    // Stretch 12→14 on hover.
    val thumb by animateDpAsState(
        targetValue = if (st.hovered) 14.dp else 12.dp,
        animationSpec = tween(m.fast),
        label = "thumbSize",
    )
    // The lambda is keyed on checked as well as the callback, so it is rebuilt after each toggle;
    // a lambda that kept an old checked value would send the same value again instead of flipping
    // it.
    val onToggle = remember(onCheckedChange, checked) { { onCheckedChange(!checked) } }
    // Thumb geometry on the 40dp track: the left edge goes from 4dp (off) to 24dp (on), and a 12dp
    // thumb leaves a 4dp margin at either end (24 + 12 + 4 = 40); on hover the thumb is 14dp and
    // the offset loses 1dp, so when off x = 3dp and the centre stays at 10dp.
    Box(
        modifier = modifier
            .size(40.dp, 20.dp)
            .background(lerp(c.bgControl, c.accent, on), OneBShapes.pill)
            .border(1.dp, lerp(c.strokeInputBottom, c.accent, on), OneBShapes.pill)
            .focusRing(st, OneBShapes.pill)
            .fluentClickable(source, enabled, onToggle),
        contentAlignment = Alignment.CenterStart,
    ) {
        // Keep the thumb centred on its track position while its size grows.
        Box(
            Modifier
                .offset(x = 4.dp + 20.dp * pos - (thumb - 12.dp) / 2)
                .size(thumb)
                .background(lerp(c.text2, Color.White, on), CircleShape)
        )
    }
}

/** Checkbox: an 18dp boxed square. The hit area is the square itself; the fill and border
 * fade to the accent colour as it gets checked. */
@Composable fun OneBCheckbox(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = OneBTheme.colors
    val interactionSource = rememberSource()
    val state = rememberInteraction(interactionSource)
    // Only the fill and border fade over motion.fast; the checkmark below is composed or removed
    // as soon as checked changes, so it appears and disappears without a transition.
    val fill = animateFraction(checked, OneBTheme.motion.fast, label = "check")
    Box(
        modifier
            .size(18.dp)
                .background(lerp(Color.Transparent, colors.accent, fill), OneBShapes.m)
            .border(1.dp, lerp(colors.strokeInputBottom, colors.accent, fill), OneBShapes.m)
            .focusRing(state)
                .fluentClickable(interactionSource, onClick = { onCheckedChange(!checked) }),
        contentAlignment = Alignment.Center,
    ) { if (checked) OneBIcon(FluentIcons.checkmark, null, size = 13.dp, tint = Color.White) }
}

/** RadioButton: 16dp circle with an accent dot when [selected]; the dot scales in. */
@Composable fun OneBRadio(selected: Boolean, modifier: Modifier = Modifier) {
    val colors = OneBTheme.colors
    // The dot scales from 0 to 1 using the gentle duration and Decelerate easing, but the border
    // colour below switches at once.
    val dot = animateFloatAsState(
        targetValue = if (selected) 1f else 0f,
        animationSpec = tween(OneBTheme.motion.gentle, easing = OneBMotion.Decelerate),
        label = "radio",
    )
    // The inner 8dp dot exists only while the animated value is above zero, so once a deselect
    // animation reaches 0 the dot leaves the composition; midway, scale(0.5) draws a 4dp dot.
    Box(
        modifier.size(16.dp)
            .border(1.dp, if (selected) colors.accent else colors.strokeInputBottom, CircleShape),
        contentAlignment = Alignment.Center,
    ) { if (dot.value > 0f) Box(Modifier.size(8.dp).scale(dot.value).background(colors.accent, CircleShape)) }
}

/** Segmented control (rounded fill, text only). */
@Composable
fun OneBSegmented(
  options: List<String>,
  selected: Int,
  onSelect: (Int) -> Unit,
  modifier: Modifier = Modifier,
  height: Dp = 30.dp,
) {
  val c = OneBTheme.colors
  Row(
    modifier
      .background(c.bgPressed, OneBShapes.m)
      .padding(2.dp),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.Top,
  ) {
    // Every option gets its own interaction source and selection fraction, remembered by its
    // position in the loop, so adding, removing or reordering options moves that state along with
    // the positions.
    options.forEachIndexed { i, label ->
      if (i > 0) Spacer(Modifier.width(2.dp))
      val src = rememberSource()
      val st = rememberInteraction(src)
      // The fraction rises toward 1 only for the index equal to selected; if selected matches no
      // index, every segment stays unfilled.
      val sel = animateFraction(i == selected, OneBTheme.motion.normal, "seg")
      val segShape = RoundedCornerShape(3.dp)
      // The shadow is added only while the fraction is above 0.01, so unselected segments skip it,
      // and a segment losing selection keeps its shadow until the fade nearly ends.
      Box(
        Modifier
          .height(height)
          .then(
            if (sel > 0.01f)
              Modifier.fluentShadow(OneBElevation.Sh2, c.isDark, 3.dp)
            else
              Modifier,
          )
          .background(lerp(Color.Transparent, c.bgCard, sel), segShape)
          .focusRing(st, segShape)
          .fluentClickable(src) { onSelect(i) }
          .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
      ) {
        // The bold weight changes as soon as the index matches, while the colour fades from text2
        // to text together with the fill.
        OneBText(
          label,
          style = OneBTheme.typography.body.copy(
            fontWeight = if (i == selected) OneBTheme.typography.strong else FontWeight.Normal,
          ),
          color = lerp(c.text2, c.text, sel),
          maxLines = 1,
        )
      }
    }
  }
}

// ─── Input ──────────────────────────────────────────────────────────────────

/**
 * Text field with an optional leading icon, placeholder and trailing content;
 * its bottom line color follows hover and focus.
 */
@Composable
fun OneBTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    leadingIcon: ImageVector? = null,
    height: Dp = OneBDimens.inputHeight,
    singleLine: Boolean = true,
    password: Boolean = false,
    trailing: (@Composable () -> Unit)? = null,
) {
    val colors = OneBTheme.colors
    val source = rememberSource()
    val st = rememberInteraction(source)
    // Focus comes from the same source passed to BasicTextField below, so this value follows the
    // field's real focus and not a separate flag.
    val focused by source.collectIsFocusedAsState()
    val focus = animateFraction(
        focused,
        OneBTheme.motion.fast,
        label = "inputFocus",
    )
    // Two blends stacked: hover moves the base line from strokeInputBottom toward text3, then
    // focus moves the result toward accent, so at full focus the line is accent whatever the hover
    // value.
    val bottomLine = lerp(
        lerp(colors.strokeInputBottom, colors.text3, st.hover),
        colors.accent,
        focus,
    )
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.height(height),
        textStyle = OneBTheme.typography.bodyLarge.copy(color = colors.text),
        singleLine = singleLine,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        interactionSource = source,
        cursorBrush = SolidColor(colors.text),
        decorationBox = { inner ->
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .background(colors.bgInput, OneBShapes.control)
                    // hairline border + accent bottom rule
                    .border(1.dp, lerp(colors.stroke, colors.strokeStrong, st.hover), OneBShapes.control)
                    .drawBehind {
                        // A 2dp strip is converted to pixels and drawn along the bottom edge of
                        // the decoration row, across its full width.
                        val h = 2.dp.toPx()
                        drawRect(bottomLine, Offset(0f, size.height - h), Size(size.width, h))
                    }
                    .focusRing(st, OneBShapes.control)
                    .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (leadingIcon != null) {
                    OneBIcon(leadingIcon, null, Modifier.size(16.dp), 16.dp, colors.text2)
                    Spacer(Modifier.width(8.dp))
                }
                // The weight gives the text area all width left over after the leading icon and
                // the trailing content.
                Box(Modifier.weight(1f)) {
                    // The placeholder is shown only while value is empty, and sits in the same Box
                    // beneath the inner field, so the cursor is drawn over it.
                    if (value.isEmpty() && placeholder != null) {
                        OneBText(placeholder, color = colors.text3, maxLines = 1)
                    }
                    // BasicTextField's decorationBox must invoke the inner text field exactly
                    // once; leaving it out would show no editable text.
                    inner()
                }
                if (trailing != null) {
                    Spacer(Modifier.width(8.dp))
                    trailing()
                }
            }
        },
    )
}

// ─── Dropdown button ────────────────────────────────────────────────────────

/**
 * Outlined button showing [text] with a trailing chevron-down icon.
 */
@Composable
fun OneBDropdownButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    minWidth: Dp = 200.dp,
) {
    // Defaults to at least 200dp wide and a fixed 36dp height; the whole row is the click target.
    val colors = OneBTheme.colors
    val source = rememberSource()
    val st = rememberInteraction(source)
    Row(
        modifier = modifier
            .defaultMinSize(minWidth = minWidth)
            .height(36.dp)
            .background(colors.bgInput, OneBShapes.control)
            .border(1.dp, lerp(colors.stroke, colors.strokeStrong, st.hover), OneBShapes.control)
            .drawBehind {
                // Bottom-weighted gradient.
                drawRect(
                    Brush.verticalGradient(listOf(Color.Transparent, colors.strokeInputBottom)),
                )
            }
            .focusRing(st, OneBShapes.control)
            .fluentClickable(source = source, onClick = onClick)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted text takes the free width and is cut to one line, which keeps the chevron
        // pinned to the end of the row.
        OneBText(text, style = OneBTheme.typography.body, color = colors.text, modifier = Modifier.weight(1f), maxLines = 1)
        Spacer(Modifier.width(10.dp))
        OneBIcon(FluentIcons.chevronDown, null, size = 12.dp, tint = colors.text3)
    }
}

@Composable
fun OneBBadge(count: Int, modifier: Modifier = Modifier) {
  // The 20dp minimum width with a pill shape keeps a single-digit count almost round; longer
  // numbers widen the pill because the count is printed as is, so 1234 shows as "1234".
  val colors = OneBTheme.colors
  Box(
    modifier = modifier
      .defaultMinSize(minWidth = 20.dp)
      .height(18.dp)
      .background(colors.accentTint2, OneBShapes.pill)
      .padding(horizontal = 6.dp),
    contentAlignment = Alignment.Center,
  ) {
    OneBText(
      count.toString(),
      style = OneBTheme.typography.captionSmall.copy(fontWeight = OneBTheme.typography.strong),
      color = colors.accentText,
      maxLines = 1,
    )
  }
}

@Composable
fun OneBCountPill(count: Int, selected: Boolean, modifier: Modifier = Modifier) {
  val colors = OneBTheme.colors
  // One fraction drives both the background (bgPressed to accentTint2) and the text colour (text3
  // to accentText), so the two fade in step.
  val s = animateFraction(selected, OneBTheme.motion.fast, "pill")
  Box(
    modifier = modifier
      .height(18.dp)
      .background(lerp(colors.bgPressed, colors.accentTint2, s), OneBShapes.pill)
      .padding(horizontal = 7.dp),
    contentAlignment = Alignment.Center,
  ) {
    OneBText(
      count.toString(),
      style = OneBTheme.typography.captionSmall.copy(fontWeight = OneBTheme.typography.strong),
      color = lerp(colors.text3, colors.accentText, s),
      maxLines = 1,
    )
  }
}

/**
 * Multi-style chip: [OneBChipStyle.Account] accent-tinted account pill, [OneBChipStyle.Neutral],
 * [OneBChipStyle.Category], [OneBChipStyle.Outline] and [OneBChipStyle.Accent]. The default
 * height depends on the style.
 */
@Composable
fun OneBChip(
    text: String,
    modifier: Modifier = Modifier,
    style: OneBChipStyle = OneBChipStyle.Neutral,
    icon: ImageVector? = null,
    accent: Color = OneBTheme.colors.accent,
    height: Dp = when (style) {
        // The default height comes from the style: Outline 20dp, Accent 22dp, every other style
        // 26dp; an explicit height overrides this.
        OneBChipStyle.Outline -> 20.dp
        OneBChipStyle.Accent -> 22.dp
        else -> 26.dp
    },
) {
    val t = OneBTheme.colors
    // Each style maps to a background, stroke and text colour; Accent uses a transparent stroke,
    // so its 1dp border draws nothing.
    val (bg, stroke, fg) = when (style) {
        OneBChipStyle.Neutral -> Triple(t.bgSubtle, t.stroke, t.text2)
        // The Account background is bgCard moved 10% toward the accent, and its border is the
        // accent at 40% alpha.
        OneBChipStyle.Account -> Triple(lerp(t.bgCard, accent, 0.1f), accent.copy(alpha = 0.4f), t.text)
        OneBChipStyle.Category -> Triple(t.catBg, t.catStroke, t.catText)
        OneBChipStyle.Outline -> Triple(Color.Transparent, t.stroke, t.text3)
        OneBChipStyle.Accent -> Triple(t.accentTint, Color.Transparent, t.accentText)
    }
    // Outline and Accent are the compact styles: 8dp padding instead of 10dp, 12dp icons instead
    // of 14dp, a 4dp icon gap instead of 5dp, and captionSmall text instead of caption.
    val isPill = style == OneBChipStyle.Outline || style == OneBChipStyle.Accent
    val padH = if (isPill) 8.dp else 10.dp
    Row(
        modifier = modifier
            .height(height)
            .background(bg, OneBShapes.pill)
            .border(1.dp, stroke, OneBShapes.pill)
            .padding(horizontal = padH),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the Account style gets a leading 7dp dot in the accent colour.
        if (style == OneBChipStyle.Account) {
            Box(Modifier.size(7.dp).background(accent, CircleShape))
            Spacer(Modifier.width(6.dp))
        }
        if (icon != null) {
            // Icons use accentText on the Accent style and text3 on all others.
            OneBIcon(icon, null, size = if (isPill) 12.dp else 14.dp, tint = if (style == OneBChipStyle.Accent) t.accentText else t.text3)
            Spacer(Modifier.width(if (isPill) 4.dp else 5.dp))
        }
        val textStyle = if (isPill) OneBTheme.typography.captionSmall else OneBTheme.typography.caption
        OneBText(
            text = text,
            style = if (style == OneBChipStyle.Accent) textStyle.copy(fontWeight = OneBTheme.typography.strong) else textStyle,
            color = fg,
            maxLines = 1,
        )
    }
}

/** Up to two initials from a display name; parenthesised parts are ignored. */
fun initialsOf(name: String): String =
    name.replace(Regex("\\(.*?\\)"), "")
        .split(Regex("\\s+"))
        .filter { it.isNotBlank() }
        .take(2)
        .joinToString("") { it.first().uppercase() }

// Circular avatar showing the initials of a name; the text size steps up with the avatar size.
@Composable
fun OneBAvatar(
    name: String,
    size: Dp,
    modifier: Modifier = Modifier,
    colorsOverride: Pair<Color, Color>? = null,
) {
    // A supplied colour pair replaces the theme's avatar colours; otherwise the background and
    // foreground come from OneBTheme.colors.avatar for this name.
    val (bg, fg) = colorsOverride ?: OneBTheme.colors.avatar(name)
    // The first bound the size fits under picks the font: a 30dp avatar gets 12sp, and anything
    // over 44dp, such as 48dp, gets 16sp.
    val fontSizeSp = when {
        size <= 22.dp -> 9.5f
        size <= 24.dp -> 10f
        size <= 28.dp -> 11f
        size <= 32.dp -> 12f
        size <= 36.dp -> 13f
        size <= 40.dp -> 14f
        size <= 44.dp -> 15f
        else          -> 16f
    }
    Box(
        modifier = modifier
            .size(size)
            .background(bg, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // initialsOf drops parenthesised text, splits on whitespace and uppercases the first
        // letters of up to two words, so "Ana Lopez (Work)" gives "AL"; an empty or blank name
        // gives an empty string and the circle shows no text. Line height equals font size so the
        // letters stay vertically tight.
        OneBText(
            initialsOf(name),
            style = OneBTheme.typography.caption.copy(
                fontSize = fontSizeSp.sp,
                fontWeight = OneBTheme.typography.strong,
                letterSpacing = 0.2.sp,
                lineHeight = fontSizeSp.sp
            ),
            color = fg,
            maxLines = 1
        )
    }
}

/** Keyboard-key chrome — a compact pill-less square for shortcut keys ("⌘K", "J"). */
@Composable
fun OneBKbd(text: String, modifier: Modifier = Modifier, compact: Boolean = false) {
    val c = OneBTheme.colors
    // `compact` is the smaller, muted variant WITHOUT the raised bottom shadow.
    // Default is the larger, emphasised shortcut hint.
    Box(
        modifier = modifier
            .background(c.bgSubtle, OneBShapes.m)
            .border(1.dp, c.stroke, OneBShapes.m)
            .then(
                if (compact) Modifier.padding(horizontal = 5.dp, vertical = 2.dp)
                else Modifier.drawBehind {
                    // drawRoundRect with no corner radius draws a plain 1dp strip along the bottom
                    // edge in strokeSubtle, which gives the default key its raised look.
                    drawRoundRect(
                        color = c.strokeSubtle,
                        topLeft = Offset(0f, size.height - 1.dp.toPx()),
                        size = Size(size.width, 1.dp.toPx()),
                    )
                }.padding(horizontal = 6.dp, vertical = 1.dp),
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Compact keys use 12sp medium text in text4; the default uses 16sp in the strong weight
        // and text2.
        OneBText(
            text = text,
            style = OneBTheme.typography.captionSmall.copy(
                fontWeight = if (compact) FontWeight.Medium else OneBTheme.typography.strong,
                fontSize = if (compact) 12.sp else 16.sp,
            ),
            color = if (compact) c.text4 else c.text2,
            maxLines = 1,
        )
    }
}

/** 1dp divider line — horizontal by default, or a vertical rule. */
@Composable
fun OneBDivider(
    modifier: Modifier = Modifier,
    color: Color = OneBTheme.colors.strokeSubtle,
    vertical: Boolean = false,
) {
    // The vertical form is 1dp wide and fills the available height; the horizontal form is 1dp
    // tall and fills the available width.
    Box(
        modifier = if (vertical) {
            modifier
                .width(1.dp)
                .fillMaxHeight()
                .background(color)
        } else {
            modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(color)
        },
    )
}

/** Animate a color to a target over the standard motion duration. */
@Composable
fun animateFluentColor(target: Color, durationMs: Int = OneBTheme.motion.normal): Color {
    // Returns the current frame's colour each time it recomposes, using EasyEase over the given
    // duration, which by default is motion.normal.
    return androidx.compose.animation.animateColorAsState(
        targetValue = target,
        animationSpec = androidx.compose.animation.core.tween(
            durationMillis = durationMs,
            easing = OneBMotion.EasyEase,
        ),
        label = "color",
    ).value
}

// Private drawing and text helpers that the control composables use for their dividers,
// key outlines and avatar initials.
private fun DrawScope.drawDropdownDivider(colors: OneBColors) {
    // density is pixels per dp, so the line is inset 3dp from each side; its centre sits half a dp
    // above the bottom with a 1dp stroke, so it covers the last dp exactly. At density 2 that is x
    // from 6px, y = height − 1px, width 2px.
    val x1 = 3f * density
    val x2 = size.width - 3f * density
    val y = size.height - density / 2
    drawLine(
        color = colors.strokeInputBottom,
        start = Offset(x1, y),
        end = Offset(x2, y),
        strokeWidth = density,
    )
}

/**
 * The name must not be empty, because first() throws on an empty string.
 */
private fun initialLetterUpper(name: String): String {
    return name.first().toString().uppercase()
}

private fun DrawScope.drawKbdStroke(colors: OneBColors) {
    // The line is inset 2dp from each side; with its centre 1dp above the bottom and a 2dp stroke,
    // it fills the bottom 2dp of the area.
    val x1 = 2f * density
    val x2 = size.width - 2f * density
    val y = size.height - density
    drawLine(
        color = colors.stroke,
        start = Offset(x1, y),
        end = Offset(x2, y),
        strokeWidth = density * 2,
    )
}
