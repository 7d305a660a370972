/*
 * Turns a Ctrl+Enter key press into a reply send by handing every piece of its constructor state
 * to sendReply. Being a function of KeyEvent to Boolean, it can be given directly wherever Compose
 * takes a key handler.
 */
package com.zaldera.mail.ui.calm

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.TextFieldValue
import com.zaldera.mail.core.api.Draft
import com.zaldera.mail.core.api.FollowUpPlan
import com.zaldera.mail.core.api.FollowUpService
import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.api.PileItem
import com.zaldera.mail.core.api.PileService
import kotlinx.coroutines.CoroutineScope

/** Ctrl+Enter (or Ctrl+numpad Enter) sends the reply; returns true when handled. */
internal class RowReplyCtrlEnterHandler(
    private val writeFirst: String,
    private val scope: CoroutineScope,
    private val sending: MutableState<Boolean>,
    private val text: MutableState<TextFieldValue>,
    private val error: MutableState<String?>,
    private val draft: MutableState<Draft?>,
    private val services: MailServices,
    private val remind: MutableState<FollowUpPlan?>,
    private val followUps: FollowUpService,
    private val onSent: (Boolean) -> Unit,
    private val svc: PileService,
    private val item: PileItem,
) : (KeyEvent) -> Boolean {
    /**
     * Only KeyDown counts, so the matching KeyUp of the same press cannot send a second time;
     * Enter and numpad Enter both qualify.
     */
    override fun invoke(e: KeyEvent): Boolean = if (e.type == KeyEventType.KeyDown &&
        e.isCtrlPressed && (e.key == Key.Enter || e.key == Key.NumPadEnter)
    ) {
        // The handler keeps no state of its own and passes its fields through in constructor
        // order.
        sendReply(writeFirst, scope, sending, text, error, draft, services, remind, followUps, onSent, svc, item)
        // Returning true marks the key event as consumed; every other key event returns false and
        // is left for other handlers.
        true
    } else false
}
