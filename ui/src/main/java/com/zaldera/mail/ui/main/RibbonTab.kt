package com.zaldera.mail.ui.main

/** The ribbon's tabs. */
enum class RibbonTab { HOME, VIEW, HELP }
