package com.zaldera.mail.core.api

/**
 * One synced book entry. A sender-level entry carries a bare [pattern]; a
 * label-scoped one the full `address#mailbox` key — the editor renders
 * exactly that string as the row.
 *
 * [screenAccount] is the screen axis's account scope: null = every account;
 * an id = only that account applies the axis.
 */
data class SenderEntry(
    val pattern: String,
    val screen: ScreenDecision? = null,
    val screenAccount: String? = null,
    val tray: TrayChoice? = null,
    /** Synced `decided-at` (epoch ms). */
    val decidedAt: Long,
    /** Synced `decided-by`. */
    val decidedBy: String? = null,
) {
    /** Neither axis has a fact. */
    fun isEmpty(): Boolean = screen == null && tray == null
}
