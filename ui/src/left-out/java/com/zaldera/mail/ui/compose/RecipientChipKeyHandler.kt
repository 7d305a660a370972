package com.zaldera.mail.ui.compose

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.zaldera.mail.core.model.Address

/**
 * Handler de teclas dos campos de destinatário: ↑/↓ navegam o popup (com volta ao início/fim),
 * Enter/Tab escolhem a sugestão destacada (ou, sem sugestão, commitam o texto livre — aí só o Enter
 * consome o evento), Esc fecha o popup, Backspace em campo vazio remove o último chip.
 * `true` ⇒ o chamador consome o evento.
 */
class RecipientChipKeyHandler(
    private val list: SnapshotStateList<Address>,
    private val onChanged: () -> Unit,
    private val suggestions: MutableState<List<Address>>,
    private val highlighted: MutableIntState,
    private val text: MutableState<String>,
) : (KeyEvent) -> Boolean {

    override fun invoke(e: KeyEvent): Boolean {
        // Only KeyDown acts, so each press is handled once.
        if (e.type != KeyEventType.KeyDown) return false
        return when (e.key) {
            Key.Enter, Key.Tab -> {
                // getOrNull yields null for an index outside the list, so a stale highlight falls
                // back to the free-text commit.
                val suggestion = suggestions.value.getOrNull(highlighted.intValue)
                if (suggestion != null && text.value.isNotBlank()) {
                    pick(list, onChanged, text, suggestions, suggestion)
                    true
                } else if (text.value.isNotBlank()) {
                    commit(onChanged, text, list) // texto livre → chip
                    e.key == Key.Enter    // Enter consome o evento; Tab NÃO (o foco avança para o seguinte)
                } else false
            }
            Key.DirectionDown -> when {
                suggestions.value.isEmpty() -> false
                else -> { highlighted.intValue = (highlighted.intValue + 1) % suggestions.value.size; true }
            }
            Key.DirectionUp -> when {
                suggestions.value.isEmpty() -> false
                else -> {
                    val n = suggestions.value.size
                    // Kotlin % keeps the sign of the dividend, so adding n wraps up from the first
                    // item. Index 0 with 3 suggestions gives ((-1 % 3) + 3) % 3 = 2, the last one.
                    highlighted.intValue = ((highlighted.intValue - 1) % n + n) % n
                    true
                }
            }
            Key.Escape -> if (suggestions.value.isNotEmpty()) { suggestions.value = emptyList(); true } else false
            Key.Backspace -> when {
                // This applies only with empty text, so Backspace otherwise edits the text as
                // usual.
                text.value.isEmpty() && list.isNotEmpty() -> { list.removeAt(list.lastIndex); onChanged(); true }
                else -> false
            }
            else -> false
        }
    }
}
