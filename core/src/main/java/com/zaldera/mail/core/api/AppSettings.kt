package com.zaldera.mail.core.api

import kotlinx.serialization.Serializable

/**
 * Aplikacijske postavke. Uz `theme` i `density` drži i postavke izgleda prozora:
 *  - [windowControls] — stil gumba prozora na top-baru.
 *  - [titleBar] — način prikaza naslovne trake prozora.
 *  - [folderPaneVisible] — je li panel s mapama prikazan; [folderPaneWidth] je
 *    njegova širina u dp (null = zadano).
 */
@Serializable
data class AppSettings(
    val theme: ThemeMode = ThemeMode.SYSTEM,
    val density: Density = Density.NORMAL,
    val readingPane: ReadingPanePosition = ReadingPanePosition.RIGHT,
    /** Izgled trake s alatima. */
    val ribbon: RibbonMode = RibbonMode.SIMPLIFIED,
    /** Razdvoji ulaznu poštu na "Fokusirano"/"Ostalo". */
    val focusedInbox: Boolean = true,
    /** Grupiraj poruke u razgovore. */
    val conversations: Boolean = true,
    /** Najnovija poruka gore. */
    val newestFirst: Boolean = true,
    /** Avatar s inicijalima u listama poruka. */
    val showAvatars: Boolean = true,
    /** Odabrani jezik (oznaka jezika, npr. "hr"/"en"); null = bez eksplicitnog odabira. */
    val language: String? = null,
    val windowControls: WindowControlsStyle = WindowControlsStyle.WINDOWS,
    val titleBar: TitleBarMode = TitleBarMode.SYSTEM,
    val folderPaneVisible: Boolean = true,
    val folderPaneWidth: Float? = null,
    /** Širina srednjeg panela liste poruka u dp; null = zadano. */
    val messageListWidth: Float? = null,
    /** Visina liste poruka; null = zadano. */
    val messageListHeight: Float? = null,
    /** Preset prečaca. */
    val keymap: Keymap = Keymap.OUTLOOK,
    /** Nakon koliko sekundi od otvaranja se poruka označi pročitanom.
     *  0 = odmah pri otvaranju, null = ne označava automatski. */
    val markReadAfterSeconds: Int? = 0,
    /** Pošiljatelji kojima se vjeruje (normalizirane e-mail adrese). */
    val trustedSenders: Set<String> = emptySet(),
    /** Desktop notifikacije pri novim porukama. */
    val notifications: Boolean = true,
    /** Zoom sadržaja u postocima. */
    val zoomPercent: Int = 100,
    /** Skala korisničkog sučelja u postocima, zasebno od [zoomPercent]. */
    val uiZoomPercent: Int = 100,
    // --- Pojačana zaštita ---
    /** Blokiraj daljinske slike u poruci. */
    val blockRemoteImages: Boolean = true,
    /** Skini parametre praćenja s poveznica. */
    val stripTrackers: Boolean = true,
    /** Upozori na sumnjive poveznice. */
    val warnSuspiciousLinks: Boolean = true,
    /** Slanje potvrde o čitanju. */
    val readReceipts: ReadReceipts = ReadReceipts.NEVER,
    /** Blokirani pošiljatelji (normalizirane adrese). */
    val blockedSenders: Set<String> = emptySet(),
    /** Ignorirani razgovori. */
    val ignoredConversations: Set<String> = emptySet(),
    /** Zatvaranje prozora vrati aplikaciju u sistemsku traku umjesto izlaza. */
    val closeToTray: Boolean = false,
    /** Zadnji položaj/veličina prozora; null = zadano. */
    val windowBounds: WindowBounds? = null,
    /** Omiljene mape. `null` = korisnik još nije dirnuo postavku;
     * `emptyList()` = eksplicitno "ništa omiljeno". */
    val favoriteFolders: List<String>? = null,
    /** Provjera novih verzija pri pokretanju. */
    val autoCheckUpdates: Boolean = true,
    /** Prikaži PRO oznake. */
    val showProBadges: Boolean = true,
    /** Odgođeno slanje radi u pozadini. */
    val sendLaterBackground: Boolean = true,
    /** Buđenje računala za odgođeno slanje. */
    val sendLaterWake: Boolean = false,
    /** Postupak kad odgođeno slanje zakasni. */
    val sendLaterLatePolicy: LatePolicy = LatePolicy.ASK,
    /** Prag kašnjenja odgođenog slanja u minutama. */
    val sendLaterLateMinutes: Int = 60,
    /** Brzi termini odgode kao "HH:mm" stringovi. */
    val quickMorning: String = "08:00",
    val quickAfternoon: String = "13:30",
    /** Radni dani (1 = ponedjeljak … 7 = nedjelja). */
    val workingDays: Set<Int> = setOf(1, 2, 3, 4, 5),
    /** Prekini odgodu poruke kad stigne odgovor u razgovoru. */
    val snoozeEarlyOnReply: Boolean = true,
    /** Ključ akcentne boje. */
    val accent: String = "blue",
    /** Nijansiranje sučelja akcentnom bojom. */
    val accentTint: Boolean = true,
    /** Raspored reading-panea. */
    val readingLayout: ReadingLayout = ReadingLayout.STANDARD,
    /** Font za čitanje tijela poruke u reading-panu. */
    val readingFont: ReadingFont = ReadingFont.SANS,
    /** Širina teksta u reading-panu. */
    val readingMeasure: ReadingMeasure = ReadingMeasure.COMFORTABLE,
    /** Veličina teksta tijela poruke u reading-panu. */
    val readingSize: ReadingSize = ReadingSize.M,
    /** Sklopljene mape; null = nije postavljeno. */
    val collapsedFolders: Set<String>? = null,
    /** Koliko sekundi se slanje poruke može poništiti. */
    val undoSendSeconds: Int = DEFAULT_UNDO_SEND_SECONDS,
    /** Pošiljatelji brzih pravila (adrese ili "@domena"). */
    val quickRuleSenders: Set<String> = emptySet(),
    /** Oznake brzih pravila. */
    val quickRuleLabels: Set<String> = emptySet(),
    // --- Inbox Pro ---
    /** Postavke Inbox Pro. */
    val inboxPro: InboxProSettings = InboxProSettings()
)
