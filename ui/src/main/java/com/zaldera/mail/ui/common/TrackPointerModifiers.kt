/*
 * Keeps a state holder updated with the keyboard modifiers carried by every pointer event seen in
 * this input scope.
 */
package com.zaldera.mail.ui.common

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.PointerKeyboardModifiers

private suspend fun PointerInputScope.trackPointerModifiers(
    mods: MutableState<PointerKeyboardModifiers>,
) {
    awaitPointerEventScope {
        // The loop never exits on its own and stops only when the pointer input coroutine is
        // cancelled.
        while (true) {
            // The Initial pass delivers each event here before descendants handle it, so their
            // handlers can read up-to-date modifiers.
            mods.value = awaitPointerEvent(PointerEventPass.Initial).keyboardModifiers
        }
    }
}
