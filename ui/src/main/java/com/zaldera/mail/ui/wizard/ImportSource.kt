package com.zaldera.mail.ui.wizard

/** Which mail client we're importing from. */
enum class ImportSource { THUNDERBIRD, OUTLOOK }
