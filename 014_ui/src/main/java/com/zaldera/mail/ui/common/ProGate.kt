package com.zaldera.mail.ui.common

import com.zaldera.mail.core.api.ProFeature
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.c3_f_later
import com.zaldera.mail.ui.resources.c3_f_newsletters
import com.zaldera.mail.ui.resources.c3_f_rules
import com.zaldera.mail.ui.resources.c3_f_snooze
import com.zaldera.mail.ui.resources.c3_f_templates
import com.zaldera.mail.ui.resources.c3_f_themes
import com.zaldera.mail.ui.resources.pf2_f_follow
import com.zaldera.mail.ui.resources.pf2_f_piles
import com.zaldera.mail.ui.resources.pf2_f_screener
import com.zaldera.mail.ui.resources.pf2_f_trays
import org.jetbrains.compose.resources.StringResource

/**
 * Maps each Pro feature to its upgrade-wall ability phrase and answers "may the user use it?".
 */
object ProGate {

    /**
     * Gives each Pro feature the phrase shown on the upgrade wall. Looking up a feature with no
     * entry here returns null, so a new feature needs its own line. mapOf keeps insertion order,
     * so iterating this map lists features in the order written here.
     */
    val NAMES: Map<ProFeature, StringResource> = mapOf(
        ProFeature.TEMPLATES to Res.string.c3_f_templates,
        ProFeature.SEND_LATER to Res.string.c3_f_later,
        ProFeature.SNOOZE to Res.string.c3_f_snooze,
        ProFeature.RULES to Res.string.c3_f_rules,
        ProFeature.NEWSLETTERS to Res.string.c3_f_newsletters,
        ProFeature.THEMES to Res.string.c3_f_themes,
        ProFeature.SCREENER to Res.string.pf2_f_screener,
        ProFeature.TRAYS to Res.string.pf2_f_trays,
        ProFeature.PILES to Res.string.pf2_f_piles,
        ProFeature.FOLLOW_UP to Res.string.pf2_f_follow,
    )

    /**
     * An override for the Pro state, set via the `onebmail.pro` system property
     * ("pro" / "free"). `null` = no override → use the real entitlement.
     */
    fun forced(): Boolean? = when (System.getProperty("onebmail.pro")?.lowercase()) {
        "pro" -> true
        "free" -> false
        else -> null
    }

    /**
     * Whether the user may use [f]. A [forced] override wins; otherwise the
     * real entitlement. Default-deny: `false` when there is no controller or the
     * status hasn't been read.
     */
    fun allowed(f: ProFeature): Boolean =
        forced() ?: (AppPro.controller?.status?.value?.active == true)
}
