package com.zaldera.mail.core.model

/** How we authenticate to the server. */
enum class AuthMethod { PASSWORD, APP_PASSWORD, OAUTH2, NONE }
