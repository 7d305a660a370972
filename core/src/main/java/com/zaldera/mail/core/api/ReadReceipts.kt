package com.zaldera.mail.core.api

/**
 * How the app handles read receipts.
 */
enum class ReadReceipts {
    /**
     * Declaration order fixes ordinal(); reordering entries changes any compared or stored
     * ordinals.
     */
    NEVER,

    ASK,

    ALWAYS,
}
