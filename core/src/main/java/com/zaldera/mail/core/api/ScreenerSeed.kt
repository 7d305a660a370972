/*
 * Bundles two counts, written and recentInbox, with a list of domains.
 */
package com.zaldera.mail.core.api

data class ScreenerSeed(val written: Int, val recentInbox: Int, val domains: List<String>)
