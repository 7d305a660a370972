/*
 * Stores a chosen string in the shared decideFor map under this sender's email, and a later call
 * replaces the earlier value.
 */
package com.zaldera.mail.ui.calm

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.zaldera.mail.core.api.ScreenerSender

class DecideForSetter(decideFor: SnapshotStateMap<String, String>, s: ScreenerSender) {
    val decideFor = decideFor
    val s = s
    public operator fun invoke(it: String) {
        decideFor[s.email] = it
    }
}
