package com.zaldera.mail.core.license

/** The outcome of verifying a Pro-license token with [ProLicenses.verify]. */
sealed interface LicenseCheck {
    /** Not a token: wrong shape, bad base64url, bad JSON or an unreadable `exp`. */
    data object Malformed : LicenseCheck

    /** No usable key, or the signature does not verify. */
    data object BadSignature : LicenseCheck

    /** Signed, but not a version-1 licence for the "pro" product. */
    data object WrongProduct : LicenseCheck

    /** Signed and valid, but its id is on the revocation list. */
    data class Revoked(val id: String) : LicenseCheck

    /** Signed and valid, but past its `exp` date. */
    data class Expired(val payload: ProLicensePayload) : LicenseCheck

    data class Valid(val payload: ProLicensePayload) : LicenseCheck
}
