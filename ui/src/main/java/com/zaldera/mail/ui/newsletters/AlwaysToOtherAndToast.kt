package com.zaldera.mail.ui.newsletters

import com.zaldera.mail.core.api.NewsletterService
import com.zaldera.mail.ui.main.MainState
import com.zaldera.mail.ui.resources.Res
import org.jetbrains.compose.resources.getString
import com.zaldera.mail.ui.resources.pf5_other_done

/**
 * Asks [svc] to always send [keys] to Other, then shows the
 * `pf5_other_done` toast.
 */
internal suspend inline fun MainState.alwaysToOtherAndToast(
    svc: NewsletterService,
    keys: List<String>,
) {
    // Runs before the toast, so if this call throws, the toast is never shown.
    svc.alwaysToOther(keys)
    showToast(getString(Res.string.pf5_other_done))
}
