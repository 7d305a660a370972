package com.zaldera.mail.desktop.update

import kotlin.math.max

/** Strict dotted-numeric version compare + format validation. Max 5 digits per component. */
object Versions {
    private val RE = Regex("""\d{1,5}(\.\d{1,5}){0,3}(-[0-9A-Za-z.]{1,20})?""")

    fun isValid(v: String): Boolean = RE.matches(v)

    fun compare(a: String, b: String): Int {
        val na = nums(a); val nb = nums(b)
        for (i in 0 until max(na.size, nb.size)) {
            // Missing components count as 0, so "1.2" compares equal to "1.2.0".
            val x = na.getOrElse(i) { 0 }; val y = nb.getOrElse(i) { 0 }
            val c = x.compareTo(y); if (c != 0) return c
        }
        // equal numeric core — a pre-release (has "-") sorts LOWER than a release
        val sa = a.substringAfter('-', ""); val sb = b.substringAfter('-', "")
        // Two suffixes compare as plain strings, so "rc10" sorts before "rc2".
        return when {
            sa == sb -> 0
            sa.isEmpty() -> 1
            sb.isEmpty() -> -1
            else -> sa.compareTo(sb)
        }
    }

    fun isNewer(candidate: String, current: String): Boolean = compare(candidate, current) > 0

    /**
     * Components that do not parse become 0 instead of failing.
     */
    private fun nums(v: String): List<Int> =
        v.substringBefore('-').split('.').map { it.toIntOrNull() ?: 0 }
}
