/*
 * Works out which title-bar buttons (minimize, maximize, close) the Linux desktop puts on each
 * side. detect first checks a system-property override, then reads XDG_CURRENT_DESKTOP to choose
 * between KDE's kwinrc files and a gsettings or xfconf-query command. It hands the raw text to the
 * parser for that desktop. Each parser turns one side into a deduplicated button list, and layout
 * joins the two sides. The environment, home directory and command runner are parameters, so
 * detection can run without a real desktop.
 */
package com.zaldera.mail.desktop

import com.zaldera.mail.designsystem.WindowButton
import com.zaldera.mail.designsystem.WindowButtonLayout
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit

public object LinuxWindowButtons {

    /**
     * These are used when no searched kwinrc sets the key. parseKdeSide ignores M, S and H, so
     * this left side yields no buttons and the right side yields Minimize, Maximize, Close.
     */
    private const val KDE_LEFT_DEFAULT = "MS"
    private const val KDE_RIGHT_DEFAULT = "HIAX"

    /**
     * The running desktop's own button layout: setting override first, then the identified
     * desktop's own source of truth, then GNOME's. Null when nothing can be read.
     */
    @Suppress("SwallowedException")
    public fun detect(
        env: (String) -> String? = System::getenv,
        home: String = System.getProperty("user.home"),
        command: (List<String>) -> String? = ::run,
    ): WindowButtonLayout? {
        // The override is read as GNOME's left:right form on every desktop; for example, "close:"
        // puts Close on the left. A value without a colon returns null at once and skips desktop
        // detection.
        System.getProperty("onebmail.buttonLayout")?.takeIf { it.isNotBlank() }?.let { return parseGnome(it) }
        // The variable may hold several colon-separated names: "ubuntu:GNOME" becomes [UBUNTU,
        // GNOME]. An unset variable gives [""], which falls through to the GNOME branch.
        val desktop = env("XDG_CURRENT_DESKTOP").orEmpty().uppercase().split(':')
        // Any exception from the command, file reading or parsing becomes a null result.
        return runCatching {
            when {
                "KDE" in desktop -> kde(env, home)
                "X-CINNAMON" in desktop || "CINNAMON" in desktop ->
                    command(
                        listOf(
                            "gsettings",
                            "get",
                            "org.cinnamon.desktop.wm.preferences",
                            "button-layout",
                        ),
                    )?.let(::parseGnome)
                "MATE" in desktop ->
                    command(listOf("gsettings", "get", "org.mate.Marco.general", "button-layout"))
                        ?.let(::parseGnome)
                "XFCE" in desktop ->
                    command(listOf("xfconf-query", "-c", "xfwm4", "-p", "/general/button_layout"))
                        ?.let(::parseXfce)
                else ->
                    command(listOf("gsettings", "get", "org.gnome.desktop.wm.preferences", "button-layout"))
                        ?.let(::parseGnome)
            }
        }.getOrNull()
    }

    public fun kde(env: (String) -> String?, home: String): WindowButtonLayout? {
        // The user config directory is searched first, then the system directories; blank entries
        // are dropped.
        val configHome = env("XDG_CONFIG_HOME").takeUnless { it.isNullOrBlank() } ?: "$home/.config"
        val dirs =
            listOf(configHome) + (
                env("XDG_CONFIG_DIRS").takeUnless { it.isNullOrBlank() } ?: "/etc/xdg"
                ).split(':').filter(String::isNotBlank)
        // Only files that contain the [org.kde.kdecoration2] group contribute, and the user
        // directory stays first in the list.
        val groups =
            dirs.mapNotNull { dir ->
                readFile(Path.of(dir, "kwinrc"))?.let { iniGroup(it, "org.kde.kdecoration2") }
            }
        // The first group holding the key wins, so the user's value beats system ones. Each side
        // falls back to its default on its own.
        val left = groups.kdeKey("ButtonsOnLeft") ?: KDE_LEFT_DEFAULT
        val right = groups.kdeKey("ButtonsOnRight") ?: KDE_RIGHT_DEFAULT
        return parseKde(left, right)
    }

    /** KDE side strings use A=maximize, I=minimize, X=close. */
    public fun parseKde(left: String, right: String): WindowButtonLayout? =
        layout(parseKdeSide(left), parseKdeSide(right))

    /** GNOME's `left:right` layout of comma-separated names; unknown names are skipped. */
    public fun parseGnome(value: String): WindowButtonLayout? {
        // Strips an optional "@as " prefix and surrounding quotes, spaces and newlines. For
        // example, "'appmenu:minimize,close'" becomes "appmenu:minimize,close".
        val raw =
            value
                .trim()
                .removePrefix("@as ")
                .trim('\'', '"', ' ', '\n')
        if (':' !in raw) return null
        // With limit 2, any later colons stay inside the right part.
        val (left, right) = raw.split(':', limit = 2)
        return layout(parseGnomeSide(left), parseGnomeSide(right))
    }

    /** Xfwm uses H=hide/minimize, M=maximize and C=close on either side of `|`. */
    public fun parseXfce(value: String): WindowButtonLayout? {
        val raw = value.trim()
        if ('|' !in raw) return null
        val (left, right) = raw.split('|', limit = 2)
        return layout(parseXfceSide(left), parseXfceSide(right))
    }

    private fun layout(
        left: List<WindowButton>,
        right: List<WindowButton>,
    ): WindowButtonLayout? {
        // A button on both sides is kept only on the left: left [Close] with right [Minimize,
        // Close] gives right [Minimize]. The result is null only when both sides end up empty.
        val distance = right.filterNot(left::contains)
        return if (left.isEmpty() && distance.isEmpty()) null else WindowButtonLayout(left, distance)
    }

    // Minimal INI group lookup; KDE's `[$...]` suffixes are stripped from group headers and keys.
    internal fun iniGroup(text: String, name: String): Map<String, String>? {
        var inGroup = false
        var found = false
        val out = linkedMapOf<String, String>()
        for (raw in text.lineSequence()) {
            val line = raw.trim()
            // Only '#' starts a comment line here.
            if (line.isEmpty() || line.startsWith('#')) continue
            if (line.startsWith('[')) {
                // A header matches after its "[$" suffix is cut, so "[org.kde.kdecoration2][$i]"
                // matches. Any other header ends the group.
                inGroup = line.substringBefore("[$").trimEnd() == "[$name]"
                if (inGroup) found = true
                continue
            }
            if (inGroup) {
                val eq = line.indexOf('=')
                // Lines with no '=' or an empty key are skipped.
                if (eq > 0) {
                    val key = line.substring(0, eq).substringBefore("[$").trim()
                    // For a repeated key, including one that differs only by a [$...] suffix, the
                    // first value is kept.
                    out.putIfAbsent(key, line.substring(eq + 1).trim())
                }
            }
        }
        // An empty map means the group exists but has no keys; null means the group was never
        // found.
        return if (found) out else null
    }

    /**
     * A file that is missing, not regular or unreadable gives null, so its directory is skipped.
     */
    private fun readFile(p: Path): String? = runCatching { if (Files.isRegularFile(p)) Files.readString(p) else null }.getOrNull()

    private fun run(cmd: List<String>): String? {
        return runCatching {
            val p = ProcessBuilder(cmd).redirectErrorStream(true).start()
            // The runner waits at most 1.5 seconds; a command still running by then is killed and
            // treated as giving no value.
            if (!p.waitFor(1500, TimeUnit.MILLISECONDS)) {
                p.destroyForcibly()
                return null
            }
            // A non-zero exit status also counts as no value.
            if (p.exitValue() != 0) return null
            p.inputStream.bufferedReader().readText().trim()
        }.getOrNull()
    }

    private fun List<Map<String, String>>.kdeKey(k: String): String? = firstNotNullOfOrNull { it[k] }

    // KDE: A=maximize, I=minimize, X=close
    private fun parseKdeSide(s: String): List<WindowButton> =
        s
            .mapNotNull {
                // Other letters are dropped, and distinct keeps only the first occurrence: "XAX"
                // gives [Close, Maximize].
                when (it) {
                    'A' -> WindowButton.Maximize
                    'I' -> WindowButton.Minimize
                    'X' -> WindowButton.Close
                    else -> null
                }
            }.distinct()

    // GNOME names: minimize, maximize, close
    private fun parseGnomeSide(s: String): List<WindowButton> =
        s
            .split(',')
            .mapNotNull {
                // Names are trimmed and matched without regard to case; names such as appmenu are
                // dropped.
                when (it.trim().lowercase()) {
                    "minimize" -> WindowButton.Minimize
                    "maximize" -> WindowButton.Maximize
                    "close" -> WindowButton.Close
                    else -> null
                }
            }.distinct()

    // Xfce: H minimizes, M maximizes and C closes.
    private fun parseXfceSide(s: String): List<WindowButton> =
        s
            .mapNotNull {
                // Letters are case-sensitive, so lowercase h, m and c are dropped.
                when (it) {
                    'H' -> WindowButton.Minimize
                    'M' -> WindowButton.Maximize
                    'C' -> WindowButton.Close
                    else -> null
                }
            }.distinct()
}
