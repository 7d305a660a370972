/*
 * Signs users in to OAuth mail accounts behind the AuthService interface and hands token
 * bookkeeping to a TokenManager. authorize runs the browser sign-in through the authorizer and
 * publishes the authorization URL in pending while it runs. It turns each failure kind into a
 * MailException and rejects a grant that lacks required mail scopes, trying first to revoke its
 * refresh token. The caller passes a successful grant to store. Lookup, invalidation and sign-out
 * then go through the TokenManager, which shares this class's event flow, so its events reach
 * subscribers of events.
 */
package com.zaldera.mail.auth

import com.zaldera.mail.core.api.AuthEvent
import com.zaldera.mail.core.api.AuthFailureReason
import com.zaldera.mail.core.api.AuthService
import com.zaldera.mail.core.api.MailError
import com.zaldera.mail.core.api.MailException
import com.zaldera.mail.core.api.OAuthGrant
import com.zaldera.mail.core.api.OAuthProviderId
import com.zaldera.mail.core.api.SecretVault
import com.zaldera.mail.core.model.AccountId

import java.io.IOException
import java.time.Clock

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * [AuthService] для OAuth-аккаунтов. Работает только через переданные зависимости:
 *
 * - [authorizer] — вход в браузере
 * - [vault] — хранилище токенов
 * - [tokenClient] — refresh/revoke
 * - scope проверяется после обмена кода: без почтового scope выданный refresh-токен отзывается
 * - [events] пробрасываются из [TokenManager]
 */
public class RealAuthService(
    private val vault: SecretVault,
    private val config: OAuthConfig = OAuthConfig.load(),
    private val authorizer: OAuthAuthorizer = LoopbackOAuthAuthorizer(),
    private val tokenClient: TokenClient = TokenClient(),
    private val clock: Clock = Clock.systemUTC(),
    /** Как собирать клиента для провайдера; по умолчанию — из [config]. */
    private val providerFor: (OAuthProviderId) -> OAuthProvider = { config.provider(it) },
) : AuthService {

    // With no replay, events emitted while nobody is collecting are lost; the eight extra slots
    // only absorb bursts while collectors lag.
    private val eventFlow = MutableSharedFlow<AuthEvent>(extraBufferCapacity = 8)
    override val events: SharedFlow<AuthEvent> = eventFlow.asSharedFlow()

    // The same mutable flow is passed in, so whatever the manager emits appears on the public
    // events flow.
    internal val tokens =
        TokenManager(vault = vault, providers = providerFor, tokens = tokenClient, clock = clock, events = eventFlow)

    // The authorizer callback writes this and pendingAuthorizationUrl reads it, possibly from
    // different threads, hence @Volatile; it holds null whenever no sign-in is in progress.
    @Volatile
    private var pending: String? = null

    override val providers: List<OAuthProviderId> get() = config.enabledProviders

    override suspend fun authorize(provider: OAuthProviderId, loginHint: String?): OAuthGrant {
        // Fails with IllegalArgumentException before any browser work if the provider is not in
        // config.enabledProviders.
        require(provider in providers) { "proveedor OAuth no disponible en esta compilación: $provider ($config)" }
        val p = providerFor(provider)
        return try {
            val result = try {
                // A null result is rethrown as Timeout inside the inner try, so it reaches the
                // Timeout branch below.
                authorizer.authorize(p, loginHint) { pending = it.toString() }
                    ?: throw OAuthException.Timeout()
            } catch (e: OAuthException.AuthorizationDenied) {
                // The specific OAuthException subclasses must be caught before the general
                // OAuthException branch, or they would get the generic message and no failure
                // reason.
                throw denied(provider, p, loginHint, e.error, e.description, e)
            } catch (e: OAuthException.ReauthRequired) {
                // обрабатывается так же, как отказ в доступе
                throw denied(provider, p, loginHint, e.error, e.description, e)
            } catch (e: OAuthException.Timeout) {
                // A timeout is reported with SIGN_IN_TIMEOUT, so callers can tell it apart from a
                // refusal.
                throw MailException(
                    MailError.Authentication(
                        null,
                        "No se terminó el inicio de sesión en el navegador a tiempo",
                        false,
                        AuthFailureReason.SIGN_IN_TIMEOUT,
                    ),
                    cause = e,
                )
            } catch (e: OAuthException) {
                throw MailException(
                    MailError.Authentication(null, e.message ?: "Error de OAuth", false), cause = e,
                )
            } catch (e: IOException) {
                // A transport failure becomes a Network error; if the exception has no message,
                // its class name fills the text.
                throw MailException(
                    MailError.Network(null, "No se pudo contactar con el proveedor: ${e.message ?: e.javaClass.simpleName}"),
                    cause = e,
                )
            }

            // The sign-in has finished, so no URL is shown while scopes are checked.
            pending = null

            val t = result.tokens
            // For example, scope "a  b" splits to ["a", "", "b"] and filters to ["a", "b"]; a
            // missing scope stays null and is passed on as null.
            val granted = t.scope?.split(' ')?.filter { it.isNotBlank() }
            val missing = p.missingScopes(granted)
            if (missing.isNotEmpty()) {
                // без почтового scope аккаунт бесполезен: отзываем выданный refresh-токен и сообщаем об ошибке
                System.err.println(
                    "1B Mail: OAuth ${provider.name}: el proveedor no concedió el permiso del correo " +
                        "(concedido: ${granted.orEmpty().joinToString(" ")}; falta: ${missing.joinToString(" ")})",
                )
                // Revocation runs interruptibly on the IO dispatcher, and any failure is
                // swallowed; the error below is thrown either way.
                t.refreshToken?.let { rt ->
                    // best-effort: ошибки отзыва игнорируются
                    runCatching { runInterruptible(Dispatchers.IO) { tokenClient.revoke(p, rt) } }
                }
                throw MailException(
                    MailError.Authentication(null,
                        "Sin permiso de correo: falta ${missing.joinToString(" ")}",
                        false, AuthFailureReason.MAIL_SCOPE_MISSING),
                )
            }

            // email falls back to the login hint, or an empty string. scopes fall back to the
            // provider's configured list when the token response carried none.
            OAuthGrant(
                provider = provider,
                email = result.email ?: loginHint.orEmpty(),
                accessToken = t.accessToken,
                refreshToken = t.refreshToken,
                expiresAtEpochSeconds = t.expiresAt.epochSecond,
                scopes = t.scope?.split(' ')?.filter { it.isNotBlank() } ?: p.scopes,
            )
        } finally {
            // сбрасываем и при ошибке входа; при успехе уже null
            pending = null
        }
    }

    // Builds, but does not throw, the MailException for a refusal, so each catch site throws it
    // itself.
    private fun denied(
        id: OAuthProviderId,
        p: OAuthProvider,
        hint: String?,
        error: String?,
        description: String?,
        cause: Throwable,
    ): MailException {
        // Microsoft: если нужен консент администратора, ведём на страницу админ-консента
        if (id == OAuthProviderId.MICROSOFT && MicrosoftConsent.requiresAdminConsent(error, description)) {
            // For the MICROSOFT provider, when admin consent is required, the error carries an
            // admin-consent URL built from the client id and the login hint.
            return MailException(
                MailError.AdminConsentRequired(null, MicrosoftConsent.adminConsentUrl(p.clientId, hint)),
                cause = cause,
            )
        }
        // коды, означающие отказ со стороны провайдера или организации
        val providerDenied = error in setOf(
            "access_denied", "org_internal", "admin_policy_enforced", "disallowed_useragent", "unauthorized_client",
        )
        // For example, "access_denied" with description "x" gives the fixed cancel text plus "
        // (x)". "invalid_grant" with no description gives "invalid_grant" after trim(), with
        // reason UNKNOWN.
        return MailException(
            MailError.Authentication(
                null,
                if (error == "access_denied") {
                    "Se canceló o denegó el acceso en la página del proveedor" +
                        (description?.let { " ($it)" } ?: "")
                } else {
                    "$error ${description.orEmpty()}".trim()
                },
                false,
                if (providerDenied) AuthFailureReason.ACCESS_DENIED else AuthFailureReason.UNKNOWN,
            ),
            cause = cause,
        )
    }

    /** URL авторизации текущего входа, пока он не завершён (см. [OAuthAuthorizer]). */
    override fun pendingAuthorizationUrl(): String? = pending

    /** Сохранить [OAuthGrant] из [authorize] для аккаунта. */
    override suspend fun store(accountId: AccountId, grant: OAuthGrant) {
        // The grant's tokens are persisted only through the TokenManager.
        tokens.store(accountId, grant)
    }

    // Whether a token is refreshed or null is returned is decided by TokenManager.accessToken.
    override suspend fun accessToken(accountId: AccountId): String? = tokens.accessToken(accountId)

    public suspend fun accountEmail(accountId: AccountId): String? = tokens.email(accountId)

    // Does not suspend, unlike the other delegating calls.
    override fun invalidate(accountId: AccountId) = tokens.invalidate(accountId)

    override suspend fun signOut(accountId: AccountId) {
        // забываем запись локально; если входа не было — отзывать нечего
        val record = tokens.forget(accountId) ?: return
        // best-effort отзыв refresh-токена у провайдера; ошибки игнорируются
        runCatching {
            // The local record is already gone, so a failed or interrupted revoke still leaves the
            // account signed out on this device.
            runInterruptible(Dispatchers.IO) {
                // The provider client is rebuilt from the provider stored in the record, not from
                // any current sign-in.
                tokenClient.revoke(providerFor(record.provider), record.refreshToken)
            }
        }
    }
}
