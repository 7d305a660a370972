package com.zaldera.mail.core.discovery

/** SRV záznam po DNS rezolúcii. */
data class SrvRecord(val target: String, val port: Int, val priority: Int, val weight: Int)
