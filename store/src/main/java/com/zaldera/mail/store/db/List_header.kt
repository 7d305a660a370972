/*
 * List header data for one message; list_id and list_unsubscribe may be null.
 */
package com.zaldera.mail.store.db

data class List_header(
    val message_id: String,
    val is_list: Long,
    val list_id: String?,
    val list_unsubscribe: String?,
    val one_click: Long,
)
