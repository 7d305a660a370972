package com.zaldera.mail.core.model

/** Per-account color. */
enum class AccountColor { VIOLET, ORANGE, GREEN, BLUE, MAGENTA, OCHRE, TEAL, GRAY }
