package com.zaldera.mail.auth

/**
 * Descrição estática de um provedor OAuth2/OIDC.
 */
data class OAuthProvider(
    val id: String,
    val authorizationEndpoint: String,
    val tokenEndpoint: String,
    val clientId: String,
    val clientSecret: String? = null,
    val scopes: List<String>,
    /** Host do loopback. Google: "127.0.0.1"; Microsoft: "localhost". */
    val loopbackHost: String = "127.0.0.1",
    /** Caminho *dentro* do loopback para o callback. */
    val redirectPath: String = "/",
    /** Parâmetros extras de autorização. */
    val extraAuthParams: Map<String, String> = emptyMap(),
    /** Endpoint de revogação de token. */
    val revocationEndpoint: String? = null,
    /**
     * Escopos mínimos necessários para operar a API que o app usa (ex.: Gmail).
     * São comparados com os escopos concedidos em [missingScopes].
     */
    val requiredScopes: List<String> = emptyList(),
) {
    /** Escopos exigidos que NÃO constam em [granted]. */
    fun missingScopes(granted: Collection<String>?): List<String> {
        // An empty collection is not treated like null: it reports every required scope as
        // missing.
        if (granted == null) return emptyList() // sem lista de concedidos: nada é considerado ausente
        // Matching is exact string equality. The result follows the order of requiredScopes and is
        // always empty when requiredScopes is empty.
        return requiredScopes.filterNot { it in granted }
    }

    companion object {
        /**
         * Used in both scopes and requiredScopes, so the Gmail scope requested is exactly the one
         * later checked by missingScopes.
         */
        const val GOOGLE_MAIL_SCOPE = "https://mail.google.com/"

        /**
         * access_type=offline with prompt=consent asks Google to return a refresh token on every
         * consent. This is the only provider with a client secret, a revocation endpoint and
         * required scopes.
         */
        fun google(clientId: String, clientSecret: String) = OAuthProvider(
            id = "google",
            authorizationEndpoint = "https://accounts.google.com/o/oauth2/v2/auth",
            tokenEndpoint = "https://oauth2.googleapis.com/token",
            clientId = clientId,
            clientSecret = clientSecret,
            scopes = listOf("openid", "email", GOOGLE_MAIL_SCOPE),
            loopbackHost = "127.0.0.1",
            extraAuthParams = mapOf("access_type" to "offline", "prompt" to "consent"),
            revocationEndpoint = "https://oauth2.googleapis.com/revoke",
            requiredScopes = listOf(GOOGLE_MAIL_SCOPE),
        )

        /**
         * No client secret, revocation endpoint or required scopes, so missingScopes always
         * returns empty here. The refresh token comes from the offline_access scope instead of
         * extra parameters.
         */
        fun microsoftImap(clientId: String) = OAuthProvider(
            id = "microsoft-imap",
            authorizationEndpoint = "https://login.microsoftonline.com/common/oauth2/v2.0/authorize",
            tokenEndpoint = "https://login.microsoftonline.com/common/oauth2/v2.0/token",
            clientId = clientId,
            scopes = listOf(
                "openid",
                "email",
                "offline_access",
                "https://outlook.office.com/IMAP.AccessAsUser.All",
                "https://outlook.office.com/SMTP.Send",
            ),
            loopbackHost = "localhost",
            // Microsoft: prompt="select_account" pede ao usuário escolher a conta.
            extraAuthParams = mapOf("prompt" to "select_account"),
        )

        /**
         * Microsoft 365 / Outlook via **Microsoft Graph**.
         *
         * Mesmos endpoints, loopback e prompt que [microsoftImap]. `Mail.ReadWrite` cobre
         * ler/sincronizar/marcar-lida; `Mail.Send` o envio.
         */
        fun microsoftGraph(clientId: String) = OAuthProvider(
            id = "microsoft-graph",
            authorizationEndpoint = "https://login.microsoftonline.com/common/oauth2/v2.0/authorize",
            tokenEndpoint = "https://login.microsoftonline.com/common/oauth2/v2.0/token",
            clientId = clientId,
            scopes = listOf(
                "openid",
                "email",
                "offline_access",
                "User.Read",
                "Mail.ReadWrite",
                "Mail.Send",
            ),
            loopbackHost = "localhost",
            extraAuthParams = mapOf("prompt" to "select_account"),
        )
    }
}
