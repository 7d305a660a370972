/*
 * Renders one row of a lazy list of screened senders as a function object that the list calls with
 * the row index. The row finds its sender by index and reads that sender's entry in the shared
 * leaving map; once an entry appears, an exit animation slides and fades the row. Placement
 * animations are shortened or set to zero when reduced motion is on. The sender row gets its
 * account label, its colour and callbacks remembered per sender, and those callbacks share the
 * leaving, decision and open state given to the constructor.
 */
package com.zaldera.mail.ui.calm

import androidx.compose.ui.graphics.graphicsLayer
import com.zaldera.mail.designsystem.OneBMotion
import com.zaldera.mail.designsystem.OneBTheme
import kotlinx.coroutines.CoroutineScope

/** One row of the screener's waiting list, animated in, out and between positions. */
private class WaitingListItem(
    private val items: List<com.zaldera.mail.core.api.ScreenerSender>,
    private val leaving: androidx.compose.runtime.snapshots.SnapshotStateMap<String, Int>,
    private val reduced: Boolean,
    private val services: com.zaldera.mail.core.api.MailServices,
    private val waiting: List<com.zaldera.mail.core.api.ScreenerSender>,
    private val scope: CoroutineScope,
    private val svc: com.zaldera.mail.core.api.ScreenerService?,
    private val state: com.zaldera.mail.ui.main.MainState,
    private val open: androidx.compose.runtime.MutableState<String?>,
    private val expanded: androidx.compose.runtime.MutableState<Boolean>,
    private val decideFor: androidx.compose.runtime.snapshots.SnapshotStateMap<String, com.zaldera.mail.core.api.ScreenerChoice>,
    private val focus: androidx.compose.ui.focus.FocusRequester,
) : @androidx.compose.runtime.Composable androidx.compose.foundation.lazy.LazyItemScope.(Int) -> Unit {
    @androidx.compose.runtime.Composable
    override fun invoke(itemScope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
        // The index must be within items, otherwise the lookup throws.
        val s = items[index]
        // Null while the sender stays; otherwise its value scales the slide offset below.
        val dir = leaving[s.email]
        // Exit progress of this row, keyed on the sender so a reused slot
        // starts from zero.
        val anim = androidx.compose.runtime.remember(s.email) {
            androidx.compose.animation.core.Animatable(0f)
        }
        // Once the row is marked as leaving, play its exit.
        androidx.compose.runtime.LaunchedEffect(dir) {
            // The effect is keyed on dir, so it restarts when the entry appears; a null dir does
            // nothing.
            if (dir != null) {
                // With reduced motion the exit jumps to its end instead of animating.
                if (reduced) anim.snapTo(1f) else anim.animateTo(1f)
            }
        }
        // With reduced motion the placement duration is 0 ms, so reordering jumps; otherwise it
        // takes 240 ms with no delay and decelerates.
        androidx.compose.foundation.layout.Box(
            modifier = itemScope.animateItem(
                fadeInSpec = androidx.compose.animation.core.tween(OneBTheme.motion.normal),
                placementSpec = androidx.compose.animation.core.tween(
                    if (reduced) 0 else 240,
                    0,
                    OneBMotion.Decelerate,
                ),
                fadeOutSpec = androidx.compose.animation.core.tween(if (reduced) 100 else 160),
            ).graphicsLayer {
                // With dir 1, progress 0.5 and width 400 px, the row shifts 200 px; reduced motion
                // or no dir keeps it in place.
                val view = if (reduced || dir == null) 0f else dir * anim.value * size.width
                translationX = view
                // The row is invisible at progress 1 even when it is not shifted.
                alpha = 1f - anim.value
            },
            contentAlignment = androidx.compose.ui.Alignment.TopStart,
        ) {
            // The label falls back to "" and the colour to null when no account matches accountId;
            // isOpen needs both a matching email and expanded.
            com.zaldera.mail.ui.calm.SenderRow(
                item = s,
                isOpen = (s.email == open.value) && expanded.value,
                accountLabel = services.accounts.accounts.let { a ->
                    a.value.firstOrNull { acc -> acc.id == s.accountId }?.displayName ?: ""
                },
                accountColor = services.accounts.accounts.let { a ->
                    a.value.firstOrNull { acc -> acc.id == s.accountId }
                        ?.let { acc -> OneBTheme.colors.account(acc.color.ordinal) }
                },
                choice = choiceOf(decideFor, s),
                // Stable callbacks: one per row, not a fresh lambda
                // per (row × composition), so the row skips recomposing when
                // nothing that affects it changed.
                onDecide = androidx.compose.runtime.remember(s) { decisionCallback(decideFor, s) },
                onOpen = androidx.compose.runtime.remember(s, this@Box) {
                    // Rebuilt when the sender or the Box scope changes.
                    openCallback(s, this@Box, open, expanded, focus)
                },
                onChange = androidx.compose.runtime.remember(waiting, scope, reduced, svc, state, s) {
                    // leaving, decideFor and open are not keys, so the remembered callback keeps
                    // the instances it first captured.
                    changeCallback(s, leaving, waiting, scope, reduced, svc, state, decideFor, open)
                },
                onDismiss = androidx.compose.runtime.remember(waiting, scope, reduced, svc, state, s) {
                    // Same keys and arguments as onChange, so both callbacks are rebuilt together.
                    dismissCallback(s, leaving, waiting, scope, reduced, svc, state, decideFor, open)
                },
            )
        }
    }


}
