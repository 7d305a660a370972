package com.zaldera.mail.core.api

import com.zaldera.mail.core.model.Account
import com.zaldera.mail.core.model.AccountId

/**
 * Write-side hook for mirroring account changes made elsewhere.
 */
interface AccountMirror {
    /**
     * Inserts [account], or updates it if it is already mirrored.
     */
    suspend fun upsertAccount(account: Account)

    suspend fun removeAccount(id: AccountId)
}
