package com.zaldera.mail.core.fake

import java.time.Clock

/**
 * The coroutine body of FakeCalm's `create`: assigns the trays, then, when [seed] is
 * set, adds the messages, the piles and the follow-ups.
 */
internal suspend fun fakeCalmCreateBlock(
    store: FakeMailStore,
    seed: Boolean,
    clock: Clock,
    english: Boolean,
) {
    // Trays are assigned even without seed; seeding then adds messages, piles and follow-ups in
    // that order.
    FakeCalm.assignTrays(store)
    if (seed) FakeCalm.addMessages(store, clock, english)
    if (seed) FakeCalm.seedPiles(store, clock)
    if (seed) FakeCalm.seedFollowUps(store, clock, english)
}
