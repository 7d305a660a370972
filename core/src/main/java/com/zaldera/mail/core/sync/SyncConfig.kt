package com.zaldera.mail.core.sync

import java.time.Duration

/** Tunables for the sync engine. */
data class SyncConfig(
  /** UIDs per header fetch window. */
  val headerWindow: Int = 500,
  /** Connections in the per-account work pool. */
  val workConnections: Int = 2,
  val pollInterval: Duration = Duration.ofMinutes(5),
  val idleRefresh: Duration = Duration.ofMinutes(9),
  /** Interval between full flag sweeps. */
  val fullFlagSweepInterval: Duration = Duration.ofMinutes(30),
  /** Number of newest messages whose flags are rechecked. */
  val recentFlagsRange: Int = 1000,
  val backoffInitial: Duration = Duration.ofSeconds(2),
  val backoffMax: Duration = Duration.ofMinutes(5),
  val prefetchDays: Int = 30,
  val prefetchMaxMessages: Int = 2000,
  /** Largest message size considered for body prefetch. */
  val prefetchMaxMessageSize: Long = 2L * 1024 * 1024,
  /** Maximum bytes read from one text part. */
  val maxTextPartBytes: Int = 4 * 1024 * 1024,
  /** Whether virtual folders are synced. */
  val syncVirtualFolders: Boolean = false,
  /** Server capabilities not to use, even if advertised. */
  val disabledCapabilities: Set<String> = emptySet(),
)
