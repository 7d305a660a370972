/*
 * Compose building blocks for a multi-step wizard dialog: a shell generic over the step type, plus
 * small atoms the steps place inside it. The caller owns the step, the slide direction and the
 * progress fraction, and the shell only draws them. The body lambda gets the step the content
 * animation is showing, so the outgoing step may still render during a transition. The foot lambda
 * always gets the current step. PasswordField keeps its show/mask flag as local state and uses the
 * onEnter modifier defined here for its Enter key.
 */
package com.zaldera.mail.ui.wizard

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.stringResource

import com.zaldera.mail.designsystem.OneBDimens
import com.zaldera.mail.designsystem.OneBMotion
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.OneBDialog
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.OneBIconButton
import com.zaldera.mail.designsystem.OneBLogo
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.fluentClickable
import com.zaldera.mail.designsystem.animateFraction
import com.zaldera.mail.designsystem.rememberInteraction
import com.zaldera.mail.designsystem.rememberSource
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.main.LocalMainState
import com.zaldera.mail.ui.main.markTextInput
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.rd_close
import com.zaldera.mail.ui.resources.wz_hide_password
import com.zaldera.mail.ui.resources.wz_show_password

/**
 * Wizard primitives: the 600-wide modal shell with a thin 3dp progress line,
 * a content band that crossfades + slides when the step changes, the
 * pinned footer, and the atoms shared by the steps (password field with an
 * eye button, spinner, note block, the success ring).
 */
@Composable
fun <S> WizardShell(
    step: S,
    direction: Int,
    progress: Float,
    title: String,
    onClose: () -> Unit,
    body: @Composable ColumnScope.(S) -> Unit,
    foot: @Composable RowScope.(S) -> Unit,
) {
    val c = OneBTheme.colors
    val m = OneBTheme.motion
    // The dialog is fixed at 600dp wide. The column below lets the wizard grow between 540dp and
    // 860dp tall, and its inner parts scroll beyond that.
    OneBDialog(onClose, Modifier.width(600.dp)) {
        Column(Modifier.heightIn(min = 540.dp, max = 860.dp)) {
            /* progress line — thin accent over a hairline track */
            val p by animateFloatAsState(
                progress, tween(m.slow, easing = OneBMotion.Decelerate), label = "wizProgress"
            )
            // The hairline track always spans the full width. The accent bar inside it fills the
            // animated fraction p, so a progress of 0.5 settles at half the track.
            Box(Modifier.fillMaxWidth().height(3.dp).background(c.strokeSubtle)) {
                Box(
                    Modifier
                        .fillMaxWidth(p)
                        .height(3.dp)
                        .background(
                            c.accent,
                            RoundedCornerShape(topEnd = 2.dp, bottomEnd = 2.dp),
                        )
                )
            }
            /* app identity + title + the one close affordance */
            Row(
                Modifier.fillMaxWidth().padding(start = 28.dp, end = 14.dp, top = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OneBLogo(20.dp)
                Spacer(Modifier.width(10.dp))
                OneBText(title, Modifier.weight(1f), OneBTheme.typography.caption, c.text3)
                OneBIconButton(FluentIcons.dismiss, stringResource(Res.string.rd_close), onClose)
            }
            /* crossfade + slight horizontal slide between steps */
            AnimatedContent(
                targetState = step,
                modifier = Modifier.weight(1f, fill = false).heightIn(min = 410.dp),
                transitionSpec = {
                    (fadeIn(tween(m.slow, easing = OneBMotion.Decelerate)) +
                        slideInHorizontally(tween(m.slow, easing = OneBMotion.Decelerate)) {
                            // The lambda's full-width argument is ignored, and the start offset is
                            // in pixels. A direction of 1 enters from 36px to the right, -1 from
                            // 36px to the left, and 0 gives a plain fade with no slide.
                            12 * direction * 3
                        })
                        .togetherWith(fadeOut(tween(m.fast)))
                },
                label = "wizStep",
            ) { s ->
                Column(
                    Modifier.fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(start = 36.dp, top = 22.dp, end = 36.dp, bottom = 8.dp)
                ) { body(s) }
            }
            // Against the content band's weight of 1, this spacer is allotted about 0.0001/1.0001
            // of the height left after unweighted children, in effect none.
            Spacer(Modifier.weight(0.0001f))
            // The footer receives step rather than the animated s, so its buttons switch as soon
            // as the step changes while the body is still crossfading.
            Row(
                Modifier.fillMaxWidth().padding(start = 28.dp, end = 28.dp, top = 18.dp, bottom = 24.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) { foot(step) }
        }
    }
}

/* ---------- shared atoms ---------- */

@Composable
fun WizardTitle(text: String) {
    // Two sibling nodes are emitted rather than one wrapped element, so they stack only inside a
    // column such as the shell's body.
    OneBText(text, style = OneBTheme.typography.title2, color = OneBTheme.colors.text)
    Spacer(Modifier.height(8.dp))
}

@Composable
fun WizardLead(text: AnnotatedString, modifier: Modifier = Modifier) {
    // The 24dp bottom padding is chained after the caller's modifier, so it is added inside any
    // size or padding the caller set.
    OneBText(text, modifier.padding(bottom = 24.dp), OneBTheme.typography.bodyLarge, OneBTheme.colors.text2)
}

@Composable
fun FieldLabel(text: String) {
    OneBText(text, Modifier.padding(bottom = 6.dp), OneBTheme.typography.bodyStrong, OneBTheme.colors.text)
}

@Composable
fun Hint(text: String, modifier: Modifier = Modifier) {
    // Caption style in the tertiary text colour, with the caller's modifier passed through
    // untouched.
    OneBText(text, modifier, OneBTheme.typography.caption, OneBTheme.colors.text3)
}

@Composable
fun FootLink(text: String, onClick: () -> Unit) {
    // The link colour is a blend from accentText toward accentHover, driven by the hover value
    // from the same interaction source the click modifier uses.
    val c = OneBTheme.colors
    val src = rememberSource()
    val st = rememberInteraction(src)
    OneBText(
        text,
        Modifier.fluentClickable(src, onClick = onClick),
        OneBTheme.typography.body,
        lerp(c.accentText, c.accentHover, st.hover),
    )
}

/** A soft note block with a leading icon. */
@Composable
fun Note(
    icon: ImageVector,
    text: AnnotatedString,
    modifier: Modifier = Modifier,
    tint: Color = OneBTheme.colors.bgSubtle,
    iconTint: Color = OneBTheme.colors.text3,
) {
    // The background is drawn before the padding, so the tinted xl shape covers the 14dp by 10dp
    // inset around the icon and text.
    Row(
        modifier
            .fillMaxWidth()
            .background(tint, OneBShapes.xl)
            .padding(horizontal = 14.dp, vertical = 10.dp)
    ) {
        // The icon is nudged down 1dp and has no content description, so only the text carries
        // meaning.
        OneBIcon(icon, null, Modifier.padding(top = 1.dp), 16.dp, iconTint)
        Spacer(Modifier.width(10.dp))
        OneBText(text, style = OneBTheme.typography.caption, color = OneBTheme.colors.text2)
    }
}

@Composable
fun Spinner(size: Dp = 18.dp, stroke: Dp = 2.dp, color: Color = OneBTheme.colors.accent) {
    // A 270-degree arc rotates its start angle from 0 to 360 every 800ms at a linear rate,
    // restarting each turn, so the spin speed never changes.
    val t = rememberInfiniteTransition(label = "spin")
    val angle by t.animateFloat(
        0f, 360f,
        infiniteRepeatable(tween(800, easing = LinearEasing), RepeatMode.Restart),
        label = "spinAngle",
    )
    Canvas(Modifier.size(size)) {
        // The arc box is inset by half the stroke on each side so the stroke stays inside the
        // canvas. With the defaults at density 2, the canvas is 36px, s is 4px, and the arc box is
        // 32px starting at (2,2).
        val s = stroke.toPx()
        drawArc(
            color, startAngle = angle, sweepAngle = 270f, useCenter = false,
            topLeft = Offset(s / 2, s / 2),
            size = Size(this.size.width - s, this.size.height - s),
            style = Stroke(width = s, cap = StrokeCap.Round),
        )
    }
}

/**
 * Password field: full width, input height, key icon and an eye toggle that
 * shows or masks the text. Enter calls [onDone].
 */
@Composable
fun PasswordField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    /** Enter key. */
    onDone: () -> Unit = {},
) {
    val c = OneBTheme.colors
    // The field starts masked. The flag is remembered only while this field stays in composition,
    // so it resets to masked when the field is recreated.
    var visible by remember { mutableStateOf(false) }
    val src = rememberSource()
    val st = rememberInteraction(src)
    // Focus comes from the same source passed to BasicTextField below, so it tracks this field's
    // own focus.
    val focused by src.collectIsFocusedAsState()
    val focus = animateFraction(focused, OneBTheme.motion.fast, "pwFocus")
    // Two blends are applied in order: hover first moves the base colour toward text3, then focus
    // moves the result toward accent. Full focus therefore always shows accent, whatever the hover
    // state.
    val bottom = lerp(lerp(c.strokeInputBottom, c.text3, st.hover), c.accent, focus)
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .fillMaxWidth()
            .height(OneBDimens.inputHeight)
            .markTextInput(LocalMainState.current)
            .onEnter(onDone),
        textStyle = OneBTheme.typography.bodyLarge.copy(
            color = c.text,
            letterSpacing = if (visible) 0.sp else 1.5.sp,
        ),
        singleLine = true,
        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation('\u2022'),
        interactionSource = src,
        cursorBrush = SolidColor(c.text),
        decorationBox = { inner ->
            val outline = Modifier
                .fillMaxWidth()
                .background(c.bgInput, OneBShapes.control)
                .border(
                    1.dp,
                    lerp(c.stroke, c.strokeStrong, st.hover),
                    OneBShapes.control,
                )
                .drawBehind {
                    // the focus bottom-emphasis: accent line along the base
                    val h = (1f + focus) * density
                    // The line is 1dp thick unfocused and 2dp fully focused, centred on the bottom
                    // edge. At density 2 with focus at 1, h is 4px and y is height minus 2. The
                    // line stops 3dp short of each side.
                    val y = size.height - h / 2
                    drawLine(bottom, Offset(3f * density, y),
                        Offset(size.width - 3f * density, y), strokeWidth = h)
                }
            Row(
                outline.padding(start = 12.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The key icon is decorative with a null description, and the text area between it
                // and the eye button takes all the remaining width.
                OneBIcon(FluentIcons.key, null, tint = c.text3, size = 20.dp)
                Spacer(Modifier.width(8.dp))
                Box(Modifier.weight(1f)) { inner() }
                // The eye button flips only the local flag. That flag swaps the icon, its
                // description, the masking transformation and the letter spacing together.
                OneBIconButton(
                    if (visible) FluentIcons.eyeOff else FluentIcons.eye,
                    stringResource(
                        if (visible) Res.string.wz_hide_password else Res.string.wz_show_password
                    ),
                    { visible = !visible },
                    Modifier,
                    32.dp,
                    18.dp,
                )
            }
        },
    )
}

// Enter or numpad Enter on key down runs [action] and consumes the event.
fun Modifier.onEnter(action: () -> Unit): Modifier =
    this.onPreviewKeyEvent { e ->
        val enter = e.type == KeyEventType.KeyDown &&
            (e.key == Key.Enter || e.key == Key.NumPadEnter)
        // Only key-down is matched, so one press runs the action once. The key-up event returns
        // false and passes on. Returning true stops the text field from also handling the Enter
        // press.
        if (enter) { action(); true } else false
    }

/**
 * A green ring with a check mark. Decorative — it has no content description.
 */
@Composable
fun SuccessIcon() {
    // The icon is drawn once at scale 0. The launched effect then sets shown after that first
    // composition, which starts the 0-to-1 animation.
    val c = OneBTheme.colors
    var shown by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { shown = true }
    val s by animateFloatAsState(if (shown) 1f else 0f, tween(OneBTheme.motion.slow, easing = OneBMotion.Decelerate), label = "pop")
    Box(
        Modifier
            .padding(bottom = 18.dp, top = 6.dp)
            .size(72.dp)
            .background(c.successTint, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // Only the check mark scales, while the 72dp tinted ring stays fixed. At s equal to 0.5
        // the mark is 17dp, and it ends at 34dp.
        OneBIcon(FluentIcons.checkmark, null, tint = c.success, size = (34 * s).dp)
    }
}
