package com.zaldera.mail.auth

/**
 * Errores del flujo OAuth.
 *
 * Jerarquía cerrada (`sealed class`) para poder distinguir los casos con `when` exhaustivo.
 */
sealed class OAuthException(message: String, cause: Throwable? = null) : Exception(message, cause) {

    /** El parámetro `state` de la redirección no coincide con el de la sesión → posible CSRF. */
    class StateMismatch : OAuthException("el parámetro state no coincide (posible CSRF)")

    /** El servidor de autorización rechazó la solicitud. */
    class AuthorizationDenied(val error: String, val description: String?) :
        OAuthException("$error: ${description ?: ""}")

    /** La sesión debe reintroducirse. */
    class ReauthRequired(val error: String, val description: String?) :
        OAuthException("reautenticar: $error ${description ?: ""}")

    /** Fallo del protocolo sin categoría OAuth específica. */
    class Protocol(message: String, cause: Throwable? = null) : OAuthException(message, cause)

    /** El usuario no terminó el flujo a tiempo. */
    class Timeout : OAuthException("el usuario no terminó el inicio de sesión a tiempo")
}
