/*
 * Gathers the raw msgFilterRules.dat text of every IMAP or POP3 account in each Thunderbird
 * profile the importer finds. read runs on the IO dispatcher and hands each profile path to
 * inProfile, which parses prefs.js and follows account, server and identity keys to the rules
 * file. Failures while finding profiles, or anywhere within one profile, become an empty list, so
 * other profiles still load.
 */
package com.zaldera.mail.core.rules

import com.zaldera.mail.core.api.ThunderbirdImporter
import com.zaldera.mail.core.importer.PrefsJs
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads msgFilterRules.dat from each IMAP or POP3 account in every Thunderbird profile found.
 */
class ProfileFilterSource(
    private val importer: ThunderbirdImporter,
) : ThunderbirdFilterSource {

    override suspend fun read(): Pair<Int, List<TbAccountFilters>> = withContext(Dispatchers.IO) {
        val profiles = runCatching { importer.findProfiles() }.getOrDefault(emptyList())
        val collected = profiles.flatMap { profile ->
            runCatching { inProfile(profile.path) }.getOrDefault(emptyList())
        }
        // The count covers every profile found, including those that yielded no accounts.
        profiles.size to collected
    }

    companion object {
        /** Parse one profile's prefs.js and locate each server's msgFilterRules.dat. */
        fun inProfile(profile: Path): List<TbAccountFilters> {
            val prefsFile = profile.resolve("prefs.js")
            // A profile without prefs.js contributes nothing.
            if (!Files.isRegularFile(prefsFile)) return emptyList()
            val prefs = PrefsJs.parse(String(Files.readAllBytes(prefsFile), Charsets.UTF_8))
            val out = ArrayList<TbAccountFilters>()
            for (acc in prefs.list("mail.accountmanager.accounts")) {
                val server = prefs.string("mail.account.$acc.server") ?: continue
                val sp = "mail.server.$server."
                // Accounts with no server, no type, or a type other than imap or pop3 are skipped.
                val type = prefs.string("${sp}type") ?: continue
                if (type != "imap" && type != "pop3") continue

                // realhostname wins over hostname; the host is lowercased, the user keeps its
                // case, and both fall back to an empty string.
                val host = (prefs.string("${sp}realhostname") ?: prefs.string("${sp}hostname") ?: "")
                    .lowercase()
                val user = prefs.string("${sp}realuserName") ?: prefs.string("${sp}userName") ?: ""

                // A [ProfD]-prefixed directory-rel resolves inside this profile, e.g.
                // [ProfD]ImapMail/x becomes profile/ImapMail/x; otherwise the directory value is
                // used, and with neither the account is skipped.
                val dir: Path = prefs.string("${sp}directory-rel")
                    ?.takeIf { it.startsWith("[ProfD]") }
                    ?.let { profile.resolve(it.removePrefix("[ProfD]")) }
                    ?: prefs.string("${sp}directory")?.let { Path.of(it) }
                    ?: continue

                val rules = dir.resolve("msgFilterRules.dat")
                if (!Files.isRegularFile(rules)) continue

                // Identities without a useremail are dropped, so the list may be empty.
                val emails = prefs.list("mail.account.$acc.identities").mapNotNull { id ->
                    prefs.string("mail.identity.$id.useremail")?.lowercase()
                }
                out += TbAccountFilters(host, user, emails, String(Files.readAllBytes(rules), Charsets.UTF_8))
            }
            return out
        }
    }
}
