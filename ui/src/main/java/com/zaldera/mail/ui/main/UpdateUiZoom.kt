package com.zaldera.mail.ui.main

import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.ui.common.UiScale

/** Zoom step: 0 = reset to 100, otherwise step in direction [dir] via [UiScale.step]. */
internal suspend fun updateUiZoom(services: MailServices, dir: Int) = services.settings.update { s ->
    s.copy(
        uiZoomPercent = when (dir) {
            // Zero means reset rather than a step; any other value goes to UiScale.step.
            0 -> 100
            else -> UiScale.step(s.uiZoomPercent, dir)
        },
    )
}
