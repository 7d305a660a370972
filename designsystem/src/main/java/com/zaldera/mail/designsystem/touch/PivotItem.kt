package com.zaldera.mail.designsystem.touch

import androidx.compose.runtime.Immutable

/** A tab entry in the Touch pivot bar. */
@Immutable
data class PivotItem(
    val key: String,
    val label: String,
    val count: Int = 0,
)
