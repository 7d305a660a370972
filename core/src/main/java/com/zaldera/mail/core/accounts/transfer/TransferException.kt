package com.zaldera.mail.core.accounts.transfer

import java.io.IOException

/** Fallo del traspaso por la red local; [kind] clasifica la causa para la UI. */
class TransferException(
    val kind: Kind,
    message: String,
    cause: Throwable? = null,
) : IOException(message, cause) {
    enum class Kind { PROTOCOL, TIMEOUT, CLOSED, DECLINED, UNREACHABLE }
}
