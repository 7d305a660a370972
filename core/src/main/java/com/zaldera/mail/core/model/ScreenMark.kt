package com.zaldera.mail.core.model

/**
 * Screener marks for a message.
 */
enum class ScreenMark { NONE, HELD, PASSED, OUT }
