package com.zaldera.mail.ui.main

/** The message list's filter, in the order the filter menu lists them. */
enum class ListFilter { ALL, UNREAD, FLAGGED, ATTACHMENTS }
