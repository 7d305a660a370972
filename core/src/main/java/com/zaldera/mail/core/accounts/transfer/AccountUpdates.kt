/*
 * Compares an existing account with an incoming bundle account and builds the account that
 * replaces it once an update is confirmed. diff turns the bundle's server settings into IMAP and
 * SMTP configs, collects the AccountChange categories that differ, and derives whether a password
 * or a fresh sign-in is required. apply builds an account from the bundle under the existing id
 * and order, then restores identity ids by lowercase email and keeps the enabled flag.
 */
package com.zaldera.mail.core.accounts.transfer

import com.zaldera.mail.core.model.Account
import com.zaldera.mail.core.model.AuthMethod
import com.zaldera.mail.core.model.IdentityId
import com.zaldera.mail.core.model.ServerConfig
import com.zaldera.mail.core.model.ServerProtocol

object AccountUpdates {

    /** Compare [existing] against an [incoming] bundle account. */
    fun diff(existing: Account, incoming: BundleAccount): AccountUpdate {
        val changes = mutableSetOf<AccountChange>()

        val incomingIn = incoming.incoming.toConfig(ServerProtocol.IMAP, incoming.email)
        val incomingOut = incoming.outgoing.toConfig(ServerProtocol.SMTP, incoming.email)

        // Only the incoming host is trimmed before a case-insensitive comparison; the existing
        // host is used as stored.
        val serversDiffer = !sameServer(existing.incoming, incomingIn) ||
            !sameServer(existing.outgoing, incomingOut)
        if (serversDiffer) changes.add(AccountChange.SERVERS)
        // A non-null bundle password always counts as a change, because the stored password is not
        // compared.
        if (incomingIn.auth == AuthMethod.OAUTH2) {
            // OAuth accounts never report a password change
        } else if (incoming.imapPassword != null) {
            changes.add(AccountChange.PASSWORD)
        }

        // With no incoming identities, alias and signature checks are skipped, just as apply then
        // keeps the existing identities.
        incoming.identities.takeIf { it.isNotEmpty() }?.let { incomingIds ->
            val existingById = existing.identities.associateBy { it.email.lowercase() }
            val incomingById = incomingIds.associateBy { it.email.lowercase() }
            // The getValue call below is reached only when both key sets match, so every incoming
            // key has an existing entry; emails that differ only in case collapse into one map
            // entry.
            val aliasesDiffer = existingById.keys != incomingById.keys ||
                incomingById.any { (k, new) ->
                    val old = existingById.getValue(k)
                    old.name != new.name.ifBlank { new.email } || (old.replyTo ?: "") != (new.replyTo ?: "")
                } || run {
                val oldDefault = existing.defaultIdentity.email
                // incomingIds is non-empty here, so first() cannot throw when no identity is
                // flagged as default.
                val newDefault = incomingIds.firstOrNull { it.default } ?: incomingIds.first()
                !oldDefault.equals(newDefault.email, ignoreCase = true)
            }
            if (aliasesDiffer) changes.add(AccountChange.ALIASES)
            // signatures are only compared for addresses present on both sides
            val sigDiffer = incomingById.any { (k, new) ->
                val old = existingById[k]
                old != null && norm(old.signatureHtml) != norm(new.signatureHtml)
            }
            if (sigDiffer) changes.add(AccountChange.SIGNATURES)
        }

        val incomingDisplay = incoming.name.ifBlank { incoming.email.substringAfter('@') }
        if (existing.displayName != incomingDisplay ||
            existing.color != incoming.accountColor ||
            (existing.organization ?: "") != (incoming.organization ?: "") ||
            existing.offlineDays != incoming.offlineDays
        ) {
            changes.add(AccountChange.SETTINGS)
        }

        // For example, PASSWORD auth with a changed port and no bundle password gives
        // needsPassword true; the same change under OAUTH2 gives needsSignIn instead.
        val needsPassword = incomingIn.auth != AuthMethod.OAUTH2 &&
            incomingIn.auth != AuthMethod.NONE &&
            serversDiffer && incoming.imapPassword == null
        val needsSignIn = incomingIn.auth == AuthMethod.OAUTH2 && serversDiffer
        return AccountUpdate(changes, needsPassword = needsPassword, needsSignIn = needsSignIn)
    }

    /**
     * Build the account that replaces [existing] after an update was confirmed:
     * incoming settings/servers win, the id, order and enabled flag are kept, and
     * identity ids are kept by matching email (new ones come from [newIdentityId]).
     * An incoming bundle without identities keeps the existing ones.
     */
    fun apply(
        existing: Account,
        incoming: BundleAccount,
        newIdentityId: () -> IdentityId,
    ): Account {
        // The empty placeholder ids are replaced below, and when the bundle has no identities
        // these built identities are discarded.
        val built = incoming.toAccount(existing.id, { IdentityId("") }, existing.order)
        val existingByEmail = existing.identities.associateBy { it.email.lowercase() }
        val identities = if (incoming.identities.isEmpty()) {
            existing.identities
        } else {
            built.identities.map { fresh ->
                val old = existingByEmail[fresh.email.lowercase()]
                // newIdentityId is called once for each incoming email that has no existing
                // identity.
                fresh.copy(id = old?.id ?: newIdentityId())
            }
        }
        return built.copy(
            identities = identities,
            enabled = existing.enabled,
        )
    }

    private fun sameServer(a: ServerConfig, b: ServerConfig): Boolean =
        a.host.equals(b.host.trim(), ignoreCase = true) &&
            a.port == b.port &&
            a.security == b.security &&
            a.username == b.username &&
            // app password and plain password compare as the same auth
            authFamily(a.auth) == authFamily(b.auth)

    private fun authFamily(a: AuthMethod): AuthMethod =
        if (a == AuthMethod.APP_PASSWORD) AuthMethod.PASSWORD else a

    /**
     * Null and whitespace-only signatures both normalise to the same empty string.
     */
    private fun norm(s: String?): String = s?.trim().orEmpty()
}
