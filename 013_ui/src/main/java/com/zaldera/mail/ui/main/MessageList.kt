package com.zaldera.mail.ui.main

import androidx.compose.runtime.Composable
import com.zaldera.mail.core.model.Folder
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.core.model.MailboxSelector
import com.zaldera.mail.ui.common.DateGroup
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.flagged
import com.zaldera.mail.ui.resources.group_last_week
import com.zaldera.mail.ui.resources.group_older
import com.zaldera.mail.ui.resources.group_pinned
import com.zaldera.mail.ui.resources.group_this_week
import com.zaldera.mail.ui.resources.group_today
import com.zaldera.mail.ui.resources.group_yesterday
import com.zaldera.mail.ui.resources.main_unified_drafts
import com.zaldera.mail.ui.resources.main_unified_inbox
import com.zaldera.mail.ui.resources.main_unified_sent
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/**
 * Maps each date-group header to its localized label resource, one entry per DateGroup listed
 * here.
 */
private val groupLabels: Map<DateGroup, StringResource> = mapOf(
    DateGroup.PINNED to Res.string.group_pinned,
    DateGroup.TODAY to Res.string.group_today,
    DateGroup.YESTERDAY to Res.string.group_yesterday,
    DateGroup.THIS_WEEK to Res.string.group_this_week,
    DateGroup.LAST_WEEK to Res.string.group_last_week,
    DateGroup.OLDER to Res.string.group_older,
)

/**
 * Composable because the fixed titles come from stringResource. A folder id not found in folders
 * gives an empty title rather than failing.
 */
@Composable
fun mailboxTitle(mailbox: MailboxSelector, folders: List<Folder>): String = when (mailbox) {
    is MailboxSelector.InFolder -> folders.firstOrNull { it.id == mailbox.folderId }?.name ?: ""
    MailboxSelector.Flagged -> stringResource(Res.string.flagged)
    is MailboxSelector.Unified -> when (mailbox.role) {
        // Only SENT and DRAFTS have their own unified title; every other role falls through to the
        // unified inbox title.
        FolderRole.SENT -> stringResource(Res.string.main_unified_sent)
        FolderRole.DRAFTS -> stringResource(Res.string.main_unified_drafts)
        else -> stringResource(Res.string.main_unified_inbox)
    }
}
