package com.zaldera.mail.ui.reader

import com.zaldera.mail.core.api.AppSettings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

// Maps the settings flow to its remote-image blocking flag.
internal fun Flow<AppSettings>.blockRemoteImages(): Flow<Boolean> = map { it.blockRemoteImages }
