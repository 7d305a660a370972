/*
 * Pairs search text with its conversation rows, marked @Immutable so Compose treats it as stable.
 */
package com.zaldera.mail.ui.main

import androidx.compose.runtime.Immutable
import com.zaldera.mail.core.model.Conversation

@Immutable
data class SearchResults(val text: String, val rows: List<Conversation>)
