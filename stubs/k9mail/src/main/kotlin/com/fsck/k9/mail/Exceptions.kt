// Stand-in for the K-9 mail library: the members 1B Mail calls, doing the work through Angus Mail and mime4j.
package com.fsck.k9.mail

import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import net.thunderbird.core.common.exception.MessagingException

/** The server refused the credentials; [messageFromServer] is its own text when it gave one. */
class AuthenticationFailedException(
    message: String,
    cause: Throwable? = null,
    val messageFromServer: String? = null,
) : MessagingException(message, cause)

/** The server's certificate is not trusted; [certificateChain] is the chain it presented, leaf first. */
class CertificateValidationException(
    message: String?,
    val certificateChain: List<X509Certificate>,
    cause: Throwable? = null,
) : MessagingException(message, cause)

/**
 * Thrown by a trust manager that refuses a chain, so the connection code can hand the chain on in a
 * [CertificateValidationException].
 */
class CertificateChainException(
    message: String?,
    val certificateChain: Array<X509Certificate>,
    cause: Throwable? = null,
) : CertificateException(message, cause)

/** The server lacks a capability the settings require (STARTTLS, an AUTH mechanism, IDLE…). */
class MissingCapabilityException(val capabilityName: String) :
    MessagingException("Server does not support $capabilityName")
