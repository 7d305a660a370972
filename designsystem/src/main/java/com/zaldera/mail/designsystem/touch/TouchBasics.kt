/*
 * Provides touch-sized Compose controls (buttons, an icon button, a switch, avatars, count chips
 * and badges) plus small row, spacer and semantics helpers. Each button remembers its own
 * MutableInteractionSource, passes it to touchClickable with indication disabled, and feeds the
 * same source to rememberPressFraction; the resulting 0..1 value drives background interpolation
 * and scale in place of a ripple. The switch reuses the own-source, no-indication pattern through
 * toggleable, but it animates track color and knob offset from checked instead of from press.
 * Colors, motion timings and text styles are all read from OneBTheme.
 */
package com.zaldera.mail.designsystem.touch

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaldera.mail.designsystem.LocalContentColor
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.OneBMotion
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.initialsOf

/** 물리 누름 정도(0→1). 짧고 단호한 눌림 애니메이션의 드라이버. */
@Composable
fun rememberPressFraction(source: MutableInteractionSource): Float {
    // Turns the press and release interactions emitted on the source into state, so a
    // recomposition follows each change.
    val pressed by source.collectIsPressedAsState()
    val motion = OneBTheme.motion
    // The spec follows the current target: pressing runs to 1 in 60ms, and releasing runs back
    // over motion.normal. A tap released before 60ms starts the return from a partly pressed
    // value.
    return animateFloatAsState(
        targetValue = if (pressed) 1f else 0f,
        // 60ms 순간 눌림 + normal 복귀.
        animationSpec = motion.tween(if (pressed) 60 else motion.normal),
        label = "press",
    ).value
}

/** throwaway MutableInteractionSource 대신 호출부가 소유한 source를 끼워 넣기 위한 clickable. */
fun Modifier.touchClickable(
    source: MutableInteractionSource,
    enabled: Boolean = true,
    role: Role? = Role.Button,
    onClickLabel: String? = null,
    onClick: () -> Unit,
): Modifier = this.clickable(
    interactionSource = source,
    indication = null, // 자체 눌림 채움 사용
    enabled = enabled,
    role = role,
    onClickLabel = onClickLabel,
    onClick = onClick,
)

/**
 * Primary / Standard / Subtle / Danger 변형을 담는 단일 버튼. 눌림/스쿼시/그림자를 내장.
 */
@Composable
fun TouchButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: TouchButtonStyle = TouchButtonStyle.Standard,
    icon: ImageVector? = null,
    trailingIcon: ImageVector? = null,
    enabled: Boolean = true,
    height: Dp = OneBTouchDimens.buttonHeight,
) {
    val c = OneBTheme.colors
    // Remembered so the source survives recomposition; the same instance goes to
    // rememberPressFraction and to touchClickable, so the press animation tracks gestures on this
    // button only.
    val source = remember { MutableInteractionSource() }
    val p = rememberPressFraction(source)
    // 배경은 누름 정도 p에 따라 눌림 색으로 보간.
    val (bg, fg) = when (style) {
        // Each style pairs an interpolated background with a fixed foreground; at p = 0.5 the
        // Primary background is halfway between accent and accentPressed.
        TouchButtonStyle.Primary -> lerp(c.accent, c.accentPressed, p) to c.onAccent
        TouchButtonStyle.Standard -> lerp(c.bgCard, c.bgPressed, p) to c.text
        TouchButtonStyle.Subtle -> lerp(Color.Transparent, c.accentTint, p) to c.accentText
        // The pressed Danger color is danger moved 18% toward black, which is reached only at p =
        // 1.
        TouchButtonStyle.Danger -> lerp(c.danger, lerp(c.danger, Color.Black, 0.18f), p) to Color.White
    }
    val shape = RoundedCornerShape(8.dp)
    // 누르면 중심 기준으로 최대 2% 축소.
    val compressed = modifier
        .graphicsLayer {
            // At full press s = 0.98. Scaling inside graphicsLayer does not change the measured
            // size, so neighbours do not move. The disabled alpha also dims the label and icons
            // because the layer wraps everything after it.
            val s = 1f - 0.02f * p
            scaleX = s; scaleY = s
            alpha = if (enabled) 1f else 0.45f
        }
        .heightIn(min = height)
    // The shadow comes before clip, so the clip does not cut it off.
    val shadowed = if (style == TouchButtonStyle.Primary) {
        // primary만 accentPressed 색의 1dp 그림자.
        compressed.shadow(elevation = 1.dp, shape = shape, ambientColor = c.accentPressed, spotColor = c.accentPressed)
    } else compressed
    // The clip comes before background, so the fill takes the rounded shape.
    val filled = shadowed.clip(shape).background(bg)
    // Only Standard gets a stroke, and it is drawn over the background.
    val bordered = if (style == TouchButtonStyle.Standard) {
        filled.border(1.dp, c.stroke, shape)
    } else filled
    // Padding follows the clickable modifier, so the padded area is part of the touch region.
    // Subtle uses 12dp horizontal padding and every other style uses 20dp.
    val touched = bordered
        .touchClickable(source = source, enabled = enabled, onClick = onClick)
        .padding(
            horizontal = if (style == TouchButtonStyle.Subtle) 12.dp else 20.dp,
            vertical = 8.dp,
        )
    // The CenterHorizontally arrangement keeps the icon and label centered when the caller's
    // modifier makes the row wider than its content.
    Row(touched, horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally), verticalAlignment = Alignment.CenterVertically) {
        if (icon != null) {
            // 아이콘·라벨 = 같은 전경색.
            OneBIcon(icon, contentDescription = null, size = 20.dp, tint = fg)
        }
        // Up to two lines are allowed; heightIn only sets a minimum, so a wrapped label makes the
        // button taller.
        OneBText(text, style = OneBTheme.touch.button, color = fg, maxLines = 2)
        if (trailingIcon != null) {
            OneBIcon(trailingIcon, contentDescription = null, size = 20.dp, tint = fg)
        }
    }
}

/**
 * 아이콘 전용 버튼. 누름(bgPressed) + 선택(accentTint 배경, accentText 아이콘)을 내장.
 */
@Composable
fun TouchIconButton(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    small: Boolean = false,
    tint: Color = OneBTheme.colors.text2,
    selected: Boolean = false,
    shape: Shape = CircleShape,
    enabled: Boolean = true,
) {
    val c = OneBTheme.colors
    val source = remember { MutableInteractionSource() }
    val p = rememberPressFraction(source)
    // Selection animates separately from press, over motion.normal, so toggling selected
    // cross-fades instead of jumping.
    val sel by animateFloatAsState(if (selected) 1f else 0f, OneBTheme.motion.tween(OneBTheme.motion.normal), label = "sel")
    // The touch target is sized from OneBTouchDimens, independent of the icon glyph size.
    val size = if (small) OneBTouchDimens.targetSmall else OneBTouchDimens.target
    // 배경: 투명 → 선택 시 accentTint → 누르면 bgPressed.
    val body = modifier
        .size(size)
        .clip(shape)
        .background(lerp(lerp(Color.Transparent, c.accentTint, sel), c.bgPressed, p))
        .touchClickable(source = source, enabled = enabled, onClick = onClick)
        .semantics { this.contentDescription = contentDescription }
    // The inner lerp fades in accentTint by selection and the outer lerp moves toward bgPressed,
    // so at p = 1 the background is fully bgPressed whether or not the button is selected. The
    // label comes from the semantics on this box because the icon passes null.
    Box(modifier = body, contentAlignment = Alignment.Center) {
        // The tint moves toward accentText as sel rises. The disabled alpha of 0.4 applies only to
        // the icon, not to the background.
        OneBIcon(
            icon,
            contentDescription = null,
            size = if (small) 20.dp else 22.dp,
            tint = lerp(tint, c.accentText, sel).copy(alpha = if (enabled) 1f else 0.4f),
        )
    }
}

/**
 * accent 트랙 위 흰 원형 노브의 스위치. [MutableInteractionSource] 소유; 노브 이동=decelerate.
 */
@Composable
fun TouchSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentDescription: String? = null,
) {
    val c = OneBTheme.colors
    val motion = OneBTheme.motion
    // The track color uses a fixed 200ms tween rather than a theme duration.
    val track by animateColorAsState(
        targetValue = if (checked) c.accent else c.strokeStrong,
        animationSpec = motion.tween(200),
        label = "track",
    )
    val knobSize: Dp = 18.dp
    // The 18dp travel fills the track: 44 wide minus 4dp padding on each side minus the 18dp knob
    // leaves 18.
    val x by animateDpAsState(
        targetValue = if (checked) 18.dp else 0.dp,
        animationSpec = motion.tween(motion.gentle, OneBMotion.Decelerate),
        label = "knob",
    )
    val source = remember { MutableInteractionSource() }
    // The outer box is a full target square, so the touch area is larger than the 44x26 track.
    // toggleable reports the negated value to onCheckedChange, and since indication is null and no
    // press fraction is read, pressing shows no feedback.
    val m0 = modifier.size(OneBTouchDimens.target, OneBTouchDimens.target).toggleable(
        value = checked,
        enabled = enabled,
        role = Role.Switch,
        onValueChange = onCheckedChange,
        interactionSource = source,
        indication = null,
    )
    // A contentDescription is attached only when one is given; otherwise only the Switch role and
    // toggle state are exposed.
    val touched = if (contentDescription != null) m0.semantics { this.contentDescription = contentDescription } else m0
    // 터치 영역 중앙에 44x26 트랙, 그 안에서 노브가 x만큼 이동.
    Box(modifier = touched, contentAlignment = Alignment.Center) {
        // The alpha layer is on the track box, so dimming a disabled switch also dims the knob
        // inside it.
        Box(
            modifier = Modifier
                .size(width = 44.dp, height = 26.dp)
                .graphicsLayer { alpha = if (enabled) 1f else 0.45f }
                .background(track, RoundedCornerShape(13.dp)),
            contentAlignment = Alignment.TopStart,
        ) {
            // Padding comes before offset, so the knob rests 4dp in from the top-left; the 26dp
            // height minus 8dp of padding fits the 18dp knob exactly.
            Box(
                modifier = Modifier
                    .padding(4.dp)
                    .offset(x = x)
                    .size(knobSize)
                    .shadow(elevation = 1.dp, shape = CircleShape)
                    .background(Color.White, CircleShape),
            )
        }
    }
}

/**
 * 모노그램 아바타. [colors] = (배경, 전경) 쌍, null이면 이름에서 파생. [ring] = 지정 시 바깥 테두리 색.
 */
@Composable
fun TouchAvatar(
    name: String,
    modifier: Modifier = Modifier,
    size: Dp = OneBTouchDimens.avatar,
    colors: Pair<Color, Color>? = null,
    ring: Color? = null,
    initials: String? = null,
) {
    // An explicit colors pair overrides the theme pair derived from name.
    val (bg, fg) = colors ?: OneBTheme.colors.avatar(name)
    val density = LocalDensity.current
    // 글자 크기 = size의 35%, 10..17 범위로 제한.
    val fontPx = (size.value * 0.35f).coerceIn(10f, 17f)
    // The clamped number is read as dp and converted to sp, which keeps the glyph size independent
    // of the user's font scale. For example, 40dp gives 14, 24dp gives 8.4 raised to 10, and 56dp
    // gives 19.6 capped at 17.
    val fontSp = with(density) { fontPx.dp.toSp() }
    // 테두리가 있으면 바깥 프레임을 8dp 키우고 안쪽을 4dp 띄운다.
    val m1 = modifier.size(size + if (ring != null) 8.dp else 0.dp)
    // With a ring, the outer size is size + 8; the 4dp padding brings the fill back to size,
    // leaving a 2dp gap inside the 2dp border.
    val framed = if (ring != null) {
        m1.border(2.dp, ring, CircleShape).padding(4.dp)
    } else m1
    // The background follows the padding, so only the inner circle is filled.
    Box(
        modifier = framed.background(bg, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // Caller-provided initials take precedence over the ones computed from name.
        val label = initials ?: initialsOf(name)
        // lineHeight equals fontSize, so no extra line spacing pushes the initials off center.
        OneBText(
            label,
            style = OneBTheme.touch.badge.copy(
                fontSize = fontSp,
                fontWeight = FontWeight.W600,
                letterSpacing = 0.2.sp,
                lineHeight = fontSp,
            ),
            color = fg,
            maxLines = 1,
        )
    }
}

/** 계정 색을 아바타 (배경, 전경) 쌍으로 변환.
 *  light: 흰색에 계정 색 16%를 섞은 배경 + 계정 색 글자.
 *  dark: 어두운 바탕에 계정 색 60%를 섞은 배경 + light 배경에 가까운 밝은 글자. */
@Composable
fun accountAvatarColors(account: Color): Pair<Color, Color> {
    val c = OneBTheme.colors
    return if (c.isDark) {
        // In dark mode, the light-mode background is computed only to tint the foreground.
        val lightBg = lerp(androidx.compose.ui.graphics.Color.White, account, 0.16f)
        // The background is a fixed dark base moved 60% toward the account color.
        val bg = lerp(androidx.compose.ui.graphics.Color(0xFF141518), account, 0.6f)
        // The foreground is white moved 92% toward that light background, so it stays nearly white
        // with a faint account tint.
        bg to lerp(androidx.compose.ui.graphics.Color.White, lightBg, 0.92f)
    } else {
        // In light mode, the background is white with 16% of the account color, and the text uses
        // the account color unchanged.
        lerp(androidx.compose.ui.graphics.Color.White, account, 0.16f) to account
    }
}

/** 카운트 칩(둥근 필). [accent]면 accentTint2 배경 + accentText 글자. */
@Composable
fun TouchCount(count: Int, modifier: Modifier = Modifier, accent: Boolean = false) {
    val c = OneBTheme.colors
    // A 10dp corner radius is half the 20dp minimum height, so a chip at minimum size has fully
    // round ends.
    val body = modifier
        .defaultMinSize(minWidth = 20.dp, minHeight = 20.dp)
        .background(if (accent) c.accentTint2 else c.bgPressed, RoundedCornerShape(10.dp))
    // The count is shown as-is via toString, with no cap, unlike TouchBadge.
    Box(modifier = body.padding(horizontal = 6.dp), contentAlignment = Alignment.Center) {
        OneBText(
            count.toString(),
            style = OneBTheme.touch.badge.copy(fontSize = 11.sp, lineHeight = 14.sp),
            color = if (accent) c.accentText else c.text2,
            maxLines = 1,
        )
    }
}

/** 카운트 뱃지 — accent 필 + 카드 색 2dp 테두리, 99 초과는 "99+". */
@Composable
fun TouchBadge(count: Int, modifier: Modifier = Modifier) {
    val c = OneBTheme.colors
    // Modifier order builds concentric rings: a 2dp card-colored border at radius 11, a 2dp inset,
    // then the accent fill at radius 9 (11 − 2). The 18dp minimum includes the ring.
    Box(
        modifier = modifier
            .defaultMinSize(minWidth = 18.dp, minHeight = 18.dp)
            .border(width = 2.dp, color = c.bgCard, shape = RoundedCornerShape(11.dp)) // 테두리 = 카드 표면 색.
            .padding(2.dp)
            .background(c.accent, RoundedCornerShape(9.dp))
            .padding(horizontal = 5.dp),
        contentAlignment = Alignment.Center,
    ) {
        // 100 and above show "99+", 99 shows "99", and zero or negative values are printed as they
        // are.
        val label = if (count > 99) "99+" else count.toString()
        OneBText(
            label,
            style = OneBTheme.touch.badge.copy(fontSize = 11.sp, fontWeight = FontWeight.Bold, lineHeight = 14.sp),
            color = androidx.compose.ui.graphics.Color.White,
            maxLines = 1,
        )
    }
}

/**
 * 단색 원형 점.
 */
@Composable
fun TouchDot(
    color: Color,
    modifier: Modifier = Modifier,
    size: Dp = 8.dp,
) {
    // Size and then background, so the circle fills exactly size × size (8dp by default).
    Box(modifier = modifier.size(size).background(color, CircleShape))
}

/** 간격 [gap] + 세로 중앙 정렬 가로 행. */
@Composable
fun HRow(modifier: Modifier = Modifier, gap: Dp = 8.dp, content: @Composable RowScope.() -> Unit) {
    // Gap spacing is applied only between children, not at the ends.
    Row(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.CenterVertically) {
        content()
    }
}

/** 가로 간격 스페이서. */
@Composable
fun HGap(w: Dp) {
    // Only the width is fixed; the height is zero unless the row stretches it.
    Spacer(Modifier.width(w))
}

/** 현재 LocalContentColor 값. */
@get:JvmName("getContentColor")
val contentColor: Color
    /**
     * The JvmName annotation exposes the getter to Java as getContentColor. Because it reads a
     * composition local, it can only be read during composition.
     */
    @Composable get() = LocalContentColor.current

/** 접근성 트리에 버튼 역할 + 라벨 지정. */
fun Modifier.buttonSemantics(label: String): Modifier =
    semantics(mergeDescendants = false) {
        // mergeDescendants is false, so children keep their own semantics nodes rather than being
        // folded into this button label.
        role = Role.Button
        contentDescription = label
    }
