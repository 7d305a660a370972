package com.zaldera.mail.ui.calm

/** Per-row outcome. */
internal enum class RowStatus { PENDING, SENT, SKIPPED, DONE }
