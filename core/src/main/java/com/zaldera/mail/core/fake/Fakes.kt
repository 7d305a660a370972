package com.zaldera.mail.core.fake

import com.zaldera.mail.core.api.AppSettings
import com.zaldera.mail.core.api.MailServices
import java.time.Clock

object Fakes {
    /**
     * With onebmail.fakeLocale unset, english is false because isEnglish(null) is false. delayMs
     * also sets auth completion, so 400 gives 1200.
     */
    fun create(
        clock: Clock = FakeData.mockupClock(),
        delayMs: Long = 400,
        settings: AppSettings = AppSettings(),
        english: Boolean = isEnglish(System.getProperty("onebmail.fakeLocale")),
    ): MailServices {
        // Today is taken in the clock's own zone, so the fake data lines up with the injected
        // clock rather than the system zone.
        val today = clock.instant().atZone(clock.zone).toLocalDate()
        val data = FakeData(today, clock.zone, System.getProperty("onebmail.fakeMany") == "true", english)

        val store = FakeMailStore(data)
        val accounts = FakeAccountRepository(data.accounts)
        // One queue serves as both MailServices.queue and the Pro operations, so both see the same
        // pending work.
        val operations = FakeOperationQueue(store, clock)
        // Without favorite folders, fall back to the ones flagged in the fake data.
        val demoSettings = FakeCalm.settings(
            settings.copy(
                favoriteFolders = settings.favoriteFolders
                    ?: data.folders.filter { it.isFavorite }.map { it.id.value },
            ),
        )
        // This single instance is both MailServices.settings and the Pro settings, so updates
        // through one show in the other.
        val fakeSettings = FakeSettings(demoSettings)
        val sync = FakeMailSync(store, accounts, clock, delayMs)
        return MailServices(
            accounts = accounts,
            accountSetup = FakeAccountSetup(delayMs),
            sync = sync,
            store = store,
            search = FakeSearchIndex(store),
            operations = operations,
            sender = FakeMailSender(store, accounts, clock, delayMs),
            classifier = FakeInboxClassifier(),
            auth = FakeAuthService(delayMs = delayMs * 3),
            vault = FakeSecretVault(),
            html = FakeHtmlRenderer(),
            importer = FakeThunderbirdImporter(accounts, english),
            notifier = FakeNotifier(),
            settings = fakeSettings,
            clock = clock,
            isFake = true,
            // -Donebmail.fakeOutlook picks a fake Outlook importer variant;
            // any other value leaves the importer out.
            outlookImporter = when (System.getProperty("onebmail.fakeOutlook")) {
                "true" -> FakeOutlookImporter(accounts, english = english)
                "new" -> FakeOutlookImporter(accounts, false, english)
                "newlist" -> FakeOutlookImporter(accounts, false, english, true)
                "all" -> FakeOutlookImporter(accounts, english = english, newList = true)
                else -> null
            },
            pro = FakePro.create(
                store,
                accounts,
                clock,
                english,
                operations = operations,
                settings = fakeSettings,
            ),
        )
    }

    /**
     * The demo Pro profile (`onebmail.fakePro=true`): the sample Inbox Pro, with the screener on
     * from the start, as [FakeCalm.settings] sets it up for the seeded demo.
     */
    suspend fun setupProScreenshotInboxPro(services: MailServices) {
        services.settings.update { it.copy(inboxPro = it.inboxPro.copy(screener = true, screenerSince = 0L)) }
    }

    // English only for a given language tag that isn't Spanish.
    fun isEnglish(language: String?): Boolean =
        !language.isNullOrBlank() && !language.lowercase().startsWith("es")
}
