/*
 * Holds an update's version string, plus optional release notes and size in bytes.
 */
package com.zaldera.mail.ui.common

data class UpdateInfo(
    val version: String,
    val notes: String?,
    val sizeBytes: Long?,
)
