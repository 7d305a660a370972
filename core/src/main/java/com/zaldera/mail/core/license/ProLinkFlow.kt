/*
 * Closed set of states for a device-code linking flow, so an exhaustive when over it must handle
 * all five cases.
 */
package com.zaldera.mail.core.license

sealed interface ProLinkFlow {
    data object Idle : ProLinkFlow
    data class DeviceCode(val userCode: String, val url: String, val urlComplete: String) : ProLinkFlow
    data object Working : ProLinkFlow
    data class Done(val entitled: Boolean) : ProLinkFlow
    data class Failed(val kind: String) : ProLinkFlow
}
