/*
 * Builds the conversation menu's items: pile actions and, in trays mode when the latest message
 * has a tray, a submenu for routing its sender. Each submenu item launches a coroutine that saves
 * the sender's tray choice and then shows a confirmation toast.
 */
package com.zaldera.mail.ui.calm

import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import com.zaldera.mail.core.api.TrayChoice
import com.zaldera.mail.core.model.Conversation
import com.zaldera.mail.core.model.Tray
import com.zaldera.mail.designsystem.OneBMenuItem
import com.zaldera.mail.designsystem.OneBMenuScope
import com.zaldera.mail.designsystem.OneBSubMenu
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.main.MainState
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.pf2b_always
import com.zaldera.mail.ui.resources.pf2b_always_done
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.getString
import org.jetbrains.compose.resources.stringResource

/** Menu items for a conversation: pile actions and, in trays mode, a per-sender tray submenu. */
@Composable
fun OneBMenuScope.CalmMenuItems(state: MainState, c: Conversation) {
    val services = LocalServices.current
    // Returning here comes before PileMenuItems, so when there are no senders, no items are added
    // at all, not even pile actions.
    val senders = services.pro?.inbox?.senders ?: return
    val scope = rememberCoroutineScope()
    // Pile actions show in both modes.
    PileMenuItems(state, c)
    // In trays mode, offer to always route this sender to a chosen tray.
    if (traysMode() && c.latest.tray != null) {
        // A null or blank sender name falls back to the email, so a name of "  " shows the
        // address.
        val fromName = c.latest.from.name?.ifBlank { null } ?: c.latest.from.email
        OneBSubMenu(stringResource(Res.string.pf2b_always, fromName),
            Trays.icon(c.latest.tray ?: Tray.IMPORTANT)) {
            // There is one item per Tray entry, and the check mark sits on the latest message's
            // current tray.
            Tray.entries.forEach { t ->
                OneBMenuItem(stringResource(Trays.label(t)), {
                    scope.launch {
                        senders.setTray(c.latest.from.email.lowercase(), TrayChoice.of(t))
                        // The toast only appears after setTray returns; if setTray throws, no
                        // confirmation is shown.
                        state.showToast(getString(Res.string.pf2b_always_done,
                            fromName, getString(Trays.label(t))))
                    }
                }, Trays.icon(t), checked = c.latest.tray == t)
            }
        }
    }
}
