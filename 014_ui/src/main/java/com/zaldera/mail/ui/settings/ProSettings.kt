package com.zaldera.mail.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.zaldera.mail.ui.common.AppPro
import com.zaldera.mail.ui.common.ProController
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.c3_f_later
import com.zaldera.mail.ui.resources.c3_f_later_sub
import com.zaldera.mail.ui.resources.c3_f_newsletters
import com.zaldera.mail.ui.resources.c3_f_newsletters_sub
import com.zaldera.mail.ui.resources.c3_f_rules
import com.zaldera.mail.ui.resources.c3_f_rules_sub
import com.zaldera.mail.ui.resources.c3_f_snooze
import com.zaldera.mail.ui.resources.c3_f_snooze_sub
import com.zaldera.mail.ui.resources.c3_f_templates
import com.zaldera.mail.ui.resources.c3_f_templates_sub
import com.zaldera.mail.ui.resources.c3_f_themes
import com.zaldera.mail.ui.resources.c3_f_themes_sub
import com.zaldera.mail.ui.resources.c3_lead
import com.zaldera.mail.ui.resources.c3_lead_active
import com.zaldera.mail.ui.resources.c3_title
import com.zaldera.mail.ui.resources.pf2_f_follow
import com.zaldera.mail.ui.resources.pf2_f_follow_sub
import com.zaldera.mail.ui.resources.pf2_f_piles
import com.zaldera.mail.ui.resources.pf2_f_piles_sub
import com.zaldera.mail.ui.resources.pf2_f_screener
import com.zaldera.mail.ui.resources.pf2_f_screener_sub
import com.zaldera.mail.ui.resources.pf2_f_trays
import com.zaldera.mail.ui.resources.pf2_f_trays_sub
import org.jetbrains.compose.resources.stringResource

/**
 * Each entry pairs a feature's title string resource with its subtitle resource.
 */
private val FEATURES = listOf(
    Res.string.c3_f_templates to Res.string.c3_f_templates_sub,
    Res.string.c3_f_later to Res.string.c3_f_later_sub,
    Res.string.c3_f_snooze to Res.string.c3_f_snooze_sub,
    Res.string.c3_f_rules to Res.string.c3_f_rules_sub,
    Res.string.c3_f_newsletters to Res.string.c3_f_newsletters_sub,
    Res.string.c3_f_themes to Res.string.c3_f_themes_sub,
    Res.string.pf2_f_screener to Res.string.pf2_f_screener_sub,
    Res.string.pf2_f_trays to Res.string.pf2_f_trays_sub,
    Res.string.pf2_f_piles to Res.string.pf2_f_piles_sub,
    Res.string.pf2_f_follow to Res.string.pf2_f_follow_sub,
)

/** Settings section for Pro, showing the active or inactive state; nothing without a controller. */
@Composable
fun ProSection(controller: ProController? = AppPro.controller) {
    // Without a controller the whole section, including the badges toggle at the end, renders
    // nothing.
    if (controller == null) return
    // Both values come from StateFlows, so any status or flow change recomposes this section.
    val status by controller.status.collectAsState()
    val flow by controller.flow.collectAsState()

    // The lead text reads the same status.active check as the branch below, so the heading and
    // body always agree.
    SectionTitle(
        stringResource(Res.string.c3_title),
        stringResource(if (status.active) Res.string.c3_lead_active else Res.string.c3_lead),
    )
    if (status.active) ActivePro(controller, status, flow) else InactivePro(controller, status, flow)
    // The badges toggle shows whether Pro is active or not.
    ProBadgesToggle()
}
