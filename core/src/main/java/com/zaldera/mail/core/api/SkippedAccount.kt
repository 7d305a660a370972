package com.zaldera.mail.core.api

/** Record of an imported account that was not added. */
data class SkippedAccount(val address: String, val reason: SkipReason, val origin: ImportOrigin)
