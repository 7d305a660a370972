package com.zaldera.mail.ui.compose

/**
 * Callbacks de ciclo-de-vida do compositor, agrupados num só objeto.
 * [popOut] é opcional (`null` quando não há destaque para outra janela).
 * [send] leva o instante do envio agendado, ou `null` para enviar já.
 */
class ComposeCallbacks(
    val send: (ComposeState, java.time.Instant?) -> Unit,
    val discard: (ComposeState) -> Unit,
    val popOut: ((ComposeState) -> Unit)?,
)
