/*
 * Provides debug preview phases for the send-to-phone flow and draws its main card. debugShot puts
 * a SendToPhoneState into a named phase or mode, or calls start() for any unrecognised name.
 * MainCard reads that same state: a top strip holds the mode switch, which writes back through
 * showFile/showPhone. Below it, an animated body picks a view from the current mode and phase.
 */
package com.zaldera.mail.ui.settings

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zaldera.mail.designsystem.OneBElevation
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.fluentShadow
import com.zaldera.mail.ui.settings.SendToPhoneState.Failure
import com.zaldera.mail.ui.settings.SendToPhoneState.Phase

// Puts the state into a named preview phase for screenshots; unknown names start normally.
fun SendToPhoneState.debugShot(shot: String) {
    // One device name is shared by every preview phase that names a device.
    val dev = "Galaxy Z Fold7"
    // The property only turns includePasswords on before the phase is set; any other value leaves
    // it unchanged.
    if (System.getProperty("onebmail.dx1pw") == "true") {
        includePasswords = true
    }
    // Sending and Done take their count from selected.size at call time, so an empty selection
    // previews as zero emails.
    when (shot) {
        "file" -> showFile()
        "connected" -> setPhaseForTest(Phase.Connected(dev, "615997"))
        "sending" -> setPhaseForTest(Phase.Sending(dev, selected.size))
        "done" -> setPhaseForTest(Phase.Done(dev, selected.size))
        "error-nonet" -> setPhaseForTest(Phase.Failed(Failure.NO_NETWORK))
        "error-network" -> setPhaseForTest(Phase.Failed(Failure.UNREACHABLE))
        "error-closed" -> setPhaseForTest(Phase.Failed(Failure.CLOSED, dev))
        "error-mismatch" -> setPhaseForTest(Phase.Failed(Failure.MISMATCH, dev))
        "error-expired" -> setPhaseForTest(Phase.Failed(Failure.EXPIRED))
        else -> start()
    }
}

// ─────────────────────────────── Main card ───────────────────────────────

@Composable
private fun MainCard(st: SendToPhoneState, modifier: Modifier) {
    val c = OneBTheme.colors
    Column(
        modifier.fluentShadow(OneBElevation.Sh2, c.isDark, 8.dp)
            .background(c.bgCard, OneBShapes.xl)
            .border(1.dp, c.strokeSubtle, OneBShapes.xl),
    ) {
        // mode switch
        Box(
            Modifier.fillMaxWidth()
                .drawBehind {
                    // The brand colour starts at 8% alpha at the top and fades to transparent,
                    // tinting only the area behind the switch.
                    drawRect(
                        Brush.verticalGradient(
                            listOf(c.brandPrimary.copy(alpha = 0.08f), Color.Transparent),
                        ),
                    )
                }
                .padding(horizontal = 14.dp, vertical = 12.dp),
        ) {
            // The switch passes true for file mode, which calls showFile(), and false otherwise,
            // which calls showPhone().
            ModeSwitch(st.mode == SendToPhoneState.Mode.FILE) { f -> if (f) st.showFile() else st.showPhone() }
        }

        // The key ignores the phase in file mode. Otherwise it is the text of the phase's toString
        // before the first '(', plus the failure for Failed. Different failures therefore animate
        // as separate views, while a change of device alone does not.
        val motion = OneBTheme.motion
        // animated body — a key per phase / mode so AnimatedContent cross-fades between views
        val key = if (st.mode == SendToPhoneState.Mode.FILE) "file" else when (val p = st.phase) {
            is SendToPhoneState.Phase.Waiting -> "waiting"
            else -> p.toString().substringBefore('(') + ((p as? SendToPhoneState.Phase.Failed)?.failure ?: "")
        }
        // contentKey uses only the key. Phases with equal keys, such as Sending with a new count,
        // recompose in place with the newest phase instead of cross-fading.
        AnimatedContent(
            targetState = key to st.phase,
            modifier = Modifier.fillMaxWidth(),
            transitionSpec = { (slideInVertically(tween(motion.enterMs)) + fadeIn(tween(motion.enterMs)))
                .togetherWith(fadeOut(tween(motion.exitMs))) },
            label = "dx1Body",
            contentKey = { it.first },
        ) { (k, ph) ->
            when {
                // File mode is checked first because its key wins whatever the phase is.
                k == "file" -> FileBody(st)
                ph is SendToPhoneState.Phase.Waiting -> WaitingBody(st)
                ph is SendToPhoneState.Phase.Failed -> FailedBody(st, ph)
                ph is SendToPhoneState.Phase.Connected -> ConnectedBody(st, ph)
                // Sending and Done share one layout and differ only in dot colour, pill text, tone
                // and wording.
                ph is SendToPhoneState.Phase.Sending -> ToPhoneBody(
                    dot = "orange", pill = "Sending…",
                    line = "Sending ${ph.count} email(s) to ${ph.device}.",
                    tone = PillTone.ORANGE,
                )
                ph is SendToPhoneState.Phase.Done -> ToPhoneBody(
                    dot = "green", pill = "Sent",
                    line = "Sent ${ph.count} email(s) to ${ph.device}. Saved locally as a backup.",
                    tone = PillTone.GREEN,
                )
            }
        }
    }
}
