/*
 * Suspending call that runs the sync service's immediate sync and returns its result.
 */
package com.zaldera.mail.ui.main

import com.zaldera.mail.core.api.MailServices

internal suspend fun syncNow(services: MailServices) = services.sync.syncNow()
