package com.zaldera.mail.store

import java.nio.file.Path

/**
 * Per-user local data root.
 *
 * Resolution order (first non-blank wins):
 *  1. [override], when set.
 *  2. The `ONEBMAIL_DATA_DIR` environment variable.
 *  3. A platform-specific per-user directory:
 *       - Linux/other: `$XDG_DATA_HOME/1bmail` (if absolute), else `~/.local/share/1bmail`
 *       - macOS:       `~/Library/Application Support/1B Mail`
 *       - Windows:     a vendor/product directory under `%LOCALAPPDATA%`, else under `~\AppData\Local`
 *
 * [platformDefault] takes the OS name, environment lookup and home directory as parameters so it
 * can be resolved without the live JVM state.
 */
object DataDirs {
    /** An explicit override; when non-null it wins over the env var and the platform default. */
    @Volatile var override: (() -> Path)? = null

    /** The app's per-user data directory. */
    fun dataDir(): Path = override?.invoke()
        ?: System.getenv("ONEBMAIL_DATA_DIR")?.takeIf { it.isNotBlank() }?.let { Path.of(it) }
        ?: platformDefault()

    /** The per-user default with all state injectable. */
    fun platformDefault(
        osName: String = System.getProperty("os.name") ?: "",
        env: (String) -> String? = System::getenv,
        home: String = System.getProperty("user.home"),
    ): Path = when {
        // The os.name match ignores case.
        osName.lowercase().startsWith("windows") -> {
            // A blank LOCALAPPDATA counts as unset. The fallback is built with backslashes, which
            // suit Windows paths.
            val base = env("LOCALAPPDATA")?.takeIf { it.isNotBlank() } ?: "$home\\AppData\\Local"
            Path.of(base, "Acme Software", "1B Mail")
        }
        // macOS matches by a "mac" prefix or by "darwin" anywhere in the name.
        osName.lowercase().startsWith("mac") || osName.lowercase().contains("darwin") ->
            Path.of(home, "Library", "Application Support", "1B Mail")
        else -> {
            // A relative XDG_DATA_HOME is ignored, as the XDG spec requires, so "rel" gives
            // ~/.local/share/1bmail while "/data" gives /data/1bmail.
            val base = env("XDG_DATA_HOME")?.takeIf { it.isNotBlank() && Path.of(it).isAbsolute }
                ?: "$home/.local/share"
            Path.of(base, "1bmail")
        }
    }
}

/** Sets [DataDirs.override]; AppGraph points the data root at its own dataDir this way. */
fun DataDirs.setOverride(dir: () -> Path) { override = dir }
