package com.zaldera.mail.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zaldera.mail.designsystem.icons.FluentIcons

/**
 * Minimize / maximize / close buttons for an undecorated window, in the order of [buttons].
 * [kind] picks the look: Windows (wide flat buttons, red close), Gnome (round buttons) or
 * Neutral (plain icon buttons). [labels] are the minimize, maximize and close descriptions;
 * [maximizeLabel] describes the maximize button in its current state.
 */
@Composable
fun OneBWindowControls(
    kind: WindowControlsKind,
    maximized: Boolean,
    onMinimize: () -> Unit,
    onMaximize: () -> Unit,
    onClose: () -> Unit,
    labels: Triple<String, String, String>,
    maximizeLabel: String = labels.second,
    titlebarHeight: Dp = OneBDimens.titleBarHeight,
    buttons: List<WindowButton> = WindowButtonLayout.Default.right,
) {
    Row(Modifier.height(titlebarHeight), verticalAlignment = Alignment.CenterVertically) {
        for (b in buttons) {
            when (b) {
                WindowButton.Minimize ->
                    WindowControlButton(kind, FluentIcons.subtract, labels.first, false, titlebarHeight, onMinimize)
                WindowButton.Maximize -> WindowControlButton(
                    kind, if (maximized) FluentIcons.windowMultiple else FluentIcons.checkboxUnchecked,
                    maximizeLabel, false, titlebarHeight, onMaximize,
                )
                WindowButton.Close ->
                    WindowControlButton(kind, FluentIcons.dismiss, labels.third, true, titlebarHeight, onClose)
            }
        }
    }
}

@Composable
private fun WindowControlButton(
    kind: WindowControlsKind,
    icon: ImageVector,
    label: String,
    close: Boolean,
    height: Dp,
    onClick: () -> Unit,
) {
    val c = OneBTheme.colors
    val src = rememberSource()
    val st = rememberInteraction(src)
    OneBTooltip(label) {
        when (kind) {
            WindowControlsKind.Windows -> {
                // The close button turns the Windows red on hover, with a white glyph.
                val red = Color(0xFFC42B1C)
                val bg = if (close) st.blend(Color.Transparent, red, red.copy(alpha = 0.85f))
                else st.blend(Color.Transparent, c.bgHover, c.bgPressed)
                Box(
                    Modifier.width(OneBDimens.windowButtonWidth).height(height).background(bg)
                        .fluentClickable(src, onClick = onClick),
                    contentAlignment = Alignment.Center,
                ) {
                    OneBIcon(icon, label, size = 16.dp, tint = if (close) lerp(c.text, Color.White, st.hover) else c.text)
                }
            }
            WindowControlsKind.Gnome -> Box(
                Modifier.padding(horizontal = 5.dp).size(24.dp)
                    .background(st.blend(c.bgHover, c.bgPressed, c.strokeStrong), CircleShape)
                    .fluentClickable(src, onClick = onClick),
                contentAlignment = Alignment.Center,
            ) {
                OneBIcon(icon, label, size = 14.dp, tint = c.text)
            }
            WindowControlsKind.Neutral -> Box(
                Modifier.padding(horizontal = 2.dp).size(OneBDimens.iconButtonSmall)
                    .background(st.blend(Color.Transparent, c.bgHover, c.bgPressed), OneBShapes.control)
                    .fluentClickable(src, onClick = onClick),
                contentAlignment = Alignment.Center,
            ) {
                OneBIcon(icon, label, size = 14.dp, tint = lerp(c.text2, c.text, st.hover))
            }
        }
    }
}
