package com.zaldera.mail.auth

import com.zaldera.mail.core.api.OAuthProviderId
import java.util.Properties

/**
 * Configuración OAuth resuelta para esta compilación.
 *
 * Los client IDs (y, cuando aplica, el secreto del cliente de Google) se leen del
 * recurso `onebmail-oauth.properties`.
 *
 * Sin sobrescritura, los valores son un marcador reconocible
 * ([PLACEHOLDER_CLIENT_ID], GUID de ceros) y Google queda desactivado por defecto:
 * Google solo se considera configurado cuando hay un ID "real", un secreto y
 * `google.enabled=true`.
 *
 * Recurso ausente ⇒ ambos no configurados, no excepción.
 *
 * Las propiedades de sistema tienen prioridad sobre el recurso
 * (`-Donebmail.oauth.microsoft.clientId=...`, `-Donebmail.oauth.google.clientId=...`,
 * `-Donebmail.oauth.google.clientSecret=...`, `-Donebmail.oauth.google.enabled=true`).
 *
 * Los endpoints del proveedor se pueden desviar igual (p. ej. a un servidor OAuth local de pruebas):
 * `-Donebmail.oauth.<microsoft|google>.<authorizationEndpoint|tokenEndpoint|revocationEndpoint>=URL`.
 */
data class OAuthConfig(
    val microsoftClientId: String = PLACEHOLDER_CLIENT_ID,
    val googleClientId: String = PLACEHOLDER_CLIENT_ID,
    val googleClientSecret: String? = null,
    val googleEnabled: Boolean = false,
    /** Endpoints que sustituyen a los del proveedor, por clave de [ENDPOINT_KEYS]. */
    val endpoints: Map<String, String> = emptyMap(),
) {
    /** true cuando el Client ID de Microsoft ya no es el marcador. */
    val microsoftConfigured: Boolean get() = isRealId(microsoftClientId)

    /**
     * true solo cuando hay un Client ID de Google "real", un secreto presente y el
     * proveedor está activado ([googleEnabled]).
     */
    val googleConfigured: Boolean
        get() = googleEnabled && isRealId(googleClientId) && !googleClientSecret.isNullOrBlank()

    /** Proveedores con credenciales reales en esta compilación. */
    val enabledProviders: List<OAuthProviderId>
        get() = buildList {
            // Microsoft is always listed before Google when both are configured.
            if (microsoftConfigured) add(OAuthProviderId.MICROSOFT)
            if (googleConfigured) add(OAuthProviderId.GOOGLE)
        }

    /** Construye la descripción completa del proveedor pedido. */
    fun provider(id: OAuthProviderId): OAuthProvider = when (id) {
        OAuthProviderId.MICROSOFT -> OAuthProvider.microsoftImap(microsoftClientId).withEndpoints("microsoft")
        // This builds the provider even when googleConfigured is false, and a missing secret
        // becomes an empty string.
        OAuthProviderId.GOOGLE -> OAuthProvider.google(googleClientId, googleClientSecret.orEmpty()).withEndpoints("google")
    }

    private fun OAuthProvider.withEndpoints(prefix: String) = copy(
        authorizationEndpoint = endpoints["$prefix.authorizationEndpoint"] ?: authorizationEndpoint,
        tokenEndpoint = endpoints["$prefix.tokenEndpoint"] ?: tokenEndpoint,
        revocationEndpoint = endpoints["$prefix.revocationEndpoint"] ?: revocationEndpoint,
    )

    /**
     * Only reports whether each provider is configured, so the client IDs and the Google secret
     * never appear in logs or string output.
     */
    override fun toString(): String =
        "OAuthConfig(microsoft=${if (microsoftConfigured) "configurado" else "marcador"}, " +
            "google=${if (googleConfigured) "activado" else "desactivado"})"

    companion object {
        /** Marcador reconocible: GUID de ceros. */
        const val PLACEHOLDER_CLIENT_ID: String = "00000000-0000-0000-0000-000000000000"

        private const val RESOURCE = "/onebmail-oauth.properties"

        /** Claves de los endpoints que se pueden desviar. */
        val ENDPOINT_KEYS: List<String> = listOf("microsoft", "google").flatMap { p ->
            listOf("authorizationEndpoint", "tokenEndpoint", "revocationEndpoint").map { "$p.$it" }
        }

        private fun isRealId(value: String): Boolean =
            value.isNotBlank() && value != PLACEHOLDER_CLIENT_ID

        /**
         * Carga la configuración: primero la propiedad de sistema, después el recurso;
         * los valores en blanco se ignoran.
         */
        fun load(): OAuthConfig {
            val fromFile = Properties()
            // When the resource is absent, fromFile stays empty, so every key falls back to the
            // placeholder or null.
            OAuthConfig::class.java.getResourceAsStream(RESOURCE)?.use { stream ->
                fromFile.load(stream)
            }
            // A blank system property does not override the resource. It falls through to the file
            // value, so an empty -D flag cannot clear a configured ID.
            fun valueFor(key: String): String? =
                System.getProperty("onebmail.oauth.$key")
                    ?.takeIf { it.isNotBlank() }
                    ?: fromFile.getProperty(key)
                        ?.takeIf { it.isNotBlank() }

            return OAuthConfig(
                microsoftClientId = valueFor("microsoft.clientId") ?: PLACEHOLDER_CLIENT_ID,
                googleClientId = valueFor("google.clientId") ?: PLACEHOLDER_CLIENT_ID,
                googleClientSecret = valueFor("google.clientSecret"),
                googleEnabled = valueFor("google.enabled")?.toBoolean() ?: false,
                endpoints = ENDPOINT_KEYS.mapNotNull { k -> valueFor(k)?.let { k to it } }.toMap(),
            )
        }
    }
}
