package com.zaldera.mail.core.api

/** Built-in keymap presets. */
enum class Keymap { OUTLOOK, THUNDERBIRD, GMAIL }
