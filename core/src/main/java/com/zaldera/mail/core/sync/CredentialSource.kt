package com.zaldera.mail.core.sync

import com.fsck.k9.mail.oauth.OAuth2TokenProvider
import com.zaldera.mail.core.model.Account

/** Secretos almacenados de las cuentas. */
interface CredentialSource {
    /**
     * smtp picks the outgoing secret. Null means none is stored, and EngineSettings rejects that
     * for password auth.
     */
    suspend fun password(account: Account, smtp: Boolean): String?
    suspend fun oauthToken(account: Account): String?
    fun invalidateOAuth(account: Account)

    /**
     * Proveedor de tokens OAuth directo del motor.
     * Por defecto null (→ [EngineSettings] usa un puente runBlocking sobre
     * [oauthToken]).
     */
    fun engineTokenProvider(account: Account): OAuth2TokenProvider? = null
}
