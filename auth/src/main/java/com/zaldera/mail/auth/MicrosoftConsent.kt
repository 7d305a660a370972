package com.zaldera.mail.auth

import java.net.URLEncoder

/**
 * Helpers para el consentimiento de administrador de Microsoft 365 / Entra ID.
 *
 * En un tenant gestionado, el consentimiento de usuario puede estar desactivado y un admin debe
 * autorizar la app a nivel de tenant. Se detecta por los códigos AADSTS en la descripción del error
 * o por el código de error.
 */
public object MicrosoftConsent {

    private val ADMIN_CODES = setOf(
        "AADSTS65001",
        "AADSTS90094",
        "AADSTS90095",
        "AADSTS90008",
        "AADSTS650052",
        "AADSTS900941",
    )

    /** ¿El denegado indica que falta el consentimiento de administrador del tenant? */
    public fun requiresAdminConsent(error: String?, description: String?): Boolean {
        val d = description.orEmpty()
        // Substring match: a description containing AADSTS900941 also matches AADSTS90094.
        if (ADMIN_CODES.any { d.contains(it) }) return true
        if (error == "admin_consent_required") return true
        // Plain consent_required counts only when the description mentions admin, in any case.
        if (error == "consent_required" && d.contains("admin", ignoreCase = true)) return true
        return false
    }

    /**
     * URL del consentimiento de administrador para el tenant del dominio del email, o para
     * `organizations` si no hay un dominio usable.
     */
    public fun adminConsentUrl(clientId: String, email: String?): String {
        val tenant = email?.substringAfterLast('@', "")?.lowercase()
            ?.takeIf { it.contains('.') } ?: "organizations"
        return "https://login.microsoftonline.com/${enc(tenant)}/adminconsent?client_id=${enc(clientId)}"
    }

    /**
     * Form encoding: a space becomes '+'.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
}
