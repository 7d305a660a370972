/*
 * Lists the Settings screen sections as an enum, pairing each with a string resource for its label
 * and a vector icon. Declaration order sets each entry's ordinal and the order entries returns, so
 * moving a line changes any code that iterates or indexes the sections.
 */
package com.zaldera.mail.ui.settings

import androidx.compose.ui.graphics.vector.ImageVector
import com.zaldera.mail.designsystem.icons.CalmIcons
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.common.ProIcons
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.pf1_tpl_button
import com.zaldera.mail.ui.resources.pf2_set_title
import com.zaldera.mail.ui.resources.pf4_title
import com.zaldera.mail.ui.resources.c3_title
import com.zaldera.mail.ui.resources.settings_about
import com.zaldera.mail.ui.resources.settings_accounts
import com.zaldera.mail.ui.resources.settings_aspect
import com.zaldera.mail.ui.resources.settings_compose
import com.zaldera.mail.ui.resources.settings_keys
import com.zaldera.mail.ui.resources.settings_notifications
import com.zaldera.mail.ui.resources.settings_privacy
import com.zaldera.mail.ui.resources.settings_reading
import com.zaldera.mail.ui.rules.RulesIcon
import org.jetbrains.compose.resources.StringResource

/** The sections of the Settings screen. */
enum class SettingsSection(val label: StringResource, val icon: ImageVector) {
    /**
     * First entry, ordinal 0.
     */
    ACCOUNTS(Res.string.settings_accounts, FluentIcons.person),
    ASPECT(Res.string.settings_aspect, FluentIcons.paintBrush),
    READING(Res.string.settings_reading, FluentIcons.mailRead),
    /**
     * The only entry whose icon comes from CalmIcons; its label uses pf2_set_title.
     */
    INBOX(Res.string.pf2_set_title, CalmIcons.Screener),
    COMPOSE(Res.string.settings_compose, FluentIcons.compose),
    /**
     * The only entry whose icon comes from ProIcons; its label is pf1_tpl_button.
     */
    TEMPLATES(Res.string.pf1_tpl_button, ProIcons.Template),
    /**
     * The icon comes from the rules package rather than an icon set, and is the value RulesIcon
     * holds when this enum is first loaded.
     */
    RULES(Res.string.pf4_title, RulesIcon),
    /**
     * The entries below RULES keep their ordinals only while RULES stays above them.
     */
    NOTIFICATIONS(Res.string.settings_notifications, FluentIcons.alert),
    PRIVACY(Res.string.settings_privacy, FluentIcons.shield),
    KEYS(Res.string.settings_keys, FluentIcons.keyboard),
    /**
     * Label comes from c3_title, not from a settings_ resource.
     */
    PRO(Res.string.c3_title, FluentIcons.star),
    /**
     * Last of twelve entries, ordinal 11.
     */
    ABOUT(Res.string.settings_about, FluentIcons.info),
}
