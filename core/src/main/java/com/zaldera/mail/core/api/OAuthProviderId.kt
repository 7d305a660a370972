package com.zaldera.mail.core.api

/** Identifies a built-in OAuth provider. */
enum class OAuthProviderId { MICROSOFT, GOOGLE }
