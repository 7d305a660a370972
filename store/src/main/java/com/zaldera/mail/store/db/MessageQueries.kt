package com.zaldera.mail.store.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Queries of Message.sq. Message rows themselves go through [com.zaldera.mail.store.MessageRows]
 * over plain JDBC; only the conversation assignments are read here.
 */
public class MessageQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  public fun <T : Any> conversationAssignments(account_id: String, mapper: (
    id: String,
    conversation_id: String,
  ) -> T): Query<T> = ConversationAssignmentsQuery(account_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  public fun conversationAssignments(account_id: String): Query<ConversationAssignments> =
      conversationAssignments(account_id, ::ConversationAssignments)

  private inner class ConversationAssignmentsQuery<out T : Any>(
    public val account_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("message", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("message", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1304375318, """SELECT id, conversation_id FROM message WHERE account_id = ?""", mapper, 1) {
      bindString(0, account_id)
    }

    override fun toString(): String = "Message.sq:conversationAssignments"
  }
}
