/*
 * Suspends to load the main_toast_junk string from Compose resources for the current locale.
 */
package com.zaldera.mail.ui.main

import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.main_toast_junk
import org.jetbrains.compose.resources.getString

suspend fun junkToast(): String = getString(Res.string.main_toast_junk)
