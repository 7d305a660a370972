/*
 * Age buckets from DateFormats.group, which returns every value except PINNED.
 */
package com.zaldera.mail.ui.common

enum class DateGroup { PINNED, TODAY, YESTERDAY, THIS_WEEK, LAST_WEEK, OLDER }
