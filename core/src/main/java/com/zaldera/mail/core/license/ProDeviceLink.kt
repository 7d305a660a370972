/*
 * Immutable value with two codes, two URLs and two second-count integers, all required.
 */
package com.zaldera.mail.core.license

data class ProDeviceLink(
    val userCode: String,
    val deviceCode: String,
    val url: String,
    val urlComplete: String,
    val intervalSec: Int,
    val expiresInSec: Int,
)
