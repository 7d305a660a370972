package com.zaldera.mail.ui.main

import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.ui.common.UiScale

/** Steps the UI zoom by [dir] (0 = reset to 100%) and persists it. */
internal suspend fun updateZoomStep(services: MailServices, dir: Int) =
    services.settings.update {
        // Zero resets to 100 whatever is stored; any other dir goes to UiScale.step.
        it.copy(uiZoomPercent = if (dir == 0) 100 else UiScale.step(it.uiZoomPercent, dir))
    }
