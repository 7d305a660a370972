package com.zaldera.mail.core.api

/** Режим составления письма. */
enum class ComposeMode { NEW, REPLY, REPLY_ALL, FORWARD, EDIT_DRAFT }
