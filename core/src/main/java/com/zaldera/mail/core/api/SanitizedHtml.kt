package com.zaldera.mail.core.api

/**
 * Sanitization + privacy scanning result.
 */
data class SanitizedHtml(
    val html: String,
    val trackersBlocked: Int,
    val trackerHosts: Set<String>,
    val remoteImagesBlocked: Int,
    val suspiciousLinks: List<SuspiciousLink>,
    val linksCleaned: Int = 0,
)
