package com.zaldera.mail.core.pro.newsletters

import com.zaldera.mail.core.api.SubscriptionStatus
import kotlinx.serialization.Serializable

/**
 * What the user did about one subscription, kept in `pro/subscriptions.json` by key: the status
 * they set and when (epoch ms), whether they keep it, whether mail that still comes after
 * unsubscribing goes to Spam ([remember]) and whether that already happened ([junked]), and the
 * website to finish on.
 */
@Serializable
data class SubscriptionState(
    val status: SubscriptionStatus? = null,
    val statusAt: Long? = null,
    val kept: Boolean = false,
    val remember: Boolean = false,
    val junked: Boolean = false,
    val fallbackUrl: String? = null,
)
