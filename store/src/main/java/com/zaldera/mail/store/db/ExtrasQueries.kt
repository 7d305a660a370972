/*
 * Reads and writes four SQLite tables (operation, contact, sender_book and mark_index) through a
 * SqlDriver. Each read returns a Query that maps cursor columns by position, either into a
 * caller-supplied mapper or into a default row type. Each query listens on the one table it reads.
 * Each write runs one statement and then notifies that table's listeners, so live queries over it
 * re-run. Reads without parameters are built directly with the Query factory. Reads with
 * parameters use private inner classes that bind their stored arguments each time they execute.
 */
package com.zaldera.mail.store.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Extends TransacterImpl, so callers can group several of these writes inside one transaction.
 */
public class ExtrasQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Rows come back ordered by created_at, with id breaking ties, so two operations created at the
   * same time still keep a fixed order. Cursor positions 0 to 8 follow the SELECT column order.
   * Every column except last_error uses !!, so a NULL there throws instead of reaching the mapper.
   */
  public fun <T : Any> operations(mapper: (
    id: String,
    account_id: String,
    type: String,
    payload: String,
    state: String,
    attempts: Long,
    last_error: String?,
    created_at: Long,
    updated_at: Long,
  ) -> T): Query<T> = Query(604627360, arrayOf("operation"), driver, "Extras.sq", "operations",
      """
      |SELECT operation.id, operation.account_id, operation.type, operation.payload, operation.state, operation.attempts, operation.last_error, operation.created_at, operation.updated_at FROM operation ORDER BY created_at, id
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getLong(8)!!
    )
  }

  public fun operations(): Query<Operation> = operations(::Operation)

  /**
   * Uses the same column mapping as operations, but the state filter runs in SQL. The row order is
   * the same created_at, then id.
   */
  public fun <T : Any> operationsInState(state: String, mapper: (
    id: String,
    account_id: String,
    type: String,
    payload: String,
    state: String,
    attempts: Long,
    last_error: String?,
    created_at: Long,
    updated_at: Long,
  ) -> T): Query<T> = OperationsInStateQuery(state) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getLong(8)!!
    )
  }

  public fun operationsInState(state: String): Query<Operation> = operationsInState(state, ::Operation)

  /**
   * Matches the email exactly. An address with no contact row gives an empty result, not zero, so
   * callers must handle the missing row.
   */
  public fun sentCount(email: String): Query<Long> = SentCountQuery(email) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * p and w are LIKE patterns with a backslash escape, so callers supply their own wildcards and
   * escape literal % and _. p is tested against both email and name_norm, and w only against
   * name_norm. Matches rank by sent_count, then received_count, then last_seen, all descending,
   * and lim caps how many rows come back.
   */
  public fun <T : Any> suggest(
    p: String,
    w: String,
    lim: Long,
    mapper: (
      email: String,
      name: String?,
    ) -> T,
  ): Query<T> = SuggestQuery(p, w, lim) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)
    )
  }

  public fun suggest(
    p: String,
    w: String,
    lim: Long,
  ): Query<Suggest> = suggest(p, w, lim, ::Suggest)

  /**
   * Orders by created_at, which putBookEntry assigns as a rising sequence. Entries therefore list
   * in first-insertion order, and later updates do not move them.
   */
  public fun <T : Any> book(mapper: (
    pattern: String,
    screen: String?,
    screen_account: String?,
    tray: String?,
    decided_at: Long,
    decided_by: String?,
  ) -> T): Query<T> = Query(534682525, arrayOf("sender_book"), driver, "Extras.sq", "book",
      """
      |SELECT pattern, screen, screen_account, tray, decided_at, decided_by FROM sender_book ORDER BY created_at, pattern
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getLong(4)!!,
      cursor.getString(5)
    )
  }

  public fun book(): Query<Book> = book(::Book)

  public fun <T : Any> marks(
    account_id: String,
    mark: String,
    mapper: (
      account_id: String,
      header_message_id: String,
      mark: String,
      value: String,
    ) -> T,
  ): Query<T> = MarksQuery(account_id, mark) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!
    )
  }

  public fun marks(account_id: String, mark: String): Query<Mark_index> = marks(account_id, mark, ::Mark_index)

  /**
   * INSERT OR REPLACE overwrites a row with the same id entirely, including created_at and
   * attempts, instead of failing. The returned QueryResult comes straight from driver.execute.
   */
  public fun insertOperation(
    id: String,
    account_id: String,
    type: String,
    payload: String,
    state: String,
    attempts: Long,
    last_error: String?,
    created_at: Long,
    updated_at: Long,
  ): QueryResult<Long> {
    // The integer is the statement's identifier for the driver, and 9 is the placeholder count,
    // which must equal the number of bind calls below.
    val result = driver.execute(690297210, """
        |INSERT OR REPLACE INTO operation(id, account_id, type, payload, state, attempts, last_error, created_at, updated_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 9) {
          var parameterIndex = 0
          bindString(parameterIndex++, id)
          bindString(parameterIndex++, account_id)
          bindString(parameterIndex++, type)
          bindString(parameterIndex++, payload)
          bindString(parameterIndex++, state)
          bindLong(parameterIndex++, attempts)
          // last_error may be null, and it is bound as SQL NULL.
          bindString(parameterIndex++, last_error)
          bindLong(parameterIndex++, created_at)
          bindLong(parameterIndex++, updated_at)
        }
    // Emitting "operation" makes live operations and operationsInState queries re-run after the
    // write.
    notifyQueries(690297210) { emit ->
      emit("operation")
    }
    return result
  }

  /**
   * Changes only state, attempts, last_error and updated_at. An unknown id matches no row, so
   * nothing is created. id is the last parameter to match the WHERE placeholder.
   */
  public fun updateOperation(
    state: String,
    attempts: Long,
    last_error: String?,
    updated_at: Long,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-466520726, """
        |UPDATE operation SET state = ?, attempts = ?, last_error = ?, updated_at = ? WHERE id = ?
        """.trimMargin(), 5) {
          var parameterIndex = 0
          bindString(parameterIndex++, state)
          bindLong(parameterIndex++, attempts)
          bindString(parameterIndex++, last_error)
          bindLong(parameterIndex++, updated_at)
          bindString(parameterIndex++, id)
        }
    notifyQueries(-466520726) { emit ->
      emit("operation")
    }
    return result
  }

  /**
   * Deleting an id that does not exist affects no rows and raises no error. Listeners are still
   * notified.
   */
  public fun deleteOperation(id: String): QueryResult<Long> {
    val result = driver.execute(-889813304, """DELETE FROM operation WHERE id = ?""", 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, id)
          }
    notifyQueries(-889813304) { emit ->
      emit("operation")
    }
    return result
  }

  /**
   * Upserts a contact keyed on email and accumulates its counts. For example, a row with received
   * 3, sent 1 and last_seen 100, touched with received 1, sent 0 and seen 90, ends with received
   * 4, sent 1 and last_seen 100. A null name keeps both the stored name and the stored name_norm.
   * A non-null name replaces both together.
   */
  public fun touchContact(
    email: String,
    name: String?,
    nameNorm: String,
    received: Long,
    sent: Long,
    seen: Long,
  ): QueryResult<Long> {
    val result = driver.execute(814249109, """
        |INSERT INTO contact(email, name, name_norm, received_count, sent_count, last_seen) VALUES (?, ?, ?, ?, ?, ?)
        |ON CONFLICT(email) DO UPDATE SET
        |    name = coalesce(excluded.name, contact.name),
        |    name_norm = CASE WHEN excluded.name IS NULL THEN contact.name_norm ELSE excluded.name_norm END,
        |    received_count = contact.received_count + excluded.received_count,
        |    sent_count = contact.sent_count + excluded.sent_count,
        |    last_seen = max(contact.last_seen, excluded.last_seen)
        """.trimMargin(), 6) {
          var parameterIndex = 0
          bindString(parameterIndex++, email)
          // A null name is bound as NULL, which the conflict clause reads as "keep the old name".
          bindString(parameterIndex++, name)
          bindString(parameterIndex++, nameNorm)
          bindLong(parameterIndex++, received)
          bindLong(parameterIndex++, sent)
          bindLong(parameterIndex++, seen)
        }
    // Notifies both sentCount and suggest queries, since both listen on contact.
    notifyQueries(814249109) { emit ->
      emit("contact")
    }
    return result
  }

  /**
   * A new pattern gets created_at equal to the current maximum plus one, and the first entry in an
   * empty table gets 1 through coalesce. Suppose existing entries have created_at values 1 and 2.
   * A new pattern gets 3. Re-putting the pattern with 1 keeps 1, because the conflict branch
   * leaves created_at untouched while every decision field takes the new values, including nulls.
   */
  public fun putBookEntry(
    pattern: String,
    screen: String?,
    screenAccount: String?,
    tray: String?,
    decidedAt: Long,
    decidedBy: String?,
  ): QueryResult<Long> {
    val result = driver.execute(1671766382, """
        |INSERT INTO sender_book(pattern, screen, screen_account, tray, decided_at, decided_by, created_at)
        |VALUES (?, ?, ?, ?, ?, ?, (SELECT coalesce(max(created_at), 0) + 1 FROM sender_book))
        |ON CONFLICT(pattern) DO UPDATE SET screen = excluded.screen, screen_account = excluded.screen_account, tray = excluded.tray,
        |    decided_at = excluded.decided_at, decided_by = excluded.decided_by
        """.trimMargin(), 6) {
          var parameterIndex = 0
          bindString(parameterIndex++, pattern)
          bindString(parameterIndex++, screen)
          bindString(parameterIndex++, screenAccount)
          bindString(parameterIndex++, tray)
          bindLong(parameterIndex++, decidedAt)
          bindString(parameterIndex++, decidedBy)
        }
    notifyQueries(1671766382) { emit ->
      emit("sender_book")
    }
    return result
  }

  /**
   * INSERT OR REPLACE overwrites any mark_index row that conflicts on a unique key instead of
   * failing. Any notified MarksQuery re-runs.
   */
  public fun putMark(
    account_id: String,
    header_message_id: String,
    mark: String,
    value_: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1590853304, """INSERT OR REPLACE INTO mark_index(account_id, header_message_id, mark, value) VALUES (?, ?, ?, ?)""",
        4) {
          var parameterIndex = 0
          bindString(parameterIndex++, account_id)
          bindString(parameterIndex++, header_message_id)
          bindString(parameterIndex++, mark)
          bindString(parameterIndex++, value_)
        }
    notifyQueries(-1590853304) { emit ->
      emit("mark_index")
    }
    return result
  }

  /**
   * Removes one mark from one message of one account. Other marks on that message stay.
   */
  public fun deleteMark(
    account_id: String,
    header_message_id: String,
    mark: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1930150708, """DELETE FROM mark_index WHERE account_id = ? AND header_message_id = ? AND mark = ?""",
        3) {
          var parameterIndex = 0
          bindString(parameterIndex++, account_id)
          bindString(parameterIndex++, header_message_id)
          bindString(parameterIndex++, mark)
        }
    notifyQueries(-1930150708) { emit ->
      emit("mark_index")
    }
    return result
  }

  /**
   * Removes the given mark from every message of the account in one statement.
   */
  public fun clearMarks(account_id: String, mark: String): QueryResult<Long> {
    val result = driver.execute(-149545299, """DELETE FROM mark_index WHERE account_id = ? AND mark = ?""", 2) {
          var parameterIndex = 0
          bindString(parameterIndex++, account_id)
          bindString(parameterIndex++, mark)
        }
    notifyQueries(-149545299) { emit ->
      emit("mark_index")
    }
    return result
  }

  /**
   * Registers on the whole operation table, so any write there re-runs this query, even writes to
   * rows in other states.
   */
  private inner class OperationsInStateQuery<out T : Any>(
    public val state: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("operation", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("operation", listener = listener)
    }

    /**
     * The state is bound again on every execution from the stored property, so re-runs after a
     * notification use the same filter.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1691952980, """
    |SELECT operation.id, operation.account_id, operation.type, operation.payload, operation.state, operation.attempts, operation.last_error, operation.created_at, operation.updated_at FROM operation WHERE state = ? ORDER BY created_at, id
    """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, state)
    }

    override fun toString(): String = "Extras.sq:operationsInState"
  }

  /**
   * Listens on contact, so touchContact writes refresh this count.
   */
  private inner class SentCountQuery<out T : Any>(
    public val email: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("contact", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("contact", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1309442083, """SELECT sent_count FROM contact WHERE email = ?""", mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, email)
    }

    override fun toString(): String = "Extras.sq:sentCount"
  }

  /**
   * Holds the two patterns and the limit, and re-applies them whenever a contact write triggers a
   * re-run.
   */
  private inner class SuggestQuery<out T : Any>(
    public val p: String,
    public val w: String,
    public val lim: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("contact", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("contact", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1060430416, """
    |SELECT email, name FROM contact
    |WHERE email LIKE ? ESCAPE '\' OR name_norm LIKE ? ESCAPE '\' OR name_norm LIKE ? ESCAPE '\'
    |ORDER BY sent_count DESC, received_count DESC, last_seen DESC
    |LIMIT ?
    """.trimMargin(), mapper, 4) {
      // The bind order p, p, w, lim must follow the placeholders: the email pattern, the first
      // name_norm pattern, the second name_norm pattern, then LIMIT.
      var parameterIndex = 0
      bindString(parameterIndex++, p)
      bindString(parameterIndex++, p)
      bindString(parameterIndex++, w)
      bindLong(parameterIndex++, lim)
    }

    override fun toString(): String = "Extras.sq:suggest"
  }

  /**
   * Listens on mark_index, so putMark, deleteMark and clearMarks refresh it for every account and
   * mark, not only the matching ones.
   */
  private inner class MarksQuery<out T : Any>(
    public val account_id: String,
    public val mark: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("mark_index", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("mark_index", listener = listener)
    }

    /**
     * Has no ORDER BY, so the row order is whatever SQLite returns and is not guaranteed.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-594966254, """SELECT account_id, header_message_id, mark, value FROM mark_index WHERE account_id = ? AND mark = ?""",
        mapper, 2) {
      var parameterIndex = 0
      bindString(parameterIndex++, account_id)
      bindString(parameterIndex++, mark)
    }

    override fun toString(): String = "Extras.sq:marks"
  }
}
