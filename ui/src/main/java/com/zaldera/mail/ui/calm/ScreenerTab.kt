package com.zaldera.mail.ui.calm

/** Top-level screen tabs. */
internal enum class ScreenerTab { WAITING, OUT, APPROVED }
