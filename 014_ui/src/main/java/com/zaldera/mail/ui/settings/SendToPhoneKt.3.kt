package com.zaldera.mail.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.dx1_step_code
import com.zaldera.mail.ui.resources.dx1_step_done
import com.zaldera.mail.ui.resources.dx1_step_scan
import com.zaldera.mail.ui.resources.dx1_step_send
import org.jetbrains.compose.resources.stringResource

@Composable
private fun Steps(phase: SendToPhoneState.Phase) {
    val c = OneBTheme.colors
    val idx = when (phase) {
        is SendToPhoneState.Phase.WaitingMatch -> 1
        is SendToPhoneState.Phase.Sending -> 2
        is SendToPhoneState.Phase.Done -> 4
        else -> 0
    }
    // Null unless failed. MISMATCH or CLOSED mark the code step (1) as failed with scan complete;
    // any other failure marks scan (0) as failed.
    val failedAt = (phase as? SendToPhoneState.Phase.Failed)?.let {
        if (it.failure == SendToPhoneState.Failure.MISMATCH || it.failure == SendToPhoneState.Failure.CLOSED) 1 else 0
    }
    val names = listOf(Res.string.dx1_step_scan, Res.string.dx1_step_code, Res.string.dx1_step_send, Res.string.dx1_step_done)
    Row(verticalAlignment = Alignment.CenterVertically) {
        names.forEachIndexed { i, n ->
            if (i > 0) {
                Spacer(Modifier.width(6.dp))
                Box(Modifier.width(12.dp).height(1.dp).background(c.stroke))
                Spacer(Modifier.width(6.dp))
            }
            // 0=未到達, 1=完了, 2=進行中, 3=失敗
            val state = when {
                // A failure overrides idx, which is 0 for Failed anyway.
                failedAt != null -> when { i < failedAt -> 1; i == failedAt -> 3; else -> 0 }
                i < idx -> 1; i == idx -> 2; else -> 0
            }
            val dotColor = when (state) { 1 -> c.success; 2 -> c.accent; 3 -> c.danger; else -> c.strokeStrong }
            val ringColor = when (state) { 2 -> c.accentTint2; 3 -> c.dangerTint; else -> Color.Transparent }
            Box(
                Modifier
                    .size(8.dp)
                    .drawBehind {
                        if (ringColor != Color.Transparent) {
                            // The radius is half the 8dp dot plus 2.5dp, so the ring spills 2.5dp
                            // outside the box without taking layout space. It is drawn before
                            // background, so the dot covers its centre.
                            drawCircle(ringColor, radius = 4.dp.toPx() + 2.5.dp.toPx())
                        }
                    }
                    .background(dotColor, CircleShape)
            )
            Spacer(Modifier.width(5.dp))
            OneBText(
                stringResource(n),
                style = OneBTheme.typography.caption.copy(
                    fontSize = 12.sp,
                    fontWeight = if (state >= 2) OneBTheme.typography.strong else FontWeight.Normal
                ),
                color = if (state >= 2) c.text2 else c.text4,
                maxLines = 1,
            )
        }
    }
}
