package com.zaldera.mail.core.thread

import com.zaldera.mail.core.api.ThreadingHeaders
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.ConversationId
import com.zaldera.mail.core.model.MessageId

/**
 * One account's thread forest, kept in memory and advanced batch by batch.
 *
 * Groups are union-find nodes keyed by Message-ID hashes. Each group's members form a
 * doubly-linked list threaded through their [Msg] nodes, so merging two groups is a splice.
 *
 * Not thread-safe on its own.
 */
internal class AccountThreads(
    val accountId: AccountId,
    val windowMs: Long,
) {
    /**
     * Keys are held only by hash, so two Message-IDs with the same hash share a group.
     */
    private val byKey = LongGroupMap()         // Message-ID hash → group (resolve through [find])
    private val msgs = MsgTable()              // message id → node
    private val bySubject = HashMap<String, MutableSet<Group>>()   // normalized root subject → roots
    private val strings = HashMap<String, String>()                // interned strings
    private val pending = HashMap<MessageId, ConversationId>()      // updates scheduled by [load]
    private val changed = HashSet<MessageId>()  // messages whose conversation id a merge replaced
    private var deferConvIds = false            // [load] assigns ids in a batch; single adds derive inline

    /** FNV-1a over the chars, mixed with the length and finished with a 64-bit avalanche. */
    private fun hashKey(key: String): Long {
        // The standard 64-bit FNV offset basis and prime; the shifts and multipliers below are the
        // MurmurHash3 64-bit finalizer.
        var h = -3750763034362895579L
        for (c in key) h = (h xor c.code.toLong()) * 1099511628211L
        h = h xor key.length.toLong()
        h = (h xor (h ushr 33)) * -49064778989728563L
        h = (h xor (h ushr 33)) * -4265267296055464877L
        return h xor (h ushr 33)
    }

    private fun intern(s: String): String = strings.getOrPut(s) { s }

    fun find(g: Group): Group {     // with path compression
        var root = g; while (true) root = root.parent ?: break
        var cur = g
        // Second pass points every node on the path straight at the root.
        while (cur !== root) { val next = cur.parent!!; cur.parent = root; cur = next }
        return root
    }

    /** Root group for a Message-ID, creating and registering a fresh one if the id is unknown. */
    private fun node(key: String): Group {
        val h = hashKey(key)
        return byKey[h]?.let { find(it) } ?: Group().also { byKey[h] = it }
    }

    /** Root group for a Gmail thread id (registered under "gm:" + threadId), created on first use. */
    private fun gmNode(thrid: Long): Group {
        // The "gm:" prefix keeps thread keys apart from Message-ID keys in one map.
        val h = hashKey("gm:$thrid")
        byKey[h]?.let { return find(it) }
        return Group().apply { gm = thrid; conv = JwzThreadIndex.gmailConversationId(accountId, thrid) }
            .also { byKey[h] = it }
    }

    /**
     * Merge two groups (roots), folding the loser into the winner. A merge that would bridge two
     * distinct Gmail thread ids is refused. The winner is the Gmail-tied root, else the one that
     * already has a conversation id, else the older one, with ties broken by conversation id.
     */
    private fun union(a: Group, b: Group): Group {
        val ra = find(a); val rb = find(b)
        if (ra === rb) return ra
        // A refused merge returns ra unchanged; callers continue with it and the other Gmail
        // thread stays separate.
        if (ra.gm != null && rb.gm != null && ra.gm != rb.gm) return ra
        val winner = when {
            ra.gm != null && rb.gm == null -> ra
            rb.gm != null && ra.gm == null -> rb
            ra.conv == null && rb.conv != null -> rb
            rb.conv == null && ra.conv != null -> ra
            ra.minDate < rb.minDate -> ra
            rb.minDate < ra.minDate -> rb
            else -> if ((ra.conv?.value ?: "") <= (rb.conv?.value ?: "")) ra else rb
        }
        val loser = if (winner === ra) rb else ra
        // The loser's conversation id goes away: its messages need the winner's.
        if (loser.conv != null && loser.conv != winner.conv) {
            // Collect the loser's members before the splice below empties its list, so [assign]
            // can report their new id.
            var m: Msg? = loser.head
            while (m != null) { changed += m.id; m = m.next }
        }
        loser.parent = winner
        loser.head?.let {                                   // splice the loser's list onto the winner's tail
            val wt = winner.tail
            if (wt == null) winner.head = it else { wt.next = it; it.prev = wt }
            winner.tail = loser.tail; winner.size += loser.size
        }
        loser.head = null; loser.tail = null; loser.size = 0

        val lp = loser.participants
        val wp = winner.participants
        if (lp != null) {
            if (wp == null) winner.participants = lp
            else if (lp.size > wp.size) { lp.addAll(wp); winner.participants = lp }
            else wp.addAll(lp)
        }
        loser.participants = null

        if (loser.minDate < winner.minDate) {               // the winner inherits the loser's root traits
            winner.minDate = loser.minDate
            winner.rootSubject = loser.rootSubject
            winner.earliestOrphanReply = loser.earliestOrphanReply
            winner.rootSender = loser.rootSender
            winner.rootAutomated = loser.rootAutomated
        }
        if (loser.maxDate > winner.maxDate) winner.maxDate = loser.maxDate
        if (winner.gm == null) winner.gm = loser.gm
        if (winner.conv == null) winner.conv = loser.conv
        loser.dropData()                                    // the loser stays only as an alias via its parent
        // Stale entries for the loser are pruned lazily by the fallbacks.
        winner.rootSubject?.let { bySubject.getOrPut(it) { HashSet() }.add(winner) }
        return winner
    }

    /**
     * Without a usable Message-ID the key is local to this message, so no other message can
     * reference it.
     */
    private fun keyOf(id: MessageId, h: ThreadingHeaders) = JwzThreadIndex.cleanId(h.headerMessageId) ?: "local:${id.value}"

    /** Cleaned References, plus In-Reply-To when it isn't already the last of them. */
    private fun refsOf(h: ThreadingHeaders): MutableList<String> {
        val refs = h.references.mapNotNullTo(ArrayList()) { JwzThreadIndex.cleanId(it) }
        val irt = JwzThreadIndex.cleanId(h.inReplyTo)
        // References run oldest first, so their last entry is the nearest parent.
        if (irt != null && refs.lastOrNull() != irt) refs += irt
        return refs
    }

    /**
     * Detach messages from their groups and forget them. Subject index entries are left as they
     * are; the fallbacks drop stale ones when they next run on that subject.
     */
    fun remove(ids: Collection<MessageId>) {
        ids.forEach { id ->
            val msg = msgs.remove(id) ?: return@forEach
            // Members live on the root's list, so unlink from the root.
            find(msg.group).unlink(msg)
        }
    }

    /**
     * Files one message: links its own id, its Gmail thread and its references into one group.
     * Returns the message's normalized subject, or null for a message excluded from threads.
     */
    private fun add(id: MessageId, h: ThreadingHeaders): String? {
        val key = keyOf(id, h)
        val refs = refsOf(h)
        // Excluded messages join a known group (or get one of their own) but link nothing.
        if (h.folderRole.excludedFromThreads) {
            // Own key first, then references newest first; a fresh group here is not registered in
            // byKey, so nothing can later link to it.
            val g = (byKey[hashKey(key)]?.let(::find)
                ?: refs.asReversed().firstNotNullOfOrNull { byKey[hashKey(it)]?.let(::find) })
                ?: Group().apply { conv = JwzThreadIndex.conversationIdFor(accountId, key) }
            val msg = Msg(id, hashKey(key), g, null, true)
            g.append(msg)
            msgs[id] = msg
            return null
        }
        var g = node(key)
        h.gmailThreadId?.let { g = union(g, gmNode(it)) }
        refs.forEach { g = union(g, node(it)) }
        g = find(g)

        val msg = Msg(id, hashKey(key), g, null, false)
        g.append(msg)
        val date = h.date.toEpochMilli()
        val subject = intern(Subjects.normalize(h.subject))
        // On an equal date the existing root keeps its traits.
        if (date < g.minDate) {                             // root = the group's oldest member
            g.minDate = date
            g.rootSubject = subject
            // A reply-style subject with no threading headers marks the group for
            // [subjectFallback].
            g.earliestOrphanReply = h.inReplyTo == null && h.references.isEmpty() && Subjects.isReply(h.subject)
            // A blank address becomes null, which keeps this group out of [topicFallback].
            g.rootSender = h.participants.firstOrNull()?.email?.lowercase()?.ifBlank { null }?.let(::intern)
            g.rootAutomated = h.automated
            bySubject.getOrPut(subject) { HashSet() }.add(g)
        }
        if (date > g.maxDate) g.maxDate = date

        if (h.participants.isNotEmpty()) {
            val ps = g.participants ?: HashSet<String>(4).also { g.participants = it }
            h.participants.mapTo(ps) { intern(it.email.lowercase()) }
        }
        // During [load] ids come from stored ones afterwards instead.
        if (g.conv == null && !deferConvIds)                // derived from the account and this message's key
            g.conv = JwzThreadIndex.conversationIdFor(accountId, key)
        msgs[id] = msg
        return subject
    }

    /**
     * Subject fallback: a group whose oldest message is a reply without references joins the most
     * recent earlier group with the same subject that shares a participant outside [own], if it
     * began within [windowMs] of that group.
     */
    private fun subjectFallback(subject: String, own: Set<String>) {
        if (subject.isEmpty()) return
        val set = bySubject[subject] ?: return
        // A root listed here may since have inherited an older subject or been emptied by
        // [remove]; only roots still rooted at this subject with members count.
        val groups = set.mapTo(LinkedHashSet()) { find(it) }.filter { it.rootSubject == subject && it.size > 0 }
        set.clear(); set.addAll(groups)              // drop merged-away and emptied roots
        if (groups.size < 2 || groups.none { it.earliestOrphanReply }) return

        val processed = ArrayList<Group>()           // roots that may absorb younger ones
        for (gr in groups.sortedBy { it.minDate }) {
            val r = find(gr)
            // Gmail-tied roots are never absorbed, and the target filter below never picks them
            // either.
            if (!r.earliestOrphanReply || r.gm != null) { processed += r; continue }
            val mine = (r.participants ?: emptySet()).filter { it !in own }   // addresses in [own] are no evidence
            val target = processed.asReversed().asSequence().map(::find)
                .firstOrNull { t -> t !== r && t.gm == null && t.participants?.let { tp -> mine.any { it in tp } } == true }
            // Compares start dates: with windowMs = 86_400_000 a root starting 86_400_000 ms after
            // the target still joins it, one more millisecond does not.
            if (target != null && r.minDate - target.minDate <= windowMs) union(target, r)
            else processed += r
        }
    }

    /**
     * Subject fallback for automated mail: a root joins the most recent earlier group with the same
     * subject from the same source, if it began within [windowMs] of that group's newest message.
     */
    private fun topicFallback(subject: String) {
        if (subject.isEmpty()) return
        val set = bySubject[subject] ?: return
        val groups = set.mapTo(LinkedHashSet()) { find(it) }.filter { it.rootSubject == subject && it.size > 0 }
        set.clear(); set.addAll(groups)
        val auto = groups.filter { it.rootAutomated && it.gm == null && it.rootSender != null }
        if (auto.size < 2) return
        val generic = Subjects.isGeneric(subject)
        val processed = ArrayList<Group>()
        for (gr in auto.sortedBy { it.minDate }) {
            val r = find(gr); val sender = r.rootSender ?: continue
            var target: Group? = null
            // Bounds the scan to the 64 most recent candidates, whatever the subject's size.
            for (i in processed.indices.reversed().take(64)) {    // only the 64 most recent candidates
                val t = find(processed[i]); val ts = t.rootSender ?: continue
                if (t === r || t.gm != null || !sameSource(ts, sender, generic)) continue
                // Measured from the candidate's newest message, so a thread that keeps receiving
                // mail keeps accepting newer roots.
                if (r.minDate - t.maxDate > windowMs) continue
                target = t; break
            }
            if (target != null) {
                val w = union(target, r)
                // Drop every entry that now resolves to the winner, then re-add it last so it is
                // the most recent candidate again.
                processed.removeAll { find(it) === w }; processed += w
            } else processed += r
        }
    }

    /** Same sender, or, for subjects that aren't generic, the same mail domain. */
    private fun sameSource(a: String, b: String, generic: Boolean): Boolean {
        if (a == b) return true
        if (generic) return false
        // No '@' yields an empty domain, which never matches.
        val da = a.substringAfter('@', "")
        return da.isNotEmpty() && da == b.substringAfter('@', "")
    }

    /**
     * Files a batch of messages, then runs the subject fallbacks once per distinct subject, and
     * returns the conversation id of every message in the batch plus every earlier message whose
     * id a merge changed. A known message is re-filed only when its key or exclusion changed.
     */
    fun assign(
        messages: List<Pair<MessageId, ThreadingHeaders>>,
        own: Set<String>,
    ): Map<MessageId, ConversationId> {
        changed.clear()
        val subjects = HashSet<String>(); val topics = HashSet<String>()
        val fresh = LinkedHashSet<MessageId>()
        // For a repeated id, the last headers win.
        val heads = messages.toMap()
        messages.forEach { (iid, h) ->
            val known = msgs[iid]
            if (known != null) {
                // Same key and exclusion: already filed, nothing to re-link.
                if (known.key == hashKey(keyOf(iid, h)) && known.excluded == h.folderRole.excludedFromThreads) {
                    fresh += iid
                    return@forEach
                }
                remove(listOf(iid))
            }
            add(iid, h)?.let { subjects += it; if (h.automated) topics += it }
            fresh += iid
        }
        // Fallbacks run after the whole batch is filed, so they see every new group at once.
        subjects.forEach { subjectFallback(it, own) }
        topics.forEach(::topicFallback)
        val out = LinkedHashMap<MessageId, ConversationId>()
        fresh.forEach { iid ->
            val m = msgs[iid] ?: return@forEach
            val r = find(m.group)
            val conv = r.conv
                ?: JwzThreadIndex.conversationIdFor(accountId, keyOf(iid, heads.getValue(iid)))
                    .also { r.conv = it }
            m.conv = conv
            out[iid] = conv
        }
        // Earlier messages whose group was merged into one with another conversation id.
        changed.forEach { iid ->
            if (iid in fresh) return@forEach
            val m = msgs[iid] ?: return@forEach
            val conv = find(m.group).conv ?: return@forEach
            // Only ids that actually moved are reported.
            if (conv != m.conv) { m.conv = conv; out[iid] = conv }
        }
        // Updates scheduled by load(), reported while the message still has that id.
        if (pending.isNotEmpty()) {
            pending.forEach { (iid, cid) ->
                if (out.containsKey(iid)) return@forEach
                val s = msgs[iid]?.conv
                // Reported only while the message still has the queued id; a later change was
                // already reported through [changed].
                if (s != null && s == cid) out[iid] = cid
            }
            pending.clear()
        }
        changed.clear()
        return out
    }

    /**
     * Rebuilds the forest from stored messages, keeping stored conversation ids where they fit.
     * Messages whose stored id differs from the rebuilt one are queued in [pending] and reported
     * by the next [assign].
     */
    fun load(
        known: List<Pair<MessageId, ThreadingHeaders>>,
        stored: Map<MessageId, ConversationId>,
    ) {
        deferConvIds = true
        try {
            // Excluded messages are filed last so they attach to groups built from visible mail
            // without linking anything.
            val visible = known.filter { !it.second.folderRole.excludedFromThreads }
            visible.forEach { (iid, h) -> add(iid, h) }
            // Messages stored under one conversation id end up in one group.
            val byConv = HashMap<ConversationId, Group>()
            visible.forEach { (iid, _) ->
                val c = stored[iid] ?: return@forEach
                val g = msgs[iid]!!.group
                // Messages stored under one id are united even if their headers never linked them.
                val prev = byConv[c]; byConv[c] = if (prev == null) find(g) else union(prev, g)
            }
            // Topic fallback once per subject of automated mail.
            visible.asSequence().filter { it.second.automated }.map { Subjects.normalize(it.second.subject) }
                .toSet().forEach(::topicFallback)
            // Each group takes the stored id of its oldest message.
            val oldest = HashMap<Group, Pair<Long, ConversationId>>()
            visible.forEach { (iid, h) ->
                val c = stored[iid] ?: return@forEach
                val root = find(msgs[iid]!!.group)
                val d = h.date.toEpochMilli(); val cur = oldest[root]
                // Equal dates fall back to the smaller id string, so the choice does not depend on
                // list order.
                if (cur == null || d < cur.first || (d == cur.first && c.value < cur.second.value)) oldest[root] = d to c
            }
            visible.forEach { (iid, h) ->
                val root = find(msgs[iid]!!.group)
                if (root.conv == null)
                    // Gmail-tied roots already carry their Gmail conversation id and keep it over
                    // any stored one.
                    root.conv = oldest[root]?.second ?: JwzThreadIndex.conversationIdFor(accountId, keyOf(iid, h))
            }
            known.forEach { (iid, h) ->
                if (!h.folderRole.excludedFromThreads) return@forEach   // visible messages were filed above
                val g = (byKey[hashKey(keyOf(iid, h))]?.let(::find)
                    ?: refsOf(h).asReversed().firstNotNullOfOrNull { byKey[hashKey(it)]?.let(::find) })
                    ?: Group().apply { conv = stored[iid] ?: JwzThreadIndex.conversationIdFor(accountId, keyOf(iid, h)) }
                val msg = Msg(iid, hashKey(keyOf(iid, h)), g, null, true)
                g.append(msg); msgs[iid] = msg
            }
            known.forEach { (iid, _) ->
                val m = msgs[iid] ?: return@forEach
                val conv = find(m.group).conv!!
                // A message with no stored id also differs from the rebuilt one, so it is queued
                // in [pending] too; either way m.conv ends up as the root's id.
                val s = stored[iid] ?: conv
                m.conv = s
                if (stored[iid] != conv) { m.conv = conv; pending[iid] = conv }
            }
        } finally {
            // Reset even if filing throws, so later single adds derive ids inline again.
            deferConvIds = false; changed.clear()
        }
    }

}
