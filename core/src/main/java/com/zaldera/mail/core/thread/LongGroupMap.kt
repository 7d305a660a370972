/*
 * Maps long keys to groups in three parallel arrays, where the used flags mark occupied slots so
 * that a key of zero needs no sentinel. Entries are never removed, so a probe chain ends at the
 * first unused slot.
 */
package com.zaldera.mail.core.thread

/** Open-addressed map from long keys to groups, with linear probing. */
internal class LongGroupMap {
    private var keys = LongArray(64)
    private var vals: Array<Group?> = arrayOfNulls(64)
    private var used = BooleanArray(64)
    private var size = 0

    operator fun get(k: Long): Group? {
        val mask = keys.size - 1
        var i = slot(k, mask)
        while (used[i]) {
            if (keys[i] == k) return vals[i]
            i = (i + 1) and mask
        }
        return null
    }

    operator fun set(k: Long, v: Group) {
        // Doubles before passing three-quarters full: at 64 slots, inserting the 49th key gives
        // 196 > 192 and grows to 128.
        if ((size + 1) * 4 > keys.size * 3) grow()
        val mask = keys.size - 1
        var i = slot(k, mask)
        while (used[i]) {
            if (keys[i] == k) { vals[i] = v; return }
            i = (i + 1) and mask
        }
        used[i] = true
        keys[i] = k
        vals[i] = v
        size++
    }

    private fun grow() {
        val ok = keys
        val ov = vals
        val ou = used
        keys = LongArray(ok.size * 2)
        vals = arrayOfNulls(ok.size * 2)
        used = BooleanArray(ok.size * 2)
        val mask = keys.size - 1
        for (n in ok.indices) {
            if (!ou[n]) continue
            var i = slot(ok[n], mask)
            while (used[i]) i = (i + 1) and mask
            used[i] = true
            keys[i] = ok[n]
            vals[i] = ov[n]
        }
    }

    /**
     * Folds upper bits down before masking; capacity stays a power of two.
     */
    private fun slot(k: Long, mask: Int): Int =
        ((k xor (k ushr 29)).toInt()) and mask
}
