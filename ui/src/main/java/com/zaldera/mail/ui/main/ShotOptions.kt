/*
 * Builds a ShotOptions value from JVM system properties named "onebmail.<name>", each read through
 * one helper that treats blank values as unset. Boolean flags turn on only for exact matches, and
 * unrecognised enum strings fall back to the constructor defaults instead of failing.
 */
package com.zaldera.mail.ui.main

import androidx.compose.runtime.Immutable
import com.zaldera.mail.core.model.ConversationId
import com.zaldera.mail.core.model.InboxTab
import com.zaldera.mail.ui.settings.SettingsSection

/**
 * Test hooks read from `-Donebmail.<name>` system properties.
 */
@Immutable
data class ShotOptions(
    val select: ConversationId? = null,
    val hover: ConversationId? = null,
    val menu: Boolean = false,
    val kids: Set<ConversationId> = emptySet(),
    val ribbonTab: RibbonTab = RibbonTab.HOME,
    val settings: SettingsSection? = null,
    val tab: InboxTab = InboxTab.FOCUSED,
    val shot: Boolean = false,
    val searchFocus: Boolean = false,
    val emptyList: Boolean = false,
    val welcome: Boolean = false,
) {
    companion object {
        fun fromSystem(): ShotOptions {
            val select = fromSystemProp("select")?.let { ConversationId(it) }
            val hover = fromSystemProp("hover")?.let { ConversationId(it) }
            // Matching is exact and case-sensitive: only "1" or "true" give true, so "TRUE" or
            // "yes" read as false.
            val menu = fromSystemProp("menu") in setOf("1", "true")
            // Parses a comma-separated list such as "a,,b": the blank middle entry is dropped,
            // duplicates collapse in the set, and an unset property gives an empty set.
            val kids = fromSystemProp("kids")
                ?.split(',')
                ?.filter { it.isNotBlank() }
                ?.map { ConversationId(it) }
                ?.toSet()
                .orEmpty()
            // Only the exact lowercase "view" selects VIEW; any other value, or none, gives HOME.
            val ribbonTab = when (fromSystemProp("ribbonTab")) {
                "view" -> RibbonTab.VIEW
                else -> RibbonTab.HOME
            }
            // Matches enum names ignoring case, so "general" finds GENERAL if it exists; an
            // unknown name yields null, the same as leaving it unset.
            val settings = fromSystemProp("settings")?.let { raw ->
                SettingsSection.entries.firstOrNull { it.name.equals(raw, ignoreCase = true) }
            }
            // Only the exact lowercase "other" selects OTHER; everything else stays FOCUSED.
            val tab = when (fromSystemProp("tab")) {
                "other" -> InboxTab.OTHER
                else -> InboxTab.FOCUSED
            }
            val shot = fromSystemProp("shot") in setOf("1", "true")
            val searchFocus = fromSystemProp("searchFocus") in setOf("1", "true")
            val emptyList = fromSystemProp("emptyList") in setOf("1", "true")
            val welcome = fromSystemProp("welcome") in setOf("1", "true")
            return ShotOptions(
                select = select,
                hover = hover,
                menu = menu,
                kids = kids,
                ribbonTab = ribbonTab,
                settings = settings,
                tab = tab,
                shot = shot,
                searchFocus = searchFocus,
                emptyList = emptyList,
                welcome = welcome,
            )
        }

        /**
         * Blank values return null, so every caller handles "set but blank" exactly like "not
         * set".
         */
        private fun fromSystemProp(name: String): String? =
            System.getProperty("onebmail.$name")?.takeIf { it.isNotBlank() }
    }

}
