package com.zaldera.mail.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Состояние темы на время сессии, хранится только в памяти.
 * Snapshot-State перерисовывает читающие его Compose-деревья.
 */
object ThemeSession {
    /** Предпросмотр темы, перекрывающий стандартную тему в `ThemeResolver.resolve`. */
    var preview: ThemePreview by mutableStateOf(ThemePreview())

    /** Открыты ли фокус-папки. */
    var focusFoldersOpen: Boolean by mutableStateOf(false)

    /** Флаг сессии без Snapshot-State: показан ли узкий табличный вид. */
    var tableNarrowShown: Boolean = false
}
