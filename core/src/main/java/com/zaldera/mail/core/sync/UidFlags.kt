package com.zaldera.mail.core.sync

/**
 * An open-addressing `UID -> keyword set` map, keys inline.
 * Structure-of-arrays: a `LongArray` of keys and a parallel `IntArray` of interned
 * set indices. Collisions probe linearly and deletes shift the cluster backward so
 * there are no tombstones. Sets are interned (one [Set] per identical keyword set).
 */
class UidFlags {
  private var keys = LongArray(INITIAL)
  private var vals = IntArray(INITIAL)
  var size = 0
    private set

  private val sets = ArrayList<Set<String>>() // interned keyword sets by index
  private val setIndex = HashMap<Set<String>, Int>() // dedup of identical sets

  operator fun get(uid: Long): Set<String>? {
    if (uid == 0L) return null // 0 is the empty-slot sentinel
    val m = keys.size - 1
    var i = slot(uid, m)
    while (true) {
      val k = keys[i]
      if (k == 0L) return null
      if (k == uid) return sets[vals[i]]
      i = (i + 1) and m
    }
  }

  operator fun set(uid: Long, flags: Set<String>) {
    // 0 marks an empty slot, so it cannot be stored as a key.
    require(uid != 0L) { "UID 0" }
    val v = intern(flags)
    // The load stays at or below 3/4. With 16 slots, inserting a 13th entry (13*4 = 52 > 48)
    // doubles to 32. An empty slot therefore always remains, so every probe loop ends. This also
    // counts updates to existing UIDs.
    if ((size + 1) * 4 > keys.size * 3) grow()
    val m = keys.size - 1
    var i = slot(uid, m)
    while (true) {
      when (keys[i]) {
        0L -> {
          keys[i] = uid
          vals[i] = v
          size++
          return
        }
        uid -> {
          vals[i] = v
          return
        }
      }
      i = (i + 1) and m
    }
  }

  /** Drop [uid], shifting its cluster back so it stays tombstone-free. */
  fun remove(uid: Long) {
    if (uid == 0L) return
    val m = keys.size - 1
    var i = slot(uid, m)
    while (true) {
      val k = keys[i]
      if (k == 0L) return // absent
      if (k == uid) break
      i = (i + 1) and m
    }
    // Backward-shift: pull subsequent entries up to fill the hole.
    var gap = i
    var j = (i + 1) and m
    while (true) {
      val k = keys[j]
      if (k == 0L) break
      val home = slot(k, m)
      // An entry whose home lies cyclically in (gap, j] must stay where it is.
      val between = if (gap <= j) gap + 1 <= home && home <= j else home > gap || home <= j
      if (!between) {
        keys[gap] = k
        vals[gap] = vals[j]
        gap = j
      }
      j = (j + 1) and m
    }
    // The last vacated slot becomes empty, which ends later probes at the right place.
    keys[gap] = 0L
    size--
  }

  fun clear() {
    keys = LongArray(INITIAL)
    vals = IntArray(INITIAL)
    size = 0
    sets.clear()
    setIndex.clear()
  }

  /**
   * Stored sets are fresh copies, never the caller's object. Interned sets are only dropped by
   * clear(), so they accumulate until then.
   */
  private fun intern(flags: Set<String>): Int {
    val key =
        when (flags.size) {
          0 -> emptySet()
          1 -> setOf(flags.first())
          else -> flags.toHashSet()
        }
    return setIndex.getOrPut(key) {
      sets.add(key)
      sets.size - 1
    }
  }

  private fun grow() {
    val k = keys
    val v = vals
    // Doubling keeps the size a power of two, which `and m` needs for wrap-around.
    keys = LongArray(k.size * 2)
    vals = IntArray(k.size * 2)
    val m = keys.size - 1
    for (n in k.indices) {
      val key = k[n]
      if (key == 0L) continue
      var i = slot(key, m)
      // The old table holds each key once, so placement only looks for an empty slot.
      while (keys[i] != 0L) i = (i + 1) and m
      keys[i] = key
      vals[i] = v[n]
    }
  }

  /** Interned-set count, for tests/diagnostics. */
  internal val distinctSets: Int
    get() = sets.size

  private companion object {
    const val INITIAL = 16

    @Suppress("MagicNumber")
    fun slot(uid: Long, m: Int): Int {
      // Fibonacci hash: multiply by the 64-bit golden-ratio constant, then fold the
      // high half into the low bits that `and m` keeps.
      var h = uid * -0x61c8864680b583ebL
      h = h xor (h ushr 32)
      return h.toInt() and m
    }
  }
}
