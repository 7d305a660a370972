package com.zaldera.mail.auth

import com.zaldera.mail.core.api.AuthEvent
import com.zaldera.mail.core.api.AuthFailureReason
import com.zaldera.mail.core.api.MailError
import com.zaldera.mail.core.api.MailException
import com.zaldera.mail.core.api.OAuthGrant
import com.zaldera.mail.core.api.OAuthProviderId
import com.zaldera.mail.core.api.SecretVault
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.SecretKey

import java.io.IOException
import java.time.Clock
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Almacenamiento de refresh tokens sobre [SecretVault] y provisión de
 * *access tokens* frescos con caché en memoria y candado por cuenta (un único
 * *refresh* a la vez aunque varias peticiones pidan el token simultáneamente).
 */
public class TokenManager(
    private val vault: SecretVault,
    private val providers: (OAuthProviderId) -> OAuthProvider,
    private val tokens: TokenClient = TokenClient(),
    private val clock: Clock = Clock.systemUTC(),
    /** Canal donde se notifica que una cuenta necesita reautenticación. */
    private val events: MutableSharedFlow<AuthEvent> = MutableSharedFlow(extraBufferCapacity = 8),
) {
    private val cache = ConcurrentHashMap<AccountId, TokenSet>()
    private val locks = ConcurrentHashMap<AccountId, Mutex>()

    /**
     * Each account has exactly one vault slot for its refresh record.
     */
    private fun key(id: AccountId) = SecretKey(id, SecretKey.Kind.OAUTH_REFRESH_TOKEN)

    /** Guarda el grant inicial de una cuenta OAuth ya emparejada. */
    public suspend fun store(id: AccountId, grant: OAuthGrant) {
        val refresh = grant.refreshToken
            ?: throw MailException(
                MailError.Authentication(
                    id,
                    "El proveedor no devolvió refresh token (falta offline_access)",
                    reason = AuthFailureReason.UNKNOWN,
                ),
            )
        // The vault is written before the cache, so a throwing put caches nothing.
        vault.put(key(id), Record(grant.provider, refresh, grant.email, grant.scopes).encode())
        cache[id] = TokenSet(
            grant.accessToken,
            refresh,
            Instant.ofEpochSecond(grant.expiresAtEpochSeconds),
            grant.scopes.joinToString(" "),
            idToken = null,
        )
    }

    /** Email guardado en el registro de la cuenta, o null si no hay sesión. */
    public suspend fun email(id: AccountId): String? =
        vault.get(key(id))?.let { Record.decode(it).email }

    /**
     * Access token válido para [id], renovándolo si hace falta. Si el refresh es
     * inválido, lanza [MailError.Authentication] con `reauthRequired = true` para
     * pedir reconexión.
     */
    public suspend fun accessToken(id: AccountId): String {
        // Fast path without the lock. A missing or expired entry falls through to the locked
        // refresh.
        cache[id]?.let { if (!it.isExpired(clock.instant())) return it.accessToken }

        // computeIfAbsent gives every caller for the same account the same Mutex.
        val mutex = locks.computeIfAbsent(id) { Mutex() }
        mutex.withLock {
            // Otro caller pudo renovar mientras esperábamos el candado: recheck.
            cache[id]?.let { if (!it.isExpired(clock.instant())) return it.accessToken }

            // reauth throws, so raw is non-null from here on.
            val raw = vault.get(key(id)) ?: reauth(id, "No hay sesión iniciada para esta cuenta")
            val record = Record.decode(raw)
            val provider = providers(record.provider)

            // Sesión guardada sin los permisos que exige el proveedor: pedir reautenticación.
            provider.missingScopes(record.scopes.ifEmpty { null })
                .takeIf { it.isNotEmpty() }
                ?.let { missing -> scopeMissing(id, record.provider, record.scopes, missing) }

            val fresh = try {
                // The blocking refresh call runs on the IO dispatcher, and cancelling the
                // coroutine interrupts that thread instead of waiting for the call to finish.
                runInterruptible(Dispatchers.IO) { tokens.refresh(provider, record.refreshToken) }
            } catch (e: OAuthException.ReauthRequired) {
                // An admin-consent rejection is reported as its own error with a consent link.
                // Other ReauthRequired cases fall through to the generic reauthentication.
                if (record.provider == OAuthProviderId.MICROSOFT &&
                    MicrosoftConsent.requiresAdminConsent(e.error, e.description)
                ) {
                    // No es caducidad: reiniciar el login no sirve; solo otorga
                    // consentimiento el administrador de la organización.
                    events.tryEmit(AuthEvent.ReauthRequired(id))
                    // The consent link uses the stored email, which decode turns into "" when the
                    // record lacks it.
                    throw MailException(
                        MailError.AdminConsentRequired(
                            id,
                            MicrosoftConsent.adminConsentUrl(provider.clientId, record.email),
                        ),
                        e,
                    )
                }
                // reauth always throws, so this branch never produces a value and fresh is always
                // a real refresh result.
                reauth(id, e.error, e)
            } catch (e: OAuthException) {
                // Other OAuth errors are reported as non-retryable and emit no event.
                throw MailException(MailError.Server(id, e.message ?: "error de OAuth", permanent = true), e)
            } catch (e: IOException) {
                // Network failures emit no ReauthRequired event, so a transient outage never asks
                // the user to reconnect.
                throw MailException(
                    MailError.Network(id, "No se pudo renovar el inicio de sesión: ${e.message ?: e.javaClass.simpleName}"),
                    e,
                )
            }

            // Segunda comprobación: el refresh pudo conceder menos permisos.
            val grant = fresh.scope?.split(' ')?.filter { it.isNotBlank() }
            // A null or blank scope answer becomes null, matching the null passed for empty stored
            // scopes. For example, "a  b" splits to ["a", "", "b"], and the blank entry is
            // dropped.
            provider.missingScopes(grant)
                .takeIf { it.isNotEmpty() }
                ?.let { missing ->
                    scopeMissing(id, record.provider, (fresh.scope ?: "").split(' '), missing)
                }

            // Si el proveedor rotó el refresh token, persistir el nuevo.
            val rotated = fresh.refreshToken
            // The vault is rewritten only on rotation. Email and scopes are kept from the stored
            // record, not from the response.
            if (rotated != null && rotated != record.refreshToken) {
                vault.put(key(id), Record(record.provider, rotated, record.email, record.scopes).encode())
            }
            // The cache is updated only after the vault write succeeds, so a failed put leaves
            // nothing cached.
            cache[id] = fresh
            return fresh.accessToken
        }
    }

    /** Fuerza una renovación futura. */
    public fun invalidate(id: AccountId) {
        // The stored record is left in place, so the next accessToken refreshes from it.
        cache.remove(id)
    }

    /**
     * Olvida la cuenta `id`: borra refresh token y caché. Devuelve el registro
     * que tenía (proveedor y scopes) si lo había.
     */
    internal suspend fun forget(id: AccountId): Record? {
        // Same per-account lock as accessToken, so a refresh in progress finishes before removal.
        return locks.computeIfAbsent(id) { Mutex() }.withLock {
            cache.remove(id)
            // The record is read before removal so it can be returned. remove runs even when nothing
            // was stored.
            val raw = vault.get(key(id))
            val record = raw?.let { Record.decode(it) }
            vault.remove(key(id))
            record
        }
    }

    /**
     * Sesión existente sin permiso de correo: el refresh lo renovaría igual y
     * cada petición fallaría en silencio. Reautenticación con la aclaración en
     * el detalle.
     */
    private fun scopeMissing(id: AccountId, provider: OAuthProviderId, granted: List<String>, missing: List<String>): Nothing {
        System.err.println(
            "1B Mail: OAuth ${provider.name} de ${id.value}: la sesión no tiene permiso de correo " +
                "(concedido: ${granted.joinToString(" ")}; falta: ${missing.joinToString(" ")})",
        )
        events.tryEmit(AuthEvent.ReauthRequired(id))
        throw MailException(
            MailError.Authentication(
                id,
                "Sin permiso de correo: falta ${missing.joinToString(" ")}",
                reauthRequired = true,
                reason = AuthFailureReason.MAIL_SCOPE_MISSING,
            ),
        )
    }

    private fun reauth(id: AccountId, detail: String, cause: Throwable? = null): Nothing {
        events.tryEmit(AuthEvent.ReauthRequired(id))
        throw MailException(
            MailError.Authentication(id, detail, reauthRequired = true, reason = AuthFailureReason.OAUTH_REQUIRED),
            cause,
        )
    }

    /** Registro persistido en el [SecretVault]. Codificación JSON hecha a mano. */
    internal class Record(
        val provider: OAuthProviderId,
        val refreshToken: String,
        val email: String,
        val scopes: List<String>,
    ) {
        /**
         * These keys must match the ones decode reads.
         */
        fun encode(): String = buildJsonObject {
            put("p", provider.name)
            put("rt", refreshToken)
            put("email", email)
            put("scopes", JsonArray(scopes.map { JsonPrimitive(it) }))
        }.toString()

        // El refresh token no debe aparecer nunca en un toString.
        override fun toString() = "Record($provider, ${email}, rt=***)"

        companion object {
            fun decode(s: String): Record {
                // A missing "p" or "rt" throws on !!, and an unknown provider name makes valueOf
                // throw. A missing email becomes "", and missing scopes become an empty list.
                val o = Json.parseToJsonElement(s).jsonObject
                return Record(
                    provider = OAuthProviderId.valueOf(o["p"]!!.jsonPrimitive.content),
                    refreshToken = o["rt"]!!.jsonPrimitive.content,
                    // Opcional: puede faltar en el registro.
                    email = o["email"]?.jsonPrimitive?.content ?: "",
                    scopes = o["scopes"]?.jsonArray?.map { it.jsonPrimitive.content } ?: emptyList(),
                )
            }
        }
    }
}
