/*
 * Runs a mail search by turning the query text into a full-text MATCH expression plus SQL filters
 * on the message table, and returns hits up to the given limit. search builds the WHERE clause and
 * its bound arguments side by side, then hands them to filterOnly when there are no free-text
 * terms or to ranked otherwise. ranked scores full-text matches, loads their summaries and builds
 * highlighted snippets. Each fragment appended to where must push its values onto args in the same
 * order, because binding is positional.
 */
package com.zaldera.mail.store

import com.zaldera.mail.core.api.SearchHit
import com.zaldera.mail.core.api.SearchQuery
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.core.model.MessageSummary
import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.SQLException
import java.time.Clock
import java.time.LocalDate
import java.time.ZoneId

/** Search over the FTS5 index: parsed query → MATCH expression, scored by bm25 × recency decay,
 *  with highlighted snippets. Relative dates resolve against the injected [clock] in [zone]. */
class SearchEngine(
  private val store: SqliteStore,
  private val zone: ZoneId,
  private val clock: Clock,
) {
  fun search(c: Connection, query: SearchQuery, limit: Int): List<SearchHit> {
    if (limit <= 0) return emptyList()
    // Relative dates in the query text resolve against this day in zone, so a fixed clock gives
    // repeatable results.
    val today = LocalDate.now(clock.withZone(zone))
    val p = SearchSyntax.parse(query.text, today)
    // Blank from/to values are treated as absent rather than matched as empty strings.
    val from = query.from?.takeIf { it.isNotBlank() }
    val to = query.to?.takeIf { it.isNotBlank() }
    val match = SearchSyntax.matchExpression(p, from, to)
    val neg = SearchSyntax.negationExpression(p)
    val where = StringBuilder("1 = 1")
    val args = ArrayList<Any?>()

    query.accountId?.let { where.append(" AND m.account_id = ?"); args += it.value }
    query.folderId?.let { where.append(" AND m.folder_id = ?"); args += it.value }
    // An explicit field on query wins over the same filter parsed from the text.
    val hasFile = query.hasAttachments ?: p.hasAttachment
    hasFile?.let { where.append(" AND m.has_attachments = ?"); args += it }
    val flag = query.flagged ?: p.flagged
    flag?.let { where.append(" AND m.flagged = ?"); args += it }
    val unreadWanted = query.unread ?: p.unread
    // The column stores seen, so unread=true binds false.
    unreadWanted?.let { where.append(" AND m.seen = ?"); args += !it }
    // Taking the latest lower bound and the earliest upper bound applies both sources at once:
    // query.after on March 1 and a parsed after of March 10 gives March 10.
    listOfNotNull(query.after, p.after).maxOrNull()?.let {
      where.append(" AND m.date >= ?"); args += it.atStartOfDay(zone).toInstant().toEpochMilli()
    }
    listOfNotNull(query.before, p.before).minOrNull()?.let {
      where.append(" AND m.date < ?"); args += it.atStartOfDay(zone).toInstant().toEpochMilli()
    }
    // Each account term keeps every known account whose folded id or email equals it, or whose
    // email or name starts with it.
    if (p.accounts.isNotEmpty()) {
      val known = store.accounts(c)
      val ids = p.accounts.flatMap { want ->
        val w = Codec.fold(want)
        known.filter { (id, email, name) ->
          Codec.fold(id) == w || Codec.fold(email) == w ||
            Codec.fold(email).startsWith(w) || Codec.fold(name).startsWith(w)
        }.map { it.first }.ifEmpty { listOf(want) }   // unresolved: use the raw value as an account id
      }.distinct()
      where.append(" AND m.account_id IN (" + ids.joinToString(",") { "?" } + ")")
      // Terms that resolve to no account still add their raw text as an id, so the filter narrows
      // the results instead of being dropped.
      args.addAll(ids)
    }
    // Each folder term adds its own AND, so several folder terms must all hold.
    for (f in p.folders) {
      val role = SearchSyntax.roleOf(f)
      if (role != null) {
        where.append(" AND m.role = ?"); args += role.name
      } else {
        val w = Codec.fold(f)
        // Non-role terms are matched in memory against every folder, either exactly on name or
        // server id, or as a prefix of the name.
        val ids = c.prepareStatement("SELECT id, name, server_id FROM folder")
          .use { it.executeQuery().use { rs -> buildList { while (rs.next()) add(Triple(rs.getString(1), rs.getString(2), rs.getString(3))) } } }
          .filter { (_, name, server) ->
            Codec.fold(name) == w || Codec.fold(server) == w || Codec.fold(name).startsWith(w)
          }.map { it.first }
        // A folder term that names no folder can match nothing, so the search stops before running
        // SQL.
        if (ids.isEmpty()) return emptyList()
        where.append(" AND m.folder_id IN (" + ids.joinToString(",") { "?" } + ")")
        args.addAll(ids)
      }
    }
    // Messages matching the negated terms are excluded by rowid through a subquery.
    if (neg != null) {
      where.append(" AND m.row_id NOT IN (SELECT rowid FROM message_fts WHERE message_fts MATCH ?)")
      args += neg
    }
    return try {
      if (match == null) filterOnly(c, where.toString(), args, limit)
      else ranked(c, match, where.toString(), args, limit, Highlighter.terms(p.groups.flatten() + p.subject))
    } catch (e: SQLException) {
      emptyList()      // SQL errors (e.g. a malformed MATCH expression) yield no hits
    }
  }

  /** No free-text terms: plain filtered list, newest first. */
  private fun filterOnly(c: Connection, where: String, args: List<Any?>, limit: Int): List<SearchHit> {
    val sql = "SELECT m.row_id, m.id, m.account_id, m.folder_id, m.conversation_id, m.uid, m.header_message_id, " +
      "m.from_email, m.from_name, m.to_list, m.cc_list, m.subject, m.preview, m.date, m.seen, m.flagged, m.answered, " +
      "m.draft, m.forwarded, m.deleted, m.keywords, m.has_attachments, m.size, m.pinned, m.tab, m.tray, m.tray_kind, " +
      "m.tray_why, m.tray_amount, m.screen FROM message m WHERE $where ORDER BY m.date DESC, m.row_id DESC LIMIT ?"
    return c.prepareStatement(sql).use { ps ->
      bindAll(ps, (args + limit).toTypedArray())
      ps.executeQuery().use { rs -> buildList {
        while (rs.next()) MessageRows.summary(rs).let { m -> add(SearchHit(m, m.preview, 0.0)) }
      } }
    }
  }

  private fun ranked(
    c: Connection, match: String, where: String, args: List<Any?>, limit: Int,
    highlight: List<Highlighter.Needle>,
  ): List<SearchHit> {
    // Recency factor example: age 0 gives 1.0, 30 days gives 0.8, and very old mail approaches
    // 0.6. Future dates are clamped to 1.0 by max(0, …).
    val now = clock.millis()
    // bm25 is lower-is-better, so it is negated to a higher-is-better score, then damped by age (30-day scale).
    val sql = "SELECT m.row_id, -bm25(message_fts, 6.0, 3.0, 1.5, 1.0) * " +
      "(0.6 + 0.4 / (1.0 + max(0, ? - m.date) / 2592000000.0)) AS score " +
      "FROM message_fts JOIN message m ON m.row_id = message_fts.rowid WHERE message_fts MATCH ? AND $where " +
      "ORDER BY score DESC, m.date DESC, m.row_id DESC LIMIT ?"
    val top = c.prepareStatement(sql).use { ps ->
      bindAll(ps, (listOf(now, match) + args + limit).toTypedArray())
      ps.executeQuery().use { rs -> buildList { while (rs.next()) add(rs.getLong(1) to rs.getDouble(2)) } }
    }
    if (top.isEmpty()) return emptyList()
    // IN returns rows in no set order, so summaries go into a map and rank order comes from top.
    val summaries = c.prepareStatement("SELECT m.row_id, m.id, m.account_id, m.folder_id, m.conversation_id, m.uid, " +
      "m.header_message_id, m.from_email, m.from_name, m.to_list, m.cc_list, m.subject, m.preview, m.date, m.seen, " +
      "m.flagged, m.answered, m.draft, m.forwarded, m.deleted, m.keywords, m.has_attachments, m.size, m.pinned, m.tab, " +
      "m.tray, m.tray_kind, m.tray_why, m.tray_amount, m.screen FROM message m WHERE m.row_id IN (" +
      top.joinToString(",") { "?" } + ")").use { ps ->
      bindAll(ps, top.map { it.first }.toTypedArray())
      ps.executeQuery().use { rs -> buildList { while (rs.next()) add(rs.getLong(1) to MessageRows.summary(rs)) } }
    }.toMap()
    val snippets = HashMap<Long, String>()
    // One statement is reused for every hit. The body and subject are passed to the highlighter.
    c.prepareStatement("SELECT subject, body FROM message_fts WHERE rowid = ?").use { ps ->
      for ((rowId, _) in top) {
        ps.setLong(1, rowId)
        ps.executeQuery().use { rs ->
          if (rs.next()) Highlighter.snippet(highlight, rs.getString(2) ?: "", rs.getString(1) ?: "")?.let { snippets[rowId] = it }
        }
      }
    }
    // Hits whose summary row is missing are skipped. A null or blank snippet falls back to the
    // preview.
    return top.mapNotNull { (rowId, score) ->
      val m = summaries[rowId] ?: return@mapNotNull null
      SearchHit(m, snippets[rowId]?.ifBlank { null } ?: m.preview, score)
    }
  }
}
