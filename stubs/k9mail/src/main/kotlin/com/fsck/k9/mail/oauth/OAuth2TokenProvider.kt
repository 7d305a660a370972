// Stand-in for the K-9 mail library: the members 1B Mail calls, doing the work through Angus Mail and mime4j.
package com.fsck.k9.mail.oauth

/** Hands out access tokens for XOAUTH2 logins. */
interface OAuth2TokenProvider {
    /** Login names the tokens belong to; used when the server settings carry none. */
    fun getUsernames(): Set<String>

    /** A current access token, waiting at most [timeoutMillis]. */
    fun getToken(timeoutMillis: Long): String

    /** Forgets the last token after the server refused it. */
    fun invalidateToken()
}
