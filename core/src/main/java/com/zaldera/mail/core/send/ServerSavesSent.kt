package com.zaldera.mail.core.send

import com.zaldera.mail.core.model.ProviderKind

/** Providers that save outgoing submissions to Sent server-side. */
val SERVER_SAVES_SENT = setOf(ProviderKind.GMAIL, ProviderKind.OUTLOOK_COM, ProviderKind.MICROSOFT_365)
