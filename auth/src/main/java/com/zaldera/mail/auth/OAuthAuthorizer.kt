package com.zaldera.mail.auth

import java.net.URI

/**
 * Autoriza una cuenta contra un proveedor OAuth (consentimiento en el navegador + canje del `code`).
 * Se implementa por plataforma.
 */
public interface OAuthAuthorizer {
    /**
     * Ejecuta el consent + canje de `code` contra [provider].
     *
     * [loginHint] sugiere la cuenta al proveedor; [onUrl] recibe la URL de consentimiento.
     */
    public suspend fun authorize(
        provider: OAuthProvider,
        loginHint: String?,
        onUrl: (URI) -> Unit,
    ): OAuthAuthorization?
}
