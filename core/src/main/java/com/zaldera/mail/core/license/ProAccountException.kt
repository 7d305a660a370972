package com.zaldera.mail.core.license

/** Error HTTP (o de transporte, status=0) de la API de la cuenta. */
class ProAccountException(val status: Int, val code: String, detail: String? = null) :
    Exception("$status $code" + (detail?.let { " ($it)" } ?: ""))
