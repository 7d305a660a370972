/*
 * Supplies a comparator that sorts conversations by their date.
 */
package com.zaldera.mail.ui.main

import com.zaldera.mail.core.model.Conversation

// Orders conversations newest first.
private class TitleBarSearchBoxComparator : Comparator<Conversation> {
    /**
     * Passing b before a reverses the natural date order, so a later date sorts first.
     */
    override fun compare(a: Conversation, b: Conversation) = compareValues(b.date, a.date)
}
