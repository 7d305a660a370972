package com.zaldera.mail.core.accounts

import com.zaldera.mail.core.api.AuthFailureReason
import com.zaldera.mail.core.api.MailError
import com.zaldera.mail.core.model.AuthMethod

/**
 * Ayudas para las contraseñas de aplicación.
 *
 * Google muestra su contraseña de aplicación en cuatro bloques separados por
 * espacios ("abcd efgh abcd efgh"), así que se limpia aquí para CUALQUIER
 * contraseña de aplicación. No se limpian las contraseñas normales (un espacio
 * podría ser parte de ellas).
 */
object AppPasswords {

    const val GOOGLE_APP_PASSWORDS_URL = "https://myaccount.google.com/apppasswords"
    const val GOOGLE_TWO_STEP_URL = "https://myaccount.google.com/signinoptions/twosv"

    /**
     * Espacios normales y los que no se ven: \u00A0, figure space (\u2007),
     * \u202F, zero-width space/joiners (\u200B..\u200D) y BOM.
     */
    private val spaces = Regex("[\\s\\u00A0\\u2007\\u202F\\u200B\\u200C\\u200D\\uFEFF]+")

    /** La contraseña tal como la pide [auth]: las app passwords, sin espacios. */
    fun clean(input: String, auth: AuthMethod): String =
        if (auth == AuthMethod.APP_PASSWORD) withoutSpaces(input) else input

    /** Quita TODOS los espacios, también los invisibles. */
    fun withoutSpaces(input: String): String = spaces.replace(input, "")

    /** ¿Parece una app password de Google? — 16 letras una vez quitados los espacios. */
    fun looksLikeGoogle(input: String): Boolean = withoutSpaces(input).matches(Regex("[A-Za-z]{16}"))

    /**
     * EMPTY means nothing is left once every space, visible or invisible, is removed.
     */
    enum class GoogleFormat { EMPTY, OK, WRONG }

    /** Estado del formato de una app password de Google escrita por el usuario. */
    fun googleFormat(input: String): GoogleFormat = when {
        // Checked before the pattern, so input made only of spaces reports EMPTY, not WRONG.
        withoutSpaces(input).isEmpty() -> GoogleFormat.EMPTY
        looksLikeGoogle(input) -> GoogleFormat.OK
        else -> GoogleFormat.WRONG
    }

    /** ¿El error de autenticación es un bloqueo del inicio de sesión por parte de Google? */
    fun googleSignInBlocked(error: MailError?): Boolean {
        // Null and non-authentication errors give false.
        val auth = error as? MailError.Authentication ?: return false
        return auth.reason in setOf(
            AuthFailureReason.ACCESS_DENIED,
            AuthFailureReason.SIGN_IN_TIMEOUT,
        )
    }
}
