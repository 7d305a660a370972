package com.zaldera.mail.desktop

import com.zaldera.mail.ui.common.FileRequest
import com.zaldera.mail.ui.common.NativeFilePicker
import com.zaldera.mail.ui.common.PickResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import java.awt.Window
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.io.readText

/**
 * Linux file picker that runs the helper already present on the host,
 * [zenity] or [kdialog], as a separate process.
 *
 * kdialog attaches to the parent via its X11 window id; zenity gets no
 * parent.
 *
 * Availability is decided by [detect], which returns null if neither tool
 * is on `PATH`.
 */
class CommandFilePicker private constructor(
    private val tool: String,
    /** zenity major version; 0 for kdialog. `--confirm-overwrite` is only
     * passed for versions 1 to 3. */
    private val zenityMajor: Int,
) : NativeFilePicker {

    /**
     * Any tool other than kdialog gets zenity arguments; detect only ever produces these two.
     */
    override suspend fun pick(request: FileRequest, parent: Window?): PickResult {
        val cmd = if (tool == "kdialog") kdialog(request, parent) else zenity(request)
        return runInterruptible(Dispatchers.IO) {
            val p = ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start()
            try {
                // Output is read to the end before waitFor, so a full stdout pipe cannot stall the
                // helper. Stderr is discarded for the same reason.
                val out = p.inputStream.bufferedReader().readText()
                when (p.waitFor()) {
                    // Each non-blank line is one path. Exit 0 with no paths counts as a cancel.
                    0 -> out.lines().map { it.trim() }.filter { it.isNotEmpty() }
                        .map { Path.of(it) }
                        .let { if (it.isEmpty()) PickResult.Cancelled else PickResult.Picked(it) }
                    // Exit code 1 is treated as a user cancel; anything else as a failure.
                    1 -> PickResult.Cancelled
                    else -> PickResult.Unavailable
                }
            } finally {
                // Reached when the coroutine is cancelled mid-read. The helper is then stopped,
                // with up to 2 seconds allowed for it to exit.
                if (p.isAlive) { p.destroy(); p.waitFor(2, TimeUnit.SECONDS) }
            }
        }
    }

    /**
     * A null or non-directory initialDir falls back to the home directory.
     */
    private fun startDir(request: FileRequest): String =
        (request.initialDir?.takeIf { Files.isDirectory(it) }
            ?: Path.of(System.getProperty("user.home"))).toString()

    private fun kdialog(r: FileRequest, parent: Window?): List<String> {
        val args = mutableListOf("kdialog", "--title", r.title)
        parent?.let { w -> NativeWindowHandle.x11Id(w)?.let { args += listOf("--attach", it.toString()) } }
        when (r.mode) {
            FileRequest.Mode.OpenFiles -> {
                args += listOf("--getopenfilename", startDir(r))
                if (r.imagesOnly) args += "image/png image/jpeg image/gif image/webp image/bmp image/svg+xml"
                // The parser in pick splits on lines, so multiple files must come one per line.
                args += listOf("--multiple", "--separate-output")
            }
            FileRequest.Mode.Save -> {
                // A null suggestedName leaves just the start directory.
                args += listOf("--getsavefilename", Path.of(startDir(r), r.suggestedName.orEmpty()).toString())
            }
            FileRequest.Mode.Folder -> args += listOf("--getexistingdirectory", startDir(r))
        }
        return args
    }

    private fun zenity(r: FileRequest): List<String> {
        val args = mutableListOf("zenity", "--file-selection", "--title=${r.title}")
        when (r.mode) {
            FileRequest.Mode.OpenFiles -> {
                // One image filter listing both extension cases so JPG isn't excluded.
                args += listOf("--multiple", "--separator=\n", "--filename=${startDir(r)}/")
                if (r.imagesOnly) args += "--file-filter=Images | *.png *.jpg *.jpeg *.gif *.webp *.bmp *.svg *.PNG *.JPG *.JPEG"
            }
            FileRequest.Mode.Save -> {
                args += "--save"
                // Only versions 1 to 3 get this flag. A failed version probe yields 3.
                if (zenityMajor in 1..3) args += "--confirm-overwrite"
                args += "--filename=${Path.of(startDir(r), r.suggestedName.orEmpty())}"
            }
            FileRequest.Mode.Folder -> {
                // Directory chooser.
                args += listOf("--directory", "--filename=${startDir(r)}/")
            }
        }
        return args
    }

    companion object {
        /**
         * The command-line picker for this session, or null if neither tool
         * is on `PATH`. kdialog is preferred on KDE, zenity elsewhere. If the
         * preferred tool is absent the other is used.
         */
        fun detect(env: Map<String, String> = System.getenv()): CommandFilePicker? {
            val desktop = env["XDG_CURRENT_DESKTOP"].orEmpty()
            val kde = desktop.contains("KDE", ignoreCase = true)
            val order = if (kde) listOf("kdialog", "zenity") else listOf("zenity", "kdialog")
            val tool = order.firstOrNull { onPath(it, env) } ?: return null
            val zMajor = if (tool == "zenity") zenityVersion() else 0
            return CommandFilePicker(tool, zMajor)
        }

        /**
         * Empty PATH entries are skipped so no lookup resolves against the working directory.
         */
        private fun onPath(name: String, env: Map<String, String>): Boolean =
            env["PATH"].orEmpty().split(File.pathSeparator)
                .any { it.isNotEmpty() && File(it, name).canExecute() }

        private fun zenityVersion(): Int = try {
            val p = ProcessBuilder("zenity", "--version").redirectErrorStream(true).start()
            val out = p.inputStream.bufferedReader().readText().trim()
            p.waitFor(3, TimeUnit.SECONDS)
            // "3.44.0" gives 3. Non-numeric output throws and falls back to 3.
            out.substringBefore('.').toInt()
        } catch (_: Throwable) {
            3 // assume legacy flags when we can't tell
        }
    }
}
