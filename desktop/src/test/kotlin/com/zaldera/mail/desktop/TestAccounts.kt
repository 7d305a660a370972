package com.zaldera.mail.desktop

import com.zaldera.mail.core.model.Account
import com.zaldera.mail.core.model.AccountColor
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.AuthMethod
import com.zaldera.mail.core.model.ConnectionSecurity
import com.zaldera.mail.core.model.Identity
import com.zaldera.mail.core.model.IdentityId
import com.zaldera.mail.core.model.ProviderKind
import com.zaldera.mail.core.model.ServerConfig
import com.zaldera.mail.core.model.ServerProtocol
import java.net.ServerSocket

/** A plain-password account on a local server (GreenMail's IMAP and SMTP ports). */
internal fun localAccount(email: String, imapPort: Int, smtpPort: Int): Account {
    val id = AccountId("acc-" + email.substringBefore('@'))
    val user = email.substringBefore('@')
    return Account(
        id, user, email, AccountColor.BLUE, ProviderKind.GENERIC_IMAP,
        ServerConfig(ServerProtocol.IMAP, "127.0.0.1", imapPort, ConnectionSecurity.NONE, user, AuthMethod.PASSWORD),
        ServerConfig(ServerProtocol.SMTP, "127.0.0.1", smtpPort, ConnectionSecurity.NONE, user, AuthMethod.PASSWORD),
        listOf(Identity(IdentityId("id-$user"), id, user, email, isDefault = true)),
    )
}

internal fun freePort(): Int = ServerSocket(0).use { it.localPort }
