/*
 * Immutable value describing a device; only name may be null.
 */
package com.zaldera.mail.core.license

data class ProDevice(val name: String?, val platform: String, val appVersion: String)
