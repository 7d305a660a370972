package com.zaldera.mail.ui.wizard

import com.zaldera.mail.core.discovery.Providers
import com.zaldera.mail.ui.reader.SystemActions

/** Opens the Proton Bridge information page. */
internal suspend fun openBridgePageFromPasswordStep() {
    // Being a suspend call, this can only run from a coroutine or another suspend function.
    SystemActions.browse(Providers.PROTON_BRIDGE_URL)
}
