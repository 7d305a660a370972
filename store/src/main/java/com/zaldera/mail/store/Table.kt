package com.zaldera.mail.store

/** Which logical table group a write targeted, as passed to [Database.markDirty]. */
enum class Table { FOLDERS, MESSAGES, BODIES, OTHER }
