/*
 * Shared Boolean callback that ignores its argument and does nothing.
 */
package com.zaldera.mail.ui.main

internal val NoOpBoolean: (Boolean) -> Unit = {}
