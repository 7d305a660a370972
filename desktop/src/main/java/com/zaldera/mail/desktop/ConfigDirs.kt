package com.zaldera.mail.desktop

import java.nio.file.Path
import java.util.Locale

/**
 * Resolves the per-user configuration directory of the desktop app,
 * following each OS's conventions:
 *
 *   * Linux / other: `$XDG_CONFIG_HOME/1bmail`, else `~/.config/1bmail`
 *   * Windows: a `1B Mail` directory under `%APPDATA%`
 *   * macOS: `~/Library/Preferences/1B Mail`
 *
 * Pure path logic; the OS name, environment and home directory are injectable.
 */
object ConfigDirs {

    /**
     * ONEBMAIL_CONFIG_DIR, when non-blank, wins over every OS rule.
     */
    fun configDir(
        osName: String = System.getProperty("os.name").orEmpty(),
        env: (String) -> String? = System::getenv,
        home: String = System.getProperty("user.home"),
    ): Path {
        // Explicit override.
        env("ONEBMAIL_CONFIG_DIR")?.takeIf { it.isNotBlank() }?.let { return Path.of(it) }

        // Locale.ROOT keeps lowercasing independent of the user's locale.
        val os = osName.lowercase(Locale.ROOT)
        return when {
            os.startsWith("windows") -> {
                // A blank APPDATA is treated as unset.
                val appData = env("APPDATA")?.takeIf { it.isNotBlank() } ?: "$home\\AppData\\Roaming"
                Path.of(appData, "Example Vendor", "1B Mail")
            }
            os.startsWith("mac") || "darwin" in os ->
                Path.of(home, "Library", "Preferences", "1B Mail")
            else -> {
                // A relative XDG_CONFIG_HOME is ignored, as the XDG base directory spec requires.
                val xdg = env("XDG_CONFIG_HOME")?.takeIf { it.isNotBlank() && Path.of(it).isAbsolute }
                    ?: "$home/.config"
                Path.of(xdg, "1bmail")
            }
        }
    }
}
