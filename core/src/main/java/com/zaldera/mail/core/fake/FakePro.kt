/*
 * Builds the Pro service bundle from fake services that share one mail store, account repository,
 * clock and language flag. The system properties onebmail.fakeLate and onebmail.fakeSnooze are
 * read on each call and passed as flags to the schedule and snooze services.
 */
package com.zaldera.mail.core.fake

import com.zaldera.mail.core.api.AccountRepository
import com.zaldera.mail.core.api.OperationQueue
import com.zaldera.mail.core.api.ProServices
import com.zaldera.mail.core.api.Settings
import java.time.Clock

/** Creates the fake backend for the Pro trait interfaces. */
object FakePro {
    /**
     * The seed default is read from onebmail.fakePro only when the caller omits it; operations and
     * settings go only to the inbox service.
     */
    fun create(
        store: FakeMailStore,
        accounts: AccountRepository,
        clock: Clock,
        english: Boolean,
        seed: Boolean = System.getProperty("onebmail.fakePro") == "true",
        operations: OperationQueue? = null,
        settings: Settings? = null,
    ): ProServices = ProServices(
        templates = FakeTemplateService(english = english),
        schedule = FakeScheduleService(store, clock, english, System.getProperty("onebmail.fakeLate") == "true", seed),
        snooze = FakeSnoozeService(store, accounts, clock, english, System.getProperty("onebmail.fakeSnooze") == "back", seed),
        rules = FakeRules.create(store, accounts, clock, english),
        newsletters = FakeNewsletterService(clock = clock),
        inbox = FakeCalm.create(store, accounts, clock, english, operations, settings),
    )
}
