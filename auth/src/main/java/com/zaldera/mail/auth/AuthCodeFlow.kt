package com.zaldera.mail.auth

import java.net.URI

/**
 * Un intento de consentimiento OAuth de una cuenta. El flujo:
 *
 * 1. El UI abre [url] en el navegador del sistema.
 * 2. El redirect vuelve a la app por [redirectUri], según lo configura la app, fuera de este módulo.
 * 3. El host le pasa los parámetros del redirect a [complete], que valida el `state` (anti-CSRF),
 *    canjea el `code` y devuelve los tokens.
 *
 * Seguridad: `state` + PKCE, y el `nonce` del id_token cuando viene.
 */
public class AuthCodeFlow(
    private val provider: OAuthProvider,
    /** El redirect URI exacto. Debe estar registrado en el portal del proveedor. */
    public val redirectUri: String,
    loginHint: String? = null,
) {
    /**
     * Each instance draws its own verifier, state and nonce, so the object that built url must
     * also run complete(); a new instance cannot finish an older redirect.
     */
    private val pkce: Pkce = Pkce.generate()
    private val state: String = Pkce.randomToken(24)
    private val nonce: String = Pkce.randomToken(24)

    /** URL para abrir en el navegador del sistema. */
    public val url: URI = run {
        val params = linkedMapOf(
            "response_type" to "code",
            "client_id" to provider.clientId,
            "redirect_uri" to redirectUri,
            "scope" to provider.scopes.joinToString(" "),
            "state" to state,
            "nonce" to nonce,
            "code_challenge" to pkce.challenge,
            "code_challenge_method" to pkce.method,
        )
        // Provider extras go in after the standard params and replace any with the same key;
        // login_hint is set last and wins over both.
        params.putAll(provider.extraAuthParams)
        if (loginHint != null) params["login_hint"] = loginHint
        URI("${provider.authorizationEndpoint}?${OAuthUrls.query(params)}")
    }

    /**
     * Procesa los parámetros del redirect: valida el `state`, canjea el `code` y devuelve los tokens.
     */
    public fun complete(redirectParams: Map<String, String>, tokens: TokenClient): OAuthAuthorization {
        // State is checked before error, so a redirect with a missing or foreign state fails as
        // StateMismatch even when it carries an error.
        if (redirectParams["state"] != state) throw OAuthException.StateMismatch()

        redirectParams["error"]?.let { err ->
            throw OAuthException.AuthorizationDenied(err, redirectParams["error_description"])
        }
        val code = redirectParams["code"]
            ?: throw OAuthException.Protocol("falta code en el redirect")

        val ts = tokens.exchangeCode(provider, code, redirectUri, pkce.verifier)
        // La firma del id_token no se verifica aquí; se lee el email y se valida la coincidencia
        // del nonce como defensa secundaria.
        val idClaims = ts.idToken?.let { runCatching { IdToken.claims(it) }.getOrNull() }
        // trim('"') strips the quotes JsonPrimitive.toString() keeps. A missing nonce or an
        // undecodable id_token skips this check.
        val tokenNonce = idClaims?.get("nonce")?.toString()?.trim('"')
        if (tokenNonce != null && tokenNonce != nonce) throw OAuthException.Protocol("nonce del id_token no coincide")

        // email is null when there is no id_token or it cannot be decoded.
        return OAuthAuthorization(tokens = ts, email = ts.idToken?.let { runCatching { IdToken.emailOf(it) }.getOrNull() })
    }
}
