package com.zaldera.mail.core.api

/** User theme preference. SYSTEM follows the OS; LIGHT/DARK override it. */
enum class ThemeMode { SYSTEM, LIGHT, DARK }
