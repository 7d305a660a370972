// Stand-in for the K-9 mail library: the members 1B Mail calls, doing the work through Angus Mail and mime4j.
package net.thunderbird.core.common.exception

/** A mail operation failed; the subclasses say how. */
open class MessagingException(message: String?, cause: Throwable? = null) : Exception(message, cause)
