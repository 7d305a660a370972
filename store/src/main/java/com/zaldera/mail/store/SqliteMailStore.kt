package com.zaldera.mail.store

import com.zaldera.mail.core.api.MailStore
import com.zaldera.mail.core.api.MailStoreWriter
import com.zaldera.mail.core.api.SearchIndex
import java.nio.file.Path
import java.time.Clock
import java.time.ZoneId

/**
 * Opens the SQLite-backed mail store and wires the [Database] connection together with the
 * [BlobStore].
 */
object SqliteMailStore {

    /** Open the store rooted at [dataDir] with the given [zone] and [clock]. */
    fun open(
        dataDir: Path = DataDirs.dataDir(),
        zone: ZoneId = ZoneId.systemDefault(),
        clock: Clock = Clock.systemUTC(),
    ): Opened {
        // The database file and blob directory both live under dataDir.
        val db = Database(dataDir.resolve("mail.db"))
        val store = SqliteStore(db, BlobStore(dataDir.resolve("blobs")), zone, clock)
        return Opened(store)
    }

    /**
     * One SqliteStore backs all three views, and close shuts it for every one of them.
     */
    class Opened(val sqlite: SqliteStore) {
        val store: MailStore get() = sqlite
        val writer: MailStoreWriter get() = sqlite
        val search: SearchIndex get() = sqlite
        val close: () -> Unit = { sqlite.close() }
    }
}
