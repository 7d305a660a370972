/*
 * Row value linking account_id and header_message_id to a mark string and its value_.
 */
package com.zaldera.mail.store.db

data class Mark_index(
    val account_id: String,
    val header_message_id: String,
    val mark: String,
    val value_: String,
)
