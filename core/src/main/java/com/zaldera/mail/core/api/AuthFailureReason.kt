package com.zaldera.mail.core.api

/**
 * Reason a failed [AuthService.authorize] or a later token check was rejected.
 */
enum class AuthFailureReason {
    /** Catch-all for failures that aren't mapped to a more specific value. */
    UNKNOWN,
    /**
     * Values keep declaration order, so ordinals shift if entries are moved.
     */
    BAD_CREDENTIALS,
    APP_PASSWORD_REQUIRED,
    PROTOCOL_DISABLED,
    OAUTH_REQUIRED,
    WEB_LOGIN_REQUIRED,
    ACCESS_DENIED,
    SIGN_IN_TIMEOUT,
    MAIL_SCOPE_MISSING,
    TOKEN_REJECTED,
}
