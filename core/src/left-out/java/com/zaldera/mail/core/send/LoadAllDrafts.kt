/*
 * Loads stored drafts by delegating to the sender repository's loadAll.
 */
package com.zaldera.mail.core.send

internal class LoadAllDrafts(
    private val sender: ImapMailSender,
) {
    suspend operator fun invoke() = sender.repo.loadAll()
}
