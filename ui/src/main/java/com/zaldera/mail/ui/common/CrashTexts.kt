/*
 * Holds the text shown on crash and error sheets, with English defaults built into the
 * constructor. The companion keeps one shared instance in `cached`, which callers can read at any
 * time without suspending. `load` suspends while it looks up every string through Compose
 * resources, builds a fresh instance, stores it in `cached` and returns it. Until `load` has
 * finished, readers see the defaults.
 */
package com.zaldera.mail.ui.common

import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.p1_crash_body
import com.zaldera.mail.ui.resources.p1_crash_continue
import com.zaldera.mail.ui.resources.p1_crash_copied
import com.zaldera.mail.ui.resources.p1_crash_copy
import com.zaldera.mail.ui.resources.p1_crash_details
import com.zaldera.mail.ui.resources.p1_crash_fatal_body
import com.zaldera.mail.ui.resources.p1_crash_fatal_title
import com.zaldera.mail.ui.resources.p1_crash_later
import com.zaldera.mail.ui.resources.p1_crash_open_logs
import com.zaldera.mail.ui.resources.p1_crash_quit
import com.zaldera.mail.ui.resources.p1_crash_reloaded_body
import com.zaldera.mail.ui.resources.p1_crash_reloaded_title
import com.zaldera.mail.ui.resources.p1_crash_restart
import com.zaldera.mail.ui.resources.p1_crash_title
import com.zaldera.mail.ui.resources.p1_crash_updated_body
import com.zaldera.mail.ui.resources.p1_crash_updated_title
import org.jetbrains.compose.resources.getString
import kotlin.coroutines.cancellation.CancellationException

/** Localized user-facing crash/error sheet copy, fed by the `p1_crash_*` string resources.
 *  [load] resolves the strings asynchronously; until then [cached] holds English defaults. */
data class CrashTexts(
    val title: String = "Something went wrong",
    val body: String =
        "1B Mail ran into an unexpected problem. Your mail and accounts are safe. " +
            "You can keep working; if it happens again, restart 1B Mail.",
    val reloadedTitle: String = "1B Mail recovered from a problem",
    val reloadedBody: String =
        "The window had to be reloaded. Your mail and accounts are safe. " +
            "If it keeps happening, restart 1B Mail.",
    val updatedTitle: String = "Restart to finish updating",
    val updatedBody: String =
        "1B Mail was updated while it was open. Restart it to keep working with the " +
            "new version.",
    val fatalTitle: String = "1B Mail couldn't start",
    val fatalBody: String =
        "Something prevented 1B Mail from opening. Try restarting it. If it keeps " +
            "happening, copy the report and send it to us.",
    val details: String = "Details",
    val copy: String = "Copy report",
    val copied: String = "Copied",
    val cont: String = "Continue",
    val restart: String = "Restart",
    val later: String = "Later",
    val quit: String = "Close",
    val openLogs: String = "Open log folder",
) {
    /**
     * The companion's state is shared by the whole process, so every call to `load` replaces the
     * same single cache.
     */
    companion object {
        /** Last loaded strings; English defaults until [load] resolves. */
        @Volatile
        var cached: CrashTexts = CrashTexts()
            private set

        /** Resolves all `p1_crash_*` strings from the compose-resources bundle and caches them.
         *  Never throws a caller-visible error: a resource-load failure just keeps the English defaults. */
        suspend fun load(): CrashTexts {
            // All sixteen `getString` calls sit in one `runCatching`, so a single failed lookup
            // throws away the whole set and yields a full default instance rather than a mix of
            // languages. `CancellationException` is rethrown in `getOrElse` so cancelling the
            // coroutine still propagates instead of being turned into defaults.
            val loaded = runCatching {
                // Each named argument fills one field from the matching `p1_crash_*` resource, so
                // the constructor defaults play no part on this path.
                CrashTexts(
                    title = getString(Res.string.p1_crash_title),
                    body = getString(Res.string.p1_crash_body),
                    reloadedTitle = getString(Res.string.p1_crash_reloaded_title),
                    reloadedBody = getString(Res.string.p1_crash_reloaded_body),
                    updatedTitle = getString(Res.string.p1_crash_updated_title),
                    updatedBody = getString(Res.string.p1_crash_updated_body),
                    fatalTitle = getString(Res.string.p1_crash_fatal_title),
                    fatalBody = getString(Res.string.p1_crash_fatal_body),
                    details = getString(Res.string.p1_crash_details),
                    copy = getString(Res.string.p1_crash_copy),
                    copied = getString(Res.string.p1_crash_copied),
                    cont = getString(Res.string.p1_crash_continue),
                    restart = getString(Res.string.p1_crash_restart),
                    later = getString(Res.string.p1_crash_later),
                    quit = getString(Res.string.p1_crash_quit),
                    openLogs = getString(Res.string.p1_crash_open_logs),
                )
            }.getOrElse { if (it is CancellationException) throw it; CrashTexts() }
            // The cache takes whatever this call produced, including the fallback defaults when
            // loading failed.
            cached = loaded
            // Returns the same instance just stored, so callers can use it directly without
            // reading `cached` again.
            return loaded
        }
    }
}
