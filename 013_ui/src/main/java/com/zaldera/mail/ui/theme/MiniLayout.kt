package com.zaldera.mail.ui.theme

/**
 * Private to this file, so no other file can reference it.
 */
private enum class MiniLayout { RIGHT, BOTTOM, OFF, FOCUS, TABLE }
