/*
 * Maps message ids to their nodes in one array, using a null slot as the end of each probe chain.
 * The table stays under three-quarters full, so lookups always reach a null and stop, and the key
 * is always the node's own id, which lets removal and growth rehash from the stored node.
 */
package com.zaldera.mail.core.thread

import com.zaldera.mail.core.model.MessageId

/** Open-addressed message-id -> node map with linear probing and
 *  backward-shift deletion. */
internal class MsgTable {
    private var slots: Array<Msg?> = arrayOfNulls(64)
    private var size = 0

    private fun slot(id: MessageId, mask: Int): Int {
        // Scrambles the hash code and folds upper bits into the low bits the mask keeps.
        val h = id.hashCode() * -0x61c88647
        return (h xor (h ushr 15)) and mask
    }

    operator fun get(id: MessageId): Msg? {
        val mask = slots.size - 1
        var i = slot(id, mask)
        while (true) {
            val m = slots[i] ?: return null
            if (m.id == id) return m
            i = (i + 1) and mask
        }
    }

    operator fun set(id: MessageId, msg: Msg) {
        require(msg.id == id)
        if ((size + 1) * 4 > slots.size * 3) grow()
        val mask = slots.size - 1
        var i = slot(id, mask)
        while (true) {
            val m = slots[i]
            if (m == null) { slots[i] = msg; size++; return }
            if (m.id == id) { slots[i] = msg; return }
            i = (i + 1) and mask
        }
    }

    /** Removes by id, shifting later entries of the probe chain back
     *  into the freed slot. */
    fun remove(id: MessageId): Msg? {
        val mask = slots.size - 1
        var i = slot(id, mask)
        while (true) {
            val m = slots[i] ?: return null
            if (m.id == id) break
            i = (i + 1) and mask
        }
        val removed = slots[i]
        var gap = i
        var j = (i + 1) and mask
        while (true) {
            val m = slots[j] ?: break
            val home = slot(m.id, mask)
            // An entry may stay only if its home lies cyclically in (gap, j]; otherwise its chain
            // crosses the gap, so it moves in. Example: gap 3, j 5, home 3 moves to slot 3 and the
            // gap becomes 5.
            val between = if (gap <= j) gap + 1 <= home && home <= j else home > gap || home <= j
            if (!between) {
                slots[gap] = m
                gap = j
            }
            j = (j + 1) and mask
        }
        slots[gap] = null
        size--
        return removed
    }

    private fun grow() {
        val old = slots
        slots = arrayOfNulls(old.size * 2)
        val mask = slots.size - 1
        for (m in old) {
            if (m == null) continue
            var i = slot(m.id, mask)
            while (slots[i] != null) i = (i + 1) and mask
            slots[i] = m
        }
    }
}
