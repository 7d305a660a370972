/*
 * Draws a themed text input: BasicTextField handles editing, and its decoration box supplies the
 * look around the editable text. That look is a filled rounded background, a border, a bottom
 * underline, and optional slots for a leading icon, placeholder and trailing content. Hover and
 * focus fractions from Interaction are used as lerp weights, so the border and underline colors
 * move in steps between their resting and active shades.
 */
package com.zaldera.mail.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun OneBTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    leadingIcon: ImageVector? = null,
    height: Dp = 48.dp,
    singleLine: Boolean = true,
    password: Boolean = false,
    trailing: (@Composable () -> Unit)? = null,
) {
    val colors = OneBTheme.colors
    // The fractions act as blend weights for lerp, for example a focus of 0.5 gives an underline
    // color halfway between stroke and accentBase.
    val fr = Interaction.rememberInteractionFractions()
    val focus = fr.focus
    // At focus 0 the underline uses stroke and at focus 1 it uses accentBase.
    val bottom = lerp(colors.stroke, colors.accentBase, focus)

    // The height goes on the field's own modifier, and the decoration Row fills that height, so
    // the underline sits at the field's bottom edge.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.height(height),
        singleLine = singleLine,
        textStyle = OneBTheme.typography.bodyLarge.copy(color = colors.text),
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        cursorBrush = SolidColor(colors.accentBase),
        decorationBox = { inner ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight()
                    .background(colors.bgInput, OneBShapes.control)
                    .border(1.dp, lerp(colors.stroke, colors.strokeStrong, fr.hover), OneBShapes.control)
                    .drawBehind {
                        // Underline inset 3dp at both ends; it thickens from 1dp to 2dp with focus.
                        val w = (1f + focus) * density
                        // The y coordinate is set back by half the stroke width so the whole line
                        // stays inside the bounds, for example with focus 1 and density 3 the
                        // width is 6px and the line is centered 3px above the bottom.
                        drawLine(
                            color = bottom,
                            start = Offset(3f * density, size.height - w / 2),
                            end = Offset(size.width - 3f * density, size.height - w / 2),
                            strokeWidth = w,
                        )
                    }
                    .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (leadingIcon != null) {
                    // The content description is null, so accessibility services treat the icon as
                    // decorative.
                    OneBIcon(
                        leadingIcon,
                        null,
                        size = 20.dp,
                        tint = colors.text3,
                    )
                    Spacer(Modifier.width(8.dp))
                }
                // Weight 1 gives the text area all width left over after the icon and trailing
                // slots.
                Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                    // The placeholder shows only while the value is empty, and it is composed
                    // before inner, so the editable text draws on top of it.
                    if (value.isEmpty() && placeholder != null) {
                        OneBText(
                            placeholder,
                            style = OneBTheme.typography.bodyLarge,
                            color = colors.text4,
                            maxLines = 1,
                        )
                    }
                    // BasicTextField's decorationBox contract requires inner to be called exactly
                    // once, because that call places the actual editable text.
                    inner()
                }
                // The spacer is added only when trailing content exists, so a field with no
                // trailing content leaves no empty gap.
                if (trailing != null) {
                    Spacer(Modifier.width(8.dp))
                    trailing()
                }
            }
        },
    )
}
