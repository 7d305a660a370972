/*
 * Enumerates nine mail provider kinds: one generic IMAP kind and eight named providers.
 */
package com.zaldera.mail.core.model

enum class ProviderKind {
    GENERIC_IMAP,
    GMAIL,
    MICROSOFT_365,
    OUTLOOK_COM,
    YAHOO,
    ICLOUD,
    IONOS,
    FASTMAIL,
    PROTON_BRIDGE,
}
