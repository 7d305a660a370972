package com.zaldera.mail.core.api

/**
 * What a machine offers for import, as found by [OutlookImporter.detect].
 */
data class OutlookDetection(
  /** Number of classic Outlook profiles found. */
  val classicProfiles: Int = 0,
  /** Number of classic Outlook accounts found across those profiles. */
  val classicAccounts: Int = 0,
  /** Whether the new Outlook client was found. */
  val newOutlook: Boolean = false,
  /** Whether the Windows Mail app was found. */
  val windowsMail: Boolean = false,
  /** Number of new-Outlook accounts found. */
  val newOutlookAccounts: Int = 0,
) {
  /** Whether anything was found; profiles without accounts don't count. */
  val any: Boolean get() = classicAccounts > 0 || newOutlook || windowsMail || newOutlookAccounts > 0

  companion object {
    /**
     * Every count is zero and every flag false, so any is false; as a data class it equals
     * OutlookDetection().
     */
    val NONE = OutlookDetection()
  }
}
