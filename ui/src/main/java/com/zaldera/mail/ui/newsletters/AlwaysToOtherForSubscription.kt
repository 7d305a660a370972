package com.zaldera.mail.ui.newsletters

import com.zaldera.mail.core.api.NewsletterService
import com.zaldera.mail.core.api.Subscription
import com.zaldera.mail.ui.main.MainState

/** [alwaysToOtherAndToast] for the single key of [s]. */
internal suspend fun MainState.alwaysToOtherForSubscription(
    svc: NewsletterService,
    s: Subscription,
) = alwaysToOtherAndToast(svc, listOf(s.key))
