package com.zaldera.mail.core.api

import java.nio.file.Path

/**
 * Reads Microsoft Outlook's mail storage for import.
 */
interface OutlookImporter : ThunderbirdImporter {
  /**
   * What's importable on this machine.
   */
  suspend fun detect(): OutlookDetection

  /**
   * ALL_SOURCES is a relative single-segment path; any file access with it resolves against the
   * working directory.
   */
  companion object {
    /** Profile name used for new-Outlook accounts. */
    const val NEW_OUTLOOK_PROFILE = "Outlook (new)"

    /** Source path used for Outlook as a whole. */
    val ALL_SOURCES: Path = Path.of("Outlook")
  }
}
