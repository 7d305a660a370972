package com.zaldera.mail.ui.theme

/**
 * The layouts the theme settings' layout cards draw as mini maps.
 */
internal enum class MiniLayout { RIGHT, BOTTOM, OFF, FOCUS, TABLE }
