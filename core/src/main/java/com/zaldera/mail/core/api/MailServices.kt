package com.zaldera.mail.core.api

import com.zaldera.mail.core.accounts.transfer.BundleCertificate
import java.time.Clock

/**
 * Wires every core service together. outlookImporter, trustedCertificates and pro have defaults,
 * so platforms that lack them can leave them out; callers must null-check outlookImporter and pro
 * before use.
 */
class MailServices(
    val accounts: AccountRepository,
    val accountSetup: AccountSetup,
    val sync: MailSync,
    val store: MailStore,
    val search: SearchIndex,
    val operations: OperationQueue,
    val sender: MailSender,
    val classifier: InboxClassifier,
    val auth: AuthService,
    val vault: SecretVault,
    val html: HtmlRenderer,
    val importer: ThunderbirdImporter,
    val notifier: Notifier,
    val settings: Settings,
    val clock: Clock,
    /** True when these services are backed by a fake implementation. */
    val isFake: Boolean,
    /** Outlook importer, when the platform provides one; null otherwise. */
    val outlookImporter: OutlookImporter? = null,
    /** Source of the trusted certificates supplied by the platform; empty by default. */
    val trustedCertificates: () -> List<BundleCertificate> = { emptyList() },
    /** Pro-only add-ons; null when they are not available. */
    val pro: ProServices? = null,
) {
    /** Server discovery, as the account setup runs it. */
    val discovery: AccountSetup get() = accountSetup

    /** Syncs every account now. */
    suspend fun syncAll() = sync.syncNow()

    suspend fun setNotifications(enabled: Boolean) = settings.update { it.copy(notifications = enabled) }

    suspend fun setNewestFirst(enabled: Boolean) = settings.update { it.copy(newestFirst = enabled) }

    /** On: a message is marked read as soon as it opens; off: never automatically. */
    suspend fun setMarkReadOnOpen(enabled: Boolean) = settings.update { it.copy(markReadAfterSeconds = if (enabled) 0 else null) }

    suspend fun setCloseToTray(enabled: Boolean) = settings.update { it.copy(closeToTray = enabled) }
}
