package com.zaldera.mail.desktop

import java.io.IOException
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.Channels
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.security.MessageDigest

/**
 * **Una sola instancia** de 1B Mail: una segunda ejecución NO abre otra
 * ventana, sino que entrega su orden a la abierta por su socket Unix.
 *
 * - El datadir gobierna: lock exclusivo sobre `<dataDir>/instance.lock`.
 *   Varios datadirs = varias apps, cada una con su ventana.
 * - El socket vive bajo `XDG_RUNTIME_DIR` si existe, con un nombre indexado por un
 *   **hash corto de la ruta del datadir**; sin él, junto a los datos.
 * - En el datadir queda un lock-file que NO se borra.
 *
 * Usa sockets de dominio Unix de NIO (JDK 16+).
 */
internal class SingleInstance private constructor(
    private val lockChannel: FileChannel,
    private val lock: FileLock,
    private val socketPath: Path,
    private val server: ServerSocketChannel,
) : AutoCloseable {
    /**
     * Written by close on another thread and read by the listener loop, hence volatile.
     */
    @Volatile private var closed = false

    /** Señal de salida en curso: desde que se levanta, el servidor responde a cada
     * orden con "exiting" en vez de "ok" y no la atiende. */
    @Volatile private var exiting = false
    /**
     * Once set, later senders get "exiting" and wait for the lock instead of an acknowledgement
     * for a command that would be lost.
     */
    fun exiting() { exiting = true }

    /**
     * Empieza a escuchar las órdenes que entregan las segundas instancias. Un hilo
     * demonio acepta una conexión a la vez (una orden por conexión); [onMessage] corre
     * en ese mismo hilo y sus fallos se ignoran.
     */
    fun listen(onMessage: (List<String>) -> Unit) {
        // A daemon thread, so it never keeps the JVM alive on its own.
        Thread({
            while (!closed) {
                try {
                    server.accept().use { ch ->
                        val reader = Channels.newReader(ch, StandardCharsets.UTF_8).buffered()
                        val out = mutableListOf<String>()
                        var line = reader.readLine()
                        // Stops at END or at end of stream, so a sender that disconnects early
                        // still has the lines read so far delivered.
                        while (line != null && line != END) {
                            out += line
                            line = reader.readLine()
                        }
                        if (exiting) {
                            // la app está saliendo: la orden no se atiende.
                            ch.write(java.nio.ByteBuffer.wrap("$EXITING\n".toByteArray()))
                        } else {
                            // acuse ANTES de atender, para no retener al remitente.
                            ch.write(java.nio.ByteBuffer.wrap("ok\n".toByteArray()))
                            // Runs on the accept thread, so a slow handler delays the next
                            // connection; failures are swallowed to keep the loop alive.
                            runCatching { onMessage(out) }
                        }
                    }
                } catch (e: IOException) {
                    // After close, the accept failure caused by closing the server ends the loop;
                    // any other IOException just moves on to the next connection.
                    if (closed) break
                }
            }
        }, "1bmail-instance").apply { isDaemon = true }.start()
    }

    /**
     * Sets closed first so the listener treats the coming accept failure as shutdown. Each step
     * runs even if an earlier one fails.
     */
    override fun close() {
        closed = true
        runCatching { server.close() }
        runCatching { Files.deleteIfExists(socketPath) }
        runCatching { lock.release() }
        runCatching { lockChannel.close() }
    }

    sealed interface Result {
        class Primary(val instance: SingleInstance) : Result
        /** Otra instancia tomó la orden: esta ejecución no abre ventana. */
        data object Forwarded : Result
        /** Infraestructura no disponible: se arranca SIN protección de instancia única. */
        data object Unavailable : Result
    }

    companion object {
        /**
         * Each argument travels as one line, and this line ends the list.
         */
        private const val END = "\u0000end"

        /** Señal del servidor: aceptó la conexión pero la app está SALIENDO. */
        private const val EXITING = "exiting"

        /**
         * Tope de la espera (~200 ms por tanteo) a que una salida en curso libere
         * el lock.
         */
        var exitWaitMs = 40_000L

        fun socketFor(dataDir: Path): Path {
            // Keeps the first 6 bytes, 12 hex characters, to keep the socket name short. Absolute,
            // normalized paths make "a/../data" and "data" share a socket.
            val hash = MessageDigest.getInstance("SHA-256")
                .digest(dataDir.toAbsolutePath().normalize().toString().toByteArray())
                .take(6).joinToString("") { "%02x".format(it) }
            val runtime = System.getenv("XDG_RUNTIME_DIR")?.takeIf { it.isNotBlank() }?.let(Path::of)
            return if (runtime != null && Files.isDirectory(runtime)) {
                runtime.resolve("1bmail-$hash.sock")
            } else {
                dataDir.resolve("instance.sock")
            }
        }

        /**
         * Toma el lock del [dataDir] o, si otra instancia del MISMO datadir ya vive,
         * le entrega [args] por su socket.
         */
        fun acquire(dataDir: Path, args: List<String>): Result = try {
            Files.createDirectories(dataDir)
            val lockFile = dataDir.resolve("instance.lock")
            val channel = FileChannel.open(
                lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
            )
            // Null when another process holds the lock. A lock already held in this JVM throws,
            // and that also becomes null.
            var lock = runCatching { channel.tryLock() }.getOrNull()
            val socket = socketFor(dataDir)
            var forwarded = Forward.FAILED
            if (lock == null) {
                forwarded = forwardTo(socket, args)
                // instancia SALIENDO: esperar a que el lock se libere (con tope;
                // ~200 ms/tanteo) y alzarse como primaria.
                if (forwarded == Forward.EXITING) {
                    System.err.println("1B Mail: la instancia abierta está saliendo; se espera a que termine")
                    val deadline = System.currentTimeMillis() + exitWaitMs
                    while (lock == null && System.currentTimeMillis() < deadline) {
                        Thread.sleep(200)
                        lock = runCatching { channel.tryLock() }.getOrNull()
                    }
                }
            }
            // Still no lock: only an "ok" reply counts as forwarded. A failed send or an exit wait
            // that timed out gives Unavailable.
            if (lock == null) {
                channel.close()
                if (forwarded == Forward.OK) Result.Forwarded else Result.Unavailable
            } else {
                // Binding fails if the file already exists.
                val server = try {
                    Files.deleteIfExists(socket) // socket huérfano de una caída previa
                    // Bound only after the lock, so senders cover this gap by retrying.
                    ServerSocketChannel.open(StandardProtocolFamily.UNIX)
                        .bind(UnixDomainSocketAddress.of(socket))
                } catch (e: Exception) {
                    runCatching { lock.release() }
                    runCatching { channel.close() }
                    throw e
                }
                Result.Primary(SingleInstance(channel, lock, socket, server))
            }
        } catch (e: Exception) {
            System.err.println("1B Mail: instancia única no disponible (${e.message})")
            Result.Unavailable
        }

        /** ¿Hay una instancia viva en [socket] y recibió [args]? */
        fun forward(socket: Path, args: List<String>): Boolean = forwardTo(socket, args) == Forward.OK

        enum class Forward { OK, EXITING, FAILED }

        /**
         * El desenlace detallado de la entrega ([Forward]).
         */
        fun forwardTo(socket: Path, args: List<String>): Forward {
            // La primaria abre su socket tras el lock; reintentar unos instantes evita
            // una carrera de arranque.
            val deadline = System.currentTimeMillis() + 3_000
            // Retries every 150 ms for about 3 s while the socket is missing or not accepting. An
            // unexpected or missing reply is not retried.
            while (true) {
                try {
                    SocketChannel.open(UnixDomainSocketAddress.of(socket)).use { ch ->
                        val wire = (args.map { it.replace('\n', ' ') } + END)
                            .joinToString("\n", postfix = "\n")
                        ch.write(java.nio.ByteBuffer.wrap(wire.toByteArray()))
                        // esperar el acuse de la instancia abierta.
                        return when (Channels.newReader(ch, StandardCharsets.UTF_8).buffered().readLine()) {
                            "ok" -> Forward.OK
                            EXITING -> Forward.EXITING
                            else -> Forward.FAILED
                        }
                    }
                } catch (e: IOException) {
                    if (System.currentTimeMillis() > deadline) return Forward.FAILED
                    Thread.sleep(150)
                }
            }
        }
    }
}
