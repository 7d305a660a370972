/*
 * Maps key presses in a condition's value field to edits: the instance serves as a (KeyEvent) ->
 * Boolean callback, reads the typed text from inputDelegate and hands each new RuleCondition to
 * onChange.
 */
package com.zaldera.mail.ui.rules

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.zaldera.mail.core.rules.RuleCondition

/** Enter / Backspace handler. Enter commits the buffer; Backspace on empty buffer pops the last value. */
private class TextValueKeyHandler(
    private val c: RuleCondition,
    private val onChange: (RuleCondition) -> Unit,
    private val inputDelegate: MutableState<String>,
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        return when {
            // Only key-down matches; key-up returns false.
            e.type == KeyEventType.KeyDown && e.key == Key.Enter -> {
                textValueCommit(onChange, c, inputDelegate); true
            }
            // If values is empty, this branch is skipped and false lets the key pass on.
            e.type == KeyEventType.KeyDown && e.key == Key.Backspace
                && inputDelegate.value.isEmpty() && c.values.isNotEmpty() -> {
                onChange(c.copy(values = c.values.dropLast(1))); true
            }
            else -> false
        }
    }
}
