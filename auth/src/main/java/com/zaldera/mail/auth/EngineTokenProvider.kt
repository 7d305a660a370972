package com.zaldera.mail.auth

import com.fsck.k9.mail.AuthenticationFailedException
import com.fsck.k9.mail.oauth.OAuth2TokenProvider
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.api.AuthService
import com.zaldera.mail.core.api.MailException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * Puente: el [AuthService] del motor vuelto el proveedor de tokens que espera el backend IMAP/SMTP.
 *
 * [getToken] bloquea el hilo llamante hasta obtener el token o agotar `timeoutMillis`. Los fallos
 * del motor y el tiempo agotado se mapean a un `AuthenticationFailedException`. [invalidateToken]
 * invalida el token de la cuenta en el motor.
 */
class EngineTokenProvider(
    private val auth: AuthService,
    private val accountId: AccountId,
    private val username: String,
) : OAuth2TokenProvider {

    /**
     * Only this one account name is offered to the backend.
     */
    override fun getUsernames(): Set<String> = setOf(username)

    override fun getToken(timeoutMillis: Long): String {
        return try {
            // runBlocking holds the calling thread until accessToken returns or the timeout fires.
            runBlocking {
                // A zero or negative timeoutMillis throws TimeoutCancellationException at once.
                withTimeout(timeoutMillis) {
                    auth.accessToken(accountId)
                        ?: throw AuthenticationFailedException("No hay sesión OAuth para esta cuenta")
                }
            }
        } catch (e: MailException) {
            throw AuthenticationFailedException(
                "No se pudo obtener el token OAuth",
                e,
                e.error.toString(),
            )
        } catch (e: TimeoutCancellationException) {
            throw AuthenticationFailedException("Tiempo agotado al renovar el token OAuth", e)
        }
    }

    override fun invalidateToken() {
        auth.invalidate(accountId)
    }
}
