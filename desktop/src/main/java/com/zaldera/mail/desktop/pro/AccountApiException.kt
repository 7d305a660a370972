package com.zaldera.mail.desktop.pro

/**
 * Fallo de la API de cuenta. [status] es el código HTTP (0 si falló la red);
 * [code] lleva el campo `error` que emite el servidor, o `offline` / `server`
 * cuando no lo hay.
 */
class AccountApiException(val status: Int, val code: String, detail: String? = null) :
    Exception("$status $code" + (detail?.let { " ($it)" } ?: ""))
