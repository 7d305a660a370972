package com.zaldera.mail.core.fake

import com.zaldera.mail.core.api.AccountMirror
import com.zaldera.mail.core.api.CorrespondentLookup
import com.zaldera.mail.core.model.Account
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.core.model.MessageId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * Fake [CorrespondentLookup] + [AccountMirror] backed by [FakeMailStore]. Accounts are mirrored
 * in memory.
 * - [isKnownCorrespondent]: any To/Cc address on a message IN A SENT FOLDER ("have I ever emailed them").
 * - [isReplyToOwnMessage]: one of messageIds is the headerMessageId of a Sent-folder message of the account.
 * - [inboxMessagesFrom]: INBOX-folder messages whose From matches the pattern (an exact address, or
 *   an `@domain` pattern that also matches subdomains).
 */
class FakeCorrespondentLookup(private val store: FakeMailStore) : CorrespondentLookup, AccountMirror {

  private val accounts = MutableStateFlow<Map<AccountId, Account>>(emptyMap())

  /**
   * Null when the message or its folder is missing; null never equals SENT, so such messages count
   * as not sent.
   */
  private fun roleOf(s: FakeMailStore.State, id: MessageId): FolderRole? =
    s.messages[id]?.let { s.folders[it.folderId]?.role }

  override suspend fun isKnownCorrespondent(email: String): Boolean {
    val s = store.state.value
    // Case-insensitive on both sides. The scan covers Sent folders of every account, not just one.
    val e = email.lowercase()
    return s.messages.values.any { m ->
      s.folders[m.folderId]?.role == FolderRole.SENT &&
        (m.to + m.cc).any { it.email.lowercase() == e }
    }
  }

  override suspend fun isReplyToOwnMessage(accountId: AccountId, messageIds: Collection<String>): Boolean {
    val s = store.state.value
    // An empty messageIds gives an empty set, so the result is false.
    val ids = messageIds.toSet()
    return s.messages.values.any {
      it.accountId == accountId && it.headerMessageId in ids &&
        roleOf(s, it.id) == FolderRole.SENT
    }
  }

  override suspend fun inboxMessagesFrom(pattern: String): List<MessageId> {
    val s = store.state.value
    val p = pattern.lowercase()
    return s.messages.values
      .filter { m ->
        val e = m.from.email.lowercase()
        s.folders[m.folderId]?.role == FolderRole.INBOX &&
          if (p.startsWith("@")) e.endsWith(p) || e.substringAfter('@').endsWith("." + p.drop(1))
          else e == p
      }
      .map { it.id }
  }

  override suspend fun upsertAccount(account: Account) {
    // Replaces any account with the same id.
    accounts.update { it + (account.id to account) }
  }

  override suspend fun removeAccount(id: AccountId) {
    accounts.update { it - id }
    // Only the account map and its folders are cleared here.
    store.replaceFolders(id, emptyList()) // drop the removed account's folders
  }
}
