/*
 * Names the two sort directions: newest first or oldest first.
 */
package com.zaldera.mail.core.model

enum class SortOrder { NEWEST_FIRST, OLDEST_FIRST }
