package com.zaldera.mail.core.api

/** Exception carrying a structured [MailError]. */
class MailException(val error: MailError, cause: Throwable? = null) : Exception(error.toString(), cause)
