package com.zaldera.mail.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zaldera.mail.designsystem.icons.FluentIcons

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
    // Reads focus from the same source handed to BasicTextField, so it tracks this field's own
    // focus.
    val focused by source.collectIsFocusedAsState()
    val focus = animateFraction(
        focused,
        OneBTheme.motion.fast,
        label = "inputFocus",
    )
    // Hover first moves the idle rule toward text3, then focus moves that result toward accent, so
    // full focus always shows pure accent. For example, with hover at 1 and focus at 0.5, the rule
    // is halfway between text3 and accent.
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
                        // The 2dp rule is drawn inside the bounds along the bottom edge and
                        // converted at the current density; at 3x that is a 6px strip starting at
                        // height minus 6.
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
                // Weight gives the text area whatever width the icon and trailing content leave.
                Box(Modifier.weight(1f)) {
                    // The placeholder shows only while the value is empty.
                    if (value.isEmpty() && placeholder != null) {
                        OneBText(placeholder, color = colors.text3, maxLines = 1)
                    }
                    // The Box stacks children, so the text and cursor draw above the placeholder.
                    // The inner field must stay in the decoration exactly once or the text is
                    // never drawn.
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
    val colors = OneBTheme.colors
    val source = rememberSource()
    val st = rememberInteraction(source)
    // Background and border come before padding, so they span the full size; the shared source
    // lets clicks and hover drive the border and focus ring.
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
        // Weight keeps the chevron pinned to the end, with long text clipped to one line.
        OneBText(text, style = OneBTheme.typography.body, color = colors.text, modifier = Modifier.weight(1f), maxLines = 1)
        Spacer(Modifier.width(10.dp))
        OneBIcon(FluentIcons.chevronDown, null, size = 12.dp, tint = colors.text3)
    }
}
