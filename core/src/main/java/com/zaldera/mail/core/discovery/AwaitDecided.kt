package com.zaldera.mail.core.discovery

import com.zaldera.mail.core.api.DiscoveredConfig

import kotlinx.coroutines.CompletableDeferred

/** Waits until the discovery result has been decided. */
internal suspend fun awaitDecided(decided: CompletableDeferred<DiscoveredConfig>): DiscoveredConfig =
    decided.await()
