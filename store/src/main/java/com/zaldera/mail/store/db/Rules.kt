/*
 * Immutable pairing of a pattern with a tab; data-class equality compares both.
 */
package com.zaldera.mail.store.db

data class Rules(val pattern: String, val tab: String)
