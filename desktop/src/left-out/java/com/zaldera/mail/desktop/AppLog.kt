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

/**
 * Plain-text application log (`1bmail.log` in the data dir).
 *
 * The live file is rotated before a write once it exceeds [MAX_BYTES], keeping
 * [KEEP] archives. Every line, including appended stack traces, passes through
 * [LogSanitizer]. Failures to open, rotate or write are swallowed: logging must
 * never risk crashing the app.
 */
object AppLog {

    /**
     * 1 MiB (1,048,576 bytes). The size check runs before each append, so the live file can end
     * one line past this before it is rotated.
     */
    private const val MAX_BYTES = 1_048_576L
    private const val KEEP = 3

    private val time = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")
    private val lock = Any()

    @Volatile
    private var file: Path? = null

    val dir: Path? get() = file?.parent

    /**
     * Open (and rotate if oversized) the log in [dir] and write the startup
     * banner. Failures leave the log disabled: all write methods become no-ops,
     * so the app behaves exactly as it would without file logging.
     */
    fun init(dir: Path) {
        runCatching {
            Files.createDirectories(dir)
            val log = dir.resolve("1bmail.log")
            file = log
            write(
                "INFO",
                "main",
                "--- 1B Mail 0.1.4 · ${System.getProperty("os.name")} " +
                    "${System.getProperty("os.version")} · Java ${System.getProperty("java.runtime.version")} " +
                    "(${System.getProperty("java.vendor")})",
            )
        }.onFailure {
            // Disable rather than crash: a broken log must never block startup.
            file = null
        }
    }

    fun info(message: String) {
        write("INFO", Thread.currentThread().name, message)
    }

    fun error(message: String, t: Throwable? = null) {
        write(
            "ERROR",
            Thread.currentThread().name,
            if (t == null) message else message + "\n" + t.stackTraceToString().trimEnd(),
        )
    }

    /** Append one formatted, sanitized line. Swallows all failures. */
    fun write(level: String, thread: String, message: String) {
        val log = file ?: return
        // The timestamp is taken before the lock is held, so lines from different threads can land
        // slightly out of timestamp order.
        val line = "${LocalDateTime.now().format(time)} $level [$thread] ${LogSanitizer.clean(message)}\n"
        // Check, rotate and append happen under one lock so two threads cannot both rotate the
        // same oversized file.
        synchronized(lock) {
            runCatching {
                if (Files.exists(log) && Files.size(log) > MAX_BYTES) rotate(log)
                Files.writeString(
                    log,
                    line,
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND,
                )
            }
        }
    }

    /**
     * Shift archives up (1bmail.log.2→.3, .1→.2) dropping the oldest, then
     * move the live file to .1.
     */
    private fun rotate(log: Path) {
        // The oldest archive is dropped first, so counting down moves each archive into a slot
        // already emptied. With KEEP = 3: .2 goes to .3, then .1 goes to .2.
        Files.deleteIfExists(log.resolveSibling("1bmail.log.$KEEP"))
        for (i in KEEP - 1 downTo 1) {
            val from = log.resolveSibling("1bmail.log.$i")
            if (Files.exists(from)) Files.move(from, log.resolveSibling("1bmail.log.${i + 1}"), StandardCopyOption.REPLACE_EXISTING)
        }
        Files.move(log, log.resolveSibling("1bmail.log.1"), StandardCopyOption.REPLACE_EXISTING)
    }

    /**
     * Replace System.err with a passthrough that also captures each complete
     * line into the log (source OUT). Call AFTER [init]; capture is guarded by
     * a bounded partial-line buffer so a newline-less stream cannot grow memory
     * without limit. Console output stays verbatim — no redaction or decoration.
     */
    fun teeStderr() {
        // If init failed there is nothing to capture into, so System.err is left as it is.
        if (file == null) return
        val original = System.err
        System.setErr(
            PrintStream(
                TeeStream(original),
                true,
                StandardCharsets.UTF_8,
            ),
        )
    }

    private class TeeStream(private val out: OutputStream) : OutputStream() {
        private val buf = ByteArrayOutputStream()

        override fun write(b: Int) {
            // The console write comes first, so output reaches the console whatever happens to
            // capture.
            out.write(b)
            synchronized(buf) {
                // Bytes past 16 KiB (16,384) are dropped from the log line until the next newline.
                // The console still gets all of them.
                if (b == '\n'.code) flushLine() else if (buf.size() < 16 * 1024) buf.write(b)
            }
        }

        override fun write(b: ByteArray, off: Int, len: Int) {
            out.write(b, off, len)
            synchronized(buf) {
                for (i in off until off + len) {
                    // Sign extension leaves the newline test intact, and ByteArrayOutputStream
                    // keeps the low 8 bits, so UTF-8 bytes are stored correctly.
                    val c = b[i].toInt()
                    if (c == '\n'.code) flushLine() else if (buf.size() < 16 * 1024) buf.write(c)
                }
            }
        }

        override fun flush() {
            // A partial line stays buffered until its newline arrives.
            out.flush()
        }

        private fun flushLine() {
            // Decoding the whole line at once keeps UTF-8 sequences intact when they are split
            // across writes. Trimming '\r' handles CRLF line ends.
            val s = buf.toString(StandardCharsets.UTF_8).trimEnd('\r')
            buf.reset()
            if (s.isNotBlank()) AppLog.write("OUT", Thread.currentThread().name, s)
        }
    }
}
