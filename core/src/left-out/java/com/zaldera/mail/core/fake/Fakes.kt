package com.zaldera.mail.core.fake

import com.zaldera.mail.core.api.AppSettings
import com.zaldera.mail.core.api.MailServices

import java.time.Clock

/**
 * Builders for a fully-faked [MailServices] — the account repository, sync,
 * sender, auth and settings are all in-memory fakes over one [FakeMailStore].
 *
 * The dataset language defaults to the JVM property `onebmail.fakeLocale`; an
 * unset or blank tag, or one starting with `es`, selects the Spanish dataset.
 */
object Fakes {

    /**
     * Null, blank or any tag starting with "es" in any case gives false (Spanish); "en-US" gives
     * true, "ES-mx" gives false.
     */
    fun isEnglish(languageTag: String?): Boolean =
        !languageTag.isNullOrBlank() && languageTag.lowercase().startsWith("es").not()

    /**
     * A connected, seeded fake.
     *
     * [settings] without favorite folders get the dataset's favorite folders.
     * [english] selects the dataset language.
     */
    fun create(
        clock: Clock = FakeData.mockupClock(),
        delayMs: Long = 400L,
        settings: AppSettings = AppSettings(),
        english: Boolean = isEnglish(System.getProperty("onebmail.fakeLocale")),
    ): MailServices {
        // The dataset's default date is the clock's current day in the clock's own zone. The large
        // dataset is used only when `onebmail.fakeMany` is exactly "true".
        val fake = FakeData(
            defaultDate = clock.instant().atZone(clock.zone).toLocalDate(),
            zone = clock.zone,
            large = System.getProperty("onebmail.fakeMany") == "true",
            english = english,
        )
        // Sync, search, queue, sender and pro all share this one store and account repository, so
        // a change made through one is seen by the others.
        val store = FakeMailStore(fake)
        val accounts = FakeAccountRepository(fake.accounts)
        // Only a null favorites list is filled from the dataset; an empty list is kept as no
        // favorites.
        val settingsRepository = FakeSettings(
            if (settings.favoriteFolders != null) settings else settings.copy(
                favoriteFolders = fake.folders.filter { it.isFavorite }.map { it.id },
            ),
        )
        // Auth waits three times the base delay (400 ms gives 1200 ms). Any unlisted
        // `onebmail.fakeOutlook` value, or none, leaves no Outlook importer.
        return MailServices(
            accounts = accounts,
            setup = FakeAccountSetup(delayMs),
            sync = FakeMailSync(store, accounts, clock, delayMs),
            store = store,
            search = FakeSearchIndex(store),
            queue = FakeOperationQueue(store, clock),
            sender = FakeMailSender(store, accounts, clock, delayMs),
            classifier = FakeInboxClassifier(),
            auth = FakeAuthService(delayMs * 3),
            secrets = FakeSecretVault(),
            htmlRenderer = FakeHtmlRenderer(),
            importer = FakeThunderbirdImporter(accounts, english = english),
            // The Outlook importer variant is chosen by the `onebmail.fakeOutlook` property.
            outlookImporter = when (System.getProperty("onebmail.fakeOutlook")) {
                "all" -> FakeOutlookImporter(accounts, empty = true, english = english)
                "new" -> FakeOutlookImporter(accounts, installed = false, english = english)
                "true" -> FakeOutlookImporter(accounts, english = english)
                "newlist" -> FakeOutlookImporter(accounts, installed = false, empty = true, english = english)
                else -> null
            },
            notifier = FakeNotifier(),
            settings = settingsRepository,
            clock = clock,
            connected = true,
            pro = FakePro.create(store, accounts, clock, english),
        )
    }
}
