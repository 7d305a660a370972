package com.zaldera.mail.core.api

/**
 * A feature of the Pro tier.
 */
enum class ProFeature {
    /**
     * Renaming an entry changes its name(), which valueOf lookups depend on.
     */
    TEMPLATES,
    SEND_LATER,
    SNOOZE,
    RULES,
    NEWSLETTERS,
    THEMES,
}
