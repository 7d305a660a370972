/*
 * Defines the database entry point as a Transacter that exposes five query groups. Its companion
 * gets the schema and creates instances from a SqlDriver by calling the schema and newInstance
 * extensions on MailDb::class. It also lists table names by hand.
 */
package com.zaldera.mail.store.db

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.zaldera.mail.store.db.store.newInstance
import com.zaldera.mail.store.db.store.schema

interface MailDb : Transacter {
    val accountQueries: AccountQueries

    val bodyQueries: BodyQueries

    val extrasQueries: ExtrasQueries

    val folderQueries: FolderQueries

    val messageQueries: MessageQueries

    companion object {
        /**
         * Declared as a getter, so every read calls the schema extension again instead of keeping
         * a stored value.
         */
        val Schema: SqlSchema<QueryResult.Value<Unit>>
            get() = MailDb::class.schema

        /**
         * Operator invoke lets callers write MailDb(driver), which hands the driver to
         * newInstance.
         */
        operator fun invoke(driver: SqlDriver): MailDb = MailDb::class.newInstance(driver)

        /**
         * Each call builds a new list of thirteen alphabetical table names. That is more than the
         * five query groups above, and a new table must be added here by hand.
         */
        fun allTableNames(): List<String> = listOf(
            "account",
            "attachment",
            "body",
            "contact",
            "conversation",
            "folder",
            "folder_sync",
            "list_header",
            "mark_index",
            "message",
            "message_fts",
            "operation",
            "sender_book",
        )
    }
}
