/*
 * Holds licence metadata in which every field defaults to null, so ProMeta() carries no known
 * values.
 */
package com.zaldera.mail.core.license

data class ProMeta(
    val accountEmail: String? = null,
    val deviceId: String? = null,
    val activatedAt: Long? = null,
    val devicesUsed: Int? = null,
    val devicesMax: Int? = null,
    val lastChecked: Long? = null,
)
