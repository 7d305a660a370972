package com.zaldera.mail.core.accounts.transfer

import com.zaldera.mail.core.model.Account
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.AuthMethod
import com.zaldera.mail.core.model.ServerProtocol
import com.zaldera.mail.core.rules.MailRule
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** Lo que viaja en el paquete: las cuentas, con o sin secretos. */
@Serializable
data class AccountBundle(
    val format: String = FORMAT,
    val v: Int = 1,
    val created: String = "",
    val from: String = "",
    val app: String = "",
    val accounts: List<BundleAccount> = emptyList(),
    /** Certificados que viajan junto con las cuentas. */
    val certificates: List<BundleCertificate> = emptyList(),
    /** Reglas de correo que viajan junto con las cuentas. */
    val rules: List<MailRule> = emptyList(),
) {
    val hasPasswords: Boolean get() = accounts.any { it.imapPassword != null || it.smtpPassword != null }

    /** El paquete como JSON. */
    fun encode(): String = json.encodeToString(serializer(), this)

    /**
     * Only the sender, the account count and the password flag appear here, so password values
     * never reach this text.
     */
    override fun toString(): String = "AccountBundle(from=$from, accounts=${accounts.size}, passwords=$hasPasswords)"

    companion object {
        const val FORMAT = "1bmail-accounts"

        internal val json = Json {
            // Unknown keys are skipped rather than failing the decode.
            ignoreUnknownKeys = true
            // Defaults are omitted, so `format` and `v` are never written and decoding falls back
            // to `FORMAT` and 1.
            encodeDefaults = false
            explicitNulls = false
        }

        /** Reconstruye desde JSON, validando formato y versión. */
        fun decode(text: String): AccountBundle {
            val bundle = try {
                json.decodeFromString(serializer(), text)
            } catch (e: Exception) {
                // Any parse failure, including malformed JSON or wrong field types, becomes
                // `InvalidTransferException` with the cause kept.
                throw InvalidTransferException("no es un paquete de cuentas: ${e.message}", e)
            }
            // The check only rejects an explicit, different format. A missing `format` decodes to
            // `FORMAT` and passes.
            if (bundle.format != FORMAT) {
                throw InvalidTransferException("formato desconocido: ${bundle.format}")
            }
            // Only versions above 1 are refused. A missing `v` reads as 1, and 0 or negative
            // values are accepted.
            if (bundle.v > 1) throw UnsupportedVersionException(bundle.v)
            return bundle
        }

        /**
         * Compone el paquete con las cuentas que se exportan. [secret]
         * devuelve la contraseña que hay que incluir para un servidor o `null`
         * si no tiene; si [secret] es `null` no se exportan secretos.
         */
        fun of(
            accounts: List<Account>,
            from: String,
            app: String,
            created: String,
            secret: ((id: AccountId, protocol: ServerProtocol) -> String?)? = null,
            certificates: List<BundleCertificate> = emptyList(),
            rules: List<MailRule> = emptyList(),
        ): AccountBundle = AccountBundle(
            accounts = accounts.map { a ->
                // Las cuentas OAUTH2 no llevan contraseñas.
                val oauth = a.incoming.auth == AuthMethod.OAUTH2
                // When incoming auth is OAUTH2, [secret] is never called for either server, so
                // SMTP gets no password even if its own auth differs.
                BundleAccount(
                    name = a.displayName,
                    email = a.email,
                    color = a.color.name,
                    provider = a.provider.name,
                    organization = a.organization,
                    offlineDays = a.offlineDays,
                    incoming = BundleServer.of(a.incoming),
                    outgoing = BundleServer.of(a.outgoing),
                    identities = a.identities.map {
                        BundleIdentity(it.name, it.email, it.replyTo, it.signatureHtml, it.isDefault)
                    },
                    imapPassword = if (oauth) null else secret?.invoke(a.id, ServerProtocol.IMAP),
                    smtpPassword = if (oauth) null else secret?.invoke(a.id, ServerProtocol.SMTP),
                )
            },
            // Solo viajan las reglas que tocan al menos una de estas cuentas (o son
            // globales, `accounts` vacío).
            rules = rules.filter { rule ->
                rule.accounts.isEmpty() || rule.accounts.any { mail -> accounts.any { it.email.equals(mail, ignoreCase = true) } }
            },
            created = created,
            from = from,
            app = app,
            certificates = certificates,
        )
    }
}
