/*
 * Per-folder sync numbers keyed by folder_id; highest_modseq and oldest_synced_uid may be null.
 */
package com.zaldera.mail.store.db

data class Folder_sync(
    val folder_id: String,
    val uid_validity: Long,
    val uid_next: Long,
    val highest_modseq: Long?,
    val oldest_synced_uid: Long?,
    val last_sync: Long,
)
