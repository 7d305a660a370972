/*
 * Enumerates the three connection security modes: SSL/TLS, STARTTLS, or none.
 */
package com.zaldera.mail.core.model

enum class ConnectionSecurity { SSL_TLS, STARTTLS, NONE }
