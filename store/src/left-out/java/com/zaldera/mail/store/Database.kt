package com.zaldera.mail.store

import app.cash.sqldelight.Query
import app.cash.sqldelight.driver.jdbc.JdbcDriver
import com.zaldera.mail.store.db.MailDb
import java.nio.file.Files
import java.nio.file.Path
import java.sql.Connection
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Base de datos única de la app sobre SQLite empotrada con SQLDelight.
 *
 * Arquitectura:
 * - UNA conexión JDBC **dedicada por hilo**, guardada en un ThreadLocal.
 * - **Un único hilo escritor** dedicado ([writeDispatcher]) que ejecuta las
 *   transacciones (serializadas por [writeMutex]).
 * - Varias **lectoras** en paralelo (WAL) sobre un pool ([readDispatcher]).
 *
 * Las transacciones anidadas reusan la misma Connection (no abren segunda tx).
 */
class Database(
    val file: Path,
    private val readers: Int = 3,
) : AutoCloseable {

    val driver: ThreadDriver
    val db: MailDb

    /**
     * Each thread keeps one connection for its whole life. The writer thread's connection is
     * writable, and every other thread's connection is opened with query_only. A connection is
     * only used by the thread that owns it.
     */
    private val local = ThreadLocal<Connection>()
    /**
     * This holds every connection ever opened, so close() can reach reader connections from a
     * thread that does not own them.
     */
    private val all = ConcurrentLinkedQueue<Connection>()
    private val readerPool: ExecutorService
    private val writerPool: ExecutorService
    private val writerThread: Thread
    /** Hilo único del escritor (serializa las transacciones). */
    val writeDispatcher: ExecutorCoroutineDispatcher
    /** Pool de lectores en paralelo (WAL). */
    val readDispatcher: CoroutineDispatcher
    private val writeMutex = Mutex()

    /** Elemento de contexto que marca una transacción en curso en esta coroutine. */
    private class Tx : AbstractCoroutineContextElement(Key) {
        companion object Key : CoroutineContext.Key<Tx>
    }

    /** Tablas escritas en la transacción en curso (se publican al confirmar). */
    private val dirty = HashSet<Table>()
    /** Acciones a ejecutar tras el commit. */
    private val afterCommit = ArrayList<() -> Unit>()
    /** Contadores de versión por tabla: cambian tras cada commit. */
    private val versions = MutableStateFlow(LongArray(Table.entries.size))

    /**
     * Memoria de SQLite, configurable por propiedades del sistema:
     * - mmap_size: -Donebmail.sqlite.mmapMb=N (0 por defecto).
     * - cache_size del escritor: -Donebmail.sqlite.cacheMb=N (16 por defecto).
     * - cache_size de las lectoras: -Donebmail.sqlite.readerCacheMb=N (8 por defecto).
     */
    private val MMAP_BYTES = (System.getProperty("onebmail.sqlite.mmapMb")?.toLongOrNull() ?: 0L) * 1024 * 1024
    private val CACHE_KB_WRITER = (System.getProperty("onebmail.sqlite.cacheMb")?.toLongOrNull() ?: 16L) * 1000
    private val CACHE_KB_READER = (System.getProperty("onebmail.sqlite.readerCacheMb")?.toLongOrNull() ?: 8L) * 1000

    init {
        writerPool = Executors.newSingleThreadExecutor { r ->
            Thread(r, "1bmail-db-writer").apply { isDaemon = true }
        }
        writeDispatcher = writerPool.asCoroutineDispatcher()

        driver = ThreadDriver()
        db = MailDb(driver)

        Files.createDirectories(file.toAbsolutePath().parent)
        val n = AtomicInteger()
        readerPool = Executors.newFixedThreadPool(readers) { r ->
            Thread(r, "1bmail-db-reader-${n.incrementAndGet()}").apply { isDaemon = true }
        }
        readDispatcher = readerPool.asCoroutineDispatcher()
        // Identificar el hilo del escritor para que sus conexiones sean escribibles.
        writerThread = writerPool.submit(Callable { Thread.currentThread() }).get()
        // Migración / creación en el hilo del escritor.
        try {
            writerPool.submit(Runnable { migrate(connection(true)) }).get()
        } catch (t: Throwable) {
            runCatching {
                writerPool.submit(Runnable {
                    local.get()?.let { c -> runCatching { exec(c, "ROLLBACK") }; c.close() }
                }).get()
            }
            all.forEach { runCatching { it.close() } }
            writerPool.shutdown(); readerPool.shutdown()
            throw t
        }
    }

    // --- Conexiones por hilo ---

    fun connection(write: Boolean = Thread.currentThread() == writerThread): Connection {
        // Once a thread has a connection, the write argument is ignored. The mode is fixed by the
        // first call made on that thread.
        local.get()?.let { return it }
        val props = java.util.Properties().apply {
            // WAL lets reader connections run alongside the single writer. busy_timeout makes a
            // connection wait up to 10000 ms on a lock instead of failing at once.
            setProperty("journal_mode", "WAL")
            setProperty("synchronous", "NORMAL")
            setProperty("busy_timeout", "10000")
            setProperty("temp_store", "MEMORY")
            // A negative cache_size is read by SQLite as KiB. With the writer default of 16 MB
            // this gives -16000.
            setProperty("cache_size", "-${if (write) CACHE_KB_WRITER else CACHE_KB_READER}")
            setProperty("foreign_keys", "false")
        }
        val c = java.sql.DriverManager.getConnection("jdbc:sqlite:${file.toAbsolutePath()}", props)
        c.createStatement().use { st ->
            st.execute("PRAGMA mmap_size = $MMAP_BYTES")
            // query_only makes a reader connection reject any write.
            if (!write) st.execute("PRAGMA query_only = 1")
        }
        local.set(c)
        all.add(c)
        return c
    }

    /**
     * Libera memoria de SQLite (PRAGMA shrink_memory) SIN cerrar conexiones,
     * cada una en su hilo dueño: primero la del escritor bajo [writeMutex] y
     * luego las de todas las lectoras a la vez.
     */
    suspend fun releaseMemory() {
        // El escritor libera bajo el mutex, sin competir con una transacción.
        writeMutex.withLock {
            // This runs on the writer thread because local holds that thread's own connection. If
            // the writer never opened one, nothing is shrunk and nothing is opened.
            withContext(writeDispatcher) {
                local.get()?.let { shrink(it) }
            }
        }
        // El latch hace que cada tarea espere a las demás y ocupe un hilo lector distinto.
        val started = java.util.concurrent.CountDownLatch(readers)
        // There is one task per reader. Each task counts down and then waits up to 2 s for the
        // others, so no thread can take two tasks and every reader's connection is reached.
        val tasks = (1..readers).map {
            readerPool.submit(Runnable {
                started.countDown()
                started.await(2, java.util.concurrent.TimeUnit.SECONDS)
                local.get()?.let { shrink(it) }
            })
        }
        withContext(Dispatchers.IO) {
            // get blocks, so the waiting happens on IO. Timeouts and failures are ignored.
            tasks.forEach { runCatching { it.get(10, java.util.concurrent.TimeUnit.SECONDS) } }
        }
    }

    private fun shrink(c: Connection) {
        runCatching { c.createStatement().use { it.execute("PRAGMA shrink_memory") } }
    }

    // --- Migración / creación ---

    private fun migrate(c: Connection) {
        val current = c.createStatement().use { st ->
            st.executeQuery("PRAGMA user_version").use { rs -> rs.next(); rs.getLong(1) }
        }
        val target = MailDb.Schema.version
        when {
            current == 0L -> {
                exec(c, "BEGIN IMMEDIATE")
                // Schema.create goes through driver, which on this thread returns the same
                // connection c, so the schema lands inside this BEGIN IMMEDIATE together with
                // user_version.
                MailDb.Schema.create(driver)
                exec(c, "PRAGMA user_version = $target")
                exec(c, "COMMIT")
            }
            current < target -> {
                exec(c, "BEGIN IMMEDIATE")
                MailDb.Schema.migrate(driver, current, target)
                exec(c, "PRAGMA user_version = $target")
                exec(c, "COMMIT")
            }
            // A schema newer than this code is refused rather than opened.
            current > target -> error(
                "La base de datos es de una versión más nueva de 1B Mail ($current > $target)",
            )
        }
        // Schema creation calls notifyListeners on the writer thread. Clearing here keeps those
        // tables from being published by the first real transaction.
        dirty.clear()
    }

    // --- Eventos por tabla <-> Flow (invalidación) ---

    /** Indica si hay una transacción en curso en esta coroutine. */
    suspend fun inTransaction(): Boolean = coroutineContext[Tx] != null

    /**
     * Nested calls run the block inline, because Mutex is not reentrant and locking it again would
     * deadlock. Tx in the context is what marks a call as nested.
     */
    suspend fun <T> transaction(block: suspend () -> T): T {
        // Anidada: reusar la Connection de la tx exterior.
        if (coroutineContext[Tx] != null) return block()
        return writeMutex.withLock {
            withContext(writeDispatcher + Tx()) {
                val c = connection(true)
                exec(c, "BEGIN IMMEDIATE")
                val result: T
                try {
                    result = block()
                    exec(c, "COMMIT")
                } catch (t: Throwable) {
                    // A failed ROLLBACK is swallowed so the original throwable propagates. dirty
                    // and afterCommit are discarded so they do not leak into the next transaction.
                    runCatching { exec(c, "ROLLBACK") }
                    dirty.clear(); afterCommit.clear()
                    throw t
                }
                // Observers are notified only after COMMIT, so a re-read sees committed data.
                publish()
                if (afterCommit.isNotEmpty()) {
                    // The list is copied and cleared before running. An action registered while
                    // these run is kept for the next commit. Each action's failure is ignored.
                    val actions = afterCommit.toList(); afterCommit.clear()
                    actions.forEach { runCatching { it() } }
                }
                result
            }
        }
    }

    /** Escritura que reusa la tx en curso o abre una implícita. */
    suspend fun <T> write(block: (Connection) -> T): T {
        if (coroutineContext[Tx] != null) {
            // Inside a transaction the block must run on the writer thread, because
            // connection(true) returns the calling thread's own connection.
            return withContext(writeDispatcher) { block(connection(true)) }
        }
        return transaction { withContext(writeDispatcher) { block(connection(true)) } }
    }

    /** Marca tablas escritas en la transacción en curso. */
    fun markDirty(vararg tables: Table) {
        // dirty is a plain HashSet touched only from the writer thread, and this check enforces
        // that.
        check(Thread.currentThread() == writerThread) { "escritura fuera del hilo del escritor" }
        tables.forEach { dirty.add(it) }
    }

    /** Acción a ejecutar tras confirmar la transacción actual. */
    fun afterCommit(action: () -> Unit) {
        check(Thread.currentThread() == writerThread) { "fuera del hilo del escritor" }
        afterCommit.add(action)
    }

    private fun publish() {
        if (dirty.isEmpty()) return
        // A new array must be assigned for StateFlow to emit, since arrays compare by identity.
        // For example, a commit touching MESSAGES at version 4 publishes 5.
        val next = versions.value.copyOf()
        dirty.forEach { next[it.ordinal]++ }
        dirty.clear()
        versions.value = next
    }

    // --- Lecturas en paralelo ---

    suspend fun <T> read(block: (Connection) -> T): T = if (coroutineContext[Tx] != null) {
        // Lectura dentro de la tx del escritor: misma conexión, hilo del escritor.
        withContext(writeDispatcher) { block(connection(true)) }
    } else withContext(readDispatcher) {
        val c = connection(false)
        // A deferred BEGIN holds one snapshot for the whole block. COMMIT in finally ends it even
        // if the block throws, so the snapshot is not kept open.
        exec(c, "BEGIN")   // snapshot estable SIN write-lock (lectores en paralelo en WAL)
        try {
            block(c)
        } finally {
            exec(c, "COMMIT")
        }
    }

    /**
     * Emite el resultado de [query] y vuelve a emitirlo cada vez que un commit
     * cambia alguna de las [tables]. `distinctUntilChanged` evita emisiones
     * repetidas cuando el resultado no cambió.
     */
    fun <T> observe(tables: Array<Table>, query: (Connection) -> T): Flow<T> =
        versions
            .map { v -> tables.map { v[it.ordinal] } } // clave realmente observada
            .distinctUntilChanged()                    // cambia tras un commit que las toque
            .map { read(query) }
            .distinctUntilChanged()

    override fun close() {
        runCatching {
            writerPool.submit(Runnable {
                runCatching { exec(connection(true), "PRAGMA optimize") }
            }).get()
        }
        // Cierra la conexión del escritor en su propio hilo.
        writerPool.submit(Runnable { local.get()?.close() }).get()
        // all still holds the writer's connection, which is already closed. Closing a closed
        // Connection has no effect.
        all.forEach { runCatching { it.close() } }
        writerPool.shutdown(); readerPool.shutdown()
    }

    /** Driver que enruta cada acceso a la conexión de su hilo. */
    inner class ThreadDriver : JdbcDriver() {
        override fun getConnection(): Connection = connection()
        /**
         * Connections stay open per thread until close().
         */
        override fun closeConnection(connection: Connection) {}
        override fun addListener(vararg queryKeys: String, listener: Query.Listener) {}
        override fun removeListener(vararg queryKeys: String, listener: Query.Listener) {}
        override fun notifyListeners(vararg queryKeys: String) {
            // Solo cuentan las escrituras del hilo del escritor (único con tx real).
            if (Thread.currentThread() != writerThread) return
            queryKeys.forEach { dirty.add(tableOf(it)) }
        }
    }

    companion object {
        /**
         * Maps an SQL table name to its observed group. Unknown names go to OTHER.
         */
        fun tableOf(name: String): Table = when (name) {
            "folder" -> Table.FOLDERS
            "folder_sync" -> Table.FOLDERS
            "account" -> Table.FOLDERS
            "message" -> Table.MESSAGES
            "conversation" -> Table.MESSAGES
            "body" -> Table.BODIES
            "attachment" -> Table.BODIES
            "message_fts" -> Table.MESSAGES
            else -> Table.OTHER
        }

        fun exec(c: Connection, sql: String) {
            c.createStatement().use { it.execute(sql) }
        }
    }
}
