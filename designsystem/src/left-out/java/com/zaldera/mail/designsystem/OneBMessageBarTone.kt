package com.zaldera.mail.designsystem

/**
 * Tone for design-system message bars.
 */
enum class OneBMessageBarTone { Warning, Info, Error }
