package com.zaldera.mail.core.api

/**
 * Which set of actions the action ribbon shows: SIMPLIFIED or CLASSIC.
 */
enum class RibbonMode {
    /**
     * Only two modes; an exhaustive when over RibbonMode must handle both.
     */
    SIMPLIFIED,
    CLASSIC,
}
