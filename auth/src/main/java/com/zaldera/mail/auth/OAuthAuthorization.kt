package com.zaldera.mail.auth

/** Resultado de autorizar una cuenta vía OAuth: los tokens + el email confirmado por el proveedor. */
public data class OAuthAuthorization(val tokens: TokenSet, val email: String?)
