package com.zaldera.mail.ui.main

/** Moving to a tab shows no toast text. */
suspend fun moveToTabResult(): String = ""
