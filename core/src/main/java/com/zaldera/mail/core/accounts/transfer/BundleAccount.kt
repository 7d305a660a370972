package com.zaldera.mail.core.accounts.transfer

import com.zaldera.mail.core.model.Account
import com.zaldera.mail.core.model.AccountColor
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.AuthMethod
import com.zaldera.mail.core.model.Identity
import com.zaldera.mail.core.model.IdentityId
import com.zaldera.mail.core.model.ProviderKind
import com.zaldera.mail.core.model.ServerProtocol
import kotlinx.serialization.Serializable

/**
 * One account inside a transfer bundle.
 *
 * Passwords are nullable: without an IMAP password [needsPassword] is true unless the
 * account uses OAuth2 or no authentication at all.
 */
@Serializable
data class BundleAccount(
    val name: String,
    val email: String,
    val color: String = "BLUE",
    val provider: String = "GENERIC_IMAP",
    val organization: String? = null,
    val offlineDays: Int? = 30,
    val incoming: BundleServer,
    val outgoing: BundleServer,
    val identities: List<BundleIdentity> = emptyList(),
    val imapPassword: String? = null,
    val smtpPassword: String? = null,
) {
    /** True when the incoming server authenticates with OAuth2. */
    val oauth: Boolean get() = incoming.authMethod == AuthMethod.OAUTH2

    /**
     * Matching ignores case; an unknown name falls back to GENERIC_IMAP instead of failing.
     */
    val providerKind: ProviderKind
        get() = ProviderKind.entries.firstOrNull { it.name.equals(provider, ignoreCase = true) }
            ?: ProviderKind.GENERIC_IMAP

    /**
     * Matching ignores case, so "blue" gives BLUE; an unknown color falls back to BLUE.
     */
    val accountColor: AccountColor
        get() = AccountColor.entries.firstOrNull { it.name.equals(color, ignoreCase = true) }
            ?: AccountColor.BLUE

    /**
     * Only the IMAP password is checked; a missing SMTP password never sets this.
     */
    val needsPassword: Boolean get() = !oauth && imapPassword == null && incoming.authMethod != AuthMethod.NONE

    /**
     * Builds the [Account] model; identity ids come from [identityId]. Without bundled identities a
     * single default identity is made from the account's name and email.
     */
    fun toAccount(id: AccountId, identityId: () -> IdentityId, order: Int): Account {
        // The fallback identity is marked default, so an empty identity list still gives one
        // usable identity.
        val ids = if (identities.isEmpty()) listOf(BundleIdentity(name, email, default = true)) else identities
        // When no identity is marked default, the first one becomes the default, so the account
        // always has at least one. Several bundled defaults are kept as they are.
        val anyDefault = ids.any { it.default }
        return Account(
            id = id,
            displayName = name.ifBlank { email.substringAfter('@') },
            email = email,
            color = accountColor,
            provider = providerKind,
            incoming = incoming.toConfig(ServerProtocol.IMAP, email),
            outgoing = outgoing.toConfig(ServerProtocol.SMTP, email),
            identities = ids.mapIndexed { i, it ->
                Identity(
                    id = identityId(),
                    accountId = id,
                    name = it.name.ifBlank { email },
                    email = it.email.ifBlank { email },
                    replyTo = it.replyTo,
                    signatureHtml = it.signatureHtml,
                    isDefault = it.default || (!anyDefault && i == 0),
                )
            },
            order = order,
            organization = organization,
            offlineDays = offlineDays,
        )
    }

    /**
     * Prints only whether an IMAP password is present, never the password values.
     */
    override fun toString(): String = "BundleAccount($email, provider=$provider, password=${imapPassword != null})"
}
