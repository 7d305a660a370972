@file:JvmName("MessageViewKt")

package com.zaldera.mail.render

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Interaction channel for the scaffold to drive a [MessageView]; recreated when [key] changes. */
@Composable
fun rememberMessageViewState(key: Any? = null): MessageViewState = remember(key) { MessageViewState() }

/** Counts non-overlapping occurrences of [query] in [text]. */
internal fun countMatches(text: String, query: String, matchCase: Boolean): Int {
    // An empty needle matches at every index, and with a zero step the loop would never advance.
    if (query.isEmpty()) return 0
    val haystack = if (matchCase) text else text.lowercase()
    val needle = if (matchCase) query else query.lowercase()
    var index = haystack.indexOf(needle)
    var count = 0
    while (index >= 0) {
        // Resuming past the whole match keeps counts non-overlapping: "aa" in "aaaa" gives 2, not
        // 3.
        count++
        index = haystack.indexOf(needle, index + needle.length)
    }
    return count
}
