package com.zaldera.mail.ui.common

import kotlinx.coroutines.flow.StateFlow

/**
 * Plain, Compose-free view over the Pro controller so screens can offer the
 * licence and activation flows.
 */
interface ProController {
  /**
   * Null until a status is known; ProGate treats null as not active.
   */
  val status: StateFlow<ProStatus?>
  /**
   * Done and Failed stay here until dismissFlow clears them.
   */
  val flow: StateFlow<ProFlow>

  /** Verify a pasted key; returns the result. */
  fun check(text: String): ProKeyCheck

  /** Like [check], for a pasted key. */
  fun paste(text: String): ProKeyCheck

  /** Activate through the user's browser. [pageOk]/[pageError] are the
   *  localised landing-page strings (success/error). */
  fun activateWithBrowser(pageOk: String, pageError: String)

  /** Device-code activation. */
  fun activateWithCode()

  /** Redeem a pasted code into a licence. [pageOk]/[pageError] are the
   *  localised landing-page strings for the redeemed and error cases. */
  fun redeem(code: String, pageOk: String, pageError: String)

  /** Abandon an in-flight activation. */
  fun cancelFlow()

  /** Clear a terminal Done/Failed outcome from the flow. */
  fun dismissFlow()

  /** Remove the stored licence. */
  fun deactivate()

  /** The stored licence's raw text; null if none. */
  fun licenceText(): String?

  /** Open the account page in the user's browser. */
  fun openAccount()

  /** Open a URL in the system browser. */
  fun open(url: String)

  /** Re-check entitlement now. */
  fun checkNow()

  /** Toggle early access. */
  fun setEarlyAccess(on: Boolean)
}
