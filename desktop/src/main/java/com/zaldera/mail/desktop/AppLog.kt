package com.zaldera.mail.desktop

import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.io.PrintStream
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.io.path.exists

/**
 * Bitácora en disco de la app de escritorio. Registra:
 *  - sucesos de la app vía [info] / [error];
 *  - la salida a `System.err` del proceso, redirigida con [teeStderr].
 *
 * Archivo rotativo: `1bmail.log`, máx. 1 MB, conserva 3 rotaciones. Cualquier
 * cadena pasa por [LogSanitizer] antes de escribirse. Best-effort: nunca lanza
 * (un fallo de logging no debe tumbar la app).
 */
object AppLog {
    private const val MAX_BYTES = 1_048_576L
    private const val KEEP = 3
    private val time = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")
    private val lock = Any()
    @Volatile private var file: Path? = null

    /** Carpeta de la bitácora. Null sin init o si falló init. */
    val dir: Path? get() = file?.parent

    /** Fija la carpeta y registra el encabezado con versión + sistema. */
    fun init(dir: Path) {
        runCatching {
            Files.createDirectories(dir)
            file = dir.resolve("1bmail.log")
            write("INFO", "main", "--- 1B Mail 0.1.7 · " +
                "${System.getProperty("os.name")} ${System.getProperty("os.version")} · " +
                "Java ${System.getProperty("java.runtime.version")} " +
                "(${System.getProperty("java.vendor")})")
        }.onFailure { file = null }
    }

    fun info(message: String) = write("INFO", Thread.currentThread().name, message)

    /** Registra un error; si [t] viene, añade su traza completa. */
    fun error(message: String, t: Throwable? = null) {
        val full = if (t == null) message else "$message\n${t.stackTraceToString().trimEnd()}"
        write("ERROR", Thread.currentThread().name, full)
    }

    fun write(level: String, thread: String, message: String) {
        // Before init, or after a failed init, messages are dropped.
        val f = file ?: return
        val line = "${LocalDateTime.now().format(time)} $level [$thread] ${LogSanitizer.clean(message)}\n"
        synchronized(lock) {
            runCatching {
                // The size is checked before appending and under the lock, so only one writer
                // rotates, and the file can end up one line past MAX_BYTES.
                if (f.exists() && Files.size(f) > MAX_BYTES) rotate(f)
                Files.writeString(f, line, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND)
            }
        }
    }

    private fun rotate(f: Path) {
        // The oldest archive (.3) is dropped first. Then the shift runs from the highest index
        // down, so .2 moves to .3 before .1 moves onto .2, and no archive is overwritten before it
        // has moved.
        Files.deleteIfExists(f.resolveSibling("1bmail.log.$KEEP"))
        for (i in KEEP - 1 downTo 1) {
            val from = f.resolveSibling("1bmail.log.$i")
            if (from.exists()) Files.move(from, f.resolveSibling("1bmail.log.${i + 1}"),
                StandardCopyOption.REPLACE_EXISTING)
        }
        Files.move(f, f.resolveSibling("1bmail.log.1"), StandardCopyOption.REPLACE_EXISTING)
    }

    /**
     * Redirige `System.err` para que, además de su destino original, su contenido
     * quede registrado línea a línea en el archivo.
     */
    fun teeStderr() {
        // Without a log file, stderr is left unwrapped.
        if (file == null) return
        val original = System.err
        System.setErr(PrintStream(TeeStream(original), true, StandardCharsets.UTF_8))
    }

    private class TeeStream(private val out: OutputStream) : OutputStream() {
        private val buf = ByteArrayOutputStream()
        override fun write(b: Int) {
            // The original stream is written first, so console output does not depend on logging.
            out.write(b)
            synchronized(buf) {
                // Bytes are buffered raw and decoded only at the newline, so multi-byte UTF-8
                // characters split across writes stay whole; bytes beyond 16 KiB in one line are
                // dropped.
                if (b == '\n'.code) flushLine() else if (buf.size() < 16_384) buf.write(b)
            }
        }
        override fun write(b: ByteArray, off: Int, len: Int) {
            out.write(b, off, len)
            synchronized(buf) {
                for (i in off until off + len) {
                    val c = b[i].toInt()
                    if (c == '\n'.code) flushLine() else if (buf.size() < 16_384) buf.write(c)
                }
            }
        }
        override fun flush() = out.flush()
        private fun flushLine() {
            // Strips the carriage return of CRLF endings; blank lines are not logged.
            val s = buf.toString(StandardCharsets.UTF_8).trimEnd('\r'); buf.reset()
            if (s.isNotBlank()) AppLog.write("OUT", Thread.currentThread().name, s)
        }
    }
}
