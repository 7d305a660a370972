/*
 * Immutable value of device, account and entitlement fields; with no arguments, entitled is false
 * and everything else null.
 */
package com.zaldera.mail.core.license

data class ProAppStatus(
    val deviceToken: String? = null,
    val deviceId: String? = null,
    val accountEmail: String? = null,
    val entitled: Boolean = false,
    val licence: String? = null,
    val devicesUsed: Int? = null,
    val devicesMax: Int? = null,
)
