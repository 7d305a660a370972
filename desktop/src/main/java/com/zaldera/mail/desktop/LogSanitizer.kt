package com.zaldera.mail.desktop

/**
 * Sustituye datos sensibles por marcadores en una línea del registro. Cubre correos, el
 * directorio personal, rutas con el nombre de usuario de la cuenta, parámetros con contraseña y
 * las expresiones conocidas de autenticación y tokens.
 */
object LogSanitizer {

    private val email = Regex("""[A-Za-z0-9._%+\-]+@[A-Za-z0-9.\-]+\.[A-Za-z]{2,}""")

    // Pares clave-valor con secreto: password=… Password="…" token: …
    private val secretParam = Regex(
        """(?i)\b(password|passwd|pass|pwd|secret|token|access_token|refresh_token|id_token|""" +
            """client_secret|code|key|auth)(\s*[=:]\s*)("[^"]*"|'[^']*'|[^\s&,;"']+)""",
    )

    private val bearer = Regex("""(?i)\b(Bearer|Basic|XOAUTH2|OAUTHBEARER|PLAIN|LOGIN)\s+[A-Za-z0-9+/=._\-]{8,}""")

    // Formatos reconocibles de tokens de OAuth (Google) y de JWT.
    private val longToken = Regex("""\b(?:ya29\.|1//)[A-Za-z0-9_\-.]{10,}|\beyJ[A-Za-z0-9_\-]{10,}\.[A-Za-z0-9_\-]{10,}\.[A-Za-z0-9_\-]*""")

    /**
     * Homes of 3 characters or fewer, such as "/" or "C:\", are skipped so that roots are not
     * replaced everywhere.
     */
    private val home: String? = System.getProperty("user.home")?.takeIf { it.length > 3 }
    /**
     * Names under 3 characters are skipped because they would match too many path segments.
     */
    private val user: String? = System.getProperty("user.name")?.takeIf { it.length >= 3 }

    fun clean(text: String): String {
        var s = text
        // Rutas con el directorio personal reemplazado por ~.
        if (home != null) {
            // The slash form catches Windows paths that are logged with '/' instead of '\'.
            s = s.replace(home, "~").replace(home.replace('\\', '/'), "~")
        }
        // The scheme word is kept, e.g. "Bearer abcdefgh12" becomes "Bearer <oculto>".
        s = bearer.replace(s) { "${it.groupValues[1]} <oculto>" }
        s = longToken.replace(s, "<token>")
        s = secretParam.replace(s) { "${it.groupValues[1]}${it.groupValues[2]}<oculto>" }
        s = email.replace(s, "<correo>")
        // Nombre de usuario reemplazado solo cuando aparece como segmento de ruta, no en
        // palabras normales de la traza.
        if (user != null) {
            // The name must sit between two separators, e.g. "/srv/x/name/log" becomes
            // "/srv/x/<usuario>/log". Escaping makes it match literally.
            s = Regex("(?<=[\\\\/])" + Regex.escape(user) + "(?=[\\\\/])").replace(s, "<usuario>")
        }
        return s
    }
}
