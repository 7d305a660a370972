package com.zaldera.mail.core.accounts.transfer

/**
 * The result of comparing an existing account with an incoming one (same email).
 */
data class AccountUpdate(
    /** What actually differs (empty = already identical → nothing to do). */
    val changes: Set<AccountChange>,
    /** A password must be entered: the servers changed, the auth needs one and the bundle has none. */
    val needsPassword: Boolean,
    /** An OAuth account whose servers changed must sign in again. */
    val needsSignIn: Boolean,
) {
    /**
     * Only changes decides this; both flags require changed servers, which already puts SERVERS in
     * changes.
     */
    fun isEmpty(): Boolean = changes.isEmpty()
}
