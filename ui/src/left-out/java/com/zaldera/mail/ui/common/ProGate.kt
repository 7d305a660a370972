package com.zaldera.mail.ui.common

import com.zaldera.mail.core.api.ProFeature
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.c3_f_later
import com.zaldera.mail.ui.resources.c3_f_newsletters
import com.zaldera.mail.ui.resources.c3_f_rules
import com.zaldera.mail.ui.resources.c3_f_snooze
import com.zaldera.mail.ui.resources.c3_f_templates
import com.zaldera.mail.ui.resources.c3_f_themes
import org.jetbrains.compose.resources.StringResource

/**
 * Shared Pro gating. Gating keys off the entitlement truth (`status.active`).
 * The `onebmail.pro` system property overrides it:
 *  - `pro`  → always unlocked
 *  - `free` → always locked
 *  - unset  → real entitlement
 */
object ProGate {
  /** Force-mode from the `onebmail.pro` system property (`pro`/`free`), or null
   *  so entitlement decides. */
  fun forced(): Boolean? = when (System.getProperty("onebmail.pro")?.lowercase()) {
    "pro" -> true
    "free" -> false
    else -> null
  }

  /** Whether [f] is unlocked for this viewer: the force-mode if set, else the
   *  current entitlement. */
  fun allowed(f: ProFeature): Boolean {
    // Force mode wins, so a set property returns before the controller is read. The match is
    // case-insensitive, so "PRO" also unlocks.
    forced()?.let { return it }
    // Locked when there is no controller, no status yet, or an inactive status. f is never
    // consulted, so all Pro features unlock or lock together.
    return AppPro.controller?.status?.value?.active ?: false
  }

  /** Localized display names of the 6 Pro features. */
  val NAMES: Map<ProFeature, StringResource> =
    mapOf(
      ProFeature.TEMPLATES to Res.string.c3_f_templates,
      ProFeature.SEND_LATER to Res.string.c3_f_later,
      ProFeature.SNOOZE to Res.string.c3_f_snooze,
      ProFeature.RULES to Res.string.c3_f_rules,
      ProFeature.NEWSLETTERS to Res.string.c3_f_newsletters,
      ProFeature.THEMES to Res.string.c3_f_themes,
    )
}
