package com.zaldera.mail.store

import com.zaldera.mail.core.model.Address

/**
 * A message row as used for threading. [rowId] is the internal row id; [id] is the public message id.
 */
internal class ThreadRow(
  val rowId: Long,
  val id: String,
  val accountId: String,
  val folderId: String,
  val role: String,
  val headerMessageId: String?,
  val seen: Boolean,
  val flagged: Boolean,
  val draft: Boolean,
  val hasAttachments: Boolean,
  val from: Address,
  val date: Long,
)
