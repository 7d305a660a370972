package com.zaldera.mail.core.accounts.transfer

/** El paquete o el fichero de cuentas no es válido. */
open class InvalidTransferException(
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
