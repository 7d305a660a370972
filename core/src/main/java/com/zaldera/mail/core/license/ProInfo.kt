/*
 * Immutable value of licence, account and device-count fields; every field defaults, so ProInfo()
 * has active and viaAccount false, others null.
 */
package com.zaldera.mail.core.license

data class ProInfo(
    val active: Boolean = false,

    val licenceId: String? = null,
    val name: String? = null,
    val email: String? = null,
    val expires: String? = null,

    val viaAccount: Boolean = false,
    val accountEmail: String? = null,
    val activatedAt: Long? = null,

    val devicesUsed: Int? = null,
    val devicesMax: Int? = null,

    val lastChecked: Long? = null,
    val problem: String? = null,
)
