package com.zaldera.mail.desktop

import java.io.IOException
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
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
 * Una sola instancia de 1B Mail por directorio de datos.
 *
 * Primera instancia: toma el [FileLock] del directorio y escucha en un socket de
 * dominio Unix. Cada proceso posterior manda sus argumentos a esa instancia y
 * termina.
 */
class SingleInstance private constructor(
    private val lockChannel: FileChannel,
    private val lock: FileLock,
    private val socketPath: Path,
    private val server: ServerSocketChannel,
) : AutoCloseable {

    /**
     * Primary owns the lock, socket and server, and releases them in close(). Unavailable is
     * returned when neither taking the lock nor forwarding worked, including on any exception in
     * acquire().
     */
    sealed interface Result {
        class Primary(val instance: SingleInstance) : Result
        data object Forwarded : Result
        data object Unavailable : Result
    }

    /**
     * Written by close() on the caller's thread and read by the listener thread, so it must be
     * volatile for the loop to see it.
     */
    @Volatile private var closed = false

    /** Atiende los avisos de las demás instancias. */
    fun listen(onMessage: (List<String>) -> Unit) {
        Thread({
            // After close() the server is shut, accept() throws, and the loop ends on the next
            // check of closed.
            while (!closed) {
                try {
                    server.accept().use { channel ->
                        val reader = Channels.newReader(channel, StandardCharsets.UTF_8).buffered()
                        val args = ArrayList<String>()
                        while (true) {
                            val line = reader.readLine() ?: break
                            // The end marker starts with a NUL, so a real argument is unlikely to
                            // equal it. A dropped connection (null) also ends the message.
                            if (line == END) break
                            args.add(line)
                        }
                        // "ok" is sent before the handler runs, so the sender never waits for
                        // onMessage.
                        channel.write(
                            java.nio.ByteBuffer.wrap("ok\n".toByteArray(Charsets.UTF_8)),
                        )
                        // Un aviso malformado no debe tumbar el hilo de escucha.
                        runCatching { onMessage(args) }
                    }
                } catch (_: IOException) {
                    // Cierre limpio: el accept se aborta al cerrar el servidor.
                    if (!closed) continue
                }
            }
        }, "1bmail-instance").apply { isDaemon = true }.start()
    }

    override fun close() {
        // Set before closing the server so the listener treats the resulting accept() failure as
        // shutdown.
        closed = true
        runCatching { server.close() }
        // The socket file is deleted before the lock is released. A new primary can only start
        // once the lock is free, so its fresh socket is never deleted here.
        runCatching { Files.deleteIfExists(socketPath) }
        runCatching { lock.release() }
        runCatching { lockChannel.close() }
    }

    companion object {
        // Marca de fin del mensaje; cada argumento va en su propia línea.
        private const val END = "\u0000end"

        /**
         * Ruta del socket: en `XDG_RUNTIME_DIR`, si existe, con un hash del
         * directorio de datos en el nombre; en su defecto, el propio directorio
         * de datos.
         */
        fun socketFor(dataDir: Path): Path {
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(dataDir.toAbsolutePath().normalize().toString().toByteArray(Charsets.UTF_8))
            // The first 6 bytes of the hash give 12 hex digits, e.g. "1bmail-" plus 12 digits plus
            // ".sock". The name stays short and differs for each data directory.
            val tag = digest.take(6).joinToString("") { "%02x".format(it) }
            val runtime = System.getenv("XDG_RUNTIME_DIR")
                ?.takeIf { it.isNotBlank() }
                ?.let(Path::of)
                ?.takeIf { Files.isDirectory(it) }
            return if (runtime != null) runtime.resolve("1bmail-$tag.sock")
            else dataDir.resolve("instance.sock")
        }

        fun acquire(dataDir: Path, args: List<String>): Result =
            try {
                Files.createDirectories(dataDir)
                val lockFile = dataDir.resolve("instance.lock")
                val channel = FileChannel.open(
                    lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                )
                // A lock held by another process gives null. One held in this JVM throws, and
                // runCatching turns that into null too.
                val lock = runCatching { channel.tryLock() }.getOrNull()
                val socket = socketFor(dataDir)
                if (lock == null) {
                    // Only the lock holder keeps the channel open.
                    channel.close()
                    if (forward(socket, args)) Result.Forwarded else Result.Unavailable
                } else {
                    // Un socket de una instancia cerrada a la fuerza sobrevive en
                    // disco y bloquearía el bind; sin lock no puede estar en uso.
                    Files.deleteIfExists(socket)
                    val server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)
                    try {
                        server.bind(UnixDomainSocketAddress.of(socket))
                    } catch (e: Exception) {
                        runCatching { server.close() }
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

        /** Manda [args] a la instancia primaria; `false` si no responde a tiempo. */
        fun forward(socket: Path, args: List<String>): Boolean {
            // At 150 ms between attempts, this is roughly 20 tries over 3 s.
            val deadline = System.currentTimeMillis() + 3_000
            while (true) {
                try {
                    SocketChannel.open(UnixDomainSocketAddress.of(socket)).use { channel ->
                        val message = (args.map { it.replace('\n', ' ') } + END)
                            .joinToString("\n", postfix = "\n")
                        channel.write(
                            java.nio.ByteBuffer.wrap(message.toByteArray(StandardCharsets.UTF_8)),
                        )
                        val reply = Channels.newReader(channel, StandardCharsets.UTF_8)
                            .buffered().readLine()
                        // Returning inside use still closes the channel. Any reply other than
                        // "ok", including a closed connection, counts as failure.
                        return reply == "ok"
                    }
                } catch (_: IOException) {
                    // La primaria aún está arrancando, o el socket quedó huérfano.
                    if (System.currentTimeMillis() > deadline) return false
                    Thread.sleep(150)
                }
            }
        }
    }
}
