package com.zaldera.mail.core.accounts.transfer

import kotlinx.serialization.Serializable

/**
 * A portable "connection kit" for one or more accounts.
 *
 * The bundle carries servers, identities and pinned certificate hashes.
 */
@Serializable
data class AccountBundle(
    /** Schema version of this document. */
    val schemaVersion: Int = 1,

    /** The providers/accounts in the bundle (one or many). */
    val accounts: List<BundleAccount>,

    /** Bundle-level settings (optional). */
    val settings: BundleSettings = BundleSettings(),
)

/** Bundle-level settings. */
@Serializable
data class BundleSettings(
    /** Default signature appended for accounts that don't define their own. */
    val defaultSignatureHtml: String? = null,
)

/** Looks up the constant of [E] whose name matches [name] ignoring case, or returns [fallback]. */
private inline fun <reified E : Enum<E>> enumOr(name: String, fallback: E): E =
    enumValues<E>().firstOrNull { it.name.equals(name, ignoreCase = true) } ?: fallback
