package com.zaldera.mail.store

import app.cash.sqldelight.driver.jdbc.JdbcDriver

import com.zaldera.mail.store.db.MailDb

import java.nio.file.Files
import java.nio.file.Path
import java.sql.Connection
import java.sql.DriverManager
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class Database(
    val file: Path,
    /** Nº de conexiones de LECTURA (pool). El escritor va siempre en su hilo aparte. */
    private val readers: Int = 3,
) : AutoCloseable {

    /**
     * Todas las conexiones abiertas (una por hilo, REUTILIZADAS de por vida),
     * para cerrarlas al final.
     */
    private val all = java.util.concurrent.ConcurrentLinkedQueue<Connection>()

    /**
     * Conexiones SOLO de LECTURA, para poder abortar su consulta en curso al cerrar
     * (ver [interrupt]).
     */
    private val readerConnections = java.util.concurrent.ConcurrentLinkedQueue<Connection>()

    /**
     * Set from the closing thread and read from the reader threads.
     */
    @Volatile private var closing = false
    private val local = ThreadLocal<Connection>()

    /** Threads de LECTURA. */
    private val readerPool: java.util.concurrent.ExecutorService

    /**
     * Thread de ESCRITURA único y PROPIO. Todas las escrituras (con `BEGIN IMMEDIATE`)
     * se serializan acá.
     */
    private val writerPool = Executors.newSingleThreadExecutor { r ->
        Thread(r, "1bmail-db-writer").apply { isDaemon = true }
    }
    val writeDispatcher = writerPool.asCoroutineDispatcher()

    private val writeMutex = Mutex()
    // Tablas que una transacción tocó → se publican al confirmarla.
    private val dirty = HashSet<Table>()
    /**
     * Touched only on the writer thread, so a plain list needs no lock.
     */
    private val afterCommit = ArrayList<() -> Unit>()

    /** Versiones por tabla; las leen los `observe` para re-correr sus consultas. */
    private val versions = MutableStateFlow(LongArray(Table.entries.size))

    val readDispatcher: CoroutineDispatcher
    private val writerThread: Thread

    val driver = ThreadDriver()
    val db: MailDb = MailDb(driver)

    // Ajustables por propiedad de sistema, en MB.
    private val MMAP_BYTES = (System.getProperty("onebmail.sqlite.mmapMb")?.toLongOrNull() ?: 0L) * 1024 * 1024
    /**
     * Megabytes become KiB at 1000 per MB. The default 16 gives 16000, sent as -16000.
     */
    private val CACHE_KB_WRITER = (System.getProperty("onebmail.sqlite.cacheMb")?.toLongOrNull() ?: 16L) * 1000
    private val CACHE_KB_READER = (System.getProperty("onebmail.sqlite.readerCacheMb")?.toLongOrNull() ?: 8L) * 1000

    init {
        Files.createDirectories(file.toAbsolutePath().parent)
        val n = AtomicInteger()
        readerPool = Executors.newFixedThreadPool(readers) { r ->
            Thread(r, "1bmail-db-reader-${n.incrementAndGet()}").apply { isDaemon = true }
        }
        readDispatcher = readerPool.asCoroutineDispatcher()
        // Captures the writer thread's identity for the checks in markDirty, afterCommit and
        // notifyListeners.
        writerThread = writerPool.submit(java.util.concurrent.Callable { Thread.currentThread() }).get()
        // La conexión del escritor se abre acá, en su propio hilo, para crear o migrar
        // el schema; queda reutilizada para toda la vida de la base.
        try {
            writerPool.submit { migrate(connection(true)) }.get()
        } catch (t: Throwable) {
            runCatching { close() }
            throw t
        }
    }

    /** Conexión de ESTE hilo: la escritora, o una de lectura (reutilizada). */
    fun connection(write: Boolean = Thread.currentThread() == writerThread): Connection {
        // Only a thread's first call opens a connection. After that, the write argument is
        // ignored.
        local.get()?.let { return it }
        val c = DriverManager.getConnection(
            "jdbc:sqlite:${file.toAbsolutePath()}",
            java.util.Properties().apply {
                setProperty("journal_mode", "WAL")
                setProperty("synchronous", "NORMAL")
                // Waits up to 10 s for a lock before failing with busy.
                setProperty("busy_timeout", "10000")
                setProperty("temp_store", "MEMORY")     // los índices temporales, en RAM
                // Caché de páginas de SQLite, en KiB (valor negativo).
                setProperty("cache_size", "-${if (write) CACHE_KB_WRITER else CACHE_KB_READER}")
                setProperty("foreign_keys", "false")
            },
        )
        c.createStatement().use { st ->
            st.execute("PRAGMA mmap_size = ${MMAP_BYTES}")
            // Reader connections reject writes, so every write goes through the writer thread.
            if (!write) st.execute("PRAGMA query_only = 1")
        }
        local.set(c)
        all.add(c)
        if (!write) readerConnections.add(c)
        return c
    }

    /**
     * Liberar memoria AHORA: pide `PRAGMA shrink_memory` a la conexión del escritor y
     * a las de lectura, cada una en su propio hilo.
     */
    suspend fun releaseMemory() {
        writeMutex.withLock {
            kotlinx.coroutines.withContext(writeDispatcher) {
                local.get()?.let { shrink(it) }
            }
        }
        // A las lectoras les pedimos lo mismo, pero el pool no garantiza que los N jobs caigan
        // en hilos distintos: un latch las retiene todas a la vez (hasta 2 s) y recién ahí
        // encogen, cada una en SU hilo.
        val started = java.util.concurrent.CountDownLatch(readers)
        // There is one job per reader. Each job waits until all have started, so that no thread
        // takes two jobs, as long as the 2 s wait is enough.
        val tasks = (1..readers).map {
            readerPool.submit {
                started.countDown()
                started.await(2, java.util.concurrent.TimeUnit.SECONDS)
                local.get()?.let { shrink(it) }
            }
        }
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            // Failures and timeouts are ignored. The blocking get() runs on IO so it doesn't hold
            // the caller's thread.
            tasks.forEach { runCatching { it.get() } }
        }
    }

    /** Encoge la caché de la conexión; los errores se ignoran. */
    private fun shrink(c: Connection) { runCatching { c.createStatement().use { it.execute("PRAGMA shrink_memory") } } }

    /** Crea el schema o lo actualiza según `PRAGMA user_version`. */
    private fun migrate(c: Connection) {
        val current = c.createStatement().use { st ->
            st.executeQuery("PRAGMA user_version").use { rs -> rs.next(); rs.getLong(1) }
        }
        val target = MailDb.Schema.version
        when {
            // Base nueva: crear todo y marcar versión.
            current == 0L -> {
                exec(c, "BEGIN IMMEDIATE")
                MailDb.Schema.create(driver)
                exec(c, "PRAGMA user_version = $target")
                exec(c, "COMMIT")
            }
            // Base existente: aplicar SOLO las migraciones pendientes, en UNA transacción.
            current < target -> {
                exec(c, "BEGIN IMMEDIATE")
                try {
                    MailDb.Schema.migrate(driver, current, target)
                    exec(c, "PRAGMA user_version = $target")
                    exec(c, "COMMIT")
                } catch (t: Throwable) {
                    runCatching { exec(c, "ROLLBACK") }
                    throw t
                }
            }
            // Base de una versión MÁS NUEVA: no la tocamos.
            current > target -> error("La base de datos es de una versión más nueva de 1B Mail ($current > $target)")
        }
        // Schema creation runs through the driver, and notifyListeners fills dirty. Clearing it
        // here keeps the first real transaction from publishing tables it never touched.
        dirty.clear()
    }

    /** ¿Estamos DENTRO de una transacción? */
    suspend fun inTransaction(): Boolean = currentCoroutineContext()[Tx] != null

    /**
     * Ejecuta [block] dentro de UNA transacción serializada contra el resto.
     *
     * El writer lock de SQLite lo pedimos nosotros con `BEGIN IMMEDIATE`.
     *
     * Al confirmar se PUBLICAN las tablas cambiadas y corren las acciones de [afterCommit].
     *
     * Si ya estamos dentro de una transacción, [block] corre directamente en ella.
     */
    suspend fun <T> transaction(block: suspend () -> T): T {
        // A nested call has no savepoint. If it throws, the outer transaction rolls back
        // everything.
        if (currentCoroutineContext()[Tx] != null) return block()
        // The mutex is taken before switching threads. A suspended block frees the single writer
        // thread, so without it a second transaction could BEGIN on the same connection.
        return writeMutex.withLock {
            kotlinx.coroutines.withContext(writeDispatcher + Tx()) {
                val c = connection(true)
                exec(c, "BEGIN IMMEDIATE")
                val result = try {
                    // COMMIT sits inside the try, so a failed COMMIT also gets a ROLLBACK attempt.
                    block().also { exec(c, "COMMIT") }
                } catch (t: Throwable) {
                    runCatching { exec(c, "ROLLBACK") }
                    // A failed transaction's marks and actions are dropped so they don't leak into
                    // the next commit.
                    dirty.clear()
                    afterCommit.clear()
                    throw t
                }
                // Confirmada: publicar las tablas cambiadas y correr las acciones pendientes.
                publish()
                if (afterCommit.isNotEmpty()) {
                    // The list is copied before clearing. An action that registers another one
                    // adds it for the next commit, and its errors are swallowed.
                    val actions = afterCommit.toList()
                    afterCommit.clear()
                    actions.forEach { runCatching { it() } }
                }
                result
            }
        }
    }

    suspend fun <T> write(block: (Connection) -> T): T {
        // Dentro de una transacción ya tenemos el writer lock: correr en el hilo del escritor.
        if (currentCoroutineContext()[Tx] != null) {
            // Inside a transaction there is no new BEGIN. The block joins the open one.
            return kotlinx.coroutines.withContext(writeDispatcher) { block(connection(true)) }
        }
        // Fuera de una: abrir una transacción propia.
        return transaction { kotlinx.coroutines.withContext(writeDispatcher) { block(connection(true)) } }
    }

    /** Declara tablas escritas: se publican al cerrar la transacción. Solo el escritor. */
    fun markDirty(vararg tables: Table) {
        check(Thread.currentThread() == writerThread) {
            "escritura fuera del hilo del escritor"
        }
        dirty.addAll(tables)
    }

    /** Corre tras el COMMIT de la transacción en curso. Solo el escritor. */
    fun afterCommit(action: () -> Unit) {
        check(Thread.currentThread() == writerThread) { "fuera del hilo del escritor" }
        afterCommit.add(action)
    }

    private fun publish() {
        if (dirty.isEmpty()) return
        // The copy is needed because StateFlow skips values equal to the current one, and arrays
        // compare by identity. Bumping the same array in place would emit nothing. Example:
        // MESSAGES goes from 4 to 5 only in the new array.
        val next = versions.value.copyOf()
        for (t in dirty) next[t.ordinal]++
        dirty.clear()
        versions.value = next
    }

    /**
     * Lectura (nunca bloquea a las escrituras gracias al WAL).
     *
     * Cada lectura corre DENTRO de una transacción diferida (`BEGIN`): todas sus
     * sub-consultas ven la MISMA foto de la base.
     */
    suspend fun <T> read(block: (Connection) -> T): T {
        if (currentCoroutineContext()[Tx] != null) {
            // Dentro de una escritura leemos por la conexión del escritor: lo aún no
            // confirmado no es visible desde una conexión de LECTURA.
            return kotlinx.coroutines.withContext(writeDispatcher) { block(connection(true)) }
        }
        // Durante el cierre las lecturas PENDIENTES cancelan en vez de colgarse.
        if (closing) throw kotlinx.coroutines.CancellationException("base de datos cerrándose")
        return kotlinx.coroutines.withContext(readDispatcher) {
            // Re-chequear: el cierre puede haber empezado mientras esperábamos un hilo.
            if (closing) throw kotlinx.coroutines.CancellationException("base de datos cerrándose")
            val c = connection(false)
            exec(c, "BEGIN")
            try {
                block(c)
            } finally {
                // COMMIT runs in finally, so the snapshot is released even when block throws. A
                // read-only transaction has nothing to undo.
                exec(c, "COMMIT")
            }
        }
    }

    /**
     * Vista viva: vuelve a ejecutar [query] cada vez que cambia la versión de alguna
     * de [tables].
     */
    fun <T> observe(vararg tables: Table, query: (Connection) -> T): Flow<T> =
        versions
            .map { v -> tables.map { v[it.ordinal] } }
            .distinctUntilChanged()
            .map { read(query) }
            .distinctUntilChanged()

    override fun close() {
        // Set first so that read() rejects new work before the connections are interrupted.
        closing = true
        // 1) Abortar las lecturas en curso y las que entren encoladas.
        for (c in readerConnections) interrupt(c)
        readerPool.shutdown()
        runCatching { readerPool.awaitTermination(1, java.util.concurrent.TimeUnit.SECONDS) }
        // 2) Re-abortar las que hayan empezado durante la espera.
        for (c in readerConnections) interrupt(c)
        // 3) El escritor: `PRAGMA optimize` y recién después cerrar su conexión,
        //    siempre en su propio hilo.
        runCatching {
            writerPool.submit<Unit> {
                runCatching { exec(connection(true), "PRAGMA optimize") }
            }.get()
        }
        // Closes the writer connection on its own thread. A second close below has its error
        // ignored.
        writerPool.submit { local.get()?.close() }.get()
        // 4) Cerrar todas las conexiones restantes.
        for (it in all) runCatching { it.close() }
        writerPool.shutdown()
        readerPool.shutdown()
    }

    companion object {
        /** Tabla de SQL → [Table] que se marca como cambiada. */
        fun tableOf(name: String): Table = when (name) {
            "message", "message_fts", "conversation" -> Table.MESSAGES
            "folder", "account", "folder_sync" -> Table.FOLDERS
            "body", "attachment" -> Table.BODIES
            else -> Table.OTHER
        }

        /**
         * Aborta la consulta en curso de [c] por reflexión (`getDatabase().interrupt()`),
         * ignorando errores.
         */
        fun interrupt(c: Connection) {
            runCatching {
                // A null database returns from interrupt. Reflection errors are swallowed by
                // runCatching.
                val o = c.javaClass.getMethod("getDatabase").invoke(c) ?: return
                o.javaClass.getMethod("interrupt").invoke(o)
            }
        }

        fun exec(c: Connection, sql: String) {
            c.createStatement().use { it.execute(sql) }
        }
    }

    /**
     * Driver JDBC con una conexión por hilo. Los listeners de queries/transacciones
     * NO los usamos: la invalidación va por versiones de tabla.
     */
    inner class ThreadDriver : JdbcDriver() {
        override fun getConnection(): Connection = connection()
        /**
         * A no-op, so per-thread connections stay open until close().
         */
        override fun closeConnection(connection: Connection) {}
        override fun addListener(vararg queryKeys: String, listener: app.cash.sqldelight.Query.Listener) {}
        override fun removeListener(vararg queryKeys: String, listener: app.cash.sqldelight.Query.Listener) {}

        // Acumulamos las tablas escritas; se publican al confirmar la transacción.
        override fun notifyListeners(vararg queryKeys: String) {
            // Solo cuentan los avisos del hilo del escritor; los de otros hilos se descartan.
            if (Thread.currentThread() != writerThread) return
            // Names that aren't mapped count as Table.OTHER.
            for (k in queryKeys) dirty.add(tableOf(k))
        }
    }

    /** Marca de CLAVE de coroutine (no de hilo): viaja con el trabajo aunque migre de hilo. */
    private class Tx : AbstractCoroutineContextElement(Tx) {
        /**
         * Lets currentCoroutineContext()[Tx] find the marker.
         */
        companion object Key : CoroutineContext.Key<Tx>
    }
}
