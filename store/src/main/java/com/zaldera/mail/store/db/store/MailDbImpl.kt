/*
 * Builds the SQLDelight database object and the schema that sets up or upgrades its SQLite
 * storage. One SqlDriver is shared by the transacter and the five query groups. create builds a
 * fresh version-4 database in one pass. migrate hands off to migrateWithCallbacks, which splits
 * the version range at each AfterVersion callback and runs migrateInternal on each slice. Within
 * each slice, migrateInternal applies the 1→2, 2→3 and 3→4 steps in order.
 */
package com.zaldera.mail.store.db.store

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.zaldera.mail.store.db.AccountQueries
import com.zaldera.mail.store.db.BodyQueries
import com.zaldera.mail.store.db.ExtrasQueries
import com.zaldera.mail.store.db.FolderQueries
import com.zaldera.mail.store.db.MailDb
import com.zaldera.mail.store.db.MessageQueries

import kotlin.math.min
import kotlin.reflect.KClass

/**
 * Gives callers the schema through MailDb::class, so they never name MailDbImpl; every read
 * returns the same Schema object.
 */
internal val KClass<MailDb>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = MailDbImpl.Schema

/**
 * Each call builds a new MailDbImpl on the given driver.
 */
internal fun KClass<MailDb>.newInstance(driver: SqlDriver): MailDb = MailDbImpl(driver)

/**
 * The transacter and every query group wrap the same driver, so statements from any group issued
 * inside transaction {} run in that driver's transaction.
 */
internal class MailDbImpl(
  driver: SqlDriver
) : TransacterImpl(driver), MailDb {
  // All five query groups are built eagerly in the constructor, each on the driver passed in.
  override val accountQueries: AccountQueries = AccountQueries(driver)

  override val bodyQueries: BodyQueries = BodyQueries(driver)

  override val extrasQueries: ExtrasQueries = ExtrasQueries(driver)

  override val folderQueries: FolderQueries = FolderQueries(driver)

  override val messageQueries: MessageQueries = MessageQueries(driver)

  // A database built by create at version 4 and one upgraded step by step from version 1 are meant
  // to end with the same tables and columns. Any DDL change therefore has to appear both in create
  // and in a migrateInternal step.
  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // This is the target version for a fresh database. Raising it needs a matching step in
    // migrateInternal and the new DDL in create.
    override val version: Long
      get() = 4

    // Every statement runs with a null identifier and 0 bound parameters. No table declares
    // foreign keys, so the order of the tables does not matter, but each index must come after its
    // table.
    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      driver.execute(null, """
          |CREATE TABLE account (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    email TEXT NOT NULL,
          |    display_name TEXT NOT NULL,
          |    own_addresses TEXT NOT NULL DEFAULT ''
          |)
          """.trimMargin(), 0)
      // One row per message_id. The html and plain columns each have a _blob companion, and all
      // four are nullable, so a body can have any of them missing.
      driver.execute(null, """
          |CREATE TABLE body (
          |    message_id TEXT NOT NULL PRIMARY KEY,
          |    html TEXT,
          |    html_blob TEXT,
          |    plain TEXT,
          |    plain_blob TEXT,
          |    reply_to TEXT NOT NULL,
          |    bcc TEXT NOT NULL,
          |    in_reply_to TEXT,
          |    refs TEXT NOT NULL,
          |    list_unsubscribe TEXT
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE attachment (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    message_id TEXT NOT NULL,
          |    ord INTEGER NOT NULL,
          |    part_id TEXT NOT NULL,
          |    file_name TEXT NOT NULL,
          |    mime_type TEXT NOT NULL,
          |    size INTEGER NOT NULL,
          |    content_id TEXT,
          |    is_inline INTEGER NOT NULL,
          |    downloaded INTEGER NOT NULL,
          |    blob TEXT
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE operation (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    account_id TEXT NOT NULL,
          |    type TEXT NOT NULL,
          |    payload TEXT NOT NULL,
          |    state TEXT NOT NULL,
          |    attempts INTEGER NOT NULL DEFAULT 0,
          |    last_error TEXT,
          |    created_at INTEGER NOT NULL,
          |    updated_at INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE contact (
          |    email TEXT NOT NULL PRIMARY KEY,
          |    name TEXT,
          |    name_norm TEXT NOT NULL,
          |    received_count INTEGER NOT NULL DEFAULT 0,
          |    sent_count INTEGER NOT NULL DEFAULT 0,
          |    last_seen INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      // The primary key on pattern allows one row per pattern. The same DDL appears in step 3→4
      // and must stay identical to this copy.
      driver.execute(null, """
          |CREATE TABLE sender_book (
          |    pattern TEXT NOT NULL PRIMARY KEY,
          |    screen TEXT,
          |    screen_account TEXT,
          |    tray TEXT,
          |    decided_at INTEGER NOT NULL,
          |    decided_by TEXT,
          |    created_at INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // The composite key holds at most one value per account, header Message-ID and mark.
      driver.execute(null, """
          |CREATE TABLE mark_index (
          |    account_id TEXT NOT NULL,
          |    header_message_id TEXT NOT NULL,
          |    mark TEXT NOT NULL,
          |    value TEXT NOT NULL,
          |    PRIMARY KEY (account_id, header_message_id, mark)
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE folder (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    account_id TEXT NOT NULL,
          |    server_id TEXT NOT NULL,
          |    name TEXT NOT NULL,
          |    role TEXT NOT NULL,
          |    parent_id TEXT,
          |    is_favorite INTEGER NOT NULL DEFAULT 0,
          |    is_subscribed INTEGER NOT NULL DEFAULT 1,
          |    ord INTEGER NOT NULL DEFAULT 0,
          |    is_label INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE folder_sync (
          |    folder_id TEXT NOT NULL PRIMARY KEY,
          |    uid_validity INTEGER NOT NULL,
          |    uid_next INTEGER NOT NULL,
          |    highest_modseq INTEGER,
          |    oldest_synced_uid INTEGER,
          |    last_sync INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // Same DDL as step 2→3, including the index created below.
      driver.execute(null, """
          |CREATE TABLE list_header (
          |    message_id TEXT NOT NULL PRIMARY KEY,
          |    is_list INTEGER NOT NULL,
          |    list_id TEXT,
          |    list_unsubscribe TEXT,
          |    one_click INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      // row_id INTEGER PRIMARY KEY aliases SQLite's rowid, while the text id has its own UNIQUE
      // constraint. The columns from th_automated onward are added by migrations. ALTER TABLE ADD
      // COLUMN appends columns at the end, so an upgraded table ends with the same column order as
      // this one.
      driver.execute(null, """
          |CREATE TABLE message (
          |    row_id INTEGER PRIMARY KEY,
          |    id TEXT NOT NULL UNIQUE,
          |    account_id TEXT NOT NULL,
          |    folder_id TEXT NOT NULL,
          |    role TEXT NOT NULL,
          |    conversation_id TEXT NOT NULL,
          |    uid INTEGER,
          |    header_message_id TEXT,
          |    from_email TEXT NOT NULL,
          |    from_name TEXT,
          |    to_list TEXT NOT NULL,
          |    cc_list TEXT NOT NULL,
          |    subject TEXT NOT NULL,
          |    preview TEXT NOT NULL,
          |    date INTEGER NOT NULL,
          |    seen INTEGER NOT NULL,
          |    flagged INTEGER NOT NULL,
          |    answered INTEGER NOT NULL,
          |    draft INTEGER NOT NULL,
          |    forwarded INTEGER NOT NULL,
          |    deleted INTEGER NOT NULL,
          |    keywords TEXT NOT NULL,
          |    has_attachments INTEGER NOT NULL,
          |    size INTEGER NOT NULL,
          |    pinned INTEGER NOT NULL,
          |    tab TEXT,
          |    -- cabeceras de hilo (ThreadingHeaders)
          |    th_message_id TEXT,
          |    th_in_reply_to TEXT,
          |    th_references TEXT NOT NULL,
          |    th_subject TEXT NOT NULL,
          |    th_date INTEGER NOT NULL,
          |    th_participants TEXT NOT NULL,
          |    th_folder_role TEXT NOT NULL,
          |    gm_thrid INTEGER,
          |    gm_msgid INTEGER,
          |    -- (Q1, versión 2) generado por una máquina (cron, avisos, boletines): se agrupa por asunto como en Outlook
          |    th_automated INTEGER NOT NULL DEFAULT 0,
          |    -- (PF2, versión 4) bandeja por tipo (Important/Updates/Receipts), tipo de recibo, porqué, importe y Portero
          |    tray TEXT,
          |    tray_kind TEXT,
          |    tray_why TEXT,
          |    tray_amount TEXT,
          |    screen INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE conversation (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    account_id TEXT NOT NULL,
          |    message_count INTEGER NOT NULL,
          |    unread_count INTEGER NOT NULL,
          |    has_attachments INTEGER NOT NULL,
          |    flagged INTEGER NOT NULL,
          |    has_draft INTEGER NOT NULL,
          |    participants TEXT NOT NULL,
          |    folder_ids TEXT NOT NULL,
          |    first_date INTEGER NOT NULL,
          |    last_date INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // Indexes follow all the tables because each needs its table to exist.
      driver.execute(null, "CREATE INDEX attachment_message ON attachment(message_id, ord)", 0)
      driver.execute(null, "CREATE INDEX operation_state ON operation(state, created_at)", 0)
      driver.execute(null, "CREATE INDEX folder_account ON folder(account_id, ord)", 0)
      driver.execute(null, "CREATE INDEX list_header_list ON list_header(is_list)", 0)
      driver.execute(null, "CREATE INDEX message_folder_date ON message(folder_id, date)", 0)
      driver.execute(null, "CREATE INDEX message_role_date ON message(role, date)", 0)
      driver.execute(null, "CREATE INDEX message_folder_seen ON message(folder_id, seen)", 0)
      driver.execute(null, "CREATE INDEX message_conversation ON message(conversation_id)", 0)
      driver.execute(null, "CREATE INDEX message_account_hdr ON message(account_id, header_message_id)", 0)
      driver.execute(null, "CREATE INDEX message_folder_uid ON message(folder_id, uid)", 0)
      // Partial index holding only rows with flagged = 1. A query can use it only if its WHERE
      // clause implies flagged = 1. The pinned index below works the same way with pinned = 1.
      driver.execute(null, "CREATE INDEX message_flagged_date ON message(date) WHERE flagged = 1", 0)
      driver.execute(null, "CREATE INDEX message_pinned ON message(conversation_id) WHERE pinned = 1", 0)
      // FTS5 full-text table with four indexed columns. unicode61 with remove_diacritics 2 folds
      // accented letters, so a search for "cafe" also matches "café". prefix '2 3' keeps extra
      // indexes for 2- and 3-character prefixes, which speeds up queries such as ab* or abc*.
      driver.execute(null, """
          |CREATE VIRTUAL TABLE message_fts USING fts5(
          |    subject, from_text, to_text, body,
          |    tokenize = 'unicode61 remove_diacritics 2',
          |    prefix = '2 3'
          |)
          """.trimMargin(), 0)
      return QueryResult.Unit
    }

    // Delegates to migrateWithCallbacks, which handles the callbacks.
    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> = MailDbImpl.Schema.migrateWithCallbacks(driver, oldVersion,
        newVersion, *callbacks)

    // Each step has two guards: oldVersion must be at most N, and newVersion must be at least N+1.
    // For migrateInternal(1, 3), step 1→2 runs (1 ≤ 1, 2 ≤ min(2,3)) and so does step 2→3 (3 ≤
    // min(3,3)). Step 3→4 is skipped (4 ≤ min(4,3) is false). Steps run in sequence, so each one
    // sees the changes made before it.
    private fun migrateInternal(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
    ): QueryResult.Value<Unit> = QueryResult.Unit.also {
      if (oldVersion <= 1) {
        if (1 + 1L <= min(2, newVersion)) {
          // DEFAULT 0 fills the new column for every existing row, so the UPDATE below only has to
          // set the 1s.
          driver.execute(null, "ALTER TABLE message ADD COLUMN th_automated INTEGER NOT NULL DEFAULT 0", 0)

          // Backfills th_automated = 1 for inbox rows in the OTHER tab and for known machine
          // subject prefixes or sender local parts. SQLite's LIKE ignores case for ASCII letters,
          // so ROOT@host also matches 'root@%'.
          driver.execute(null, """
              |UPDATE message SET th_automated = 1
              |WHERE (role = 'INBOX' AND tab = 'OTHER')
              |   OR subject LIKE 'Cron <%' OR subject LIKE 'Anacron job %'
              |   OR from_email LIKE 'root@%' OR from_email LIKE 'cron@%' OR from_email LIKE 'daemon@%'
              |   OR from_email LIKE 'mailer-daemon@%' OR from_email LIKE 'postmaster@%' OR from_email LIKE 'logwatch@%'
              |   OR from_email LIKE 'monit@%' OR from_email LIKE 'nagios@%' OR from_email LIKE 'zabbix@%'
              |   OR from_email LIKE 'fail2ban@%' OR from_email LIKE 'www-data@%' OR from_email LIKE 'wordpress@%'
              """.trimMargin(), 0)

          driver.execute(null, """
              |UPDATE message SET tab = 'OTHER'
              |WHERE role = 'INBOX' AND th_automated = 1 AND (tab IS NULL OR tab = 'FOCUSED')
              |  AND NOT EXISTS (SELECT 1 FROM sender_rule r WHERE r.tab = 'FOCUSED'
              |                  AND (r.pattern = lower(message.from_email) OR lower(message.from_email) LIKE '%' || r.pattern))
              """.trimMargin(), 0)
        }
      }
      if (oldVersion <= 2) {
        if (2 + 1L <= min(3, newVersion)) {
          // Creates list_header and its index with the same DDL as create.
          driver.execute(null, """
              |CREATE TABLE list_header (
              |    message_id TEXT NOT NULL PRIMARY KEY,
              |    is_list INTEGER NOT NULL,
              |    list_id TEXT,
              |    list_unsubscribe TEXT,
              |    one_click INTEGER NOT NULL DEFAULT 0
              |)
              """.trimMargin(), 0)

          driver.execute(null, "CREATE INDEX list_header_list ON list_header(is_list)", 0)
        }
      }
      if (oldVersion <= 3) {
        if (3 + 1L <= min(4, newVersion)) {
          // Appends the five 3→4 columns. screen is NOT NULL, so it needs DEFAULT 0 to fill the
          // existing rows.
          driver.execute(null, "ALTER TABLE message ADD COLUMN tray TEXT", 0)

          driver.execute(null, "ALTER TABLE message ADD COLUMN tray_kind TEXT", 0)

          driver.execute(null, "ALTER TABLE message ADD COLUMN tray_why TEXT", 0)

          driver.execute(null, "ALTER TABLE message ADD COLUMN tray_amount TEXT", 0)

          driver.execute(null, "ALTER TABLE message ADD COLUMN screen INTEGER NOT NULL DEFAULT 0", 0)

          // Only inbox rows get a tray: tab OTHER maps to UPDATES, and any other tab, including
          // NULL, maps to IMPORTANT because NULL = 'OTHER' is not true. Rows outside the inbox
          // keep a NULL tray.
          driver.execute(null, "UPDATE message SET tray = CASE WHEN tab = 'OTHER' THEN 'UPDATES' ELSE 'IMPORTANT' END WHERE role = 'INBOX'", 0)

          driver.execute(null, """
              |CREATE TABLE sender_book (
              |    pattern TEXT NOT NULL PRIMARY KEY,
              |    screen TEXT,
              |    screen_account TEXT,
              |    tray TEXT,
              |    decided_at INTEGER NOT NULL,
              |    decided_by TEXT,
              |    created_at INTEGER NOT NULL
              |)
              """.trimMargin(), 0)

          // Copies each sender_rule into sender_book. A FOCUSED tab becomes tray IMPORTANT and
          // anything else becomes OTHER. decided_at is 0, the screen fields are NULL, and the
          // original created_at is kept.
          driver.execute(null, """
              |INSERT INTO sender_book(pattern, screen, screen_account, tray, decided_at, decided_by, created_at)
              |SELECT pattern, NULL, NULL, CASE WHEN tab = 'FOCUSED' THEN 'IMPORTANT' ELSE 'OTHER' END, 0, NULL, created_at FROM sender_rule
              """.trimMargin(), 0)

          // Runs only after the INSERT above, which still reads sender_rule.
          driver.execute(null, "DROP TABLE sender_rule", 0)

          // Creates mark_index with the same DDL and composite key as create.
          driver.execute(null, """
              |CREATE TABLE mark_index (
              |    account_id TEXT NOT NULL,
              |    header_message_id TEXT NOT NULL,
              |    mark TEXT NOT NULL,
              |    value TEXT NOT NULL,
              |    PRIMARY KEY (account_id, header_message_id, mark)
              |)
              """.trimMargin(), 0)
        }
      }
    }

    // Runs the step migrations in order, invoking each callback right after its version is reached.
    private fun migrateWithCallbacks(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> {
      // Version at which the next slice starts, moved forward after each callback.
      var lastVersion = oldVersion
      // Keeps callbacks with oldVersion ≤ afterVersion < newVersion and runs them in ascending
      // order. For example, with old 1, new 4 and callbacks at 2 and 5, the callback at 5 is
      // dropped. Then migrateInternal(1, 3) runs steps 1→2 and 2→3, the callback block at 2 runs,
      // and lastVersion becomes 3.
      callbacks
          .filter { oldVersion <= it.afterVersion && it.afterVersion < newVersion }
          .sortedBy { it.afterVersion }
          .forEach { callback ->
            MailDbImpl.Schema.migrateInternal(driver, lastVersion, callback.afterVersion + 1)
            callback.block(driver)
            lastVersion = callback.afterVersion + 1
          }
      // Finishes the range after the last callback, or the whole range when no callback was kept.
      // In the example above this runs migrateInternal(3, 4), which applies step 3→4.
      if (lastVersion < newVersion) {
        MailDbImpl.Schema.migrateInternal(driver, lastVersion, newVersion)
      }
      return QueryResult.Unit
    }
  }
}
