/*
 * Launches a PowerShell script that installs a downloaded MSI for the running app. apply copies
 * the script from the classpath into dir and derives the install folder from the exe path. It
 * deletes any earlier result.json, builds the argument list with command and records it in
 * lastCommand. In a dry run it then returns null; otherwise it hands the command to launcher and
 * returns true. The script receives this process's pid and paths in dir for its result and log.
 */
package com.zaldera.mail.desktop.update

import com.zaldera.mail.desktop.AppLog
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * The default launcher starts the process without waiting and merges stderr into apply-msi.out
 * inside dir.
 */
class MsiApplier(
    private val dir: Path,
    private val appExe: String?,
    private val ui: String = System.getProperty("onebmail.updateMsiUi") ?: "passive",
    private val dryRun: Boolean = System.getProperty("onebmail.updateDryRun") == "true",
    private val launcher: (List<String>, Path) -> Unit = { cmd, logDir ->
        ProcessBuilder(cmd).redirectErrorStream(true)
            .redirectOutput(logDir.resolve("apply-msi.out").toFile()).start()
    },
) : UpdateApplier {
    // This is set even in a dry run, so the built command can be inspected.
    var lastCommand: List<String>? = null
        private set

    override fun apply(file: Path, from: String, to: String): Boolean? {
        val exe = appExe ?: return false // instalación no resoluble → que lo diga el llamador
        // The install folder is the exe path up to its last slash or backslash, so
        // "C:\App\1BMail.exe" gives "C:\App". With no separator, or only one at index 0, apply
        // returns false.
        val installDir = exe.substring(0, maxOf(exe.lastIndexOf('\\'), exe.lastIndexOf('/')).takeIf { it > 0 } ?: return false)
        Files.createDirectories(dir)

        val script = dir.resolve("apply-msi.ps1")
        javaClass.getResourceAsStream("/update/apply-msi.ps1").use { input ->
            requireNotNull(input) { "falta update/apply-msi.ps1" }
            // REPLACE_EXISTING overwrites any script left by an earlier run.
            Files.copy(input, script, StandardCopyOption.REPLACE_EXISTING)
        }
        // Un resultado viejo de otra sesión jamás debe leerse como éste.
        Files.deleteIfExists(dir.resolve("result.json"))

        val cmd = command(script, file, installDir, exe, ProcessHandle.current().pid(), from, to)
        lastCommand = cmd
        AppLog.info("Actualización: ${cmd.joinToString(" ")}")

        // Returning before launcher means nothing starts and the caller keeps running.
        if (dryRun) return null
        launcher(cmd, dir)
        return true
    }

    internal fun command(
        script: Path, msi: Path, installDir: String, exe: String, pid: Long, from: String, to: String,
    ): List<String> {
        // If SystemRoot is unset, the path falls back to C:\Windows, and PowerShell is invoked by
        // full path.
        val sysRoot = System.getenv("SystemRoot") ?: "C:\\Windows"
        val ps = "$sysRoot\\System32\\WindowsPowerShell\\v1.0\\powershell.exe"
        // The log name includes the target version, so to = "2.1" writes install-2.1.log.
        return listOf(
            ps, "-NoProfile", "-NonInteractive",
            "-ExecutionPolicy", "Bypass",
            "-WindowStyle", "Hidden",
            "-File", script.toString(),
            "-AppPid", pid.toString(),
            "-Msi", msi.toString(),
            "-InstallDir", installDir.trimEnd('\\'),
            "-Exe", exe,
            "-Result", dir.resolve("result.json").toString(),
            "-Log", dir.resolve("install-$to.log").toString(),
            "-From", from, "-To", to, "-Ui", ui,
        )
    }
}
