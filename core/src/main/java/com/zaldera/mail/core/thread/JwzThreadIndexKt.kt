@file:JvmName("JwzThreadIndexKt")

package com.zaldera.mail.core.thread

/** Appends [m] at the tail of this group's member list. */
internal fun Group.append(m: Msg) {
    // m must not already be linked into any group's list.
    m.prev = tail
    m.next = null
    tail?.next = m
    if (tail == null) head = m
    tail = m
    size++
}

/** Removes [m] from this group's member list. */
internal fun Group.unlink(m: Msg) {
    val p = m.prev
    val n = m.next
    // m must be a member of this group, or head, tail and size go wrong.
    if (p == null) head = n else p.next = n
    if (n == null) tail = p else n.prev = p
    m.prev = null
    m.next = null
    size--
}

private inline fun Group.forEachMember(block: (Msg) -> Unit) {
    var m: Msg? = head
    while (m != null) {
        // next is read first so block may unlink m.
        val next = m.next
        block(m)
        m = next
    }
}
