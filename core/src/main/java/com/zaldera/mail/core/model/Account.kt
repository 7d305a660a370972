package com.zaldera.mail.core.model

/**
 * One configured mailbox.
 */
data class Account(
    val id: AccountId,
    val displayName: String,
    /** Login / primary address. */
    val email: String,
    val color: AccountColor,
    val provider: ProviderKind,
    val incoming: ServerConfig,
    val outgoing: ServerConfig,
    val identities: List<Identity>,
    /** Sort position of the account. */
    val order: Int = 0,
    /** Optional organization/group label for the account. */
    val organization: String? = null,
    /**
     * Number of days of history kept available offline. `null` = keep all.
     */
    val offlineDays: Int? = 30,
    val enabled: Boolean = true,
) {
    /**
     * Prefers the identity flagged default, else the first one; throws NoSuchElementException when
     * identities is empty, so every account needs at least one.
     */
    val defaultIdentity: Identity get() = identities.firstOrNull { it.isDefault } ?: identities.first()

    /** Signs in with OAuth, so no password is kept or exported for it. */
    val usesOAuth: Boolean get() = incoming.auth == AuthMethod.OAUTH2

    /** Who the OAuth sign-in goes through, as shown to the user: Google for Gmail, else Microsoft. */
    val oauthName: String get() = if (provider == ProviderKind.GMAIL) "Google" else "Microsoft"
}
