package com.zaldera.mail.desktop

import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.b1_notify_count
import com.zaldera.mail.ui.resources.b1_notify_more
import com.zaldera.mail.ui.resources.b1_notify_open
import com.zaldera.mail.ui.resources.b1_tray_new_mail
import com.zaldera.mail.ui.resources.b1_tray_open
import com.zaldera.mail.ui.resources.b1_tray_quit
import com.zaldera.mail.ui.resources.b1_tray_sync
import com.zaldera.mail.ui.resources.b1_tray_unread
import kotlinx.coroutines.runBlocking
import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.getPluralString
import org.jetbrains.compose.resources.getString

/**
 * Localized strings the tray uses, resolved from the `ui.resources` bundle.
 *
 * The strings are resolved up front with the suspending `getString` /
 * `getPluralString` and handed to the tray as a plain value. [load] falls back
 * to the English literals below (a default instance) if resolution throws.
 */
internal data class ShellLabels(
  val open: String = "Open 1B Mail",
  val newMail: String = "New mail",
  val sync: String = "Send/receive",
  val quit: String = "Quit",
  /** Pluralized unread-count label. */
  val unread: (Int) -> String = { "$it unread" },
  /** Pluralized "+N more" label for new-mail notifications. */
  val more: (Int) -> String = { "+$it more" },
  /** Pluralized new-message count for new-mail notifications. */
  val count: (Int) -> String = { "$it new messages" },
  /** The notification action that opens the message. */
  val openAction: String = "Open",
) {
  // Each call to unread, more or count blocks its calling thread until the plural lookup finishes.
  companion object {
    /** Resolve every label from the current locale, falling back to the literals. */
    @OptIn(ExperimentalResourceApi::class)
    suspend fun load(): ShellLabels = try {
      // Only the plain strings are looked up here. pluralOf just wraps the resource, so a failing
      // plural lookup surfaces later, when the label is called, outside this try.
      ShellLabels(
        open = getString(Res.string.b1_tray_open),
        newMail = getString(Res.string.b1_tray_new_mail),
        sync = getString(Res.string.b1_tray_sync),
        quit = getString(Res.string.b1_tray_quit),
        unread = pluralOf(Res.plurals.b1_tray_unread),
        more = pluralOf(Res.plurals.b1_notify_more),
        count = pluralOf(Res.plurals.b1_notify_count),
        openAction = getString(Res.string.b1_notify_open),
      )
    } catch (_: Throwable) {
      // Any failure discards every string already resolved, so the labels are either all localized
      // or all the English defaults.
      ShellLabels()
    }

    /**
     * Adapt a plural resource to the `(Int) -> String` the [ShellLabels]
     * fields expect; each call blocks until the plural string is resolved.
     */
    private fun pluralOf(res: PluralStringResource): (Int) -> String =
      { n -> runBlocking { getPluralString(res, n, n) } }
  }
}
