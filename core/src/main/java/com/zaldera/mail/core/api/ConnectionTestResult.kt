package com.zaldera.mail.core.api

/**
 * Результат проверки соединения по найденному [DiscoveredConfig]:
 * [incoming] — входящий сервер, [outgoing] — исходящий.
 */
data class ConnectionTestResult(
    val incoming: SideResult,
    val outgoing: SideResult,
) {
    /**
     * True only when both sides succeeded; one failed side fails the whole check.
     */
    val ok: Boolean get() = incoming is SideResult.Ok && outgoing is SideResult.Ok

    /** Результат одной стороны. */
    sealed interface SideResult {
        data object Ok : SideResult
        data class Failed(val error: MailError) : SideResult
    }
}
