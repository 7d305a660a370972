/*
 * Handles a tap on one sender's row. Tapping the row that is already open toggles its expanded
 * flag, while tapping another row makes that row the open one and expands it. Focus is requested
 * in both cases.
 */
package com.zaldera.mail.ui.calm

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.zaldera.mail.core.api.ScreenerSender

class ExpandOrOpenAction(s: ScreenerSender, thisBox: BoxScope, openState: MutableState<String>, expandedState: MutableState<Boolean>, focus: FocusRequester) {
    val s = s
    val thisBox = thisBox
    val openState = openState
    val expandedState = expandedState
    val focus = focus
    public operator fun invoke() {
        if (openState.value == s.email)
             expandedState.value = !(expandedState.value)
        else {
            openState.value = s.email
            expandedState.value = true
        }
        // runCatching stops an exception from requestFocus from escaping, and the state changes
        // above are already applied by then.
        runCatching { focus.requestFocus() }
    }
}
