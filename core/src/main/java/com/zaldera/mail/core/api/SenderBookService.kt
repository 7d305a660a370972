package com.zaldera.mail.core.api

import kotlinx.coroutines.flow.StateFlow

/**
 * Orchestrates the rule book: merges screen/tray facts for the editor screen
 * and exposes the sync state.
 */
interface SenderBookService {
    /**
     * Merged screen and tray facts for the editor; as a StateFlow it always holds the latest list.
     */
    val entries: StateFlow<List<SenderEntry>>
    val syncStatus: StateFlow<SenderSyncStatus>

    /**
     * Tray assignment for [pattern]; null [tray] clears it. Returns
     * write-backs applied.
     */
    suspend fun setTray(pattern: String, tray: TrayChoice?): Int

    /**
     * Screen write for [pattern]. Null [decision] = screen-undo. [account]
     * overrides this one entry's account scope.
     */
    suspend fun setScreen(pattern: String, decision: ScreenDecision?, account: String? = null)

    /** Force a book sync now. */
    suspend fun syncNow()
}
