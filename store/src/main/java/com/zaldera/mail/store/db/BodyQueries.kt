/*
 * Builds typed SQLDelight queries and write statements over the body and attachment tables of a
 * local mail store, all running through one shared SqlDriver. Each read method wraps a private
 * Query subclass that holds its bind arguments and runs its SELECT only when a caller executes it,
 * turning each cursor row into a value through a mapper lambda. Each write method runs its
 * statement and then calls notifyQueries with the table it changed, so that live queries
 * registered on that table are told to run again. blobRefs reads both tables and so subscribes to
 * both names.
 */
package com.zaldera.mail.store.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

public class BodyQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Reads columns by position, 0 to 9, in the order of the SELECT in BodyQuery, so the mapper's
   * parameters and that column list must change together; columns fetched with !! throw a
   * NullPointerException if the row holds NULL there.
   */
  public fun <T : Any> body(message_id: String, mapper: (
    message_id: String,
    html: String?,
    html_blob: String?,
    plain: String?,
    plain_blob: String?,
    reply_to: String,
    bcc: String,
    in_reply_to: String?,
    refs: String,
    list_unsubscribe: String?,
  ) -> T): Query<T> = BodyQuery(message_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8)!!,
      cursor.getString(9)
    )
  }

  /**
   * Wraps the generic overload with a mapper that builds a Body; the lambda names its first
   * parameter message_id_ so it does not shadow the method's message_id argument.
   */
  public fun body(message_id: String): Query<Body> = body(message_id) { message_id_, html,
      html_blob, plain, plain_blob, reply_to, bcc, in_reply_to, refs, list_unsubscribe ->
    Body(
      message_id_,
      html,
      html_blob,
      plain,
      plain_blob,
      reply_to,
      bcc,
      in_reply_to,
      refs,
      list_unsubscribe
    )
  }

  /**
   * Yields every attachment row of one message in ascending ord order; integer columns come
   * through getLong, so is_inline and downloaded arrive as Long values rather than Booleans.
   */
  public fun <T : Any> attachments(message_id: String, mapper: (
    id: String,
    message_id: String,
    ord: Long,
    part_id: String,
    file_name: String,
    mime_type: String,
    size: Long,
    content_id: String?,
    is_inline: Long,
    downloaded: Long,
    blob: String?,
  ) -> T): Query<T> = AttachmentsQuery(message_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getString(7),
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getString(10)
    )
  }

  public fun attachments(message_id: String): Query<Attachment> = attachments(message_id) { id,
      message_id_, ord, part_id, file_name, mime_type, size, content_id, is_inline, downloaded,
      blob ->
    Attachment(
      id,
      message_id_,
      ord,
      part_id,
      file_name,
      mime_type,
      size,
      content_id,
      is_inline,
      downloaded,
      blob
    )
  }

  /**
   * Same column layout and mapping as attachments, but the row is chosen by id rather than by
   * message_id.
   */
  public fun <T : Any> attachment(id: String, mapper: (
    id: String,
    message_id: String,
    ord: Long,
    part_id: String,
    file_name: String,
    mime_type: String,
    size: Long,
    content_id: String?,
    is_inline: Long,
    downloaded: Long,
    blob: String?,
  ) -> T): Query<T> = AttachmentQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getString(7),
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getString(10)
    )
  }

  public fun attachment(id: String): Query<Attachment> = attachment(id) { id_, message_id, ord,
      part_id, file_name, mime_type, size, content_id, is_inline, downloaded, blob ->
    Attachment(
      id_,
      message_id,
      ord,
      part_id,
      file_name,
      mime_type,
      size,
      content_id,
      is_inline,
      downloaded,
      blob
    )
  }

  /**
   * Yields one Long, the number of places in body and attachment that refer to the given hash.
   */
  public fun blobRefs(hash: String?): Query<Long> = BlobRefsQuery(hash) { cursor ->
    cursor.getLong(0)!!
  }

  public fun upsertBody(
    message_id: String,
    html: String?,
    html_blob: String?,
    plain: String?,
    plain_blob: String?,
    reply_to: String,
    bcc: String,
    in_reply_to: String?,
    refs: String,
    list_unsubscribe: String?,
  ): QueryResult<Long> {
    // INSERT OR REPLACE makes this an upsert: when the new row conflicts with an existing key,
    // SQLite deletes the old row and inserts this one, so every column is overwritten, including
    // those passed as null.
    val result = driver.execute(-1717809436, """
        |INSERT OR REPLACE INTO body(message_id, html, html_blob, plain, plain_blob, reply_to, bcc, in_reply_to, refs, list_unsubscribe)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 10) {
          // Indexes 0 to 9 must follow the column list of the INSERT above; bindString accepts
          // null for the nullable columns.
          bindString(0, message_id)
          bindString(1, html)
          bindString(2, html_blob)
          bindString(3, plain)
          bindString(4, plain_blob)
          bindString(5, reply_to)
          bindString(6, bcc)
          bindString(7, in_reply_to)
          bindString(8, refs)
          bindString(9, list_unsubscribe)
        }
    // Runs after the write, so listeners on "body" (BodyQuery and BlobRefsQuery) re-query data
    // that already holds the change.
    notifyQueries(-1717809436) { emit ->
      emit("body")
    }
    return result
  }

  public fun deleteBody(message_id: String): QueryResult<Long> {
    // Deletes only the body row; the message's attachment rows are removed separately through
    // deleteAttachments.
    val result = driver.execute(758717792, """DELETE FROM body WHERE message_id = ?""", 1) {
          bindString(0, message_id)
        }
    notifyQueries(758717792) { emit ->
      emit("body")
    }
    return result
  }

  public fun insertAttachment(
    id: String,
    message_id: String,
    ord: Long,
    part_id: String,
    file_name: String,
    mime_type: String,
    size: Long,
    content_id: String?,
    is_inline: Long,
    downloaded: Long,
    blob: String?,
  ): QueryResult<Long> {
    // Same upsert pattern as upsertBody, with eleven bound values; ord, size, is_inline and
    // downloaded are bound as integers.
    val result = driver.execute(428849647, """
        |INSERT OR REPLACE INTO attachment(id, message_id, ord, part_id, file_name, mime_type, size, content_id, is_inline, downloaded, blob)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 11) {
          bindString(0, id)
          bindString(1, message_id)
          bindLong(2, ord)
          bindString(3, part_id)
          bindString(4, file_name)
          bindString(5, mime_type)
          bindLong(6, size)
          bindString(7, content_id)
          bindLong(8, is_inline)
          bindLong(9, downloaded)
          bindString(10, blob)
        }
    // Notifies "attachment", which reaches AttachmentsQuery, AttachmentQuery and BlobRefsQuery.
    notifyQueries(428849647) { emit ->
      emit("attachment")
    }
    return result
  }

  public fun deleteAttachments(message_id: String): QueryResult<Long> {
    // Removes every attachment row of the message in one statement, whatever their count.
    val result = driver.execute(-1953311182, """DELETE FROM attachment WHERE message_id = ?""", 1) {
          bindString(0, message_id)
        }
    notifyQueries(-1953311182) { emit ->
      emit("attachment")
    }
    return result
  }

  public fun setAttachmentBlob(blob: String?, id: String): QueryResult<Long> {
    // Sets downloaded to 1 together with the blob value, even when blob is null; a missing id
    // matches no row and changes nothing.
    val result = driver.execute(-2012907121, """UPDATE attachment SET blob = ?, downloaded = 1 WHERE id = ?""",
        2) {
          // The blob comes first and the id second, matching the order of the two placeholders in
          // the UPDATE.
          bindString(0, blob)
          bindString(1, id)
        }
    notifyQueries(-2012907121) { emit ->
      emit("attachment")
    }
    return result
  }

  /**
   * Inner class so that it can reach the outer driver; it keeps message_id so each execution,
   * including a re-run after a notification, binds the same key.
   */
  private inner class BodyQuery<out T : Any>(
    public val message_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Subscribes only to "body", the same name that upsertBody and deleteBody emit.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("body", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("body", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-311344299, """SELECT body.message_id, body.html, body.html_blob, body.plain, body.plain_blob, body.reply_to, body.bcc, body.in_reply_to, body.refs, body.list_unsubscribe FROM body WHERE message_id = ?""", mapper, 1) {
      bindString(0, message_id)
    }

    override fun toString(): String = "Body.sq:body"
  }

  private inner class AttachmentsQuery<out T : Any>(
    public val message_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("attachment", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("attachment", listener = listener)
    }

    /**
     * ORDER BY ord gives a stable order; rows with equal ord values come back in an order SQLite
     * does not fix.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1839791459, """SELECT attachment.id, attachment.message_id, attachment.ord, attachment.part_id, attachment.file_name, attachment.mime_type, attachment.size, attachment.content_id, attachment.is_inline, attachment.downloaded, attachment.blob FROM attachment WHERE message_id = ? ORDER BY ord""", mapper, 1) {
      bindString(0, message_id)
    }

    override fun toString(): String = "Body.sq:attachments"
  }

  private inner class AttachmentQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("attachment", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("attachment", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1326125206, """SELECT attachment.id, attachment.message_id, attachment.ord, attachment.part_id, attachment.file_name, attachment.mime_type, attachment.size, attachment.content_id, attachment.is_inline, attachment.downloaded, attachment.blob FROM attachment WHERE id = ?""", mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Body.sq:attachment"
  }

  /**
   * Takes a nullable hash, and the SQL text is built on each execution from whether hash is null.
   */
  private inner class BlobRefsQuery<out T : Any>(
    public val hash: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      // Registers on both table names, since the count reads from both and a write to either can
      // change it.
      driver.addListener("body", "attachment", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("body", "attachment", listener = listener)
    }

    // A null hash needs "IS" so that rows with a NULL blob column are counted.
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT
    |  (SELECT count(*) FROM body WHERE html_blob ${ if (hash == null) "IS" else "=" } ? OR plain_blob ${ if (hash == null) "IS" else "=" } ?) +
    |  (SELECT count(*) FROM attachment WHERE blob ${ if (hash == null) "IS" else "=" } ?)
    """.trimMargin(), mapper, 3) {
      // All three placeholders get the same hash. A body row counts once even when html_blob and
      // plain_blob both match, because of the OR: with one such body row and two attachments
      // holding the hash, the result is 1 + 2 = 3.
      bindString(0, hash)
      bindString(1, hash)
      bindString(2, hash)
    }

    override fun toString(): String = "Body.sq:blobRefs"
  }
}
