/*
 * Holds nine fixed dp sizes as read-only, module-internal constants for layout code in this
 * package.
 */
package com.zaldera.mail.ui.newsletters

import androidx.compose.ui.unit.dp

internal object Col {
    val check = 22.dp
    val avatar = 36.dp
    val account = 140.dp
    val mail = 84.dp
    val open = 130.dp
    val last = 86.dp
    val how = 170.dp
    val action = 160.dp
    val gap = 10.dp
}
