package com.zaldera.mail.ui.rules

/**
 * Orders pairs by their second element (a name) case-insensitively.
 */
class FolderNameComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        // Throws ClassCastException unless both arguments are Pairs whose second element is a
        // String.
        val x = (a as Pair<*, *>).second as String
        val y = (b as Pair<*, *>).second as String
        return compareValues(x.lowercase(), y.lowercase())
    }
}
