package com.zaldera.mail.core.sync

import com.fsck.k9.mail.store.imap.ListEntry
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.Folder
import com.zaldera.mail.core.model.FolderId
import com.zaldera.mail.core.model.FolderRole
import java.text.Collator
import java.text.Normalizer
import java.util.Locale

/**
 * Maps IMAP folders to [FolderRole]s and builds the ordered display list,
 * with the app's state folder hidden.
 */
object FolderRoles {

    /** Hidden app-internal state folder name. */
    const val STATE_FOLDER = "1B Mail"

    /**
     * Role-name dictionaries, pre-normalized (lowercase, diacritics stripped —
     * see [normalize]). Used as a fallback when the server advertises no
     * special-use attribute for a role.
     */
    private val NAMES: Map<FolderRole, Set<String>> = mapOf(
        FolderRole.SENT to setOf(
            "sent", "sent items", "sent mail", "sent messages", "sent-mail",
            "enviados", "elementos enviados", "mensajes enviados", "correo enviado",
            "gesendet", "gesendete objekte", "gesendete elemente", "gesendete nachrichten",
            "envoyes", "elements envoyes", "messages envoyes",
            "inviata", "inviati", "posta inviata", "elementi inviati",
            "enviadas", "itens enviados", "mensagens enviadas",
            "verzonden", "verzonden items",
            "sendt", "sendte elementer", "sendte meldinger",
            "skickat", "skickade objekt", "skickade",
            "wyslane", "elementy wyslane",
            "trimise", "elemente trimise",
            "отправленные", "отправленные письма",
            "gonderilen", "gonderilmis ogeler", "gonderilmis",
            "送信済み", "送信済みアイテム", "送信済みメール",
            "보낸편지함", "보낸 편지함",
            "已发送", "已发送邮件", "已傳送", "寄件備份",
            "da gui", "thu da gui", "भेजे गए",
        ),
        FolderRole.DRAFTS to setOf(
            "drafts", "draft",
            "borradores", "borrador",
            "entwurfe", "entwurf",
            "brouillons", "bozze", "rascunhos", "concepten", "kladder", "kladde",
            "utkast", "wersje robocze", "ciorne",
            "черновики", "taslaklar", "taslak",
            "下書き", "임시보관함", "임시 보관함", "草稿", "草稿箱",
            "nhap", "thu nhap", "ड्राफ़्ट",
        ),
        FolderRole.TRASH to setOf(
            "trash", "deleted", "deleted items", "deleted messages", "bin",
            "papelera", "elementos eliminados", "eliminados",
            "papierkorb", "geloschte objekte", "geloschte elemente", "geloscht",
            "corbeille", "elements supprimes",
            "cestino", "posta eliminata", "elementi eliminati",
            "lixeira", "lixo", "itens excluidos", "itens eliminados",
            "prullenbak", "verwijderde items",
            "papirkurv", "slettede elementer", "slettet",
            "papperskorgen", "borttagna objekt",
            "kosz", "elementy usuniete", "cos de gunoi", "elemente sterse",
            "корзина", "удаленные", "удалённые",
            "cop", "cop kutusu", "silinmis ogeler",
            "ゴミ箱", "削除済みアイテム",
            "휴지통", "已删除", "已删除邮件", "垃圾桶", "已刪除的郵件",
            "thung rac", "रद्दी",
        ),
        FolderRole.JUNK to setOf(
            "junk", "spam", "junk e-mail", "junk email", "junk mail", "bulk mail",
            "correo no deseado", "no deseado", "correo basura", "junk-e-mail",
            "spamverdacht",
            "courrier indesirable", "indesirables",
            "posta indesiderata",
            "lixo eletronico",
            "ongewenste e-mail", "ongewenst",
            "uonsket e-post", "skrappost", "wiadomosci-smieci",
            "nevrute", "нежелательная почта", "спам",
            "istenmeyen", "gereksiz",
            "迷惑メール", "스팸메일", "스팸",
            "垃圾邮件", "垃圾郵件",
            "thu rac", "स्पैम",
        ),
        FolderRole.ARCHIVE to setOf(
            "archive", "archives", "archivo", "archivos", "archiv", "archivio",
            "arquivo", "arquivos", "archief", "arkiv", "archiwum", "arhiva",
            "архив", "arsiv", "アーカイブ", "보관함", "存档", "归档", "封存",
            "luu tru", "संग्रह",
        ),
    )

    /** Display order of the special folders ahead of the regulars. */
    private val ROLE_ORDER: List<FolderRole> = listOf(
        FolderRole.INBOX,
        FolderRole.DRAFTS,
        FolderRole.SENT,
        FolderRole.ARCHIVE,
        FolderRole.JUNK,
        FolderRole.TRASH,
        FolderRole.ALL,
        FolderRole.FLAGGED,
    )

    /** Case-folds and strips diacritics so "Enviados"/"enviados"/"Entwürfe" match. */
    fun normalize(s: String): String =
        Normalizer.normalize(
            Normalizer.normalize(s.lowercase(Locale.ROOT), Normalizer.Form.NFD)
                .replace(Regex("\\p{InCombiningDiacriticalMarks}"), "")
                .replace('ł', 'l').replace('ø', 'o').replace('đ', 'd'),
            Normalizer.Form.NFC,
        ).trim()

    /**
     * Attributes are matched exactly as written here, so they must arrive lowercased. When a
     * folder carries several, the first match in this order wins, so \sent beats \drafts.
     */
    fun bySpecialUse(attributes: Set<String>): FolderRole? = when {
        attributes.contains("\\sent") -> FolderRole.SENT
        attributes.contains("\\drafts") -> FolderRole.DRAFTS
        attributes.contains("\\trash") -> FolderRole.TRASH
        attributes.contains("\\junk") -> FolderRole.JUNK
        attributes.contains("\\archive") -> FolderRole.ARCHIVE
        attributes.contains("\\all") -> FolderRole.ALL
        attributes.contains("\\flagged") -> FolderRole.FLAGGED
        else -> null
    }

    /** Name heuristic fallback over the normalized leaf name. */
    fun byName(leaf: String): FolderRole? {
        val key = normalize(leaf)
        // Roles are tried in NAMES declaration order, and the first set containing the key wins.
        // Example: "Entwürfe" normalizes to "entwurfe", which is in the DRAFTS set.
        return NAMES.entries.firstOrNull { key in it.value }?.key
    }

    fun folderId(accountId: AccountId, serverId: String): FolderId =
        FolderId("$accountId:f:$serverId")

    /**
     * The bare name must match exactly. The INBOX-prefixed forms with "." or "/" match in any
     * case.
     */
    fun isStateFolder(serverId: String): Boolean =
        serverId == STATE_FOLDER ||
            serverId.equals("INBOX.$STATE_FOLDER", ignoreCase = true) ||
            serverId.equals("INBOX/$STATE_FOLDER", ignoreCase = true)

    /**
     * Builds the ordered folder list for one account from one LIST result.
     *
     * - Role: Inbox is forced by its reserved server id; otherwise the
     *   special-use attribute decides. At most one folder per special-use
     *   role — the first in LIST order keeps it, later duplicates stay regular.
     * - Name fallback for Sent/Drafts/Trash/Junk/Archive only applies when no
     *   folder has that role yet; the shallowest match wins.
     * - Hierarchy: parent = nearest listed ancestor; the namespace root ends
     *   the search; regular folders under INBOX nest under it.
     * - Display name: Inbox is literally "Inbox"; other folders show their
     *   leaf name relative to the namespace prefix.
     * - Order: role folders in [ROLE_ORDER], then regulars by locale collator,
     *   within each hierarchy level.
     * - Subscription: when any entry carries \subscribed, regular folders
     *   without it are marked unsubscribed.
     *
     * Ids and favorite flags are kept from [existing] (previously persisted
     * folders) so messages keep their folder links.
     */
    fun buildFolders(
        accountId: AccountId,
        entries: List<ListEntry>,
        isGmail: Boolean,
        namespacePrefix: String? = null,
        existing: List<Folder> = emptyList(),
    ): List<Folder> {
        // distinctBy keeps the first entry for a repeated name, so a later duplicate's attributes
        // are ignored.
        val selectable = entries
            .filter { it.selectable && !isStateFolder(it.name) }
            .distinctBy { it.name }
        val byName = selectable.associateBy { it.name }
        // An empty prefix or a bare "INBOX" counts as no namespace, so names stay unstripped.
        val prefix = namespacePrefix?.takeIf {
            it.isNotEmpty() && !it.equals("INBOX", ignoreCase = true)
        }

        fun relative(name: String): String =
            if (prefix != null && name.startsWith(prefix) && name.length > prefix.length) {
                name.removePrefix(prefix)
            } else {
                name
            }

        fun leaf(e: ListEntry): String {
            val rel = relative(e.name)
            val d = e.delimiter
            // With no delimiter the hierarchy is flat and the whole relative name is the leaf.
            // Example: "INBOX.Work.Clients" with "." gives "Clients".
            return if (d.isNullOrEmpty()) rel else rel.substringAfterLast(d)
        }

        fun depth(e: ListEntry): Int {
            val d = e.delimiter
            // Counts delimiters after prefix stripping. "Archive" gives 0 and "Old/Archive" gives
            // 1.
            return if (d.isNullOrEmpty()) 0 else relative(e.name).split(d).size - 1
        }

        // Step 1: roles.
        val roles = HashMap<String, FolderRole>()
        // INBOX is matched case-insensitively, and only the first such entry gets the role.
        selectable.firstOrNull { it.name.equals("INBOX", ignoreCase = true) }
            ?.let { roles[it.name] = FolderRole.INBOX } // forced by reserved id
        for (e in selectable) {
            if (e.name in roles) continue
            val role = bySpecialUse(e.attributes) ?: continue
            // At most one folder per special-use role; the first in LIST order wins.
            if (role in roles.values) continue
            roles[e.name] = role
        }
        for (role in listOf(
            FolderRole.SENT, FolderRole.DRAFTS, FolderRole.TRASH,
            FolderRole.JUNK, FolderRole.ARCHIVE,
        )) {
            // The name fallback never overrides a role already claimed by special-use or by INBOX.
            if (role in roles.values) continue
            // Shallowest match wins; ties keep LIST order.
            selectable
                .filter { it.name !in roles && byName(leaf(it)) == role }
                .minByOrNull { depth(it) }
                ?.let { roles[it.name] = role }
        }

        // Step 2: parents, then ordering (alphabetical within each level).
        val collator = Collator.getInstance().apply { strength = Collator.SECONDARY }

        fun parentName(e: ListEntry): String? {
            val d = e.delimiter
            if (d.isNullOrEmpty()) return null
            var name = e.name
            while (true) {
                val idx = name.lastIndexOf(d)
                // Stops when no delimiter remains or it is the first character, so a leading
                // delimiter never produces an empty parent name.
                if (idx <= 0) return null
                name = name.substring(0, idx)
                // The prefix includes its trailing delimiter. With prefix "INBOX." the walk from
                // "INBOX.Work.Clients" ends at "INBOX" and the folder becomes top level.
                if (prefix != null && name + d == prefix) return null // namespace root
                // Only listed, selectable, non-state folders count as parents. Unlisted
                // intermediate levels are skipped and the walk continues upward.
                if (name in byName && !name.equals("INBOX", ignoreCase = true)) return name
                // Regular folders under a listed INBOX nest under it; role
                // folders keep looking upward.
                if (name.equals("INBOX", ignoreCase = true) && name in byName && roles[e.name] == null) {
                    return name
                }
            }
        }

        // The null key collects top-level folders, and visit(null) starts there.
        val children = selectable.groupBy { parentName(it) }

        fun sortKey(e: ListEntry): Pair<Int, String> {
            val role = roles[e.name]
            // Roles rank 0..7 by ROLE_ORDER and regular folders rank 8, so every role folder sorts
            // before regulars at the same level.
            val rank = if (role != null) ROLE_ORDER.indexOf(role) else ROLE_ORDER.size
            return rank to leaf(e)
        }

        val ordered = ArrayList<ListEntry>()
        fun visit(parent: String?) {
            val kids = (children[parent] ?: emptyList()).sortedWith { a, b ->
                val (ra, na) = sortKey(a)
                val (rb, nb) = sortKey(b)
                // Ranks are small, so subtraction cannot overflow. SECONDARY strength ignores case
                // but keeps accent differences, using the default locale.
                if (ra != rb) ra - rb else collator.compare(na, nb)
            }
            for (k in kids) {
                ordered.add(k)
                // Depth-first traversal, so each folder is immediately followed by its whole
                // subtree.
                visit(k.name)
            }
        }
        visit(null)
        // Entries not reached from the top level (cycles/odd delimiters) are appended at the end.
        selectable.filter { it !in ordered }.forEach { ordered.add(it) }

        // Step 3: build Folder rows, keeping ids and favorites of existing folders.
        val old = existing.associateBy { it.serverId }
        // Checks all entries, not just selectable ones, so a \subscribed on a non-selectable or
        // state folder still turns on unsubscribed marking for regular folders.
        val hasSubscriptionInfo = entries.any { "\\subscribed" in it.attributes }
        // order is the position in this depth-first list, contiguous from 0.
        return ordered.mapIndexed { index, e ->
            val role = roles[e.name] ?: FolderRole.REGULAR
            val prev = old[e.name]
            // The id is keyed by serverId, so a renamed folder gets a new id. Derived ids look
            // like "acc1:f:INBOX".
            val id = prev?.id ?: folderId(accountId, e.name)
            val display = when {
                // Inbox shows as "Inbox" whatever case the server uses.
                role == FolderRole.INBOX -> "Inbox"
                else -> leaf(e)
            }
            val parentServer = parentName(e)
            // Uses the same rule as the id at 267 (stored id first, else derived), so a child's
            // parentId equals its parent's own id.
            val parentId = parentServer?.let { old[it]?.id ?: folderId(accountId, it) }
            val favorite = prev?.isFavorite ?: false
            val subscribed =
                !hasSubscriptionInfo || "\\subscribed" in e.attributes || role != FolderRole.REGULAR
            // Gmail: regular folders outside [Gmail]/[Google Mail] are marked display-only.
            val displayOnly = isGmail && role == FolderRole.REGULAR &&
                !e.name.startsWith("[Gmail]") &&
                !e.name.startsWith("[Google Mail]")
            Folder(
                id = id,
                accountId = accountId,
                serverId = e.name,
                name = display,
                role = role,
                parentId = parentId,
                isFavorite = favorite,
                isSubscribed = subscribed,
                order = index,
                isLabel = displayOnly,
            )
        }
    }
}
