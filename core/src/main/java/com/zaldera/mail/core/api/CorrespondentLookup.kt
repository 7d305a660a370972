package com.zaldera.mail.core.api

import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.MessageId

/** Сведения о корреспондентах для индикаторов экрана. */
interface CorrespondentLookup {
    /** Отправитель среди моих контактов с адресом. */
    suspend fun isKnownCorrespondent(email: String): Boolean

    /** Одно из этих сообщений — моё (я его отправил)? Для индикатора «ответ». */
    suspend fun isReplyToOwnMessage(accountId: AccountId, messageIds: Collection<String>): Boolean

    /** id входящих писем, найденных по [pattern]. */
    suspend fun inboxMessagesFrom(pattern: String): List<MessageId>
}
