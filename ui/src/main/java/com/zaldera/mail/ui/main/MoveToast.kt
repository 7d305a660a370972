/*
 * Suspends to load main_toast_moved from Compose resources, filling its format argument with name.
 */
package com.zaldera.mail.ui.main

import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.main_toast_moved
import org.jetbrains.compose.resources.getString

suspend fun moveToast(name: String): String = getString(Res.string.main_toast_moved, name)
