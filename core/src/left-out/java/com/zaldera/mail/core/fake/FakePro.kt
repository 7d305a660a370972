/*
 * Assembles a ProServices bundle from in-memory fakes that share one store, account repository and
 * clock, with text in Spanish or English chosen by the english flag. System properties are read on
 * each create call to switch seeding, late schedules and back-dated snoozes.
 */
package com.zaldera.mail.core.fake

import com.zaldera.mail.core.api.AccountRepository
import com.zaldera.mail.core.api.ProServices
import java.time.Clock

/**
 * Builder de los servicios Pro fake; lee system properties:
 *   -Donebmail.fakePro=true    → semilla desde el arranque
 *   -Donebmail.fakeLate=true   → seguimiento impaciente
 *   -Donebmail.fakeSnooze=back → snoozes vencidos
 */
object FakePro {
    /**
     * seed defaults to the onebmail.fakePro property and goes to both the schedule and snooze
     * fakes. Each property is checked by exact string equality, so an unset property or any other
     * value counts as false.
     */
    fun create(
        store: FakeMailStore,
        accounts: AccountRepository,
        clock: Clock,
        english: Boolean,
        seed: Boolean = System.getProperty("onebmail.fakePro") == "true",
    ): ProServices = ProServices(
        templates = FakeTemplateService(english = english),
        schedules = FakeScheduleService(
            store,
            clock,
            english,
            lateSchedule = System.getProperty("onebmail.fakeLate") == "true",
            seed = seed,
        ),
        snoozes = FakeSnoozeService(
            store, accounts, clock, english,
            backDated = System.getProperty("onebmail.fakeSnooze") == "back",
            seed = seed,
        ),
        rules = FakeRules.create(store, accounts, clock, english),
        newsletter = FakeNewsletterService(clock),
    )
}
