package com.zaldera.mail.ui.theme

/** How the message table orders rows. */
enum class TableSort { FROM, SUBJECT, ACCOUNT, RECEIVED }
