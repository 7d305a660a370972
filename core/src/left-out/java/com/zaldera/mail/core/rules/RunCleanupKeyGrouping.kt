/*
 * Presents a string iterable as a Grouping in which each element is its own key.
 */
package com.zaldera.mail.core.rules

import kotlin.collections.Grouping

private class RunCleanupKeyGrouping(
    private val source: Iterable<String>,
) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = source.iterator()

    override fun keyOf(element: String): String = element
}
