package com.zaldera.mail.core.fake

import com.zaldera.mail.core.model.Address
import java.time.Instant

/**
 * One follow-up seeded by FakeCalm's `seedFollowUps`: the sent message and when a
 * reply is due.
 */
internal class FollowUpSeed(
    val key: String,
    val acc: String,
    val to: List<Address>,
    val subject: String,
    val body: String,
    val sent: Instant,
    val due: Instant,
)
