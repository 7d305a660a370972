package com.zaldera.mail.ui.calm

/** Top-level screen tabs. */
internal enum class ScrTab { WAITING, OUT, APPROVED }
