/*
 * Lists the activation-flow states: Idle, Working, the terminal Done or Failed, and Browser or
 * DeviceCode steps carrying their URLs.
 */
package com.zaldera.mail.ui.common

/** The in-progress activation flow the card shows. */
sealed interface ProFlow {
  data object Idle : ProFlow
  data object Working : ProFlow
  data class Done(val entitled: Boolean) : ProFlow
  data class Failed(val kind: String) : ProFlow
  data class Browser(val url: String) : ProFlow
  data class DeviceCode(val userCode: String, val url: String) : ProFlow
}
